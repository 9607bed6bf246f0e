package dev.anvil.mod.screenreader;

import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The tests' eyes: the mod draws its screens' text as pixels, so this test-only mod prints each
 * string the first time it is drawn, as {@code drawn: <text>}, beside what the host prints.
 */
@Mixin(Render2D.class)
abstract class Render2DMixin {

    @Unique
    private static final Set<String> SEEN = new HashSet<>();

    @Inject(method = "text", at = @At("HEAD"))
    private static void screenreader$seen(class_332 g, Face face, String s, float x, float y, int color, CallbackInfo ci) {
        if (s != null && SEEN.add(s)) System.out.println("drawn: " + s);
    }
}
