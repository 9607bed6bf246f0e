package dev.anvil.mod.mixin;

import dev.anvil.mod.ui.panel.PanelOverlay;

import net.minecraft.class_11905;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Screen-bypassing character input for custom overlays: typed characters are offered to
 * {@link PanelOverlay#consumeCharTyped} before any screen sees them, and dropped if it consumes them.
 */
@Mixin(class_309.class)
abstract class KeyboardHandlerMixin {

    // Descriptor given explicitly so the target is unambiguous.
    @Inject(method = "method_1457(JLnet/minecraft/class_11905;)V", at = @At("HEAD"), cancellable = true)
    private void anvil$onCharTyped(long windowPointer, class_11905 event, CallbackInfo ci) {
        // Cancelled at HEAD, so a consumed character reaches neither a screen nor vanilla
        // handling; characters that are not consumed pass through unchanged.
        if (PanelOverlay.consumeCharTyped(event)) ci.cancel();
    }
}
