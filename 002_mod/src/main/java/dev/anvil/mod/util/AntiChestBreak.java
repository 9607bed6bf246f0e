package dev.anvil.mod.util;

import dev.anvil.mod.config.AnvilSettings;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2269;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/** Anti chest-break guard: a left-click on a chest, trapped chest or ender chest (and optionally a button) is blocked unless the configured break key is held. */
public final class AntiChestBreak {
    private AntiChestBreak() {}

    /** Should this left-click be swallowed because it would break a protected block and the break key isn't held? */
    public static boolean shouldBlock(class_2338 pos) {
        AnvilSettings settings = AnvilSettings.get();
        // With the setting off, every click goes through.
        if (!settings.antiChestBreak) return false;

        class_310 client = class_310.method_1551();
        // With no world loaded there is nothing to protect, so the click is allowed.
        if (client.field_1687 == null) return false;

        class_2248 target = client.field_1687.method_8320(pos).method_26204();
        boolean protectedContainer = target == class_2246.field_10034
                || target == class_2246.field_10380
                || target == class_2246.field_10443
                // Buttons are opt-in.
                || (settings.antiChestBreakButtons && target instanceof class_2269);
        // Any other block never triggers the guard, whether or not the key is held.
        if (!protectedContainer) return false;

        // Holding the break key lets the click through.
        return !class_3675.method_15987(client.method_22683(), settings.antiChestBreakKey);
    }
}
