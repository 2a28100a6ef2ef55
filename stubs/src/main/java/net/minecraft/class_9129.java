// Stand-in for Minecraft's RegistryByteBuf (class_9129), the buffer payload codecs work on.
package net.minecraft;

public class class_9129 extends class_2540 {
    public class_9129() {
        super(new byte[0]);
    }

    public class_9129(byte[] contents) {
        super(contents);
    }
}
