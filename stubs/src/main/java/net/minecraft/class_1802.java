// Stand-in for Minecraft's Items (class_1802): the items Velvotor uses.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8406 = new class_1792("minecraft:wooden_axe");

    private class_1802() {
    }
}
