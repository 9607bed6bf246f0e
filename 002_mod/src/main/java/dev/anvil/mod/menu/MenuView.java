package dev.anvil.mod.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;

/**
 * An immutable snapshot of the open menu's container model. Pure data; every transition returns a
 * fresh view.
 */
public record MenuView(
        /** The menu window id; one open menu at a time. */
        int containerId,
        /** The menu type's resource id, e.g. "minecraft:generic_9x3". */
        String menuTypeId,
        /** The raw title component. */
        class_2561 title,
        /** Plain title text. */
        String titlePlain,
        /** JSON text-component encoding of the title. */
        String titleJson,
        /** Chest-section slot count (chest rows x 9); -1 until derivable. */
        int chestSize,
        /** The last state id seen from the server, or -1 when none has arrived yet. */
        int stateId,
        /** Copies of the tracked slot stacks, trimmed to the chest section when its size is known. */
        List<class_1799> chestStacks,
        /** True once a content sync has arrived. */
        boolean fullySynced,
        long openedAtMs,
        long lastUpdateMs) {

    public MenuView {
        // Stored as an immutable copy, so later changes to the caller's list do not reach the
        // view.
        chestStacks = List.copyOf(chestStacks);
    }

    /**
     * Example: a size of 27 with 63 items keeps the first 27; with a size of -1 all 63 are kept.
     * The resolved size is stored even when there are fewer items than it.
     */
    public MenuView withContent(int newStateId, List<class_1799> allItems, int resolvedChestSize, long nowMs) {
        // Keep only the chest section when its size is known.
        int size = resolvedChestSize >= 0 ? Math.min(resolvedChestSize, allItems.size()) : allItems.size();
        List<class_1799> copies = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            copies.add(allItems.get(i).method_7972());
        }
        return new MenuView(
                containerId, menuTypeId, title, titlePlain, titleJson,
                resolvedChestSize, newStateId, copies, true, openedAtMs, nowMs);
    }

    /**
     * fullySynced and chestSize carry over unchanged; a slot update never marks the view as
     * synced.
     */
    public MenuView withSlot(int newStateId, int slot, class_1799 stack, long nowMs) {
        List<class_1799> copies = new ArrayList<>(chestStacks);
        // Pads with class_1799.field_8037 so the set below stays in range, e.g. 0 stacks and slot
        // 4 give 5 entries.
        while (copies.size() <= slot) {
            copies.add(class_1799.field_8037);
        }
        copies.set(slot, stack.method_7972());
        return new MenuView(
                containerId, menuTypeId, title, titlePlain, titleJson,
                chestSize, newStateId, copies, fullySynced, openedAtMs, nowMs);
    }
}
