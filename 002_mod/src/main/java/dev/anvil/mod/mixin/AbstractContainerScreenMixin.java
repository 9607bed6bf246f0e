/*
 * Hooks the render of every container screen so that PanelOverlay draws after the screen has
 * finished its own drawing.
 */
package dev.anvil.mod.mixin;

import dev.anvil.mod.ui.panel.PanelOverlay;

import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the Anvil panel at the end of every container screen's render.
 */
@Mixin(class_465.class)
public abstract class AbstractContainerScreenMixin {

    /**
     * At TAIL, the screen's whole render body has already run.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void anvil$renderPanelUnderTooltips(class_332 graphics, int mouseX, int mouseY,
            float partialTick, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a subtype of the screen at
        // compile time. partialTick is not passed on.
        PanelOverlay.onContainerRender((class_465) (Object) this, graphics, mouseX, mouseY);
    }
}
