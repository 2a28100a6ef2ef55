// Stand-in for Minecraft's Mouse (class_312): button and scroll events. The mixin handlers
// injected at the head of each method run first; a cancelled event goes no further.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;

public class class_312 {
    public void method_1601(long window, class_11910 input, int action) {
        // Attacking or using blocks with the mouse is the stand-in game's `attack`/`use` lines.
        Mixins.runHead(this, "method_1601", window, input, action);
    }

    public void method_1598(long window, double horizontal, double vertical) {
        // The stand-in has no hotbar to scroll through.
        Mixins.runHead(this, "method_1598", window, horizontal, vertical);
    }
}
