// Stand-in for Minecraft's PlayerInventory (class_1661): the main slots, the first one in the hand.
package net.minecraft;

public class class_1661 {
    private final class_1799[] main = new class_1799[36];
    private int selectedSlot;

    public boolean method_7394(class_1799 stack) {
        for (int slot = 0; slot < main.length; slot++) {
            if (main[slot] == null || main[slot].method_7960()) {
                main[slot] = stack;
                return true;
            }
        }
        return false;
    }

    class_1799 selected() {
        class_1799 stack = main[selectedSlot];
        return stack == null ? class_1799.field_8037 : stack;
    }
}
