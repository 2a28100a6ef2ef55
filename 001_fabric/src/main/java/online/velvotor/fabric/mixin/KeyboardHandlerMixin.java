/*
 * Hooks the start of two methods of class_309 so that VelvotorClient sees key presses and typed
 * characters first. When its handler returns true, the callback is cancelled, the rest of the
 * original method is skipped and the input goes no further; otherwise it continues unchanged.
 */
package online.velvotor.fabric.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_309;

import online.velvotor.fabric.VelvotorClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets Velvotor consume raw key and character input before Minecraft handles it. */
@Environment(EnvType.CLIENT)
@Mixin(class_309.class)
public abstract class KeyboardHandlerMixin {
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void velvotor$keyPress(long window, int action, class_11908 event, CallbackInfo callback) {
        if (VelvotorClient.handleRawKey(event, action)) {
            // cancel is allowed only because the injection is declared cancellable.
            callback.cancel();
        }
    }

    @Inject(method = "method_1457", at = @At("HEAD"), cancellable = true)
    private void velvotor$charTyped(long window, class_11905 event, CallbackInfo callback) {
        if (VelvotorClient.handleRawCharacter(event)) {
            callback.cancel();
        }
    }
}
