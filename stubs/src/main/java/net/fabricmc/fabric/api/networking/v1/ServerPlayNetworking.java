// Stand-in for Fabric API's ServerPlayNetworking: sends a payload to a player over its connection.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.Connection;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static void send(class_3222 player, class_8710 payload) {
        // Without a handler this drops; Fabric throws.
        Connection connection = player.field_13987 == null ? null : player.field_13987.connection;
        if (connection != null && connection.isOpen()) {
            connection.toClient(payload.method_56479().id(), PayloadTypeRegistry.playS2C().encode(payload, new class_9129()));
        }
    }
}
