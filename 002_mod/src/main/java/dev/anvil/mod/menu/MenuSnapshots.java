/*
 * Turns the open menu view into a MenuSnapshot of SlotObservation records, and supplies the
 * conversions those records use: stacks to and from SNBT, text components to JSON, and a
 * chest-section size rule. The codecs run through class_6903.method_46632 ops built over the
 * registries that registries() reads from the client's current level. When no level is loaded, the
 * encoders and the decoder return null instead of failing. snapshot() fetches the registries once
 * and passes them to every slot it converts.
 */
package dev.anvil.mod.menu;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.anvil.core.observe.MenuSnapshot;
import dev.anvil.core.observe.SlotObservation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_8824;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Converts the live menu into snapshot observations, plus SNBT item and JSON text-component
 * encoding. The encoders need the active level's registries and return null without them.
 */
public final class MenuSnapshots {

    private MenuSnapshots() {
    }

    /** The active level's registry set, or null between worlds. */
    public static class_7225.class_7874 registries() {
        // The client's current level is null while no world is loaded.
        class_638 level = class_310.method_1551().field_1687;
        return level == null ? null : level.method_30349();
    }

    /** The view as a MenuSnapshot of its non-empty slots. */
    public static MenuSnapshot snapshot(MenuView view, String phase, long epochMs) {
        // Fetched once so every slot in this snapshot encodes against the same registry set.
        class_7225.class_7874 registries = registries();
        List<SlotObservation> slots = new ArrayList<>();
        List<class_1799> stacks = view.chestStacks();
        // Slot numbers are positions in the view's chest stacks, so skipping empty stacks leaves
        // gaps instead of renumbering.
        for (int slot = 0; slot < stacks.size(); slot++) {
            class_1799 stack = stacks.get(slot);
            if (stack == null || stack.method_7960()) {
                continue;
            }
            slots.add(toSlotObservation(slot, stack, registries));
        }
        return new MenuSnapshot(
                epochMs,
                view.containerId(),
                phase,
                view.menuTypeId(),
                view.titlePlain(),
                view.chestSize(),
                slots);
    }

    /**
     * Builds one slot record from the item's registry id, its plain display name, the plain text
     * of each lore line and the SNBT encoding. The lore list is empty when the stack has no lore
     * component.
     */
    public static SlotObservation toSlotObservation(int slot, class_1799 stack, class_7225.class_7874 registries) {
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        String name = stack.method_7964().getString();

        List<String> lore = new ArrayList<>();
        class_9290 itemLore = stack.method_58694(class_9334.field_49632);
        if (itemLore != null) {
            for (class_2561 line : itemLore.comp_2400()) {
                lore.add(line.getString());
            }
        }

        // The SNBT field is null when registries are missing or encoding fails.
        return new SlotObservation(slot, itemId, stack.method_7947(), name, lore, stackToSnbt(stack, registries));
    }

    /** SNBT item encoding; null without a registry context. */
    public static String stackToSnbt(class_1799 stack, class_7225.class_7874 registries) {
        if (registries == null) {
            return null;
        }
        // A failed encode produces an empty result, which maps to null rather than throwing.
        return class_1799.field_24671
                .encodeStart(class_6903.method_46632(class_2509.field_11560, registries), stack)
                .result()
                .map(class_2520::toString)
                .orElse(null);
    }

    /**
     * Reverse of stackToSnbt: the text is parsed into a tag, then decoded into a stack through the
     * same registry-aware ops. Null input or missing registries give null.
     */
    public static class_1799 stackFromSnbt(String snbt, class_7225.class_7874 registries) {
        if (registries == null || snbt == null) {
            return null;
        }
        try {
            class_2487 tag = class_2522.method_67315(snbt);
            return class_1799.field_24671
                    .parse(class_6903.method_46632(class_2509.field_11560, registries), tag)
                    .result()
                    .orElse(null);
        } catch (Exception e) {
            // Any exception from parsing or decoding becomes null, so callers need only a null
            // check.
            return null;
        }
    }

    /** JSON text-component encoding; null without a component or registry context. */
    public static String componentToJson(class_2561 component, class_7225.class_7874 registries) {
        if (component == null || registries == null) {
            return null;
        }
        // JsonOps produces a JSON tree, and JsonElement.toString serializes it.
        return class_8824.field_46597
                .encodeStart(class_6903.method_46632(JsonOps.INSTANCE, registries), component)
                .result()
                .map(JsonElement::toString)
                .orElse(null);
    }

    /** Chest-section slot count from the menu type id and total slot count; -1 when unknown. */
    public static int chestSizeFor(String menuTypeId, int totalSlotsIfKnown) {
        // Drops a namespace prefix, so "minecraft:generic_9x3" becomes "generic_9x3".
        String path = menuTypeId.contains(":") ? menuTypeId.substring(menuTypeId.indexOf(':') + 1) : menuTypeId;
        if (path.startsWith("generic_9x")) {
            try {
                // Multiplies the row count after the prefix by nine, so "generic_9x6" gives 6 * 9
                // = 54. A non-numeric suffix falls through to the switch below.
                return Integer.parseInt(path.substring("generic_9x".length())) * 9;
            } catch (NumberFormatException ignored) {
                // Fall through to the generic derivation.
            }
        }
        return switch (path) {
            case "generic_3x3" -> 9;
            case "hopper" -> 5;
            case "shulker_box" -> 27;
            // Any other type assumes the last 36 slots belong to the player. For example, 63 total
            // slots give 27. A total of 36 or fewer, or the -1 passed before any content arrives,
            // gives -1.
            default -> totalSlotsIfKnown > 36 ? totalSlotsIfKnown - 36 : -1;
        };
    }
}
