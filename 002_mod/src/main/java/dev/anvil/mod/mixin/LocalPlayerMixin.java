/*
 * Fires MENU_CLOSED with the CLIENT reason when the local player closes its container, reporting
 * the container id of the menu the player has open.
 */
package dev.anvil.mod.mixin;

import dev.anvil.mod.protocol.AnvilClientEvents;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fires CLIENT-initiated container close ({@code method_7346}). */
@Mixin(class_746.class)
abstract class LocalPlayerMixin {

    @Inject(method = "method_7346", at = @At("HEAD"))
    private void anvil$onCloseContainer(CallbackInfo ci) {
        // At HEAD, the player's open menu is still the one being closed, so the reported id
        // belongs to that menu.
        class_746 self = (class_746) (Object) this;
        ((AnvilClientEvents.MenuClosedCallback) AnvilClientEvents.MENU_CLOSED.invoker()).onMenuClosed(self.field_7512.field_7763, AnvilClientEvents.CloseReason.CLIENT);
    }
}
