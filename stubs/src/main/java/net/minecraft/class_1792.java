// Stand-in for Minecraft's Item (class_1792), so Velvotor runs without the game.
package net.minecraft;

public class class_1792 {
    private final String id;

    public class_1792(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
