/*
 * Injects at the head of two class_312 methods, passing a mouse-button value with its action, and
 * the horizontal and vertical scroll amounts, to VelvotorClient handlers.
 */
package online.velvotor.fabric.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11910;
import net.minecraft.class_312;

import online.velvotor.fabric.VelvotorClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets Velvotor consume raw mouse buttons and scrolling before Minecraft handles them. */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class MouseHandlerMixin {
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void velvotor$mouseButton(long window, class_11910 input, int action, CallbackInfo callback) {
        // A true result cancels the callback, so none of the original method runs and Minecraft
        // never sees that event.
        if (VelvotorClient.handleRawMouseButton(input.comp_4801(), action)) {
            callback.cancel();
        }
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void velvotor$mouseScroll(long window, double horizontal, double vertical, CallbackInfo callback) {
        if (VelvotorClient.handleRawScroll(horizontal, vertical)) {
            callback.cancel();
        }
    }
}
