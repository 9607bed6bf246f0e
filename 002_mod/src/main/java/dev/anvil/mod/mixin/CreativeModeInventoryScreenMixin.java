package dev.anvil.mod.mixin;

import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.util.PersistentCreativeSearch;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_1761;
import net.minecraft.class_342;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Persists the Creative search box's text: every change on the search tab is remembered, and
 * switching to or (re)opening the search tab restores it. {@link PersistentCreativeSearch} owns
 * the storage; this mixin just has the hooks.
 */
@Mixin(class_481.class)
abstract class CreativeModeInventoryScreenMixin {

    @Shadow
    private class_342 field_2894; // searchBox

    @Shadow
    private static class_1761 field_2896; // selectedTab

    @Shadow
    private void method_2464() { throw new AssertionError(); } // refreshSearchResults — shadow bodies never run

    /** Capture — after the screen has handled the char (so the box holds the final text). */
    @Inject(method = "method_25400", at = @At("TAIL"))
    private void anvil$rememberTyped(class_11905 input, CallbackInfoReturnable<Boolean> cir) {
        anvil$capture();
    }

    /** Capture deletion keys, which arrive as key presses rather than typed chars. */
    @Inject(method = "method_25404", at = @At("TAIL"))
    private void anvil$rememberKey(class_11908 input, CallbackInfoReturnable<Boolean> cir) {
        anvil$capture();
    }

    private void anvil$capture() {
        // Text is stored only while the setting is on and the selected tab is the field_41055
        // type; typing on any other tab leaves the stored text unchanged.
        if (AnvilSettings.get().persistentCreativeSearch
                && field_2894 != null && field_2896 != null
                && field_2896.method_47312() == class_1761.class_7916.field_41055) {
            PersistentCreativeSearch.remember(field_2894.method_1882());
        }
    }

    /** Tab switched back to Search → re-apply. */
    @Inject(method = "method_2466", at = @At("TAIL"))
    private void anvil$restoreOnTab(class_1761 tab, CallbackInfo ci) {
        anvil$restore(tab);
    }

    /** (Re)opened while the Search tab is selected → re-apply. */
    @Inject(method = "method_25426", at = @At("TAIL"))
    private void anvil$restoreOnInit(CallbackInfo ci) {
        // field_2896 is static, so on reopening it can still name the Search tab chosen in an
        // earlier screen.
        anvil$restore(field_2896);
    }

    private void anvil$restore(class_1761 tab) {
        if (!AnvilSettings.get().persistentCreativeSearch) return;
        if (field_2894 == null || tab == null || tab.method_47312() != class_1761.class_7916.field_41055) return;
        String stored = PersistentCreativeSearch.stored();
        // Empty stored text is never applied, so clearing the box on the Search tab means the next
        // opening starts empty; equal text skips a needless refresh.
        if (stored.isEmpty() || stored.equals(field_2894.method_1882())) return;
        field_2894.method_1852(stored);
        // Setting the text alone does not refresh the results, so this call must follow the text
        // change.
        method_2464();
    }
}
