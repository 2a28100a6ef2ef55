// Stand-in for Minecraft's ClientWorld (class_638), so Velvotor runs without the game.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_5321 key) {
        super(key);
    }
}
