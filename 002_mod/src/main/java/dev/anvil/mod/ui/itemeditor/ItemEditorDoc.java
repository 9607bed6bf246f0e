package dev.anvil.mod.ui.itemeditor;

import com.google.gson.JsonElement;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import dev.anvil.core.export.ItemSidecars;
import dev.anvil.core.item.ItemText;
import dev.anvil.mod.menu.MenuSnapshots;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_7225;

/**
 * Item JSON -> editable SNBT plus decoded logical fields: name and lore as legacy
 * text, glint override, unbreakable, tooltip display and enchantments. The JSON ->
 * SNBT half goes through {@link ItemSidecars#parseContent}. A text field the editor
 * cannot represent refuses the open with a {@link Refusal}.
 */
public final class ItemEditorDoc {
    /** Workspace-relative path of the item file. */
    public final String relPath;
    /**
     * The last '/' segment of relPath, e.g. "sword.json" for "weapons/sword.json".
     */
    public final String fileName;
    /** The file's full SNBT form. */
    public final String snbt;
    /** The parsed root compound. */
    public final class_2487 root;
    /** The stack the game built from the SNBT. */
    public final class_1799 stack;
    public final class_7225.class_7874 registries;

    public final String itemId;       // the item id, or "" when absent
    public final String modelId;      // minecraft:item_model, or null when absent
    /** Editable legacy text (§ codes), already decoded — null when the field is absent. */
    public final String nameLegacy;
    public final List<String> loreLegacy;

    /** null = absent, true/false = the override's value. */
    public final Boolean glintOverride;
    public final boolean unbreakable;
    public final List<String> hiddenComponents;
    public final boolean hideTooltip;

    /** The held slot this editor is bound to, or -1 when opened on a raw file. */
    public final int heldSlot;
    /**
     * Each entry is {enchantment id, level as a decimal string}, sorted by id.
     */
    public final List<String[]> enchants;

    /** A file or field the editor cannot represent. */
    public static final class Refusal extends RuntimeException {
        public Refusal(String message) { super(message); }
    }

    private ItemEditorDoc(String relPath, String fileName, String snbt, class_2487 root, class_1799 stack,
                          class_7225.class_7874 registries, String itemId, String modelId,
                          String nameLegacy, List<String> loreLegacy, Boolean glintOverride,
                          boolean unbreakable, List<String> hiddenComponents, boolean hideTooltip,
                          int heldSlot, List<String[]> enchants) {
        this.relPath = relPath; this.fileName = fileName; this.snbt = snbt; this.root = root;
        this.stack = stack; this.registries = registries; this.itemId = itemId; this.modelId = modelId;
        this.nameLegacy = nameLegacy; this.loreLegacy = loreLegacy; this.glintOverride = glintOverride;
        this.unbreakable = unbreakable; this.hiddenComponents = hiddenComponents;
        this.hideTooltip = hideTooltip; this.heldSlot = heldSlot; this.enchants = enchants;
    }

    /** Open a workspace item file for editing, or refuse with a message. */
    public static ItemEditorDoc load(Path workspaceRoot, String relPath, class_7225.class_7874 registries) {
        if (registries == null) {
            throw new Refusal("join a world first — item parsing needs the game's registries");
        }
        // Only '/' is treated as a separator.
        String fileName = relPath.contains("/") ? relPath.substring(relPath.lastIndexOf('/') + 1) : relPath;
        final String json;
        try { json = Files.readString(workspaceRoot.resolve(relPath), StandardCharsets.UTF_8); }
        catch (Exception e) { throw new Refusal("cannot read " + relPath + ": " + e.getMessage()); }
        final String snbt;
        // Only IllegalArgumentException becomes a Refusal. Other runtime exceptions from parsing
        // propagate to the caller.
        try { snbt = ItemSidecars.parseContent(fileName, json); }
        catch (IllegalArgumentException e) { throw new Refusal(e.getMessage()); }
        // heldSlot -1 marks an editor opened on a file rather than a held stack.
        return fromSnbt(relPath, fileName, snbt, registries, -1);
    }

