// Stand-in for Minecraft's ServerPlayerEntity (class_3222): the player on the integrated server.
package net.minecraft;

import java.util.UUID;

public class class_3222 extends class_1657 {
    private final class_3218 world;
    public class_3244 field_13987;

    public class_3222(UUID uuid, class_3218 world) {
        super(uuid);
        this.world = world;
    }

    public class_3218 method_51469() {
        return world;
    }

    public void method_64398(class_2561 message) {
        method_7353(message, false);
    }
}
