package dev.anvil.mod.mixin;

import dev.anvil.mod.nav.ClickGuard;
import dev.anvil.mod.protocol.AnvilClientEvents;
import dev.anvil.mod.util.AntiChestBreak;

import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Click chokepoint for inventory interaction, plus the chest-break guard.
 */
@Mixin(class_636.class)
abstract class MultiPlayerGameModeMixin {

    /** Click guard first, then the click event. */
    @Inject(method = "method_2906", at = @At("HEAD"), cancellable = true)
    private void anvil$onInventoryClick(int containerId, int slotId, int mouseButton, class_1713 clickType, class_1657 player, CallbackInfo ci) {
        // Drop clicks the guard rejects — see ClickGuard.
        if (!ClickGuard.allowClick(containerId, slotId, mouseButton)) {
            // Cancelling here stops vanilla click handling from running, and no MENU_CLICK event
            // fires for the rejected click.
            ci.cancel();
            return;
        }
        // Only clicks that pass the guard are reported.
        ((AnvilClientEvents.MenuClickCallback) AnvilClientEvents.MENU_CLICK.invoker()).onMenuClick(containerId, slotId, mouseButton, clickType);
    }

    // Chest protection: refuse to start or continue breaking a block that AntiChestBreak blocks.

    @Inject(method = "method_2910", at = @At("HEAD"), cancellable = true)
    private void anvil$chestBreakStart(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value at HEAD cancels the method, so vanilla's break start never runs
        // for this position; the direction is ignored.
        if (AntiChestBreak.shouldBlock(pos)) cir.setReturnValue(false);
    }

    @Inject(method = "method_2902", at = @At("HEAD"), cancellable = true)
    private void anvil$chestBreakContinue(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> cir) {
        // Both the start and continue paths are checked, so holding the button on a blocked
        // position is refused on every call, not only the first.
        if (AntiChestBreak.shouldBlock(pos)) cir.setReturnValue(false);
    }
}