    /** Open the editor in-world for the held stack: reuse an existing file holding
     *  the same item (see {@link #sidecarMatches}), or mint a fresh file name. */
    public static ItemEditorDoc fromStack(Path workspaceRoot, class_1799 held,
                                          class_7225.class_7874 registries, int heldSlot) {
        if (registries == null) {
            throw new Refusal("join a world first — item parsing needs the game's registries");
        }
        String snbt = MenuSnapshots.stackToSnbt(held, registries);
        if (snbt == null) {
            throw new Refusal("could not serialize the held item");
        }
        class_2487 heldTag;
        // The held item is parsed once so each candidate file can be compared against the same
        // tag.
        try { heldTag = class_2522.method_67315(snbt); }
        catch (Exception e) { throw new Refusal("could not serialize the held item: " + e.getMessage()); }
        String base = ItemSidecars.sanitizeName(held.method_7964().getString());
        String name = base;
        Set<String> taken = new HashSet<>();
        // Reuse the first existing file that holds this item. Otherwise keep deduping until a name
        // has no file. Every name tried goes into taken, so dedupe never offers it again.
        while (Files.exists(workspaceRoot.resolve(name + ".json"))) {
            if (sidecarMatches(workspaceRoot.resolve(name + ".json"), heldTag)) {
                // The held stack's SNBT is shown, not the file's. The file is reused only for its
                // name, at the workspace root.
                return fromSnbt(name + ".json", name + ".json", snbt, registries, heldSlot);
            }
            taken.add(name);
            name = ItemSidecars.dedupe(base, taken);
        }
        // The new name is only chosen here, and no file is written.
        return fromSnbt(name + ".json", name + ".json", snbt, registries, heldSlot);
    }

