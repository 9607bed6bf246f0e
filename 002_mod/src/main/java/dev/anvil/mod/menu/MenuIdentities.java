package dev.anvil.mod.menu;

import dev.anvil.core.graph.Fingerprints;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_7923;

/**
 * Adapts a live menu view into a map of per-slot identities (item id and display name) for its
 * non-empty slots.
 */
public final class MenuIdentities {

    private MenuIdentities() {
    }

    /**
     * Keys are chest-slot indexes; null and empty stacks get no entry, so a missing key means an
     * empty slot. The map is mutable and only holds plain-text names, so styling is ignored.
     */
    public static Map<Integer, Fingerprints.SlotIdentity> of(MenuView view) {
        Map<Integer, Fingerprints.SlotIdentity> identities = new HashMap<>();
        List<class_1799> stacks = view.chestStacks();
        for (int slot = 0; slot < stacks.size(); slot++) {
            class_1799 stack = stacks.get(slot);
            if (stack == null || stack.method_7960()) {
                continue;
            }
            identities.put(slot, new Fingerprints.SlotIdentity(
                    class_7923.field_41178.method_10221(stack.method_7909()).toString(),
                    stack.method_7964().getString()));
        }
        return identities;
    }
}
