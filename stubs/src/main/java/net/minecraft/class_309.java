// Stand-in for Minecraft's Keyboard (class_309): key and character events. The mixin handlers
// injected at the head of each method run first; a cancelled event goes no further.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;

public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) {
        this.client = client;
    }

    public void method_1466(long window, int action, class_11908 input) {
        if (Mixins.runHead(this, "method_1466", window, action, input)) {
            return;
        }
        if (client.field_1755 == null) {
            class_304.onKey(input.comp_4795(), action);
        }
    }

    public void method_1457(long window, class_11905 input) {
        // No text field takes characters in the stand-in, so only the handlers see them.
        Mixins.runHead(this, "method_1457", window, input);
    }
}
