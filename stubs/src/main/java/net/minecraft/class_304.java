// Stand-in for Minecraft's KeyBinding (class_304) and its Category (class_11900): a key with its
// pressed state and the count of presses not yet handled.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private final String translationKey;
    private final int code;
    private final class_11900 category;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
        ALL.add(this);
    }

    public boolean method_1417(class_11908 input) {
        return input.comp_4795() == code;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean method_1434() {
        return pressed;
    }

    /** What the game does with a key that nothing consumed: the bindings on that key follow it. */
    static void onKey(int code, int action) {
        for (class_304 binding : ALL) {
            if (binding.code != code) {
                continue;
            }
            if (action == 0) {
                binding.pressed = false;
            } else if (action == 1) {
                binding.pressed = true;
                binding.timesPressed++;
            }
        }
    }

    /** Forgets every binding, so the stand-in game can load the mod afresh. */
    public static void clearAll() {
        ALL.clear();
    }

    @Override
    public String toString() {
        return translationKey + " (" + category.id() + ")";
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
