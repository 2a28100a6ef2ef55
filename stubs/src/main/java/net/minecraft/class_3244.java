// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a player's side of the connection.
package net.minecraft;

import net.fabricmc.fabric.impl.networking.Connection;

public class class_3244 {
    public final class_3222 field_14140;
    public final Connection connection;

    public class_3244(class_3222 player, Connection connection) {
        this.field_14140 = player;
        this.connection = connection;
    }
}
