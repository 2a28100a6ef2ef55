// Stand-in for Minecraft's LivingEntity (class_1309): held items and the hand swing.
package net.minecraft;

import java.util.UUID;

public abstract class class_1309 extends class_1297 {
    protected class_1309(UUID uuid) {
        super(uuid);
    }

    public abstract class_1799 method_5998(class_1268 hand);

    public class_1799 method_6047() {
        return method_5998(class_1268.field_5808);
    }

    public void method_6104(class_1268 hand) {
        // The swing is an animation; the stand-in draws none.
    }
}
