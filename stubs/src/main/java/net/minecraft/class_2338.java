// Stand-in for Minecraft's BlockPos (class_2338), so Velvotor runs without the game.
package net.minecraft;

public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338 method_10062() {
        return this;
    }
}
