// Stand-in for Minecraft's ServerWorld (class_3218), so Velvotor runs without the game.
package net.minecraft;

public class class_3218 extends class_1937 {
    public class_3218(class_5321 key) {
        super(key);
    }
}
