// Stand-in for Minecraft's NativeImage (class_1011): a picture whose pixels stay in memory.
package net.minecraft;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void method_4305(int x, int y, int color) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside " + width + "x" + height);
        }
        pixels[y * width + x] = color;
    }

    public void method_4326(int x, int y, int width, int height, int color) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                method_4305(column, row, color);
            }
        }
    }

    public int getColor(int x, int y) {
        return pixels[y * width + x];
    }

    /**
     * Does nothing here; NativeImage's close frees its native pixel memory.
     */
    @Override
    public void close() {
    }
}