    /**
     * Whether an existing item file holds the same item as {@code heldTag}: id and
     * count equal, the other components exact, and name and lore compared as
     * DECODED text rather than raw tags.
     */
    private static boolean sidecarMatches(Path file, class_2487 heldTag) {
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            String snbt = ItemSidecars.parseContent(file.getFileName().toString(), json);
            class_2487 fileTag = class_2522.method_67315(snbt);
            if (fileTag.equals(heldTag)) return true;                              // identical fast path
            // Both sides are Optionals, so two tags that both lack an id or count compare equal on
            // that key.
            if (!fileTag.method_10558("id").equals(heldTag.method_10558("id"))
                    || !fileTag.method_10550("count").equals(heldTag.method_10550("count"))) return false;
            // A missing components compound compares as an empty one.
            class_2487 fileRest = fileTag.method_10562("components").orElse(new class_2487()).method_10553();
            class_2487 heldRest = heldTag.method_10562("components").orElse(new class_2487()).method_10553();
            // Name and lore are compared by DECODED text (below), never by raw tag.
            String[] textKeys = {"minecraft:custom_name", "minecraft:lore"};
            // Drop name and lore on both sides so the equality below covers every other component
            // exactly.
            for (String k : textKeys) { fileRest.method_10551(k); heldRest.method_10551(k); }
            if (!fileRest.equals(heldRest)) return false;
            // Both sides decode the name with "white", not the rarity colour, so the comparison is
            // symmetric.
            return decodedTextEquals(fileTag, heldTag);
        } catch (Exception e) { return false; } // unreadable file → not a match
    }

    /** Decoded name + lore lines of both sides agree. */
    private static boolean decodedTextEquals(class_2487 a, class_2487 b) {
        try {
            return Objects.equals(decodeAll(a), decodeAll(b));
        } catch (Refusal | ItemText.ItemTextException e) {
            return false; // a text shape the editor can't even decode → not a trustworthy match
        }
    }

    private static List<String> decodeAll(class_2487 tag) {
        class_2487 components = tag.method_10562("components").orElse(new class_2487());
        List<String> out = new ArrayList<>();
        class_2520 name = components.method_10580("minecraft:custom_name");
        // Position 0 is always the name slot, null when absent, so "no name, lore X" never equals
        // "name X".
        out.add(name == null ? null : decodeText("match", "name", name, "white"));
        class_2520 lore = components.method_10580("minecraft:lore");
        // A lore value that is not a list is ignored.
        if (lore instanceof class_2499 list) {
            for (int i = 0; i < list.size(); i++) {
                out.add(decodeText("match", "lore", list.method_10534(i), "dark_purple"));
            }
        }
        return out;
    }

    private static ItemEditorDoc fromSnbt(String relPath, String fileName, String snbt,
                                          class_7225.class_7874 registries, int heldSlot) {
        class_2487 root;
        try { root = class_2522.method_67315(snbt); }
        catch (Exception e) { throw new Refusal(fileName + ": unparseable item SNBT — " + e.getMessage()); }
        class_1799 stack = MenuSnapshots.stackFromSnbt(snbt, registries);
        // An empty stack also refuses, so an editor never opens on an empty stack.
        if (stack == null || stack.method_7960()) {
            throw new Refusal(fileName + ": the game refused this item stack (unknown id or malformed components)");
        }

        String itemId = root.method_10558("id").orElse("");
        class_2487 components = root.method_10562("components").orElse(new class_2487());
        String modelId = components.method_10558("minecraft:item_model").orElse(null);

        // Name: decoded with the stack's default name colour.
        String nameColor = nameSlotColor(stack);
        String nameLegacy = null;
        class_2520 nameTag = components.method_10580("minecraft:custom_name");
        if (nameTag != null) nameLegacy = decodeText(fileName, "item name", nameTag, nameColor);

        // Lore: per-line, default colour dark_purple.
        List<String> loreLegacy = new ArrayList<>();
        class_2520 loreTag = components.method_10580("minecraft:lore");
        if (loreTag instanceof class_2499 list) {
            for (int i = 0; i < list.size(); i++) {
                // Line numbers in the message start at 1. The first undecodable line refuses the
                // whole open.
                loreLegacy.add(decodeText(fileName, "lore line " + (i + 1), list.method_10534(i), "dark_purple"));
            }
        }

        Boolean glintOverride = components.method_10577("minecraft:enchantment_glint_override").orElse(null);
        // The key's presence alone sets the flag, whatever its value.
        boolean unbreakable = components.method_10545("minecraft:unbreakable");

        List<String> hidden = new ArrayList<>();
        boolean hideTooltip = false;
        class_2487 tooltipDisplay = components.method_10562("minecraft:tooltip_display").orElse(null);
        if (tooltipDisplay != null) {
            // hide_tooltip counts as false when the key is absent.
            hideTooltip = tooltipDisplay.method_10577("hide_tooltip").orElse(false);
            class_2520 h = tooltipDisplay.method_10580("hidden_components");
            if (h instanceof class_2499 hl) {
                for (int i = 0; i < hl.size(); i++) {
                    // Entries that yield no string are skipped.
                    hl.method_10608(i).ifPresent(hidden::add);
                }
            }
        }

        List<String[]> enchants = new ArrayList<>();
        class_2487 enchTag = components.method_10562("minecraft:enchantments").orElse(null);
        if (enchTag != null) {
            // Accepts both the nested shape {levels:{"minecraft:sharpness":5}} and the flat one.
            // Either gives ["minecraft:sharpness", "5"].
            class_2487 levels = enchTag.method_10562("levels").orElse(enchTag);
            for (String key : levels.method_10541()) {
                // Keys whose value yields no int are skipped.
                levels.method_10550(key).ifPresent(lvl -> enchants.add(new String[]{key, String.valueOf(lvl)}));
            }
            enchants.sort(Comparator.comparing(e -> e[0]));
        }

        return new ItemEditorDoc(relPath, fileName, snbt, root, stack, registries, itemId, modelId,
                nameLegacy, List.copyOf(loreLegacy), glintOverride, unbreakable, List.copyOf(hidden),
                hideTooltip, heldSlot, List.copyOf(enchants));
    }

    /** The stack's rarity colour name when it is one of the name colours, else "white". */
    private static String nameSlotColor(class_1799 stack) {
        class_124 formatting = stack.method_7932().method_58413();
        String name = formatting.method_537();
        return switch (name) {
            // Any other formatting name falls back to white.
            case "white", "yellow", "aqua", "light_purple", "gold", "red" -> name;
            default -> "white";
        };
    }

    /**
     * Decode a text component to editable legacy text via {@link ItemText}; a feature
     * it cannot represent becomes a {@link Refusal}. The {@code slotColor} is the
     * colour of text that sets none itself.
     */
    private static String decodeText(String fileName, String where, class_2520 component, String slotColor) {
        // ItemText works on JSON text components, so the NBT is converted first.
        JsonElement json = new Dynamic<>(class_2509.field_11560, component).convert(JsonOps.INSTANCE).getValue();
        try {
            return ItemText.jsonToLegacy(json, slotColor);
        } catch (ItemText.ItemTextException e) {
            // For example, "x.json: lore line 2 uses a text feature…", which names the file and
            // the field that blocked the open.
            throw new Refusal(fileName + ": " + where + " uses a text feature the editor cannot represent — " + e.getMessage());
        }
    }
}
