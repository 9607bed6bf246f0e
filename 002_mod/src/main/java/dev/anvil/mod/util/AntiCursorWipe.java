package dev.anvil.mod.util;

import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.ui.panel.PanelOverlay;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_481;
import net.minecraft.class_746;

/** In the creative inventory, suppresses an empty cursor update while the player is holding an item on the cursor, so the held item isn't wiped. */
public final class AntiCursorWipe {
    private AntiCursorWipe() {}

    /**
     * Should this cursor update be suppressed?
     *
     * @param itemInPacket the incoming cursor item; only a {@code null} or empty item can be suppressed
     */
    public static boolean shouldSuppress(class_1799 itemInPacket) {
        if (!AnvilSettings.get().antiCursorWipe) return false;
        // An update carrying a real item is never suppressed.
        if (itemInPacket != null && !itemInPacket.method_7960()) return false;
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Every check below must pass. Any one failing lets the update through unchanged.
        if (player == null || !player.method_31549().field_7477) return false;
        if (!(client.field_1755 instanceof class_481)) return false;
        // If the cursor is already empty there is nothing to wipe.
        if (player.field_7512 == null || player.field_7512.method_34255().method_7960()) return false;

        // Anvil's own panel sessions manage the cursor themselves.
        if (PanelOverlay.sessionActive()) return false;
        // The message is sent only for updates that are actually suppressed.
        if (AnvilSettings.get().debugMode) AnvilChat.send("cursor wipe suppressed");
        return true;
    }
}
