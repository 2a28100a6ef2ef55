// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture made from an image in memory.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final Supplier<String> name;
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }

    public void method_4524() {
        // No GPU here: the texture is the image itself.
    }

    public class_1011 getImage() {
        return image;
    }

    @Override
    public void close() {
        image.close();
    }

    @Override
    public String toString() {
        return name.get();
    }
}
