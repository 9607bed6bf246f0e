package dev.anvil.mod.ui.itemeditor;

import dev.anvil.core.export.ItemSidecars;
import dev.anvil.core.item.ItemText;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.ui.panel.PanelOverlay;
import dev.anvil.mod.ui.panel.PanelWorkspace;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2481;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2503;
import net.minecraft.class_2509;
import net.minecraft.class_2516;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_5684;
import net.minecraft.class_6903;
import net.minecraft.class_9334;
import org.joml.Vector2i;
import org.lwjgl.glfw.GLFW;

/**
 * The item editor screen.
 * <p>
 * Widget state lives in fields so that the draw pass and the input handlers see the same layout,
 * focus and scroll values between frames.
 */
public final class ItemEditorScreen extends class_437 {
    private static final float SHEET_W = 1680f;

    private static final int BG = 0xFF191A1D, PANEL = 0xFF141518, FIELD = 0xFF111214, TEXT = 0xFFE7E8EA,
            TITLE = 0xFFF2F3F5, SUB = 0xFFA9ABB2, MUTED = 0xFF9A9DA4, FAINT = 0xFF6F727A, FAINTER = 0xFF5F626A, BTN_TEXT = 0xFFC7C9CF,
            LORE_BG = 0xFF100D14, LORE_BORDER = 0xFF25153A, DIM = 0xFF8F9299, NUM = 0xFF4B4E56, DANGER = 0xFFBD413F;

    private static final float DESIGN_H = 1080f;

    // ---------- state ----------
    private static final List<Section> SECTIONS = List.of(
            new Section("general", "General", "General", "Name, type, model and lore."),
            new Section("metadata", "Components", "Components", "Data components."),
            new Section("enchantments", "Enchantments", "Enchantments", "Enchantments and levels."),
            new Section("armor", "Armor", "Armor", "Armor attributes and trims."),
            new Section("skulls", "Skulls", "Skulls", "Skull textures and owners.")
    );

    // Minecraft chat color & format codes.
    private static final String[][] MC_COLORS = {
            {"0", "Black", "#000000"}, {"1", "Dark Blue", "#0000AA"}, {"2", "Dark Green", "#00AA00"}, {"3", "Dark Aqua", "#00AAAA"},
            {"4", "Dark Red", "#AA0000"}, {"5", "Dark Purple", "#AA00AA"}, {"6", "Gold", "#FFAA00"}, {"7", "Gray", "#AAAAAA"},
            {"8", "Dark Gray", "#555555"}, {"9", "Blue", "#5555FF"}, {"a", "Green", "#55FF55"}, {"b", "Aqua", "#55FFFF"},
            {"c", "Red", "#FF5555"}, {"d", "Light Purple", "#FF55FF"}, {"e", "Yellow", "#FFFF55"}, {"f", "White", "#FFFFFF"}};

    // Enchantment registry: max level, category, applicable item kinds and mutually exclusive ids.
    private record EnchDef(String id, String label, int max, String cat, String[] on, String[] conflicts) { }
    private static final EnchDef[] ENCHANTS = {
        new EnchDef("sharpness", "Sharpness", 5, "weapon", new String[]{"sword", "axe"}, new String[]{"smite", "bane_of_arthropods"}),
        new EnchDef("smite", "Smite", 5, "weapon", new String[]{"sword", "axe"}, new String[]{"sharpness", "bane_of_arthropods"}),
        new EnchDef("bane_of_arthropods", "Bane of Arthropods", 5, "weapon", new String[]{"sword", "axe"}, new String[]{"sharpness", "smite"}),
        new EnchDef("knockback", "Knockback", 2, "weapon", new String[]{"sword"}, new String[]{}),
        new EnchDef("fire_aspect", "Fire Aspect", 2, "weapon", new String[]{"sword"}, new String[]{}),
        new EnchDef("looting", "Looting", 3, "weapon", new String[]{"sword"}, new String[]{}),
        new EnchDef("efficiency", "Efficiency", 5, "tool", new String[]{"pickaxe", "axe", "shovel", "hoe", "shears"}, new String[]{}),
        new EnchDef("silk_touch", "Silk Touch", 1, "tool", new String[]{"pickaxe", "axe", "shovel", "hoe"}, new String[]{"fortune"}),
        new EnchDef("fortune", "Fortune", 3, "tool", new String[]{"pickaxe", "axe", "shovel", "hoe"}, new String[]{"silk_touch"}),
        new EnchDef("unbreaking", "Unbreaking", 3, "tool", new String[]{"any"}, new String[]{}),
        new EnchDef("protection", "Protection", 4, "armor", new String[]{"armor"}, new String[]{"fire_protection", "blast_protection", "projectile_protection"}),
        new EnchDef("fire_protection", "Fire Protection", 4, "armor", new String[]{"armor"}, new String[]{"protection", "blast_protection", "projectile_protection"}),
        new EnchDef("blast_protection", "Blast Protection", 4, "armor", new String[]{"armor"}, new String[]{"protection", "fire_protection", "projectile_protection"}),
        new EnchDef("projectile_protection", "Projectile Protection", 4, "armor", new String[]{"armor"}, new String[]{"protection", "fire_protection", "blast_protection"}),
        new EnchDef("thorns", "Thorns", 3, "armor", new String[]{"armor"}, new String[]{}),
        new EnchDef("feather_falling", "Feather Falling", 4, "armor", new String[]{"boots"}, new String[]{}),
        new EnchDef("depth_strider", "Depth Strider", 3, "armor", new String[]{"boots"}, new String[]{}),
        new EnchDef("respiration", "Respiration", 3, "armor", new String[]{"helmet"}, new String[]{}),
        new EnchDef("aqua_affinity", "Aqua Affinity", 1, "armor", new String[]{"helmet"}, new String[]{}),
        new EnchDef("power", "Power", 5, "ranged", new String[]{"bow"}, new String[]{}),
        new EnchDef("punch", "Punch", 2, "ranged", new String[]{"bow"}, new String[]{}),
        new EnchDef("flame", "Flame", 1, "ranged", new String[]{"bow"}, new String[]{}),
        new EnchDef("infinity", "Infinity", 1, "ranged", new String[]{"bow"}, new String[]{}),
        new EnchDef("luck_of_the_sea", "Luck of the Sea", 3, "tool", new String[]{"fishing_rod"}, new String[]{}),
        new EnchDef("lure", "Lure", 3, "tool", new String[]{"fishing_rod"}, new String[]{})
    };

    // Selected enchantments: id without the minecraft: namespace, plus level.
    private static String bareEnchId(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    /** Search box for enchantments. */
    private final TextField enchSearch = new TextField();

    // ---- components ----
    private static CompDef comp(String id,String cat,String nbt,String desc,CompKind k,String def){return new CompDef(id,cat,nbt,desc,k,null,def);}
    private static final CompDef[] COMPONENTS = {
        comp("custom_name", "display", "Compound", "Display name (italic by default)", CompKind.OWNED, null),
        comp("item_name", "display", "Compound", "Base name, not anvil-renamed", CompKind.TEXT, "\"Name\""),
        comp("lore", "display", "List", "Tooltip lines", CompKind.OWNED, null),
        new CompDef("rarity", "display", "String", "Name color tier", CompKind.SEL, new String[]{"common", "uncommon", "rare", "epic"}, "\"common\""),
        comp("item_model", "display", "String", "Model asset override", CompKind.OWNED, null),
        comp("custom_model_data", "display", "Compound", "Values read by resource packs", CompKind.RAW, "{floats:[],flags:[],strings:[],colors:[]}"),
        comp("tooltip_display", "display", "Compound", "Hide tooltip or parts of it", CompKind.OWNED, null),
        comp("tooltip_style", "display", "String", "Custom tooltip background", CompKind.STRING, "\"minecraft:default\""),
        comp("enchantment_glint_override", "display", "Byte", "Force or suppress shimmer", CompKind.OWNED, null),
        comp("dyed_color", "display", "Int", "Dyed color (leather etc.)", CompKind.COLOR, "8331054"),
        comp("enchantments", "combat", "Compound", "Enchantments and levels", CompKind.OWNED, null),
        comp("weapon", "combat", "Compound", "Melee weapon behavior", CompKind.RAW, "{item_damage_per_attack:1}"),
        comp("attack_range", "combat", "Compound", "Reach distances", CompKind.RAW, "{max_reach:3.0f,hitbox_margin:0.3f}"),
        comp("blocks_attacks", "combat", "Compound", "Shield-style blocking", CompKind.RAW, "{block_delay_seconds:0.0f}"),
        comp("piercing_weapon", "combat", "Compound", "Piercing attack behavior", CompKind.RAW, "{deals_knockback:1b}"),
        comp("minimum_attack_charge", "combat", "Float", "Charge needed to attack", CompKind.FLOAT, "1.0f"),
        comp("damage_resistant", "combat", "Compound", "Damage types survived", CompKind.RAW, "{types:\"#minecraft:is_fire\"}"),
        comp("death_protection", "combat", "Compound", "Totem-style death save", CompKind.RAW, "{}"),
        comp("damage", "durability", "Int", "Current damage value", CompKind.INT, "0"),
        comp("max_damage", "durability", "Int", "Total durability", CompKind.INT, "250"),
        comp("unbreakable", "durability", "Byte", "Never loses durability", CompKind.OWNED, null),
        comp("repair_cost", "durability", "Int", "Anvil XP penalty", CompKind.INT, "0"),
        comp("repairable", "durability", "Compound", "Items that repair this", CompKind.RAW, "{items:\"minecraft:stick\"}"),
        comp("tool", "durability", "Compound", "Mining behavior", CompKind.RAW, "{rules:[],default_mining_speed:1.0f,damage_per_block:1}"),
        comp("enchantable", "durability", "Compound", "Enchanting table weight", CompKind.RAW, "{value:15}"),
        comp("attribute_modifiers", "durability", "List", "Stat modifiers", CompKind.RAW, "[{type:\"minecraft:attack_damage\",id:\"anvil:modifier\",amount:1.0d,operation:\"add_value\",slot:\"mainhand\"}]"),
        comp("food", "consume", "Compound", "Edible stats", CompKind.RAW, "{nutrition:4,saturation:2.4f}"),
        comp("consumable", "consume", "Compound", "How the item is consumed", CompKind.RAW, "{consume_seconds:1.6f,animation:\"eat\"}"),
        comp("use_remainder", "consume", "Compound", "Item left after use", CompKind.RAW, "{id:\"minecraft:bowl\",count:1}"),
        comp("use_cooldown", "consume", "Compound", "Cooldown after use", CompKind.RAW, "{seconds:1.0f}"),
        comp("potion_contents", "consume", "Compound", "Potion type and color", CompKind.RAW, "{potion:\"minecraft:strength\"}"),
        comp("potion_duration_scale", "consume", "Float", "Effect length multiplier", CompKind.FLOAT, "1.0f"),
        comp("suspicious_stew_effects", "consume", "List", "Stew effects", CompKind.RAW, "[{id:\"minecraft:regeneration\",duration:160}]"),
        new CompDef("ominous_bottle_amplifier", "consume", "Int", "Bad Omen level 0–4", CompKind.SEL, new String[]{"0", "1", "2", "3", "4"}, "0"),
        comp("equippable", "equip", "Compound", "Wearable settings", CompKind.RAW, "{slot:\"head\"}"),
        comp("glider", "equip", "Compound", "Elytra-style gliding", CompKind.FLAG, "{}"),
        comp("provides_trim_material", "equip", "String", "Usable as trim material", CompKind.STRING, "\"minecraft:amethyst\""),
        comp("can_break", "blocks", "List", "Adventure-mode breakable blocks", CompKind.RAW, "[{blocks:\"minecraft:stone\"}]"),
        comp("can_place_on", "blocks", "List", "Adventure-mode placeable-on", CompKind.RAW, "[{blocks:\"minecraft:stone\"}]"),
        comp("break_sound", "blocks", "String", "Sound when item breaks", CompKind.STRING, "\"minecraft:entity.item.break\""),
        comp("block_state", "blocks", "Compound", "Placed block state", CompKind.RAW, "{facing:\"north\"}"),
        comp("provides_banner_patterns", "blocks", "String", "Banner patterns unlocked", CompKind.STRING, "\"minecraft:pattern_item/globe\""),
        comp("max_stack_size", "tech", "Int", "1–99 per stack", CompKind.INT, "64"),
        comp("custom_data", "tech", "Compound", "Raw SNBT for plugins", CompKind.RAW, "{}"),
        comp("intangible_projectile", "tech", "Compound", "Arrow pickable in creative only", CompKind.FLAG, "{}"),
        comp("jukebox_playable", "tech", "String", "Playable jukebox song", CompKind.STRING, "\"minecraft:pigstep\"")
    };
    private final TextField compSearch = new TextField();
    /** Custom-tag draft fields. */
    private String ctagKey = "", ctagVal = "", ctagType = "String"; private boolean ctagTypeOpen;

    // ---------- state ----------
    private boolean unbreakable;

    /** Component overrides as "id NUL tag" strings for snapshots and the fingerprint. */
    private List<String> compOvSnapshot() {
        List<String> out = new ArrayList<>();
        compOverrides.forEach((id, tag) -> out.add(id + "\u0000" + tag));
        return out;
    }

    private List<String> enchSnapshot() {
        List<String> out = new ArrayList<>();
        for (Ench e : enchants) out.add(e.id + ":" + e.lvl);
        return out;
    }
    private String lastTag; private long lastPush;

    // ---------- widgets ----------
    private final TextArea textArea = new TextArea();
    private int draggingLore = -1;
    private int altSel;
    private class_2960 previewStyle;
    private long copiedUntilMs;
    private long savedUntilMs;

    private long saveErrorUntilMs;
    /** Fingerprint of editable state at last save. */
    private String savedFp;

    public ItemEditorScreen(ItemEditorDoc doc) {
        super(class_2561.method_43470("Anvil Item Editor"));
        this.doc = doc;
        this.name = doc.nameLegacy == null ? "" : doc.nameLegacy;
        this.itemId = doc.itemId;
        this.modelId = doc.modelId;
        lore.addAll(doc.loreLegacy);
        this.glintOverride = doc.glintOverride;
        this.unbreakable = doc.unbreakable;
        hidden.addAll(doc.hiddenComponents);
        for (String[] e : doc.enchants) enchants.add(new Ench(bareEnchId(e[0]), Integer.parseInt(e[1])));
        this.hideTooltipState = doc.hideTooltip;
        this.savedFp = fingerprint();
    }

    /** Editable state fingerprint, compared against savedFp to detect unsaved changes. */
    private String fingerprint() {
        return itemId + "\0" + modelId + "\0" + name + "\0" + String.join("\u0001", lore)
                + "\0" + glintOverride + "\0" + unbreakable + "\0" + String.join(",", hidden)
                + "\0" + String.join(",", enchSnapshot()) + "\0" + hideTooltipState
                + "\0" + String.join("\u0002", compOvSnapshot()) + "\0"
                + String.join(",", compRemoved);
    }

    private boolean dirty() {
        return !fingerprint().equals(savedFp);
    }


    // Hide-tooltip chips: a label followed by the components it hides.
    private static final String[][] HIDE_CHIPS = {{"Enchantments", "minecraft:enchantments", "minecraft:stored_enchantments"}, {"Attributes", "minecraft:attribute_modifiers"}, {"Unbreakable", "minecraft:unbreakable"}, {"Dye", "minecraft:dyed_color"}, {"Trim", "minecraft:trim"}, {"Misc", "minecraft:painting/variant", "minecraft:fireworks", "minecraft:charged_projectiles", "minecraft:jukebox_playable", "minecraft:map_id", "minecraft:written_book_content", "minecraft:banner_patterns", "minecraft:potion_contents"}};

    private static final float BAR_H = (int)92.0f;

    // ---------- history ----------
    private Snapshot snapshot() {
        return new Snapshot(name, itemId, modelId, List.copyOf(lore), glintOverride, unbreakable,
                List.copyOf(hidden), enchSnapshot(), compOvSnapshot(), List.copyOf(compRemoved), hideTooltipState);
    }

    /** Pushes an undo step; edits with the same tag within 900 ms merge into one step. */
    private void hist(String tag) {
        long now = System.currentTimeMillis();
        if (tag.equals(lastTag) && now - lastPush < 900L) { lastPush = now; return; }
        undoStack.add(snapshot());
        if (undoStack.size() > 100) undoStack.remove(0);
        redoStack.clear();
        lastTag = tag; lastPush = now;
    }

    private void undo() {
        if (undoStack.isEmpty()) return;
        redoStack.add(snapshot());
        applySnapshot(undoStack.remove(undoStack.size() - 1));
    }

    private void redo() {
        if (redoStack.isEmpty()) return;
        undoStack.add(snapshot());
        applySnapshot(redoStack.remove(redoStack.size() - 1));
    }

    // ── editable state ──
    /** Editable state as plain values; enchants are "id:level", component overrides "key\0snbt". */
    private record Snapshot(String name, String itemId, String modelId, List<String> lore, Boolean glintOverride,
            boolean unbreakable, List<String> hidden, List<String> enchants, List<String> compOv, List<String> compRm,
            boolean hideTooltip) {}

    // ── text state ──
    private final RegistryDropdown typeDrop = new RegistryDropdown();
    private final RegistryDropdown modelDrop = new RegistryDropdown();

    // ── layout / interaction state ──
    private String section = "general";
    private float scale = 1.0f;
    private float originX;
    private float originY;
    private float myd;
    private boolean dragSide;
    private boolean dragRight;

    private void applySnapshot(Snapshot s) {
        name = s.name();
        itemId = s.itemId();
        modelId = s.modelId();
        lore.clear();
        lore.addAll(s.lore());
        glintOverride = s.glintOverride();
        unbreakable = s.unbreakable();
        hidden.clear();
        hidden.addAll(s.hidden());
        enchants.clear();
        for (String e : s.enchants()) {
            int sep = e.lastIndexOf(':');
            enchants.add(new Ench(e.substring(0, sep), Integer.parseInt(e.substring(sep + 1))));
        }
        compOverrides.clear();
        for (String e : s.compOv()) {
            int sep = e.indexOf('\u0000');
            try {
                compOverrides.put(e.substring(0, sep), parseAnyTag(e.substring(sep + 1)));
            } catch (Exception ignored) {
                // unparseable override: skip it
            }
        }
        compRemoved.clear();
        compRemoved.addAll(s.compRm());
        hideTooltipState = s.hideTooltip();
        compBuf.clear();
        lastTag = null;
        closeAc();
        nameField.clamp(name);
        textArea.clamp(loreText());
        loreFields.forEach((i, f) -> f.clamp(i < lore.size() ? lore.get(i) : ""));
    }

    private String loreText() {
        return String.join("\n", lore);
    }

    // ═══ render ═══

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        TextField.lastGraphics = g;
        // ── responsive transform: render at design size, scale to fit (aspect preserved) ──
        boolean fullscreen = AnvilSettings.get().itemEditorFullScreen;
        float guiW = this.field_22787.method_22683().method_4486();
        float guiH = this.field_22787.method_22683().method_4502();
        if (fullscreen) {
            scale = guiH / DESIGN_H;          // fill the whole screen; w = guiW/scale columns
            w = guiW / scale;
            originX = 0;
            originY = 0;
        } else {
            // fixed 1680x1080 sheet, centered on screen
            w = SHEET_W;
            scale = Math.min(guiH * 0.94f / DESIGN_H, guiW * 0.95f / w);
            originX = (guiW / scale - w) / 2f;
            originY = (guiH / scale - DESIGN_H) / 2f;
        }
        mxd = (float) mouseX / scale - originX;   // design coordinates everywhere below
        myd = (float) mouseY / scale - originY;
        hits.clear();
        fieldRects.clear();
        typeDrop.trackMouse(mxd, myd);
        modelDrop.trackMouse(mxd, myd);

        // ── region resize: the dragged grip follows the cursor, clamped so the
        // middle column keeps room ──
        AnvilSettings settings = AnvilSettings.get();
        if (dragSide) settings.itemEditorSidebarW = (int) Math.max(120, Math.min(340, mxd));
        if (dragRight) settings.itemEditorRightW = (int) Math.max(230, Math.min(500, w - mxd));
        float sideW = settings.itemEditorSidebarW;
        float rightW = settings.itemEditorRightW;

        g.method_51448().pushMatrix();
        g.method_51448().scale(scale, scale);
        g.method_51448().translate(originX, originY);

        // ── the sheet: drop shadow + rim ──
        float corner = fullscreen ? 0 : 16f;
        if (!fullscreen) {
            Render2D.softShadow(g, 0, 0, w, DESIGN_H, corner, 0.55f, 70, 24);
        }
        Render2D.roundedRectBorder(g, 0, 0, w, DESIGN_H, corner,
                fullscreen ? 0 : Render2D.white(0.08f), BG);
        sheetCorner = corner;

        sidebar(g, sideW);
        dragStrip(g, sideW, () -> dragSide = true);

        float contentX = sideW + 5;
        float rightX = w - rightW;
        header(g, contentX);
        Section cur = current();
        boolean editorTab = cur.id().equals("general") || cur.id().equals("enchantments")
                || cur.id().equals("metadata");
        if (editorTab) {
            float barH = propertiesBarHeight(g, rightX - 5 - contentX - 52);
            switch (cur.id()) {
                case "general" -> generalCenter(g, contentX, rightX - 5, barH);
                case "enchantments" -> enchCenter(g, contentX, rightX - 5, barH);
                default -> compCenter(g, contentX, rightX - 5, barH);
            }
            propertiesBar(g, contentX, rightX - 5, barH);
            rightColumn(g, rightX, rightW);
            dragStrip(g, rightX - 5, () -> dragRight = true);
            if (cur.id().equals("general")) { dropdowns(g); acPopup(g); } // layer 1: float above the panels
        } else {
            emptyTab(g, contentX, w - contentX, cur);
        }
        // ── modal prompt last, above everything ──
        if (discardPrompt) discardPromptCard(g);
        g.method_51448().popMatrix();
    }

    private void discardPromptCard(class_332 g) {
        promptHitStart = hits.size();
        Render2D.rect(g, 0, 0, w, DESIGN_H, Render2D.alpha(0x000000, 0.55f));
        float cardW = 380, ch = 150, cx = (w - cardW) / 2f, cy = (DESIGN_H - ch) / 2f;
        Render2D.softShadow(g, cx, cy, cardW, ch, 12f, 0.6f, 40, 18);
        Render2D.roundedRectBorder(g, cx, cy, cardW, ch, 12f, Render2D.white(0.10f), 0xFF1D1E23);
        Render2D.text(g, Face.SANS_SB_15, "Unsaved changes", cx + 22, cy + 20, TITLE);
        Render2D.text(g, Face.SANS_13, "This item has edits that are not saved.", cx + 22, cy + 48, SUB);
        float by = cy + ch - 52, bw1 = 110, bw2 = 130, bw3 = 90;
        float x1 = cx + 22;
        boolean h1 = over(x1, by, bw1, 34);
        Render2D.roundedRectBorder(g, x1, by, bw1, 34, 7f, Render2D.white(0.09f), Render2D.white(h1 ? 0.15f : 0.10f));
        Render2D.text(g, Face.SANS_SB_12, "Save & close", x1 + 14, Face.SANS_SB_12.centerY(by, 34), TITLE);
        hit(x1, by, bw1, 34, () -> { save(); if (!dirty()) this.field_22787.method_1507(null); else discardPrompt = false; });
        float x2 = x1 + bw1 + 10;
        boolean h2 = over(x2, by, bw2, 34);
        Render2D.roundedRectBorder(g, x2, by, bw2, 34, 7f, Render2D.white(0.09f), h2 ? Render2D.alpha(DANGER, 0.8f) : Render2D.white(0.05f));
        Render2D.text(g, Face.SANS_MED_12, "Discard changes", x2 + 14, Face.SANS_MED_12.centerY(by, 34), h2 ? 0xFFFFFFFF : BTN_TEXT);
        hit(x2, by, bw2, 34, () -> this.field_22787.method_1507(null));
        float x3 = x2 + bw2 + 10;
        boolean h3 = over(x3, by, bw3, 34);
        Render2D.roundedRectBorder(g, x3, by, bw3, 34, 7f, Render2D.white(0.09f), Render2D.white(h3 ? 0.10f : 0.05f));
        Render2D.text(g, Face.SANS_MED_12, "Keep editing", x3 + 12, Face.SANS_MED_12.centerY(by, 34), BTN_TEXT);
        hit(x3, by, bw3, 34, () -> discardPrompt = false);
    }

    private Section current() {
        for (Section s : SECTIONS) if (s.id().equals(section)) return s;
        return SECTIONS.get(0);
    }

    // ── sidebar ──

    private void sidebar(class_332 g, float sideW) {
        Render2D.roundedRectPerCorner(g, 0, 0, sideW, DESIGN_H, sheetCorner, 0, 0, sheetCorner, PANEL);
        Render2D.rect(g, sideW - 1, 0, 1, DESIGN_H, Render2D.white(0.07f));

        // brand: a 30px bordered square with an anvil glyph drawn from outlined strokes
        float lx = 16, ly = 14;
        Render2D.roundedRectBorder(g, lx, ly, 30, 30, 8f, Render2D.white(0.10f), FIELD);
        float gx = lx + 5.5f, gy = ly + 6;
        int glyph = 0xFFF4F5F7;
        stroke(g, gx + 1, gy, 17, 4, glyph);      // anvil top
        stroke(g, gx + 4, gy + 5, 11, 3, glyph);  // waist
        stroke(g, gx + 7, gy + 8, 5, 5, glyph);   // shaft
        stroke(g, gx + 3, gy + 13, 13, 4, glyph); // base
        Render2D.text(g, Face.SANS_MED_14, "Anvil", lx + 39, ly + 2, 0xFFF3F4F6);
        Render2D.text(g, Face.SANS_11, "Item Editor", lx + 39, ly + 17, 0xFF75787F);

        float y = 58;
        for (Section s : SECTIONS) {
            boolean active = s.id().equals(section);
            float rowX = 10, rowW = sideW - 20, rowH = 30;
            boolean hovered = over(rowX, y, rowW, rowH);
            float t = anim("nav." + s.id(), hovered && !active ? 1f : 0f);
            int bg = active ? Render2D.white(0.08f) : Render2D.white(0.05f * t);
            Render2D.roundedRect(g, rowX, y, rowW, rowH, 7f, bg);
            navIcon(g, s.id(), rowX + 8, y + 7, active ? 0xFFF3F4F6 : MUTED);
            Render2D.text(g, Face.SANS_MED_13, s.label(), rowX + 32, Face.SANS_MED_13.centerY(y, rowH),
                    active ? 0xFFF3F4F6 : MUTED);
            String id = s.id();
            hit(rowX, y, rowW, rowH, () -> { section = id; centerScroll = 0; closeDropdowns(); closeAc(); });
            y += rowH + 2;
        }

        float fy = DESIGN_H - 54;
        Render2D.rect(g, 10, fy, sideW - 20, 1, Render2D.white(0.06f));
        Render2D.text(g, Face.SANS_10, "EDITING", 18, fy + 10, FAINT);
        Render2D.text(g, Face.MONO_11_5, clip(g, Face.MONO_11_5, doc.fileName, sideW - 36),
                18, fy + 24, MUTED);
    }

    private static void stroke(class_332 g, float x, float y, float w, float h, int color) {
        Render2D.roundedRectBorder(g, x, y, w, h, 1f, color, 0);
    }

    /** 16px nav glyph as filled cells (no reliance on Unicode-symbol font coverage). */
    private void navIcon(class_332 g, String id, float x, float y, int color) {
        switch (id) {
            case "general" -> { // sliders
                Render2D.rect(g, x + 1, y + 4, 14, 1.4f, color);
                Render2D.rect(g, x + 1, y + 10, 14, 1.4f, color);
                Render2D.rect(g, x + 9, y + 2.2f, 2.4f, 5, color);
                Render2D.rect(g, x + 4, y + 8.2f, 2.4f, 5, color);
            }
            case "metadata" -> { // rounded ring + side tab + dot
                Render2D.roundedRectBorder(g, x + 2, y + 4, 9, 9, 2f, color, 0);
                Render2D.rect(g, x + 10.4f, y + 6.4f, 3.4f, 1.4f, color);
                Render2D.rect(g, x + 4.6f, y + 6.6f, 1.8f, 1.8f, color);
            }
            case "enchantments" -> { // 4-point spark
                Render2D.rect(g, x + 7.2f, y + 2, 1.6f, 12, color);
                Render2D.rect(g, x + 2, y + 7.2f, 12, 1.6f, color);
                Render2D.rect(g, x + 12, y + 2.4f, 1.6f, 1.6f, color);
            }
            case "armor" -> { // chestplate shell
                Render2D.roundedRectBorder(g, x + 3, y + 2.5f, 10, 8, 2f, color, 0);
                Render2D.roundedRectBorder(g, x + 5.5f, y + 9, 5, 4.5f, 2f, color, 0);
            }
            case "skulls" -> { // skull: dome + eye sockets + jaw
                Render2D.roundedRectBorder(g, x + 3, y + 2, 10, 9.5f, 4f, color, 0);
                Render2D.rect(g, x + 5.4f, y + 6, 1.8f, 1.8f, color);
                Render2D.rect(g, x + 8.8f, y + 6, 1.8f, 1.8f, color);
                Render2D.rect(g, x + 5.4f, y + 11.5f, 5.2f, 1.6f, color);
            }
            default -> {
                // anything else missing an icon draws nothing
            }
        }
    }

    // ── header ──

    private void header(class_332 g, float contentX) {
        Section cur = current();
        float px = contentX + 25;
        Render2D.rect(g, contentX, 62, w - contentX, 1, Render2D.white(0.07f));
        Render2D.text(g, Face.SANS_MED_19, cur.title(), px, 12, TITLE);
        Render2D.text(g, Face.SANS_13, cur.subtitle(), px, 36, SUB);

        // right cluster, laid out right-to-left: Save, Reset, Copy as SNBT
        long now = System.currentTimeMillis();
        String saveLabel = now < saveErrorUntilMs ? "Preview failing"
                : now < savedUntilMs ? "Saved!" : dirty() ? "Save item \u2022" : "Save item";
        float bx = w - 14;
        bx -= headerButton(g, bx, saveLabel, true, this::save);
        bx -= 12;
        bx -= headerButton(g, bx, "Reset", false, this::resetToLoaded);
        bx -= 12;
        headerButton(g, bx, now < copiedUntilMs ? "Copied!" : "Copy as SNBT", false, () -> {
            class_310.method_1551().field_1774.method_1455(buildStackTag().toString());
            copiedUntilMs = System.currentTimeMillis() + 1500;
        });
    }

    /** One header button anchored at its right edge; returns its width. */
    private float headerButton(class_332 g, float rightEdge, String label, boolean primary, Runnable action) {
        Face face = primary ? Face.SANS_SB_13 : Face.SANS_MED_13;
        float tw = Render2D.textWidth(g, face, label), bw = tw + 28, bh = 33;
        float x = rightEdge - bw, y = 14;
        boolean hovered = over(x, y, bw, bh);
        float t = anim("btn." + label, hovered ? 1f : 0f);
        float baseA = primary ? 0.10f : 0.05f, hoverA = primary ? 0.15f : 0.10f;
        Render2D.roundedRectBorder(g, x, y, bw, bh, 7f,
                Render2D.white(primary ? 0.09f : 0.10f), Render2D.white(baseA + (hoverA - baseA) * t));
        Render2D.text(g, face, label, x + 14, face.centerY(y, bh),
                primary ? TITLE : BTN_TEXT);
        hit(x, y, bw, bh, action);
        return bw;
    }

    private void save() {
        rebuildPreviewIfNeeded();                   // settle the preview before writing it to disk
        if (previewError != null) {
            saveErrorUntilMs = System.currentTimeMillis() + 1800;
            return;
        }
        try {
            String snbt = buildStackTag().toString();
            Files.writeString(PanelWorkspace.root().resolve(doc.relPath),
                    ItemSidecars.content(snbt), StandardCharsets.UTF_8);
            savedFp = fingerprint();
            savedUntilMs = System.currentTimeMillis() + 1500;
            PanelOverlay.rescanWorkspace();         // keep the sidebar in step with the save
            replaceHeldSlot();
        } catch (Exception e) {
            AnvilChat.send("[Anvil] \u2716 save failed: " + e.getMessage());
        }
    }

    /** Writes the saved preview stack into the slot the item was opened from; outside creative
     *  mode only a warning is shown and the saved file is kept. */
    private void replaceHeldSlot() {
        if (doc.heldSlot < 0) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        if (!mc.field_1724.method_31549().field_7477) {
            AnvilChat.send("[Anvil] \u26a0 file saved; replacing the held item needs Creative mode");
            return;
        }
        class_1799 stack = previewStack.method_7972();
        // creative inventory packet index: hotbar 0-8 -> window slots 36-44; other slots passed as-is
        int windowSlot = doc.heldSlot < 9 ? doc.heldSlot + 36 : doc.heldSlot;
        mc.field_1761.method_2909(stack, windowSlot);
        // mirror locally so the client stays in sync until the server echoes the change
        mc.field_1724.method_31548().method_5447(doc.heldSlot, stack.method_7972());
    }

    private void resetToLoaded() {
        hist("reset" + System.nanoTime());
        name = doc.nameLegacy == null ? "" : doc.nameLegacy;
        itemId = doc.itemId;
        modelId = doc.modelId;
        lore.clear();
        lore.addAll(doc.loreLegacy);
        glintOverride = doc.glintOverride;
        unbreakable = doc.unbreakable;
        hidden.clear();
        hidden.addAll(doc.hiddenComponents);
        enchants.clear();
        for (String[] e : doc.enchants) enchants.add(new Ench(bareEnchId(e[0]), Integer.parseInt(e[1])));
        compOverrides.clear();
        compRemoved.clear();
        hideTooltipState = doc.hideTooltip;
        compBuf.clear();
        closeAc();
        nameField.clamp(name);
        textArea.clamp(loreText());
    }

    /*
     * Draws the general editing column of an item editor and its bottom properties bar, and holds the
     * state they edit: name, item type, model, lore lines, glint override, unbreakable flag and a set
     * of hidden entries. Each draw pass lays out widgets from the top down, paints them and registers
     * click areas and text-field areas through hit and registerField, so the input targets follow the
     * layout of the latest frame. Every click action that changes state first calls hist with a tag,
     * then mutates the fields. The column's content height is measured while drawing and then used to
     * clamp centerScroll and size the scrollbar.
     */

    // ---- state ----
    private String loreMode = "lines";               // lines | text
    /**
     * Holds the entries listed after each chip's label; the set ignores duplicates and keeps the
     * order they were added in.
     */
    private final LinkedHashSet<String> hidden = new LinkedHashSet<>();

    // ---- interactivity: text fields, registry combos, history ----
    private int focusLore = -1;                       // which lore line when LORE
    private final List<Snapshot> undoStack = new ArrayList<>();
    private final List<Snapshot> redoStack = new ArrayList<>();
    /**
     * Keyed by lore row index and created lazily while rows are drawn; the text itself is always
     * read from lore, so a field only carries per-row widget state.
     */
    private final Map<Integer, TextField> loreFields = new HashMap<>();
    // dropdown button rects captured during layout
    private float[] typeBtn, modelBtn;
    private float[] acAnchor;     // x, yBelow

    /**
     * centerContentH is measured during the draw and used in the same pass to clamp centerScroll.
     */
    private float centerScroll, centerContentH;

    /**
     * Uses a fixed 1080-unit-high layout: the view runs from y=63 to the top of the properties
     * bar, and everything inside is clipped to that box.
     */
    private void generalCenter(class_332 g, float contentX, float endX, float barH) {
        float x = contentX + 26, cw = (endX - x) - 26;
        float top = 63f, bottom = DESIGN_H - barH;
        Render2D.pushScissor(g, contentX, top, endX - contentX, bottom - top);
        // yStart records the scrolled starting point so the height measured at the end does not
        // depend on the scroll offset.
        float y = (top + 14f) - centerScroll;
        float yStart = y;

        // The pill is 190 wide and right-aligned; half = 94.5, so each of Undo and Redo gets one
        // 94.5-wide click area on either side of the divider.
        float pw = 190, ph = 32, px = (x + cw) - pw;
        Render2D.roundedRectBorder(g, px, y, pw, ph, 8, Render2D.white(0.09f), 0);
        boolean canUndo = !undoStack.isEmpty(), canRedo = !redoStack.isEmpty();
        float half = (pw - 1) / 2;
        Render2D.text(g, Face.SANS_MED_12, "↶ Undo", px + 22, Face.SANS_MED_12.centerY(y, ph), canUndo ? -1644566 : FAINTER);
        Render2D.rect(g, px + half, y + 8, 1, ph - 16, Render2D.white(0.10f));
        Render2D.text(g, Face.SANS_MED_12, "Redo ↷", px + half + 22, Face.SANS_MED_12.centerY(y, ph), canRedo ? -1644566 : FAINTER);
        hit(px, y, half, ph, this::undo);
        hit(px + half, y, half, ph, this::redo);
        y += ph + 8;

        Render2D.text(g, Face.SANS_11, "ITEM NAME", x, y, FAINT);
        y += 16;
        nameField.focused = focus == Focus.NAME;
        nameField.render(g, Face.SANS_14_5, name, x, y, cw, 45, 7, 13, 0.09f, TEXT);
        float nameBottom = y + 45;
        registerField(x, y, cw, 45, Focus.NAME, -1);
        // The autocomplete anchor is only refreshed for the widget it currently targets, and it
        // sits 4 below the field.
        if (acKind != null && acKind.equals("name")) {
            acAnchor = new float[]{x, nameBottom + 4};
        }
        y = nameBottom + 12;

        float colW = (cw - 14) / 2;
        Render2D.text(g, Face.SANS_11, "ITEM TYPE", x, y, FAINT);
        Render2D.text(g, Face.SANS_11, "ITEM MODEL", x + colW + 14, y, FAINT);
        y += 16;
        // was is read before closeDropdowns so that clicking an open dropdown's button closes it
        // instead of reopening it; opening one resets its search and focuses it.
        typeBtn = dropButton(g, x, y, colW, display(itemId), typeOpen, () -> {
            boolean was = typeOpen;
            closeDropdowns();
            typeOpen = !was;
            if (typeOpen) {
                typeDrop.reset();
                typeDrop.search.focused = true;
                setFocus(Focus.TYPE_SEARCH, -1);
            }
        });
        modelBtn = dropButton(g, x + colW + 14, y, colW, modelId == null ? "(none)" : display(modelId), modelOpen, () -> {
            boolean was = modelOpen;
            closeDropdowns();
            modelOpen = !was;
            if (modelOpen) {
                modelDrop.reset();
                modelDrop.search.focused = true;
                setFocus(Focus.MODEL_SEARCH, -1);
            }
        });
        y += 61;

        // lore header + segmented
        Render2D.text(g, Face.SANS_11, "LORE", x, y + 5, FAINT);
        // lx advances rightwards past the label and the line count, so the segmented control
        // follows text of any width.
        float lx = x + Render2D.textWidth(g, Face.SANS_11, "LORE") + 8;
        Render2D.text(g, Face.MONO_11_5, lore.size() + " lines", lx, y + 4, DIM);
        lx += Render2D.textWidth(g, Face.MONO_11_5, lore.size() + " lines") + 10;
        float segW = 118, segH = 26;
        Render2D.roundedRect(g, lx, y, segW, segH, 7, Render2D.white(0.05f));
        boolean lines = loreMode.equals("lines");
        // Each segment is (118-4)/2 = 57 wide inside a 2-unit inset; the lit segment shows the
        // current loreMode.
        float halfW = (segW - 4) / 2;
        if (lines) Render2D.roundedRect(g, lx + 2, y + 2, halfW, segH - 4, 5, Render2D.white(0.12f));
        else Render2D.roundedRect(g, lx + 2 + halfW, y + 2, halfW, segH - 4, 5, Render2D.white(0.12f));
        Render2D.text(g, Face.SANS_MED_12, "Lines", lx + 2 + (halfW - Render2D.textWidth(g, Face.SANS_MED_12, "Lines")) / 2, Face.SANS_MED_12.centerY(y, segH), lines ? TITLE : -7631210);
        Render2D.text(g, Face.SANS_MED_12, "Text", lx + 2 + halfW + (halfW - Render2D.textWidth(g, Face.SANS_MED_12, "Text")) / 2, Face.SANS_MED_12.centerY(y, segH), !lines ? TITLE : -7631210);
        hit(lx, y, segW / 2, segH, () -> loreMode = "lines");
        hit(lx + segW / 2, y, segW / 2, segH, () -> loreMode = "text");

        if (loreMode.equals("lines")) {
            String label = "+ Add line";
            float addLineW = Render2D.textWidth(g, Face.SANS_MED_12, label) + 22;
            float bx = (x + cw) - addLineW;
            boolean hovered = over(bx, y, addLineW, 27);
            Render2D.roundedRectBorder(g, bx, y, addLineW, 27, 6, Render2D.white(0.09f), Render2D.white(hovered ? 0.11f : 0.06f));
            Render2D.text(g, Face.SANS_MED_12, label, bx + 11, Face.SANS_MED_12.centerY(y, 27), -1644566);
            hit(bx, y, addLineW, 27, () -> {
                // The nanoTime suffix makes the tag different on every click.
                hist("addline" + System.nanoTime());
                lore.add("");
            });
        }
        y += 33;

        if (loreMode.equals("text")) {
            textArea.focused = focus == Focus.TEXT;
            // 250 units fit up to 9 lines, and each extra line adds 23.4; for example 12 lines
            // gives 250 + 3*23.4 = 320.2.
            float taH = 250 + Math.max(0, lore.size() - 9) * 23.4f;
            textArea.render(g, loreText(), x, y, cw, taH);
            float ty0 = Math.max(y, top), ty1 = Math.min(y + taH, bottom);
            if (ty1 > ty0) registerField(x, ty0, cw, ty1 - ty0, Focus.TEXT, -1);
            y += taH;
        } else {
            for (int i = 0; i < lore.size(); i++) {
                float rowY = y;
                Render2D.text(g, Face.MONO_11_5, String.valueOf(i + 1), x + 20 - Render2D.textWidth(g, Face.MONO_11_5, String.valueOf(i + 1)), Face.MONO_11_5.centerY(rowY, 45), NUM);
                // idx is a fixed copy of i for the row's click lambdas, which run after the loop
                // has moved on.
                int idx = i;
                float mvX = x + 26;
                upDownCombo(g, mvX, rowY, idx);
                float fx = mvX + 26 + 8;
                float btns = 90;
                // The field leaves 90 units on the right for three 32-spaced row buttons, plus an
                // 8-unit gap.
                float fw = (x + cw - fx) - btns - 8;
                TextField f = loreFields.computeIfAbsent(i, k -> new TextField());
                f.focused = focus == Focus.LORE && focusLore == i;
                f.render(g, Face.SANS_14_5, lore.get(i), fx, rowY, fw, 45, 7, 13, 0.08f, TEXT);
                float fy0 = Math.max(rowY, top), fy1 = Math.min(rowY + 45, bottom);
                if (fy1 > fy0) registerField(fx, fy0, fw, fy1 - fy0, Focus.LORE, i);
                if (acKind != null && acKind.equals("lore") && acIdx == i) {
                    acAnchor = new float[]{fx, rowY + 45 + 4};
                }
                float bxs = fx + fw + 8;
                rowButton(g, bxs, rowY, "⧉", DIM, false, () -> {
                    hist("dup" + idx + System.nanoTime());
                    lore.add(idx + 1, lore.get(idx));
                });
                rowButton(g, bxs + 32, rowY, "+", DIM, false, () -> {
                    hist("insline" + System.nanoTime());
                    lore.add(idx + 1, "");
                });
                rowButton(g, bxs + 64, rowY, "✕", DIM, true, () -> {
                    hist("rmline" + System.nanoTime());
                    // After a removal the list is one shorter, so the field keyed by the new size
                    // belonged to the old last row; the remaining rows keep their index-keyed
                    // fields and redraw their text from lore.
                    lore.remove(idx);
                    loreFields.remove(lore.size());
                    // Focus is dropped when the focused row index no longer exists; a lower
                    // focused index stays as it is even though the rows below it shifted.
                    if (focus == Focus.LORE && focusLore >= lore.size()) {
                        setFocus(Focus.NONE, -1);
                    }
                });
                // Rows are 45 tall with a 4-unit gap.
                y += 49;
            }
        }
        y += 14;

        centerContentH = y - yStart;
        Render2D.popScissor(g);
        float viewH = bottom - top;
        if (centerContentH > viewH) {
            // Scroll is clamped to [0, content - view]; with barH 92 the view is 988-63 = 925, so
            // 1200 of content allows at most 275 scroll and a thumb of max(30, 925*925/1200) ≈
            // 713.
            centerScroll = Math.max(0, Math.min(centerScroll, centerContentH - viewH));
            float thumbH = Math.max(30, viewH * viewH / centerContentH);
            float thumbY = top + (viewH - thumbH) * (centerScroll / (centerContentH - viewH));
            Render2D.roundedRect(g, endX - 8, thumbY, 4, thumbH, 2, Render2D.white(0.10f));
        } else {
            // Content that fits the view resets any scroll left from a taller layout.
            centerScroll = 0;
        }
    }

    // ===========================================================================================
    // BOTTOM: PROPERTIES BAR
    // ===========================================================================================

    private float propertiesBarHeight(class_332 g, float cw) {
        // Returns a fixed height whatever the arguments.
        return 92;
    }

    private void propertiesBar(class_332 g, float contentX, float endX, float barH) {
        float y = DESIGN_H - barH;
        Render2D.rect(g, contentX, y, endX - contentX, barH, -15526889);
        Render2D.rect(g, contentX, y, endX - contentX, 1, Render2D.white(0.09f));

        float x0 = contentX + 26, cw = (endX - contentX) - 52;
        // Two chip rows, each 30 tall with a 6-unit gap, so row2 = row1 + 36.
        float row1 = y + 12;
        float row2 = row1 + 30 + 6;
        Render2D.pushScissor(g, contentX, y, endX - contentX, barH);

        float x = x0;
        Render2D.text(g, Face.SANS_10, "PROPERTIES", x, row1 + 9, FAINTER);
        x += Render2D.textWidth(g, Face.SANS_10, "PROPERTIES") + 10;

        // The chip is lit only for an explicit TRUE, and clicking it switches between TRUE and
        // null, never FALSE.
        boolean glintOn = Boolean.TRUE.equals(glintOverride);
        x = flowChip(g, x, row1, "Glint", glintOn, () -> {
            hist("flag:glint" + System.nanoTime());
            glintOverride = Boolean.TRUE.equals(glintOverride) ? null : Boolean.TRUE;
        });
        x = flowChip(g, x, row1, "Unbreakable", unbreakable, () -> {
            hist("flag:unbreakable" + System.nanoTime());
            unbreakable = !unbreakable;
        });

        // separator
        Render2D.rect(g, x + 3, row1 + 2, 1, row2 + 30 - (row1 + 2) - 2, Render2D.white(0.10f));
        x += 13;

        Render2D.text(g, Face.SANS_10, "HIDE", x, row1 + 9, FAINTER);
        float chipsX = x + Render2D.textWidth(g, Face.SANS_10, "HIDE") + 10;
        // Each row keeps its own x cursor: the first three hide chips flow along row1 and the rest
        // along row2.
        float cx1 = chipsX, cx2 = chipsX;
        for (int i = 0; i < HIDE_CHIPS.length; i++) {
            final String[] c = HIDE_CHIPS[i];
            Runnable action = () -> {
                hist("flag:" + c[0] + System.nanoTime());
                toggleChip(c);
            };
            if (i < 3) {
                cx1 = flowChip(g, cx1, row1, c[0], chipOn(c), action);
            } else {
                cx2 = flowChip(g, cx2, row2, c[0], chipOn(c), action);
            }
        }

        // Hide all counts as on only when every chip is fully on; if HIDE_CHIPS were empty it
        // would read as on.
        boolean allOn = true;
        for (String[] c : HIDE_CHIPS) allOn &= chipOn(c);
        final boolean finalAllOn = allOn;
        float haW = Render2D.textWidth(g, Face.SANS_MED_12, "Hide all") + 30;
        // Right-aligned at the content edge unless the chip rows reach past that point, in which
        // case it follows the longer row.
        float hx = Math.max(Math.max(cx1, cx2), x0 + cw - haW);
        // Placed at (row1+row2)/2 = row1+18, halfway between the two rows.
        chip(g, hx, (row1 + row2) / 2, "Hide all", allOn, () -> {
            hist("hideall" + System.nanoTime());
            // Uses the state seen at draw time: all on clears every chip's entries, otherwise
            // every chip's entries are added.
            if (finalAllOn) {
                for (String[] c : HIDE_CHIPS) {
                    for (int i = 1; i < c.length; i++) hidden.remove(c[i]);
                }
            } else {
                for (String[] c : HIDE_CHIPS) hidden.addAll(Arrays.asList(c).subList(1, c.length));
            }
        });

        Render2D.popScissor(g);
    }

    /** Pill chip that returns the x where the next chip can be laid out. */
    private float flowChip(class_332 g, float x, float y, String label, boolean on, Runnable action) {
        chip(g, x, y, label, on, action);
        // A chip is as wide as its label plus 30, and the next one starts 8 units further on.
        return x + Render2D.textWidth(g, Face.SANS_MED_12, label) + 30 + 8;
    }

    /** A chip is active iff EVERY entry after its label is in hidden. */
    private boolean chipOn(String[] chip) {
        // Index 0 is the label; a chip with no entries after it always counts as on.
        for (int i = 1; i < chip.length; i++) {
            if (!hidden.contains(chip[i])) return false;
        }
        return true;
    }

    /**
     * A partly hidden chip counts as off, so one click hides all of its entries rather than
     * clearing them.
     */
    private void toggleChip(String[] chip) {
        if (chipOn(chip)) {
            for (int i = 1; i < chip.length; i++) hidden.remove(chip[i]);
        } else {
            hidden.addAll(Arrays.asList(chip).subList(1, chip.length));
        }
    }

    private void chip(class_332 g, float x, float y, String label, boolean on, Runnable action) {
        float chipW = Render2D.textWidth(g, Face.SANS_MED_12, label) + 30;
        boolean hovered = over(x, y, chipW, 30);
        // When on, border and fill share one color, so the pill reads as solid.
        int border = on ? TEXT : Render2D.white(hovered ? 0.25f : 0.09f);
        int bg = on ? TEXT : Render2D.white(0.04f);
        Render2D.roundedRectBorder(g, x, y, chipW, 30, 15, border, bg);
        Render2D.text(g, on ? Face.SANS_SB_12 : Face.SANS_MED_12, label, x + 15,
                (on ? Face.SANS_SB_12 : Face.SANS_MED_12).centerY(y, 30),
                on ? -15329510 : MUTED);
        hit(x, y, chipW, 30, action);
    }

    /**
     * Linear scan of COMPONENTS that returns the first entry with a matching id, or null when none
     * matches.
     */
    private static CompDef compDef(String bareId) {
        for (CompDef d : COMPONENTS) {
            if (d.id().equals(bareId)) {
                return d;
            }
        }
        return null;
    }

    private static String bareComp(String fullId) {
        // Removes one leading "minecraft:" prefix, so "minecraft:lore" becomes "lore"; other
        // namespaces and bare ids come back unchanged.
        return fullId.startsWith("minecraft:") ? fullId.substring("minecraft:".length()) : fullId;
    }

    /*
     * Renders the components tab of an item editor: each frame it rebuilds the stack's component
     * compound, lists the applied components as collapsible cards, and lays out a searchable,
     * category-filtered catalog beside or below them for adding and removing components. Clicks are
     * registered as hit regions whose closures capture this frame's values, so they act on the state
     * as it was drawn. Removal resets whichever editing field owns a value, or else drops a raw
     * override and records the id as removed. Card height and card body are both chosen by the
     * component's kind, so those two switches must agree.
     */

    // ───────────────────────────────────────────── component registry ──
    // Data components as a searchable catalog. A component's value runs from
    // nothing (marker flags — present or absent, no value) through one primitive.
    private enum CompKind {
        OWNED, // an editing block owns its value (name/lore/model/glint)
        FLAG, // marker — presence only
        INT, FLOAT, STRING, // parsed from a text field
        TEXT, // &-codes text field
        COLOR, // int color, #hex shown as a swatch
        SEL, // chosen from its option chips
        RAW, // unknown tag — edited as raw SNBT
    }

    /**
     * id is kept without the minecraft: namespace, and every lookup in the stack's compound
     * prefixes it. cat must equal a key in COMP_CATS for the category filter to match it, and nbt
     * is drawn uppercased as the value-type badge.
     */
    private record CompDef(String id, String cat, String nbt, String desc, CompKind kind,
                           String[] selOptions, String defaultSnbt) {
    }

    /**
     * Pairs of filter key and chip label, drawn in this order. The key "all" is special-cased by
     * the list filter to pass every component.
     */
    private static final String[][] COMP_CATS = {{"all", "All"}, {"display", "Display"}, {"combat", "Combat"}, {"durability", "Durability"}, {"consume", "Food"}, {"equip", "Equipment"}, {"blocks", "Blocks"}, {"tech", "Technical"},};
    private String compQ = "";
    private String compCat = "all";
    /**
     * Clamped every frame to the range from 0 to contentH - boxH of the addable list, so it cannot
     * stay past the end after the filter shrinks the list.
     */
    private float compListScroll;
    /**
     * Bounds {x, y, width, height} of the addable list as drawn in the last frame. It is null
     * until compCenter has run once.
     */
    private float[] compListBox;
    /** Full ids of collapsed component cards; cards are expanded by default. */
    private final Set<String> compCollapsed = new HashSet<>();

    // ─────────────────────────────────────────────────────────── focus ──
    /** Components of the stack as built this frame. */
    private class_2487 frameComponents = new class_2487();

    /**
     * Draws the whole components view. Layout, hit regions and both scroll extents are recomputed
     * from current state on every call, so nothing drawn here survives to the next frame except
     * the scroll values and compListBox.
     */
    private void compCenter(class_332 g, float contentX, float endX, float barH) {
        // Rebuilt first so that presence checks, the ✓ marks and the cards all reflect edits made
        // since the last frame. A stack with no components compound yields an empty one.
        frameComponents = buildStackTag().method_10562("components").orElse(new class_2487());
        float x = contentX + 26;
        float cw = endX - x - 26;
        float top = 63, bottom = DESIGN_H - barH;
        // Below 660 px the two columns stack. For example, cw = 1000 gives addW = min(360,
        // max(280, 400)) = 360 and listW = 1000 − 360 − 16 = 624, while cw = 600 gives both
        // columns the full 600.
        boolean stacked = cw < 660;
        float addW = stacked ? cw : Math.min(360, Math.max(280, cw * 0.4f));
        float listW = stacked ? cw : cw - addW - 16;

        Render2D.pushScissor(g, contentX, top, endX - contentX, bottom - top);
        // yStart keeps the scrolled top, so the content height measured at the end does not depend
        // on centerScroll.
        float y = top + 14 - centerScroll;
        float yStart = y;
        float ly = y; // applied components stacked left

        // ── APPLIED ──
        List<String> present = new ArrayList<>();
        // Catalog components come first, in catalog order. Keys not in the catalog follow, sorted
        // alphabetically.
        for (CompDef d : COMPONENTS) {
            if (frameComponents.method_10545("minecraft:" + d.id())) present.add("minecraft:" + d.id());
        }
        List<String> unknown = new ArrayList<>();
        for (String key : frameComponents.method_10541())
            if (!present.contains(key)) unknown.add(key);
        unknown.sort(String::compareTo);
        present.addAll(unknown);

        Render2D.text(g, Face.SANS_11, "APPLIED", x, ly + 4, FAINT);
        // The count includes unknown keys, while the total is the catalog size.
        Render2D.text(g, Face.MONO_11_5, present.size() + " of " + COMPONENTS.length, x + Render2D.textWidth(g, Face.SANS_11, "APPLIED") + 9, ly + 3, DIM);
        // Group controls, aligned right to the list: expand/collapse all and clear all.
        boolean allOpen = true;
        // allOpen stays true only when no present id is collapsed. With nothing present it is also
        // true, but the label then falls back to "Expand all".
        for (String id : present) allOpen &= !compCollapsed.contains(id);
        String expLabel = allOpen && !present.isEmpty() ? "Collapse all" : "Expand all";
        String clear = "Clear all";
        float clW = Render2D.textWidth(g, Face.SANS_MED_12, clear) + 22;
        float exW = Render2D.textWidth(g, Face.SANS_MED_12, expLabel) + 22;
        float exX = x + listW - clW - 8 - exW;
        boolean exHov = over(exX, ly - 3, exW, 27);
        Render2D.roundedRectBorder(g, exX, ly - 3, exW, 27, 6, Render2D.white(0.09f), Render2D.white(exHov ? 0.11f : 0.05f));
        Render2D.text(g, Face.SANS_MED_12, expLabel, exX + 11, Face.SANS_MED_12.centerY(ly - 3, 27), BTN_TEXT);
        boolean finalAllOpen = allOpen;
        // The snapshot is what the click closures act on, because they run after this frame has
        // finished building present.
        List<String> presentNow = List.copyOf(present);
        hit(exX, ly - 3, exW, 27, () -> {
            // Collapsing adds every present id. Expanding clears the whole set, including ids of
            // components that are no longer applied.
            if (finalAllOpen) compCollapsed.addAll(presentNow);
            else compCollapsed.clear();
        });
        boolean clHov = over(x + listW - clW, ly - 3, clW, 27);
        Render2D.roundedRectBorder(g, x + listW - clW, ly - 3, clW, 27, 6, Render2D.white(0.09f), Render2D.white(clHov ? 0.11f : 0.05f));
        Render2D.text(g, Face.SANS_MED_12, clear, x + listW - clW + 11, Face.SANS_MED_12.centerY(ly - 3, 27), present.isEmpty() ? FAINTER : BTN_TEXT);
        hit(x + listW - clW, ly - 3, clW, 27, () -> {
            // A single history entry, made unique by nanoTime, covers the whole clear. Each
            // component is then removed through the no-history path.
            hist("clearcomp" + System.nanoTime());
            for (String id : presentNow) compRemoveNoHist(id);
        });
        ly += 30;

        if (present.isEmpty()) {
            Render2D.roundedRectBorder(g, x, ly, listW, 66, 9, Render2D.white(0.09f), 0);
            String none = "No components · add one from the list";
            Render2D.text(g, Face.SANS_13, none, x + (listW - Render2D.textWidth(g, Face.SANS_13, none)) / 2, ly + 26, FAINTER);
            ly += 75;
        }

        for (String fullId : present) ly = compCard(g, x, ly, listW, fullId);

        ly = customTagBox(g, x, ly + 4, listW);

        // ── ADD COMPONENT (right, or below when stacked) ──
        float ax = stacked ? x : x + listW + 16;
        // Side by side, the add column starts at the left column's top y. When stacked, it starts
        // below the custom tag box.
        float ay = stacked ? ly + 8 : y;
        Render2D.text(g, Face.SANS_11, "ADD COMPONENT", ax, ay + 4, FAINT);
        ay += 22;
        compSearch.focused = focus == Focus.COMP_SEARCH;
        compSearch.render(g, Face.SANS_13_5, compQ, ax, ay, addW, 36, 7, 12, 0.09f, TEXT);
        registerField(ax, ay, addW, 36, Focus.COMP_SEARCH, -1);
        ay += 44;
        // Category chips wrap into rows inside the box.
        float cx2 = ax;
        for (String[] cat : COMP_CATS) {
            boolean on = compCat.equals(cat[0]);
            float chipW = Render2D.textWidth(g, Face.SANS_MED_11_5, cat[1]) + 24;
            // A chip wraps only if it would overflow and is not already first on its row. A chip
            // wider than addW therefore gets a row of its own instead of looping.
            if (cx2 + chipW > ax + addW && cx2 > ax) {
                cx2 = ax;
                ay += 30;
            }
            boolean cHov = over(cx2, ay, chipW, 26);
            Render2D.roundedRectBorder(g, cx2, ay, chipW, 26, 13, Render2D.white(on ? 0.24f : cHov ? 0.25f : 0.09f), on ? Render2D.white(0.13f) : 0);
            Render2D.text(g, Face.SANS_MED_11_5, cat[1], cx2 + 12, Face.SANS_MED_11_5.centerY(ay, 26), on ? TITLE : 0xFF8B8E96);
            String catId = cat[0];
            hit(cx2, ay, chipW, 26, () -> compCat = catId);
            cx2 += chipW + 5;
        }
        ay += 34;

        // ── addable list, fixed-height scroll box ──
        float boxH = 400;
        compListBox = new float[]{ax, ay, addW, boxH};
        Render2D.roundedRectBorder(g, ax, ay, addW, boxH, 9, Render2D.white(0.07f), 0xFF131417);
        List<CompDef> list = new ArrayList<>();
        // The query is matched against the id as is and against the lowercased description.
        String q = compQ.strip().toLowerCase(java.util.Locale.ROOT);
        for (CompDef d : COMPONENTS) {
            if ((compCat.equals("all") || d.cat().equals(compCat)) && (q.isEmpty() || d.id().contains(q) || d.desc().toLowerCase(java.util.Locale.ROOT).contains(q))) list.add(d);
        }
        float rowH = 31, contentH = list.size() * rowH + 10;
        // For example, 20 matching rows give contentH = 20 × 31 + 10 = 630, so the scroll is
        // limited to 630 − 400 = 230.
        compListScroll = Math.max(0, Math.min(compListScroll, Math.max(0, contentH - boxH)));
        Render2D.pushScissor(g, ax + 5, ay + 5, addW - 10, boxH - 10);
        float ry = ay + 5 - compListScroll;
        if (list.isEmpty()) {
            String none = "No matches.";
            Render2D.text(g, Face.SANS_12, none, ax + (addW - Render2D.textWidth(g, Face.SANS_12, none)) / 2, ay + 24, FAINTER);
        }
        for (CompDef d : list) {
            boolean on = frameComponents.method_10545("minecraft:" + d.id());
            // The scissor clips drawing but not hover tests, so hover also requires the row to lie
            // within the box. Otherwise rows scrolled out of view would highlight.
            boolean rHov = over(ax + 5, ry, addW - 10, rowH) && ry >= ay - rowH && ry <= ay + boxH;
            if (on || rHov) Render2D.roundedRect(g, ax + 5, ry, addW - 10, rowH - 2, 6, Render2D.white(on ? 0.06f : 0.07f));
            // The id is clipped 60 px short of the row's right edge, leaving room for the type
            // badge and the +/✓ mark.
            Render2D.pushScissor(g, ax + 5, ry, addW - 10 - 60, rowH);
            Render2D.text(g, Face.MONO_12, d.id(), ax + 15, Face.MONO_12.centerY(ry, rowH - 2), on ? TITLE : 0xFFC1C4CA);
            Render2D.popScissor(g);
            Render2D.text(g, Face.SANS_10, d.nbt().toUpperCase(java.util.Locale.ROOT), ax + addW - 15 - 12 - 9 - Render2D.textWidth(g, Face.SANS_10, d.nbt().toUpperCase(java.util.Locale.ROOT)), Face.SANS_10.centerY(ry, rowH - 2), FAINTER);
            Render2D.text(g, Face.SANS_12, on ? "✓" : "+", ax + addW - 15 - 8, Face.SANS_12.centerY(ry, rowH - 2), on ? 0xFF8FD3A5 : FAINT);
            CompDef dd = d;
            boolean onNow = on;
            // The click toggles based on presence as drawn this frame: it removes a present
            // component, otherwise it adds one.
            float hy0 = Math.max(ry, ay + 5), hy1 = Math.min(ry + rowH - 2, ay + boxH - 5);
            if (hy1 > hy0) hit(ax + 5, hy0, addW - 10, hy1 - hy0, () -> {
                if (onNow) compRemove("minecraft:" + dd.id());
                else compAdd(dd);
            });
            ry += rowH;
        }
        Render2D.popScissor(g);
        if (contentH > boxH) {
            // The thumb is proportional to the visible fraction, with a minimum of 24 px. With
            // contentH = 630, thumbH = 400 × 400 / 630 ≈ 254, and it travels the remaining 146 px
            // as the scroll goes from 0 to 230.
            float thumbH = Math.max(24, boxH * boxH / contentH);
            float thumbY = ay + (boxH - thumbH) * (compListScroll / (contentH - boxH));
            Render2D.roundedRect(g, ax + addW - 7, thumbY + 3, 3.5f, thumbH - 6, 2, Render2D.white(0.12f));
        }
        ay += boxH + 8;
        Render2D.text(g, Face.SANS_11, list.size() + " shown · click to add or remove", ax, ay, FAINTER);
        ay += 16;

        // scroll extent = whichever column ran longer.
        float contentBottom = Math.max(ly, ay) + 14;
        centerContentH = contentBottom - yStart;
        Render2D.popScissor(g);
        float viewH = bottom - top;
        if (centerContentH > viewH) {
            // The clamp uses the height just measured, so shrinking content pulls the view back.
            // For example, 900 px of content in a 700 px view allows a scroll of up to 200.
            centerScroll = Math.max(0, Math.min(centerScroll, centerContentH - viewH));
            float thumbH = Math.max(30, viewH * viewH / centerContentH);
            float thumbY = top + (viewH - thumbH) * (centerScroll / (centerContentH - viewH));
            Render2D.roundedRect(g, endX - 8, thumbY, 4, thumbH, 2, Render2D.white(0.10f));
        } else centerScroll = 0;
    }

    /** Removes a component without pushing history — Clear all records history
     *  once, then calls this for each component. */
    private void compRemoveNoHist(String fullId) {
        // Owned components are removed by resetting the state they are built from. Any other id
        // loses its raw override and is recorded in compRemoved.
        switch (fullId) {
            // The name is cleared to an empty string, not null.
            case "minecraft:custom_name" -> name = "";
            case "minecraft:lore" -> lore.clear();
            case "minecraft:item_model" -> {
                modelId = null;
            }
            case "minecraft:enchantment_glint_override" -> glintOverride = null;
            case "minecraft:unbreakable" -> unbreakable = false;
            // Both the hidden set and the hide-tooltip flag feed this component, so both are
            // reset.
            case "minecraft:tooltip_display" -> {
                hidden.clear();
                hideTooltipState = false;
            }
            case "minecraft:enchantments" -> enchants.clear();
            default -> {
                compOverrides.remove(fullId);
                compRemoved.add(fullId);
            }
        }
    }

    /** One applied component: a full-width collapsible card. Owned values
     *  carry their editing block; the rest use the component's single
     *  primitive — aux field, selector row, or a note. */
    private float compCard(class_332 g, float x, float y, float listW, String fullId) {
        // def is null for ids outside the catalog, and such cards are treated as RAW throughout.
        String bare = bareComp(fullId);
        CompDef def = compDef(bare);
        boolean open = !compCollapsed.contains(fullId);
        // For unknown components, the badge names the NBT type of the stored tag.
        String nbt = def == null ? tagKindName(frameComponents.method_10580(fullId)) : def.nbt();
        String desc = def == null ? "Not in the catalog — edited as raw SNBT" : def.desc();
        float headH = 40;
        // A collapsed card is only its 40 px header.
        float bodyH = open ? compBodyHeight(def) : 0;
        float cardH = headH + bodyH;
        Render2D.roundedRectBorder(g, x, y, listW, cardH, 9, Render2D.white(0.08f), Render2D.white(0.025f));
        if (open && bodyH > 0) Render2D.rect(g, x + 1, y + headH, listW - 2, 1, Render2D.white(0.06f));
        Render2D.text(g, Face.SANS_10, open ? "▾" : "▸", x + 12, Face.SANS_10.centerY(y, headH), DIM);
        Render2D.text(g, Face.MONO_13, bare, x + 26, Face.MONO_13.centerY(y, headH), 0xFFECEEF1);
        float nx = x + 26 + Render2D.textWidth(g, Face.MONO_13, bare) + 9;
        String nbtU = nbt.toUpperCase(java.util.Locale.ROOT);
        float nw = Render2D.textWidth(g, Face.SANS_10, nbtU) + 12;
        Render2D.roundedRectBorder(g, nx, y + (headH - 17) / 2, nw, 17, 4, Render2D.white(0.09f), 0);
        Render2D.text(g, Face.SANS_10, nbtU, nx + 6, Face.SANS_10.centerY(y, headH), FAINT);
        float descX = nx + nw + 9;
        // descW is the room between the type badge and the remove button. The description is
        // drawn, clipped to fit, only when more than 30 px remain.
        float descW = x + listW - 12 - 24 - 9 - descX;
        if (descW > 30)
            Render2D.text(g, Face.SANS_12, clip(g, Face.SANS_12, desc, descW), descX, Face.SANS_12.centerY(y, headH), 0xFF75787F);
        boolean rmHov = over(x + listW - 12 - 24, y + (headH - 24) / 2, 24, 24);
        Render2D.roundedRectBorder(g, x + listW - 12 - 24, y + (headH - 24) / 2, 24, 24, 6, rmHov ? 0 : Render2D.white(0.08f), rmHov ? Render2D.alpha(DANGER, 0.8f) : Render2D.white(0.04f));
        Render2D.text(g, Face.SANS_11, "✕", x + listW - 12 - 24 + (24 - Render2D.textWidth(g, Face.SANS_11, "✕")) / 2, Face.SANS_11.centerY(y + (headH - 24) / 2, 24), rmHov ? 0xFFFFFFFF : DIM);
        hit(x + listW - 12 - 24, y + (headH - 24) / 2, 24, 24, () -> compRemove(fullId));
        // The header toggle stops 6 px short of the remove button, so the two hit regions do not
        // overlap. A failed remove means the card was open, so it gets collapsed.
        hit(x, y, listW - 12 - 24 - 6, headH, () -> {
            if (!compCollapsed.remove(fullId)) compCollapsed.add(fullId);
        });
        if (open) compCardBody(g, x + 12, y + headH + 10, listW - 24, fullId, def);
        // Returns the y for the next card, leaving a 9 px gap.
        return y + cardH + 9;
    }

    /**
     * Maps standard NBT tag type ids to badge names. Other ids, including the byte and long array
     * types, show as "Tag", and a missing tag shows "?".
     */
    private static String tagKindName(net.minecraft.class_2520 tag) {
        if (tag == null) return "?";
        return switch (tag.method_10711()) {
            case 1 -> "Byte";
            case 2 -> "Short";
            case 3 -> "Int";
            case 4 -> "Long";
            case 5 -> "Float";
            case 6 -> "Double";
            case 8 -> "String";
            case 9 -> "List";
            case 10 -> "Compound";
            case 11 -> "IntArray";
            default -> "Tag";
        };
    }

    /**
     * These heights must cover what compCardBody draws for each kind. Field kinds need a label
     * plus a 30 px field starting 14 px below it, placed 10 px into the body.
     */
    private float compBodyHeight(CompDef def) {
        return switch (def == null ? CompKind.RAW : def.kind()) {
            case OWNED -> 56;
            case FLAG -> 34;
            default -> 66;
        };
    }

    private void compCardBody(class_332 g, float x, float y, float cw, String fullId, CompDef def) {
        CompKind kind = def == null ? CompKind.RAW : def.kind();
        switch (kind) {
            case OWNED -> ownedBody(g, x, y, cw, fullId);
            case FLAG -> Render2D.text(g, Face.SANS_12, "Marker component — no value, present or absent.", x, y + 2, 0xFF75787F);
            case INT, FLOAT, STRING, TEXT, RAW -> {
                // def is only dereferenced for catalog kinds; RAW, which covers null def, takes
                // the first branch.
                String label = kind == CompKind.RAW ? "VALUE · SNBT" : kind == CompKind.TEXT ? "VALUE · & CODES" : "VALUE · " + def.nbt().toUpperCase(java.util.Locale.ROOT);
                Render2D.text(g, Face.SANS_10, label, x, y, FAINT);
                String key = "comp:" + fullId;
                TextField f = aux(key);
                f.focused = focus == Focus.AUX && auxKey.equals(key);
                String shown = auxValue(key);
                // The red outline shows only while buffered text exists for this key and would not
                // commit. Text shown from the stack itself is never flagged.
                boolean invalid = compBuf.containsKey(key) && !compBufCommits(key, compBuf.get(key));
                // INT and FLOAT fields are capped at 140 px, while text-like fields span the card.
                float bw = Math.min(cw, kind == CompKind.INT || kind == CompKind.FLOAT ? 140 : cw);
                if (invalid) Render2D.roundedRectBorder(g, x - 1.5f, y + 12.5f, bw + 3, 33, 7, Render2D.alpha(DANGER, 0.7f), 0);
                f.render(g, Face.MONO_12, shown, x, y + 14, bw, 30, 6, 9, 0.08f, TEXT);
                registerAux(x, y + 14, bw, 30, key);
            }
            case COLOR -> {
                Render2D.text(g, Face.SANS_10, "COLOR · INT", x, y, FAINT);
                String key = "comp:" + fullId;
                TextField f = aux(key);
                f.focused = focus == Focus.AUX && auxKey.equals(key);
                String shown = auxValue(key);
                f.render(g, Face.MONO_12, shown, x, y + 14, 120, 30, 6, 9, 0.08f, TEXT);
                registerAux(x, y + 14, 120, 30, key);
                int swatch = 0xFF888888;
                // The swatch is filled only for an exact #rrggbb value. For example, "#ff0000"
                // gives 0xFFFF0000, and anything else keeps the gray default.
                if (shown.matches("(?i)^#[0-9a-f]{6}$"))
                    swatch = 0xFF000000 | Integer.parseInt(shown.substring(1), 16);
                Render2D.roundedRectBorder(g, x + 128, y + 16, 26, 26, 6, Render2D.white(0.15f), swatch);
            }
            case SEL -> {
                Render2D.text(g, Face.SANS_10, "VALUE", x, y, FAINT);
                selChip(g, x, y + 14, fullId, def);
            }
        }
    }

    /*
     * Builds an item editor screen that redraws its widgets every frame from the editor's own state:
     * name, model, lore, enchantments, glint, tooltip flags and a compound of item components. Each
     * draw call also registers a click region through hit or an aux text-field region, so clicks run
     * lambdas that were captured against the values drawn in that frame. Every edit calls hist before
     * it mutates state and then writes component values through compWrite, so later frames read the
     * new values back from frameComponents. Component text fields go through a display, commit and
     * validate cycle that is keyed by "comp:" plus the full component id.
     */

    // ── Enchantments
    /**
     * The Custom tag type chip steps through this array in order and wraps from IntArray back to
     * String; addCustomTag parses the seven scalar names itself and hands every other name to
     * parseAnyTag.
     */
    private static final String[] NBT_TYPES = {"String", "Byte", "Short", "Int", "Long", "Float", "Double", "List", "Compound", "IntArray"};

    // ── State ──
    /**
     * Three states, cycled by the glint chip as null, then TRUE, then FALSE, then null again.
     */
    private Boolean glintOverride;                        // null = unset
    /**
     * Receives clamp(name) whenever custom_name is committed from the Components tab, so the
     * General tab's name field stays in step with the new name.
     */
    private final TextField nameField = new TextField();
    /**
     * Only meaningful while focus is AUX; it is compared with keys such as "ctag:key" or
     * "comp:minecraft:custom_name" to decide which field renders as focused.
     */
    private String auxKey = "";

    /** Body of a component that is owned by another tab or chip, for a fully-qualified id. */
    private void ownedBody(class_332 g, float x, float y, float cw, String fullId) {
        // Handles only the components that other tabs or chips own; any other id falls to the
        // empty default and draws nothing.
        switch (fullId) {
            case "minecraft:custom_name" -> {
                Render2D.text(g, Face.SANS_10, "VALUE · & CODES (THE GENERAL TAB'S NAME)", x, y, FAINT);
                String k = "comp:" + fullId;
                // The focus flag is set again every frame just before rendering, so only the field
                // whose key equals auxKey ever draws as focused.
                TextField f = aux(k); f.focused = focus == Focus.AUX && auxKey.equals(k);
                f.render(g, Face.MONO_12, auxValue(k), x, y + 14f, cw, 30f, 6f, 9f, .08f, TEXT);
                // The click region is registered with the same geometry as the render call, so
                // clicks land on the drawn field.
                registerAux(x, y + 14f, cw, 30f, k);
            }
            case "minecraft:item_model" -> {
                Render2D.text(g, Face.SANS_10, "VALUE · IDENTIFIER (THE GENERAL TAB'S MODEL)", x, y, FAINT);
                String k = "comp:" + fullId;
                TextField f = aux(k); f.focused = focus == Focus.AUX && auxKey.equals(k);
                f.render(g, Face.MONO_12, auxValue(k), x, y + 14f, cw, 30f, 6f, 9f, .08f, TEXT);
                registerAux(x, y + 14f, cw, 30f, k);
            }
            // Lore and enchantments are not editable here; only a count is shown, singular for
            // exactly 1, e.g. "3 lines" or "1 line".
            case "minecraft:lore" -> Render2D.text(g, Face.SANS_12, lore.size() + (lore.size() == 1 ? " line" : " lines") + " — edited in the General tab.", x, y + 16f, 0xFF75787F);
            case "minecraft:enchantments" -> Render2D.text(g, Face.SANS_12, enchants.size() + (enchants.size() == 1 ? " enchantment" : " enchantments") + " — edited in the Enchantments tab.", x, y + 16f, 0xFF75787F);
            case "minecraft:unbreakable" -> Render2D.text(g, Face.SANS_12, "Marker component — toggled by the Unbreakable chip below.", x, y + 16f, 0xFF75787F);
            case "minecraft:enchantment_glint_override" -> {
                Render2D.text(g, Face.SANS_10, "VALUE (THE GLINT CHIP)", x, y, FAINT);
                String cur = glintOverride == null ? "unset" : String.valueOf(glintOverride);
                // The history key gets a nanoTime suffix, unlike the stable "compval:" keys, so
                // two successive clicks never share a key.
                cycleChip(g, x, y + 14f, cur, () -> { hist("flag:glint" + System.nanoTime()); glintOverride = glintOverride == null ? Boolean.TRUE : (glintOverride ? Boolean.FALSE : null); });
            }
            case "minecraft:tooltip_display" -> {
                Render2D.text(g, Face.SANS_10, "HIDE_TOOLTIP · HIDDEN LIST VIA THE HIDE CHIPS (" + hidden.size() + ")", x, y, FAINT);
                cycleChip(g, x, y + 14f, String.valueOf(hideTooltipState), () -> { hist("flag:hidetooltip" + System.nanoTime()); hideTooltipState = !hideTooltipState; });
            }
            default -> {}
        }
    }

    /** Chip that shows a live value and a ⟳ mark on the right; a click runs the action. */
    private void cycleChip(class_332 g, float x, float y, String label, Runnable onClick) {
        // The width is the label width plus 30, which leaves room for the ⟳ mark 14 px from the
        // right edge.
        float w = Render2D.textWidth(g, Face.MONO_12, label) + 30f;
        boolean hov = over(x, y, w, 30f);
        Render2D.roundedRectBorder(g, x, y, w, 30f, 6f, Render2D.white(hov ? 0.25f : 0.09f), FIELD);
        Render2D.text(g, Face.MONO_12, label, x + 12f, Face.MONO_12.centerY(y, 30f), TEXT);
        Render2D.text(g, Face.SANS_10, "⟳", x + w - 14f, Face.SANS_10.centerY(y, 30f), FAINTER);
        // Registered on every draw, so the click region always follows the current label width.
        hit(x, y, w, 30f, onClick);
    }

    /** Select chip: a click cycles to the next option and writes it. */
    private void selChip(class_332 g, float x, float y, String fullId, CompDef d) {
        // Reads the stored value as a string with quotes removed; an absent or empty value falls
        // back to selOptions[0].
        class_2520 tag = frameComponents.method_10580(fullId);
        String cur = "";
        if (tag != null) cur = tag.toString().replace("\"", "");
        if (cur.isEmpty()) cur = d.selOptions()[0];
        String value = cur;
        cycleChip(g, x, y, value, () -> {
            // Takes the last matching index; a value that is not among the options leaves i at 0,
            // so the click moves to option 1. With options {"a","b","c"} and value "c", i=2 and
            // the next value is options[(2+1)%3] = "a".
            int i = 0; for (int k = 0; k < d.selOptions().length; k++) if (d.selOptions()[k].equals(value)) i = k;
            String nxt = d.selOptions()[(i + 1) % d.selOptions().length];
            hist("compval:" + fullId);
            // Only ominous_bottle_amplifier stores its option as an int, so its options must parse
            // with Integer.parseInt; every other SEL component stores a string tag.
            if (d.id().equals("ominous_bottle_amplifier")) compWrite(fullId, class_2497.method_23247(Integer.parseInt(nxt)));
            else compWrite(fullId, class_2519.method_23256(nxt));
        });
    }

    /** Custom tag editor: custom_data NBT as an editable grid (key, type, value, add;
        one row per existing tag with a remove-x). */
    private float customTagBox(class_332 g, float x, float y, float listW) {
        class_2487 cd = frameComponents.method_10562("minecraft:custom_data").orElse(new class_2487());
        int rows = cd.method_10541().size();
        // The box height grows with the existing tags: 74 for the header and input row, 34 per tag
        // row, 4 more when there is any row, then 26 for the preview and 10 of bottom padding.
        // With 2 tags this is 74+68+4+26+10 = 182.
        float boxH = 74f + rows * 34f + (rows > 0 ? 4 : 0) + 26f + 10f;
        Render2D.roundedRectBorder(g, x, y, listW, boxH, 9f, Render2D.white(0.10f), 0);
        Render2D.text(g, Face.SANS_10, "CUSTOM TAG · CUSTOM_DATA", x + 12f, y + 11f, FAINT);
        float fy = y + 30f, pad = 12f, gap = 6f, typeW = 90f;
        // The key field and the value field split the width that is left after the 12-px pads, the
        // 90-px type chip, the add button and the gaps. With listW=500 this gives
        // (500-24-90-74-18)/2 = 147 for the key, and valW is also 147. The 110 floor can make valW
        // smaller than the key field.
        float btnW = (listW - 2 * pad - typeW - 74f - 18f) / 2f;
        btnW = Math.max(110f, btnW);
        float valW = listW - 2 * pad - btnW - typeW - 74f - 18f;
        // key (wide) | type (cycle) | value | add
        TextField kf = aux("ctag:key"); kf.focused = focus == Focus.AUX && auxKey.equals("ctag:key");
        kf.render(g, Face.MONO_12, ctagKey, x + pad, fy, btnW, 30f, 6f, 9f, .08f, TEXT);
        registerAux(x + pad, fy, btnW, 30f, "ctag:key");
        // The type chip only changes ctagType and calls no hist; the chosen type matters only when
        // Add is clicked.
        cycleChipSized(g, x + pad + btnW + gap, fy, typeW, ctagType, () -> { int i = Arrays.asList(NBT_TYPES).indexOf(ctagType); ctagType = NBT_TYPES[(i + 1) % NBT_TYPES.length]; });
        TextField vf = aux("ctag:val"); vf.focused = focus == Focus.AUX && auxKey.equals("ctag:val");
        vf.render(g, Face.MONO_12, ctagVal, x + pad + btnW + gap + typeW + gap, fy, valW, 30f, 6f, 9f, .08f, TEXT);
        registerAux(x + pad + btnW + gap + typeW + gap, fy, valW, 30f, "ctag:val");
        float addX = x + listW - pad - 62f;
        boolean ah = over(addX, fy, 62f, 30f);
        Render2D.roundedRectBorder(g, addX, fy, 62f, 30f, 6f, Render2D.white(0.09f), Render2D.white(ah ? 0.16f : 0.10f));
        Render2D.text(g, Face.SANS_SB_12, "Add", addX + 18f, Face.SANS_SB_12.centerY(fy, 30f), TITLE);
        hit(addX, fy, 62f, 30f, this::addCustomTag);
        fy += 40f;
        // one grid row per existing tag (key | type | value | remove)
        for (String key : new ArrayList<>(cd.method_10541())) {
            class_2520 t = cd.method_10580(key);
            Render2D.roundedRectBorder(g, x + pad, fy, listW - 2 * pad, 30f, 6f, Render2D.white(0.07f), Render2D.white(0.03f));
            Render2D.text(g, Face.MONO_12, key, x + pad + 9f, Face.MONO_12.centerY(fy, 30f), 0xFFC1C4CA);
            float valX = x + pad + 9f + Render2D.textWidth(g, Face.MONO_12, key) + 9f;
            Render2D.text(g, Face.SANS_10, tagKindName(t).toUpperCase(Locale.ROOT), valX, Face.SANS_10.centerY(fy, 30f), FAINTER);
            float valEndX = valX + 52f;
            Render2D.pushScissor(g, valEndX, fy, x + listW - pad - 30f - valEndX, 30f);
            Render2D.text(g, Face.MONO_12, String.valueOf(t), valEndX, Face.MONO_12.centerY(fy, 30f), DIM);
            Render2D.popScissor(g);
            boolean xh = over(x + listW - pad - 26f, fy + 4f, 22f, 22f);
            Render2D.text(g, Face.SANS_11, "✕", x + listW - pad - 20f, Face.SANS_11.centerY(fy + 4f, 22f), xh ? 0xFFE5837A : DIM);
            String k = key;
            hit(x + listW - pad - 26f, fy + 4f, 22f, 22f, () -> { hist("rmtag" + System.nanoTime());
                // Removes the key from nx, which is built from cd, instead of editing cd directly.
                // When the compound ends up empty, the whole custom_data component is dropped
                // instead of being written as {}.
                class_2487 nx = cd.method_10553(); nx.method_10551(k); if (nx.method_33133()) compRemoveNoHist("minecraft:custom_data"); else compWrite("minecraft:custom_data", nx); });
            fy += 34f;
        }
        // inert preview of the resulting custom_data compound
        Render2D.pushScissor(g, x + pad, fy, listW - 2 * pad, 20f);
        Render2D.text(g, Face.MONO_11_5, cd.method_33133() ? "{}" : cd.toString(), x + pad, fy + 2f, FAINTER);
        Render2D.popScissor(g);
        // Returns the y at which the caller's next section starts: box height plus a 9-px gap.
        return y + boxH + 9f;
    }

    /** Cycle chip with an explicit width + clipped label (for the tag builder rows). */
    private void cycleChipSized(class_332 g, float x, float y, float w, String label, Runnable onClick) {
        boolean hov = over(x, y, w, 30f);
        Render2D.roundedRectBorder(g, x, y, w, 30f, 6f, Render2D.white(hov ? 0.25f : 0.09f), FIELD);
        // The clip leaves 12 px free on the right so that a long type name cannot run under the ⟳
        // mark.
        Render2D.pushScissor(g, x + 8f, y, w - 20f, 30f);
        Render2D.text(g, Face.MONO_11_5, label, x + 9f, Face.MONO_11_5.centerY(y, 30f), TEXT);
        Render2D.popScissor(g);
        Render2D.text(g, Face.SANS_10, "⟳", x + w - 13f, Face.SANS_10.centerY(y, 30f), FAINTER);
        hit(x, y, w, 30f, onClick);
    }

    private void addCustomTag() {
        // Spaces inside the key become underscores, e.g. " my key " becomes "my_key"; a key that
        // is blank after stripping makes Add do nothing.
        String k = ctagKey.strip().replace(" ", "_");
        if (k.isEmpty()) return;
        class_2520 v;
        try {
            v = switch (ctagType) {
                case "String" -> class_2519.method_23256(ctagVal);
                // Byte accepts no numbers: "true" in any case or "1" gives true, and any other
                // text gives false without an error.
                case "Byte" -> class_2481.method_23234(ctagVal.equalsIgnoreCase("true") || ctagVal.equals("1"));
                case "Short" -> class_2516.method_23254(Short.parseShort(ctagVal.strip()));
                case "Int" -> class_2497.method_23247(Integer.parseInt(ctagVal.strip()));
                case "Long" -> class_2503.method_23251(Long.parseLong(ctagVal.strip()));
                case "Float" -> class_2494.method_23244(Float.parseFloat(ctagVal.strip()));
                case "Double" -> class_2489.method_23241(Double.parseDouble(ctagVal.strip()));
                default -> parseAnyTag(ctagVal); // List, Compound, IntArray, …
            };
        } catch (Exception e) {
            AnvilChat.send("[Anvil] ✖ custom tag value invalid: " + e.getMessage());
            return;
        }
        hist("ctag" + System.nanoTime());
        // The existing custom_data is read, or a fresh compound when there is none, so adding a
        // tag keeps the other keys; a key that already exists is replaced.
        class_2487 cd = frameComponents.method_10562("minecraft:custom_data").orElse(new class_2487()).method_10553();
        cd.method_10566(k, v);
        compWrite("minecraft:custom_data", cd);
        // Only key and value are cleared on success; the chosen type stays for the next entry.
        ctagKey = ""; ctagVal = "";
    }

    /** NBT tag -> JSON element. */
    private static JsonElement nbtToJson(class_2520 t) { return new Dynamic<>(class_2509.field_11560, t).convert(JsonOps.INSTANCE).getValue(); }
    /** Live field display for a comp key: the pending buffer, else the current component value. */
    private String compFieldDisplay(String key) {
        // A pending buffer always wins, so text that failed to parse still shows exactly as it was
        // typed.
        String b = compBuf.get(key);
        if (b != null) return b;
        String fullId = key.substring("comp:".length());
        // Name and model are read from the General tab's fields, not from frameComponents.
        if (fullId.equals("minecraft:custom_name")) return name;
        if (fullId.equals("minecraft:item_model")) return modelId == null ? "" : modelId;
        CompDef d = compDef(bareComp(fullId));
        // An id with no definition is treated as RAW and shown as the tag's string form.
        CompKind kind = d == null ? CompKind.RAW : d.kind();
        class_2520 val = frameComponents.method_10580(fullId);
        if (val == null) return "";
        return switch (kind) {
            case STRING -> val instanceof class_2519 s ? s.method_68658().orElse(String.valueOf(val)) : String.valueOf(val);
            // Text components go through JSON to legacy & codes, with "white" passed as the
            // colour; a conversion failure falls back to the raw tag string.
            case TEXT -> { try { yield ItemText.jsonToLegacy(nbtToJson(val), "white"); } catch (Exception e) { yield String.valueOf(val); } }
            case COLOR -> {
                // When the int read fails, 0x888888 is used. The value is masked to 24 bits and
                // shown as #RRGGBB, e.g. 16711680 gives "#FF0000".
                int v = frameComponents.method_10550(fullId).orElse(0x888888);
                yield String.format("#%06X", v & 0xFFFFFF); }
            default -> String.valueOf(val);
        };
    }
    /** Stores the buffer and, when it parses, writes it to the component. */
    private void compFieldCommit(String key, String buf) {
        // The buffer is stored before parsing, so compFieldDisplay echoes the input even when the
        // commit below fails.
        compBuf.put(key, buf);
        String fullId = key.substring("comp:".length());
        if (fullId.equals("minecraft:custom_name")) { hist("name:"); name = buf; nameField.clamp(name); return; }
        // A blank model entry clears modelId to null instead of storing an empty id.
        if (fullId.equals("minecraft:item_model")) { hist("compmodel"); modelId = buf.strip().isEmpty() ? null : buf.strip(); return; }
        CompDef d = compDef(bareComp(fullId));
        CompKind kind = d == null ? CompKind.RAW : d.kind();
        try {
            class_2520 v = switch (kind) {
                case INT -> class_2497.method_23247(Integer.parseInt(buf.strip()));
                // A trailing f or F is stripped first, so "1.5f" commits as 1.5.
                case FLOAT -> class_2494.method_23244(Float.parseFloat(buf.strip().replaceAll("[fF]$", "")));
                case STRING -> class_2519.method_23256(buf);
                case TEXT -> jsonToNbt(ItemText.legacyToJson(buf));
                case COLOR -> {
                    // Only # followed by exactly six hex digits is accepted, so "#ff8800" becomes
                    // 0xFF8800 = 16746496, while "ff8800" or "#f80" is rejected.
                    if (!buf.matches("(?i)^#[0-9a-f]{6}$")) throw new IllegalArgumentException("hex");
                    yield class_2497.method_23247(Integer.parseInt(buf.substring(1), 16)); }
                default -> parseAnyTag(buf);
            };
            // hist runs only after the value has parsed, so invalid input adds no history entry.
            hist("compval:" + fullId);
            compWrite(fullId, v);
        } catch (Exception e) { /* invalid value: the component stays unchanged */ }
    }
    /** True when the buffer parses for its component kind. */
    private boolean compBufCommits(String key, String buf) {
        // Runs the same parsing as compFieldCommit but discards the result; kinds not listed here,
        // including STRING and TEXT, always count as valid.
        String fullId = key.substring("comp:".length());
        CompDef d = compDef(bareComp(fullId));
        CompKind kind = d == null ? CompKind.RAW : d.kind();
        try {
            return switch (kind) {
                case INT -> { Integer.parseInt(buf.strip()); yield true; }
                case FLOAT -> { Float.parseFloat(buf.strip().replaceAll("[fF]$", "")); yield true; }
                case COLOR -> buf.matches("(?i)^#[0-9a-f]{6}$");
                case RAW -> { parseAnyTag(buf); yield true; }
                default -> true;
            };
        } catch (Exception e) { return false; }
    }

    // ── Enchantments
    /**
     * Linear search through ENCHANTS; null when the id is unknown, which callers must handle.
     */
    private static EnchDef enchDef(String id) {
        for (EnchDef d : ENCHANTS) if (d.id().equals(id)) return d; return null; }
    private static String roman(int n) {
        // Levels above 10 are shown as plain digits. Otherwise symbols are taken greedily from
        // largest to smallest, e.g. 9 gives "IX" and 7 gives "VII".
        if (n > 10) return String.valueOf(n);
        int[][] map = {{10, 0}, {9, 1}, {5, 2}, {4, 3}, {1, 4}};
        String[] sym = {"X", "IX", "V", "IV", "I"};
        StringBuilder out = new StringBuilder(); int v = n;
        for (int[] m : map) while (v >= m[0]) { out.append(sym[m[1]]); v -= m[0]; }
        return out.toString(); }
    // enchantment target groups guessed from the item id
    private List<String> itemGroups() {
        // Groups come from substrings of the displayed id, and "any" is always present. Pickaxe
        // ids get both "pickaxe" and "axe", and "bow" is excluded for crossbow ids.
        String t = display(itemId);
        List<String> g = new ArrayList<>(List.of("any"));
        if (t.matches(".*sword.*")) g.add("sword");
        if (t.matches(".*_axe.*") || t.matches("^axe.*")) g.add("axe");
        if (t.contains("pickaxe")) { g.add("pickaxe"); g.add("axe"); }
        if (t.contains("shovel")) g.add("shovel");
        if (t.contains("hoe")) g.add("hoe");
        if (t.contains("shears")) g.add("shears");
        if (t.endsWith("bow") && !t.contains("crossbow")) g.add("bow");
        if (t.contains("fishing_rod")) g.add("fishing_rod");
        if (t.contains("helmet") || t.contains("_head") || t.contains("skull")) { g.add("armor"); g.add("helmet"); }
        if (t.contains("chestplate") || t.contains("elytra")) g.add("armor");
        if (t.contains("leggings")) { g.add("armor"); g.add("leggings"); }
        if (t.contains("boots")) { g.add("armor"); g.add("boots"); }
        return g;
    }
    /**
     * True when any of the enchantment's target groups matches one of the item's groups; the
     * groups are rebuilt from itemId on every call.
     */
    private boolean enchFits(EnchDef d) {
        List<String> groups = itemGroups();
        for (String on : d.on()) if (groups.contains(on)) return true;
        return false; }
    /**
     * Toggles the entry: an existing id is removed, otherwise the id is added at its maximum
     * level, or at level 1 when it has no definition. hist runs in both cases.
     */
    private void toggleEnch(String id) { hist("ench" + System.nanoTime());
        for (Ench e : enchants) if (e.id.equals(id)) { enchants.remove(e); return; }
        EnchDef d = enchDef(id); enchants.add(new Ench(id, d == null ? 1 : d.max())); }
    private void setEnchLvl(String id, int lvl) { hist("enchlvl:" + id);
        // The level is clamped to 1..255, so 0 becomes 1 and 300 becomes 255; ids that are not in
        // the list are left alone.
        int v = Math.max(1, Math.min(255, lvl)); for (Ench e : enchants) if (e.id.equals(id)) e.lvl = v; }

    /*
     * Draws the enchantment section of the item editor and the controls for reordering lore lines, row
     * buttons and the type and model dropdowns. Each draw method works out its layout anew every
     * frame, paints through Render2D, and passes Runnable callbacks to hit, which change the shared
     * state: enchants, lore, itemId, modelId, focus and the open flags. Before each such change, hist
     * is called with a key made unique by System.nanoTime(). dropdowns reads the typeBtn and modelBtn
     * rectangles in the {x, y, w, h} form that dropButton returns, and draws nothing while they are
     * null. closeDropdowns resets every open flag and the search focus together.
     */

    // ================= Enchantments =================
    /**
     * Each entry is {id, label}; the id "all" skips the category filter entirely rather than
     * matching a cat value.
     */
    private static final String[][] ENCH_CATS = {{"all", "All"}, {"weapon", "Weapon"}, {"tool", "Tool"}, {"armor", "Armor"}, {"ranged", "Ranged"}};

    /**
     * A mutable applied entry; lvl is not bounded by the definition's max, so a level such as 7 on
     * a max-5 enchantment is kept and flagged.
     */
    private static final class Ench {
        String id; int lvl;
        Ench(String id, int lvl) { this.id = id; this.lvl = lvl; }
    }
    /**
     * Applied enchantments in display order; each frame's ids list, used for conflict checks and
     * list checkmarks, is built from this.
     */
    private final List<Ench> enchants = new ArrayList<>();
    private String enchCat = "all";

    // ================= State =================

    private String itemId;

    // ================= Enchantment section =================

    private void enchCenter(class_332 g, float contentX, float endX, float barH) {
        float x = contentX + 26;
        float cw = endX - x - 26;
        float top = 63f, bottom = DESIGN_H - barH;

        // Example: cw = 800 gives 800 * 0.42 = 336, within [280, 360], so addW = 336 and listW =
        // 800 - 336 - 16 = 448; cw = 600 is below 640, so both columns take the full 600 and
        // stack.
        boolean stacked = cw < 640;
        float addW = stacked ? cw : Math.min(360f, Math.max(280f, cw * 0.42f));
        float listW = stacked ? cw : cw - addW - 16;

        Render2D.pushScissor(g, contentX, top, endX - contentX, bottom - top);
        // Content starts 14 below the viewport top and moves up by centerScroll; yStart keeps this
        // scrolled origin so the measured height does not depend on scroll.
        float y = top + 14 - centerScroll;
        float yStart = y;

        // applied header
        float ly = y;
        Render2D.text(g, Face.SANS_11, "APPLIED", x, ly + 4, FAINT);
        String count = enchants.size() + (enchants.size() == 1 ? " enchantment" : " enchantments");
        Render2D.text(g, Face.MONO_11_5, count, x + Render2D.textWidth(g, Face.SANS_11, "APPLIED") + 9, ly + 3, DIM);
        String clear = "Clear all";
        float clW = Render2D.textWidth(g, Face.SANS_MED_12, clear) + 22;
        boolean clHov = over(x + listW - clW, ly - 3, clW, 27);
        Render2D.roundedRectBorder(g, x + listW - clW, ly - 3, clW, 27, 6, Render2D.white(0.09f), Render2D.white(clHov ? 0.11f : 0.05f));
        Render2D.text(g, Face.SANS_MED_12, clear, x + listW - clW + 11, Face.SANS_MED_12.centerY(ly - 3, 27), enchants.isEmpty() ? FAINTER : BTN_TEXT);
        // The Clear all region is registered even when the list is empty; only the text colour
        // shows the disabled state.
        hit(x + listW - clW, ly - 3, clW, 27, () -> { hist("clearench" + System.nanoTime()); enchants.clear(); });
        ly += 30;

        List<String> ids = new ArrayList<>();
        for (Ench e : enchants) ids.add(e.id);

        if (enchants.isEmpty()) {
            Render2D.roundedRectBorder(g, x, ly, listW, 66, 9, Render2D.white(0.09f), 0);
            String none = "No enchantments \u00b7 pick one from the list";
            Render2D.text(g, Face.SANS_13, none, x + (listW - Render2D.textWidth(g, Face.SANS_13, none)) / 2, ly + 26, FAINTER);
            ly += 75;
        }

        // List.copyOf gives a fixed snapshot, so the loop does not see changes made to enchants
        // while it runs.
        for (Ench en : List.copyOf(enchants)) {
            EnchDef def = enchDef(en.id);
            String label = def == null ? en.id : def.label();
            // An id with no definition shows its raw id and five level pills, and gets no conflict
            // or applicability check.
            int max = def == null ? 5 : def.max;
            List<String> clash = new ArrayList<>();
            if (def != null) for (String c : def.conflicts) if (ids.contains(c)) { EnchDef cd = enchDef(c); clash.add(cd == null ? c : cd.label()); }
            boolean overMax = en.lvl > max;
            boolean bad = def != null && !enchFits(def);
            // Only one warning is shown, with conflicts taking priority, then over-max, then not
            // applicable; e.g. level 6 with max 5 and no clash gives the over-max text.
            String warnText = !clash.isEmpty() ? "Conflicts with " + String.join(", ", clash)
                : overMax ? "Above vanilla max (" + roman(max) + ") \u2014 works, but not obtainable in survival"
                : bad ? "Not normally applicable to this item type" : "";
            // Cards are 80 tall, plus 19 for the warning line, and the next card begins 9 below.
            float cardH = 80 + (warnText.isEmpty() ? 0 : 19);

            int border = clash.isEmpty() ? Render2D.white(0.08f) : Render2D.alpha(0xC98A3B, 0.5f);
            Render2D.roundedRectBorder(g, x, ly, listW, cardH, 9, border, Render2D.white(warnText.isEmpty() ? 0.025f : 0.04f));

            float rowY = ly + 11;
            Render2D.text(g, Face.SANS_MED_14, label, x + 13, rowY + 2, 0xFFECEEF1);
            Render2D.text(g, Face.MONO_12, roman(en.lvl), x + 13 + Render2D.textWidth(g, Face.SANS_MED_14, label) + 9, rowY + 4, DIM);
            String idText = en.id;
            float idW = Render2D.textWidth(g, Face.MONO_11_5, idText);
            // The id is right-aligned, ending 9 px left of the 24 px remove button, which sits 13
            // px inside the card edge.
            Render2D.text(g, Face.MONO_11_5, idText, x + listW - 13 - 24 - 9 - idW, rowY + 4, FAINTER);
            boolean rmHov = over(x + listW - 13 - 24, rowY - 1, 24, 24);
            Render2D.roundedRectBorder(g, x + listW - 13 - 24, rowY - 1, 24, 24, 6, rmHov ? 0 : Render2D.white(0.08f), rmHov ? Render2D.alpha(DANGER, 0.8f) : Render2D.white(0.04f));
            Render2D.text(g, Face.SANS_11, "✕", x + listW - 13 - 24 + (24 - Render2D.textWidth(g, Face.SANS_11, "✕")) / 2, Face.SANS_11.centerY(rowY - 1, 24), rmHov ? 0xFFFFFFFF : DIM);
            String enId = en.id;
            hit(x + listW - 13 - 24, rowY - 1, 24, 24, () -> toggleEnch(enId));

            // level pills
            float pillY = rowY + 22 + 8;
            float px = x + 13;
            // One pill per level from 1 to max; a level above max highlights no pill.
            for (int lv = 1; lv <= max; lv++) {
                String rm = roman(lv);
                float pw = Math.max(34f, Render2D.textWidth(g, Face.MONO_12, rm) + 16);
                boolean on = en.lvl == lv;
                boolean pHov = over(px, pillY, pw, 28);
                Render2D.roundedRectBorder(g, px, pillY, pw, 28, 6, Render2D.white(on ? 0.28f : (pHov ? 0.25f : 0.09f)), on ? Render2D.white(0.14f) : 0);
                Render2D.text(g, Face.MONO_12, rm, px + (pw - Render2D.textWidth(g, Face.MONO_12, rm)) / 2, Face.MONO_12.centerY(pillY, 28), on ? TITLE : 0xFF8B8E96);
                int lvf = lv;
                hit(px, pillY, pw, 28, () -> setEnchLvl(enId, lvf));
                px += pw + 5;
            }
            Render2D.text(g, Face.SANS_11, "max " + roman(max), px + 4, Face.SANS_11.centerY(pillY, 28), FAINTER);
            // Stepper layout from the right edge: 13 margin, 26 plus button, 4 gap, 42 field, 4
            // gap, 26 minus button; so the field starts at stX + 30 and the plus button at stX +
            // 76.
            float stX = x + listW - 13 - 26 - 4 - 42 - 4 - 26;
            boolean decHov = over(stX, pillY + 1, 26, 26);
            Render2D.roundedRectBorder(g, stX, pillY + 1, 26, 26, 6, Render2D.white(0.09f), Render2D.white(decHov ? 0.11f : 0.05f));
            Render2D.text(g, Face.SANS_14, "\u2212", stX + 8, Face.SANS_14.centerY(pillY + 1, 26), BTN_TEXT);
            // The level is read through levelOf when the click happens, not from en.lvl at draw
            // time; no clamp is applied here, so a level of 1 passes 0 to setEnchLvl.
            hit(stX, pillY + 1, 26, 26, () -> setEnchLvl(enId, levelOf(enId) - 1));
            TextField lvlField = aux("enchlvl:" + en.id);
            lvlField.focused = focus == Focus.AUX && auxKey.equals("enchlvl:" + en.id);
            lvlField.render(g, Face.MONO_12, String.valueOf(en.lvl), stX + 30, pillY + 1, 42, 26, 6, 14, 0.08f, TEXT);
            registerAux(stX + 30, pillY + 1, 42, 26, "enchlvl:" + en.id);
            boolean incHov = over(stX + 76, pillY + 1, 26, 26);
            Render2D.roundedRectBorder(g, stX + 76, pillY + 1, 26, 26, 6, Render2D.white(0.09f), Render2D.white(incHov ? 0.11f : 0.05f));
            Render2D.text(g, Face.SANS_14, "+", stX + 83, Face.SANS_14.centerY(pillY + 1, 26), BTN_TEXT);
            hit(stX + 76, pillY + 1, 26, 26, () -> setEnchLvl(enId, levelOf(enId) + 1));

            if (!warnText.isEmpty())
                Render2D.text(g, Face.SANS_11_5, warnText, x + 13, pillY + 28 + 6, 0xFFE0B356);
            ly += cardH + 9;
        }

        // ---- Add column ----
        float ax = stacked ? x : x + listW + 16;
        // When stacked, the add column starts 8 below the last card; otherwise it sits beside the
        // cards at the section's first row.
        float ay = stacked ? ly + 8 : y;
        Render2D.text(g, Face.SANS_11, "ADD ENCHANTMENT", ax, ay + 4, FAINT);
        ay += 22;
        enchSearch.focused = focus == Focus.ENCH_SEARCH;
        enchSearch.render(g, Face.SANS_13_5, enchQ, ax, ay, addW, 36, 7, 12, 0.09f, TEXT);
        registerField(ax, ay, addW, 36, Focus.ENCH_SEARCH, -1);
        ay += 44;

        // category pills
        float catX = ax;
        for (String[] c : ENCH_CATS) {
            boolean on = enchCat.equals(c[0]);
            float catW = Render2D.textWidth(g, Face.SANS_MED_11_5, c[1]) + 24;
            boolean cHov = over(catX, ay, catW, 26);
            Render2D.roundedRectBorder(g, catX, ay, catW, 26, 13, Render2D.white(on ? 0.24f : (cHov ? 0.25f : 0.09f)), on ? Render2D.white(0.13f) : 0);
            Render2D.text(g, Face.SANS_MED_11_5, c[1], catX + 12, Face.SANS_MED_11_5.centerY(ay, 26), on ? TITLE : 0xFF8B8E96);
            String catId = c[0];
            // The new category only filters the list on the next draw, because list is built
            // further down in this same pass.
            hit(catX, ay, catW, 26, () -> enchCat = catId);
            catX += catW + 5;
        }
        ay += 34;

        // list box
        float boxH = 330;
        enchListBox = new float[]{ax, ay, addW, boxH};
        Render2D.roundedRectBorder(g, ax, ay, addW, boxH, 9, Render2D.white(0.07f), 0xFF131417);
        List<EnchDef> list = new ArrayList<>();
        // The query is stripped and lowercased; labels are lowercased before matching, but ids are
        // compared as they are.
        String q = enchQ.strip().toLowerCase(Locale.ROOT);
        for (EnchDef e : ENCHANTS)
            if (!(enchCat.equals("all") || e.cat.equals(enchCat))) continue;
            else if (!q.isEmpty() && !e.label.toLowerCase(Locale.ROOT).contains(q) && !e.id.contains(q)) continue;
            else list.add(e);

        float rowH = 33;
        float listH = list.size() * rowH + 10;
        // Example: 12 matches give listH = 12 * 33 + 10 = 406, so with boxH 330 the scroll is
        // clamped to [0, 76].
        enchListScroll = Math.max(0, Math.min(enchListScroll, Math.max(0, listH - boxH)));
        Render2D.pushScissor(g, ax + 5, ay + 5, addW - 10, boxH - 10);
        float ry = ay + 5 - enchListScroll;
        if (list.isEmpty()) {
            String none = "No matches.";
            Render2D.text(g, Face.SANS_12, none, ax + (addW - Render2D.textWidth(g, Face.SANS_12, none)) / 2, ay + 24, FAINTER);
        }
        for (EnchDef e : list) {
            boolean on = ids.contains(e.id);
            boolean fits = enchFits(e);
            // Hover also requires the row to lie near the box's visible span, so rows scrolled far
            // outside the clip are not highlighted.
            boolean rHov = over(ax + 5, ry, addW - 10, rowH) && ry >= ay - rowH && ry <= ay + boxH;
            if (on || rHov) Render2D.roundedRect(g, ax + 5, ry, addW - 10, rowH - 3, 6, Render2D.white(on ? 0.06f : 0.07f));
            int labelColor = on ? TITLE : (fits ? 0xFFC1C4CA : 0xFF6F737B);
            Render2D.text(g, Face.SANS_13, e.label, ax + 15, Face.SANS_13.centerY(ry, rowH - 3), labelColor);
            String mr = roman(e.max);
            Render2D.text(g, Face.MONO_11_5, mr, ax + addW - 15 - 14 - 9 - Render2D.textWidth(g, Face.MONO_11_5, mr), Face.MONO_11_5.centerY(ry, rowH - 3), fits ? FAINTER : NUM);
            Render2D.text(g, Face.SANS_12, on ? "✓" : "+", ax + addW - 15 - 10, Face.SANS_12.centerY(ry, rowH - 3), on ? 0xFF8FD3A5 : (fits ? FAINT : NUM));
            String eid = e.id;
            float hy0 = Math.max(ry, ay + 5), hy1 = Math.min(ry + rowH - 3, ay + boxH - 5);
            if (hy1 > hy0) hit(ax + 5, hy0, addW - 10, hy1 - hy0, () -> toggleEnch(eid));
            ry += rowH;
        }
        Render2D.popScissor(g);
        if (listH > boxH) {
            // The thumb scales with the visible share, e.g. 330 * 330 / 406 ≈ 268, with a minimum
            // of 24, and travels over boxH - thumbH in proportion to the scroll.
            float thumbH = Math.max(24, boxH * boxH / listH);
            float thumbY = ay + (boxH - thumbH) * (enchListScroll / (listH - boxH));
            Render2D.roundedRect(g, ax + addW - 7, thumbY + 3, 3.5f, thumbH - 6, 2, Render2D.white(0.12f));
        }
        ay += boxH;
        // The taller of the cards column and the add column, plus 14, sets the scrollable height.
        float contentBottom = Math.max(ly, ay) + 14;
        centerContentH = contentBottom - yStart;
        Render2D.popScissor(g);
        float viewH = bottom - top;
        if (centerContentH > viewH) {
            // The scroll is clamped after the content has been measured, so a shrinking list pulls
            // it back; content that fits resets it to 0.
            centerScroll = Math.max(0, Math.min(centerScroll, centerContentH - viewH));
            float thumbH = Math.max(30f, viewH * viewH / centerContentH);
            float thumbY = top + (viewH - thumbH) * (centerScroll / (centerContentH - viewH));
            Render2D.roundedRect(g, endX - 8, thumbY, 4, thumbH, 2, Render2D.white(0.10f));
        } else centerScroll = 0;
    }

    /**
     * Returns 1 when the id is no longer applied, so a stepper click for a removed entry asks for
     * level 0 or 2.
     */
    private int levelOf(String id) {
        for (Ench e : enchants) if (e.id.equals(id)) return e.lvl;
        return 1;
    }

    // ================= Lore lines =================

    private void moveLine(int i, int d) {
        // Swaps line i with its neighbour in direction d; a move past either end returns before
        // hist, so nothing is recorded.
        int j = i + d;
        if (j < 0 || j >= lore.size()) return;
        hist("move" + System.nanoTime());
        String tmp = lore.get(i); lore.set(i, lore.get(j)); lore.set(j, tmp);
    }

    /**
     * A 45-tall control split into two 22.5 halves; the end arrows are dimmed and not highlighted,
     * but their click regions stay and moveLine rejects the move.
     */
    private void upDownCombo(class_332 g, float x, float y, int idx) {
        float w = 26, h = 45, half = h / 2;
        boolean hovUp = over(x, y, w, half), hovDown = over(x, y + half, w, half);
        Render2D.roundedRectBorder(g, x, y, w, h, 6, Render2D.white(0.08f), Render2D.white(0.04f));
        if (hovUp && idx > 0) Render2D.roundedRectPerCorner(g, x + 1, y + 1, w - 2, half - 1, 5, 5, 0, 0, Render2D.white(0.08f));
        if (hovDown && idx < lore.size() - 1) Render2D.roundedRectPerCorner(g, x + 1, y + half, w - 2, half - 1, 0, 0, 5, 5, Render2D.white(0.08f));
        Render2D.rect(g, x + 5, y + half, w - 10, 1, Render2D.white(0.07f));
        int upColor = idx == 0 ? 0xFF3A3D45 : BTN_TEXT;
        int downColor = idx == lore.size() - 1 ? 0xFF3A3D45 : BTN_TEXT;
        Render2D.text(g, Face.SANS_10, "▲", x + (w - Render2D.textWidth(g, Face.SANS_10, "▲")) / 2, Face.SANS_10.centerY(y, half), upColor);
        Render2D.text(g, Face.SANS_10, "▼", x + (w - Render2D.textWidth(g, Face.SANS_10, "▼")) / 2, Face.SANS_10.centerY(y + half, half), downColor);
        hit(x, y, w, half, () -> moveLine(idx, -1));
        hit(x + 0, y + half, w, half, () -> moveLine(idx, 1));
    }

    /**
     * The animation key combines position and glyph, so buttons at the same spot with different
     * glyphs animate on their own; danger buttons turn red on hover instead of fading.
     */
    private void rowButton(class_332 g, float x, float y, String glyph, int color, boolean danger, Runnable action) {
        boolean hovered = over(x, y, 26, 45);
        float t = anim("row." + x + "." + y + glyph, hovered ? 1f : 0f);
        int fg = color;
        int bg;
        if (danger && hovered) {
            bg = Render2D.alpha(DANGER, 0.85f);
            fg = 0xFFFFFFFF;
        } else {
            bg = Render2D.white(0.04f + 0.06f * t);
        }
        Render2D.roundedRectBorder(g, x, y, 26, 45, 6, (danger && hovered) ? 0 : Render2D.white(0.08f), bg);
        Render2D.text(g, Face.SANS_12, glyph, x + (26 - Render2D.textWidth(g, Face.SANS_12, glyph)) / 2, Face.SANS_12.centerY(y, 45), fg);
        hit(x, y, 26, 45, action);
    }

    /**
     * The returned rectangle is what dropdowns uses to open the popup 4 px below the button at the
     * same width.
     */
    private float[] dropButton(class_332 g, float x, float y, float w, String label, boolean open, Runnable toggle) {
        boolean hovered = over(x, y, w, 45);
        Render2D.roundedRectBorder(g, x, y, w, 45, 7, Render2D.white((hovered || open) ? 0.2f : 0.09f), FIELD);
        // The label is clipped 44 px short of the right edge to leave room for the arrow glyph.
        Render2D.pushScissor(g, x + 13, y + 1, w - 44, 43);
        Render2D.text(g, Face.MONO_14_5, label, x + 13, Face.MONO_14_5.centerY(y, 45), TEXT);
        Render2D.popScissor(g);
        Render2D.text(g, Face.SANS_11, open ? "▲" : "▼", x + w - 22, Face.SANS_11.centerY(y, 45), DIM);
        hit(x, y, w, 45, toggle);
        return new float[]{x, y, w, 45};
    }

    // registry id without the default namespace
    private static String display(String id) {
        // Examples: "minecraft:stone" becomes "stone", "foo:bar" stays unchanged, and null becomes
        // "(none)".
        return id == null ? "(none)" : id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    private void dropdowns(class_332 g) {
        // The selection callback calls hist before it replaces itemId, so the change comes after
        // the key is recorded.
        if (typeOpen && typeBtn != null)
            typeDrop.render(g, typeBtn[0], typeBtn[1] + typeBtn[3] + 4, typeBtn[2], itemId, false,
                id -> { hist("type" + System.nanoTime()); itemId = id; }, this::closeDropdowns);
        if (modelOpen && modelBtn != null)
            modelDrop.render(g, modelBtn[0], modelBtn[1] + modelBtn[3] + 4, modelBtn[2], modelId, true,
                id -> { hist("model" + System.nanoTime()); modelId = id; }, this::closeDropdowns);
    }

    /**
     * Also clears modeOpen and blurs both search fields; focus is reset only when it was on one of
     * the dropdown searches, so other fields keep it.
     */
    private void closeDropdowns() {
        typeOpen = false; modelOpen = false; modeOpen = false;
        typeDrop.search.blur(); modelDrop.search.blur();
        if (focus == Focus.TYPE_SEARCH || focus == Focus.MODEL_SEARCH) focus = Focus.NONE;
    }

    // number of autocomplete entries: colors plus formatting codes
    private int acCount() {
        // The sum of the colour and format table lengths; with the six entries of MC_FORMATS, this
        // is six more than MC_COLORS.length.
        return MC_COLORS.length + MC_FORMATS.length;
    }

    /*
     * Edits an item stack: name, lore, model, glint, unbreakable, enchantments and tooltip hiding are
     * held as plain editor state, and buildStackTag writes them into a copy of doc.root's components
     * before applying raw component removals and overrides. rebuildPreviewIfNeeded fingerprints that
     * state and, only when it changes, parses the built tag into a stack and caches its tooltip for
     * drawing. Text uses legacy &-codes: typing & opens an auto-complete popup (acCheck, then acPopup
     * draws it, then acInsert edits the text). An HSV color picker rewrites the current selection with
     * &#RRGGBB codes in solid, gradient, alternating, fade or per-word modes, saving used colors to a
     * shared recent list.
     */

	/**
	 * Raw component tags keyed by full id, written after the owned fields in buildStackTag; ids in
	 * OWNED_COMPONENTS are skipped there, so an owned field can never be overwritten through this
	 * map.
	 */
	private final LinkedHashMap<String, class_2520> compOverrides = new LinkedHashMap<>();
	/**
	 * Full component ids deleted from the built tag; removal runs before compOverrides, so an id
	 * present in both ends up with the override value.
	 */
	private final LinkedHashSet<String> compRemoved = new LinkedHashSet<>();
	/**
	 * When true, buildStackTag writes tooltip_display with hide_tooltip even if hidden is empty.
	 */
	private boolean hideTooltipState;

	// ── STATE ────────────────────────────────────────────────────────────────
	private final ItemEditorDoc doc;
	/**
	 * acPos is the index just after the typed '&', where acInsert puts the code; acSel is the
	 * highlighted popup row.
	 */
	private int acIdx, acPos, acSel;
	private float acScroll;
	/**
	 * selKind is "name", "text" (all lore as one text from loreText) or anything else for lore
	 * line selIdx; selStart..selEnd is a half-open range into that text.
	 */
	int selIdx, selStart, selEnd;

	/**
	 * Widest tooltip component as measured with the client font, cached with the tooltip.
	 */
	private float previewTipWGui;
	/** Fingerprint of the state the preview was last built from. */
	private String previewFp;
	private java.util.List<class_5684> previewTooltip = java.util.List.of();

	// ── AUTO-COMPLETE — popup drawn over the layout ──
	private void acPopup(class_332 g) {
		if (acKind == null || acAnchor == null) return;
		float aw = 240, rh = 27, maxH = 212;
		// Height fits every row plus 8 of padding, capped at 212; past that the list scrolls.
		float ah = Math.min(maxH, acCount() * rh + 8);
		// Pulls the popup left or up so it stays 8 units inside the width w and a height of 1080.
		float ax = Math.min(acAnchor[0], w - aw - 8), ay = Math.min(acAnchor[1], DESIGN_H - ah - 8);
		acRect = new float[]{ax, ay, aw, ah};
		Render2D.softShadow(g, ax, ay, aw, ah, 9, 0.6f, 34, 14);
		Render2D.roundedRectBorder(g, ax, ay, aw, ah, 9, Render2D.white(0.1f), -14605528);
		float inner = ah - 8, list = acCount() * rh;
		// Example: with rows of 27, an inner height of 204 and acSel 10, the row spans 270..297,
		// so acScroll becomes 297 - 204 = 93 and the row sits at the bottom edge.
		float rowTop = acSel * rh, rowBot = rowTop + rh;
		// keep the selected row inside the visible area
		if (rowTop < acScroll) acScroll = rowTop;
		if (rowBot > acScroll + inner) acScroll = rowBot - inner;
		// Clamps the scroll to 0..(list height - visible height) so moving the selection can't
		// scroll past either end.
		acScroll = Math.max(0, Math.min(acScroll, Math.max(0, list - inner)));
		Render2D.pushScissor(g, ax + 4, ay + 4, aw - 8, inner);
		for (int i = 0; i < acCount(); i++) {
			float ry = ay + 4 + i * rh - acScroll;
			// Rows wholly outside the popup are skipped; partly visible ones are cut by the
			// scissor.
			if (ry + rh < ay || ry > ay + ah) continue;
			boolean selRow = i == acSel, hov = over(ax + 4, ry, aw - 8, rh);
			if (selRow || hov) Render2D.roundedRect(g, ax + 4, ry, aw - 8, rh, 5, Render2D.white(selRow ? 0.12f : 0.08f));
			String code, label, glyph; int swatch;
			if (i < MC_COLORS.length) {
				code = MC_COLORS[i][0]; label = MC_COLORS[i][1]; glyph = "";
				// The color's "#RRGGBB" third column is parsed and made fully opaque for the
				// swatch.
				swatch = 0xFF000000 | Integer.parseInt(MC_COLORS[i][2].substring(1), 16);
			} else {
				String[] f = MC_FORMATS[i - MC_COLORS.length];
				code = f[0]; label = f[1]; glyph = f[2]; swatch = Render2D.white(0.06f);
			}
			Render2D.roundedRect(g, ax + 13, ry + (rh - 14) / 2, 14, 14, 4, swatch);
			if (!glyph.isEmpty())
				Render2D.text(g, Face.SANS_10, glyph, ax + 13 + (14 - Render2D.textWidth(g, Face.SANS_10, glyph)) / 2,
						ry + (rh - 10) / 2f - 1, BTN_TEXT);
			Render2D.text(g, Face.MONO_12, "&" + code, ax + 36, Face.MONO_12.centerY(ry, rh), TEXT);
			Render2D.text(g, Face.SANS_12, label, ax + 66, Face.SANS_12.centerY(ry, rh), MUTED);
			// Captured into a final local so the click handler inserts this row's code rather than
			// the loop variable.
			final String c = code;
			hit(ax + 4, ry, aw - 8, rh, () -> acInsert(c));
		}
		Render2D.popScissor(g);
	}

	/** After typing &, open the pop-up on that field; another text closes it. */
	private void acCheck(String kind, int idx, String value, int caret) {
		// Opens only when the character just before the caret is '&'; example: "a&" with caret 2
		// gives acPos 2, and choosing Bold yields "a&l" with the caret at 3.
		if (caret > 0 && caret <= value.length() && value.charAt(caret - 1) == '&') {
			acKind = kind; acIdx = idx; acPos = caret; acSel = 0; acScroll = 0;
		} else if (acKind != null) closeAc();
	}

	/** Insert the selected color/format where the '&' was and push the cursor. */
	private void acInsert(String code) {
		if (acKind == null) return;
		// Re-reads the live text, since the lore line may have been removed while the popup was
		// open.
		String src = acKind.equals("name") ? name : (acIdx < lore.size() ? lore.get(acIdx) : null);
		if (src == null || acPos > src.length()) { closeAc(); return; }
		String out = src.substring(0, acPos) + code + src.substring(acPos);
		// The caret moves past the inserted code, and clamp keeps it inside the new text.
		if (acKind.equals("name")) { name = out; nameField.caret = acPos + code.length(); nameField.clamp(name); }
		else { lore.set(acIdx, out); TextField f = loreFields.get(acIdx); if (f != null) { f.caret = acPos + code.length(); f.clamp(out); } }
		closeAc();
	}

	private void closeAc() { acKind = null; acAnchor = null; acRect = null; }

	/** HSV (h 0..360, s/v 0..1) → RGB (0..255). */
	private static int[] hsvToRgb(float h, float s, float v) {
		int[] out = new int[3]; int i; float f;
		float[] ns = {5, 3, 1};
		for (i = 0; i < 3; i++) {
			// Per channel k = (n + h/60) mod 6 with n = 5, 3, 1 for R, G, B; the channel is v -
			// v*s*clamp(min(k, 4-k), 0, 1). Example: h 35, s 1, v 1 gives 255, 149, 0, i.e.
			// #FF9500, the picker's start color.
			float k = (ns[i] + h / 60) % 6;
			f = Math.max(0, Math.min(Math.min(k, 4 - k), 1));
			out[i] = Math.round(255 * (v - v * s * f));
		}
		return out;
	}

	/** RGB (0..255) → HSV (h 0..360, s/v 0..1). */
	private static float[] rgbToHsv(int r, int g, int b) {
		float rf = r / 255f, gf = g / 255f, bf = b / 255f;
		float mx = Math.max(rf, Math.max(gf, bf)), mn = Math.min(rf, Math.min(gf, bf)), d = mx - mn;
		float h = 0;
		if (d > 0) {
			// Hue sector from the largest channel; example #FFAA00 has red largest, so h = (0.667
			// - 0)/1 * 60 = 40, with s 1 and v 1.
			if (mx == rf) h = ((gf - bf) / d) % 6;
			else if (mx == gf) h = (bf - rf) / d + 2;
			else h = (rf - gf) / d + 4;
			// The red sector can give a negative value, which is wrapped into 0..360.
			h *= 60; if (h < 0) h += 360;
		}
		return new float[]{h, mx == 0 ? 0 : d / mx, mx};
	}

	private String curHex() {
		int[] rgb = hsvToRgb(hue, sat, val);
		return String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
	}

	/** Loads a #RRGGBB color into the picker; anything else is ignored. */
	private void setHex(String hex) {
		// Case-insensitive match of exactly '#' plus six hex digits; other input leaves hue, sat
		// and val as they were.
		if (hex == null || !hex.matches("(?i)^#[0-9a-f]{6}$")) return;
		float[] hsv = rgbToHsv(Integer.parseInt(hex.substring(1, 3), 16), Integer.parseInt(hex.substring(3, 5), 16),
				Integer.parseInt(hex.substring(5, 7), 16));
		hue = hsv[0]; sat = hsv[1]; val = hsv[2];
	}

	/** Writes the picker color back into the selected stop or alternating color. */
	private void pickerChanged() {
		String hex = curHex();
		// Only gradient, word and alternating modes keep picker colors in lists; color and fade
		// read curHex when applied.
		if ((pickerMode.equals("gradient") || pickerMode.equals("word")) && selStop < stops.size())
			stops.get(selStop).color = hex;
		if (pickerMode.equals("alternating") && altSel < altColors.size())
			altColors.set(altSel, hex);
	}

	private List<Stop> sortedStops() {
		// Sorts a copy, so the stops list and selStop's index keep their order.
		List<Stop> out = new ArrayList<>(stops);
		out.sort((a, b) -> Integer.compare(a.pos, b.pos));
		return out;
	}

	/** Gradient color at t (0..1) across the sorted stops. */
	private String colorAt(float t) {
		// Needs at least one stop; with a single stop every t returns that stop's color.
		List<Stop> st = sortedStops();
		float p = t * 100;
		if (p <= st.get(0).pos) return st.get(0).color;
		if (p >= st.get(st.size() - 1).pos) return st.get(st.size() - 1).color;
		for (int i = 0; i < st.size() - 1; i++) {
			if (p >= st.get(i).pos && p <= st.get(i + 1).pos) {
				// Span is at least 1 so two stops at the same position don't divide by zero.
				float span = Math.max(1, st.get(i + 1).pos - st.get(i).pos);
				// Example: stops 0 #FFAA00 and 100 #FF55FF at t 0.5 give p 50 and fraction 0.5,
				// blending to #FF8080.
				return "#" + hexLerp(st.get(i).color, st.get(i + 1).color, (p - st.get(i).pos) / span);
			}
		}
		return st.get(0).color;
	}

	/** Linear blend of two #RRGGBB colors; returns RRGGBB without the '#'. */
	private static String hexLerp(String a, String b, float t) {
		StringBuilder out = new StringBuilder();
		// Reads the pairs at offsets 1, 3 and 5, so both inputs must be #RRGGBB with the leading
		// '#'.
		for (int i = 1; i <= 5; i += 2) {
			int va = Integer.parseInt(a.substring(i, i + 2), 16);
			int vb = Integer.parseInt(b.substring(i, i + 2), 16);
			out.append(String.format("%02X", Math.round(va + (vb - va) * t)));
		}
		return out.toString();
	}

	private String fadeTarget(String hex, String dir) {
		float[] hsv = rgbToHsv(Integer.parseInt(hex.substring(1, 3), 16), Integer.parseInt(hex.substring(3, 5), 16),
				Integer.parseInt(hex.substring(5, 7), 16));
		// Darker keeps hue and saturation and cuts value to 30%, never below 0.15; lighter cuts
		// saturation to 25% and moves value 90% of the way to 1. Example: #FFAA00 darker becomes
		// #4D3300.
		int[] rgb = dir.equals("darker") ? hsvToRgb(hsv[0], hsv[1], Math.max(0.15f, hsv[2] * 0.3f))
				: hsvToRgb(hsv[0], Math.max(0, hsv[1] * 0.25f), Math.min(1, hsv[2] + (1 - hsv[2]) * 0.9f));
		return String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
	}

	/** Moves the color to the front of the recent list (at most 18 kept) and saves. */
	private void pushRecent(String hex) {
		List<String> recent = AnvilSettings.get().itemEditorRecentColors;
		// Case-insensitive removal keeps one entry per color however it was cased.
		recent.removeIf(x -> x.equalsIgnoreCase(hex));
		recent.add(0, hex);
		while (recent.size() > 18) recent.remove(recent.size() - 1);
		// Saves on every call, so a gradient of n stops saves n times.
		AnvilSettings.get().save();
	}

	private record SelText(String src, String text) {}

	private SelText selText() {
		if (selKind == null) return null;
		String src = switch (selKind) {
			case "name" -> name;
			case "text" -> loreText();
			default -> selIdx < lore.size() ? lore.get(selIdx) : null;
		};
		// Returns null when there is no selection, the range is empty or reversed, or the text got
		// shorter than selEnd.
		if (src == null || selEnd > src.length() || selStart >= selEnd) return null;
		return new SelText(src, src.substring(selStart, selEnd));
	}

	/** Replaces the selected range with newMid and clears the selection. */
	private void writeSel(String newMid) {
		SelText cur = selText();
		if (cur == null) return;
		// Built from the range read before hist runs, so both use the same selStart and selEnd.
		String out = cur.src().substring(0, selStart) + newMid + cur.src().substring(selEnd);
		hist("writeSel" + System.nanoTime());
		switch (selKind) {
			case "name" -> { name = out; nameField.clamp(name); }
			// The "text" selection spans all lore, so the whole string is split back into lines.
			case "text" -> { setLoreFromText(out); textArea.clamp(loreText()); }
			default -> { lore.set(selIdx, out); TextField f = loreFields.get(selIdx); if (f != null) f.clamp(out); }
		}
		// Clearing the selection means a second apply does nothing until the user selects again.
		selKind = null;
	}

	private void applyPicker() {
		switch (pickerMode) {
			// Stops are pushed in ascending position, each to the front, so the highest-positioned
			// stop ends up first in the recent list.
			case "gradient" -> { applyGradient(); sortedStops().forEach(st -> pushRecent(st.color)); }
			case "alternating" -> applyAlternating();
			case "fade" -> applyFade();
			case "word" -> applyPerWord();
			default -> applyCurColor();
		}
	}

	private void applyCurColor() {
		String hex = curHex();
		SelText cur = selText();
		if (cur == null) return;
		// Wraps the selection as &#RRGGBB + text + &r so the color stops at the end of the
		// selection.
		writeSel("&#" + hex.substring(1) + cur.text() + "&r");
		pushRecent(hex);
	}

	private void applyGradient() {
		SelText cur = selText();
		if (cur == null) return;
		char[] chars = cur.text().toCharArray();
		int visible = 0;
		// Spaces are left out of the count so the gradient runs evenly over visible characters
		// only.
		for (char c : chars) if (c != ' ') visible++;
		int vi = 0;
		StringBuilder out = new StringBuilder();
		for (char ch : chars) {
			if (ch == ' ') out.append(ch);
			else {
				// Example: "ab c" has 3 visible characters, coloured at t 0, 0.5 and 1; the space
				// is copied without a code. One visible character uses t 0.
				float t = visible <= 1 ? 0 : (float) vi / (visible - 1);
				out.append("&#").append(colorAt(t).substring(1)).append(ch);
				vi++;
			}
		}
		writeSel(out + "&r");
	}

	private void applyAlternating() {
		SelText cur = selText();
		if (cur == null) return;
		int vi = 0;
		StringBuilder out = new StringBuilder();
		for (char ch : cur.text().toCharArray()) {
			if (ch == ' ') out.append(ch);
			else {
				// Cycles altColors by visible-character index, so spaces don't shift the pattern;
				// altColors must not be empty.
				out.append("&#").append(altColors.get(vi % altColors.size()).substring(1)).append(ch);
				vi++;
			}
		}
		writeSel(out + "&r");
		altColors.forEach(this::pushRecent);
	}

	private void applyFade() {
		SelText cur = selText();
		if (cur == null) return;
		String from = curHex();
		// Fades from the picker color to its darker or lighter target across the visible
		// characters.
		String to = fadeTarget(from, fadeDir);
		char[] chars = cur.text().toCharArray();
		int visible = 0;
		for (char c : chars) if (c != ' ') visible++;
		int vi = 0;
		StringBuilder out = new StringBuilder();
		for (char ch : chars) {
			if (ch == ' ') out.append(ch);
			else {
				float t = visible <= 1 ? 0 : (float) vi / (visible - 1);
				out.append("&#").append(hexLerp(from, to, t)).append(ch);
				vi++;
			}
		}
		writeSel(out + "&r");
		pushRecent(from);
	}

	private void applyPerWord() {
		SelText cur = selText();
		if (cur == null) return;
		// split at every boundary between whitespace and non-whitespace, keeping both
		String[] words = cur.text().split("(?<=\\s)(?=\\S)|(?<=\\S)(?=\\s)");
		int real = 0;
		for (String word : words) if (!word.isBlank()) real++;
		int wi = 0;
		StringBuilder out = new StringBuilder();
		for (String word : words) {
			if (word.isBlank()) out.append(word);
			else {
				// Each word takes one gradient color by word index; a single word uses the first
				// stop.
				float t = real <= 1 ? 0 : (float) wi / (real - 1);
				out.append("&#").append(colorAt(t).substring(1)).append(word);
				wi++;
			}
		}
		writeSel(out + "&r");
		sortedStops().forEach(st -> pushRecent(st.color));
	}

	/** Rebuilds the preview stack and tooltip when the editor state changed. */
	private void rebuildPreviewIfNeeded() {
		String fp = fingerprint();
		// The fingerprint is stored before parsing, so a state that fails isn't retried every
		// frame, only after the next change.
		if (fp.equals(previewFp)) return;
		previewFp = fp;
		previewError = null;
		try {
			class_2487 tag = buildStackTag();
			// Parses the built tag with registry-aware ops from doc.registries; a parse error
			// yields null instead of throwing.
			class_1799 stack = class_1799.field_24671.parse(class_6903.method_46632(class_2509.field_11560,
					doc.registries), tag).result().orElse(null);
			// On failure the previous stack and tooltip stay on display next to previewError.
			if (stack == null || stack.method_7960()) { previewError = "the game refused this stack"; return; }
			previewStack = stack;
			List<class_2561> lines = class_437.method_25408(class_310.method_1551(), stack);
			ArrayList<class_5684> components = new ArrayList<>();
			for (class_2561 line : lines) components.add(class_5684.method_32662(line.method_30937()));
			stack.method_32347()
					.ifPresent(image -> components.add(components.isEmpty() ? 0 : 1, class_5684.method_32663(image)));
			previewTooltip = components;
			float wMax = 0;
			for (class_5684 c : components) wMax = Math.max(wMax, c.method_32664(class_310.method_1551().field_1772));
			previewTipWGui = wMax;
			previewStyle = stack.method_58694(class_9334.field_54198);
		} catch (Exception e) {
			// Some exceptions have no message, so their toString is shown instead.
			previewError = e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	/** Copy of the document's root tag with the editor state written into its components. */
	private class_2487 buildStackTag() {
		class_2487 tag = doc.root.method_10553();
		tag.method_10582("id", itemId);
		// Components already in the document are kept, so unedited ones pass through to the
		// preview.
		class_2487 components = tag.method_10562("components").orElse(new class_2487());
		if (name.isEmpty()) components.method_10551("minecraft:custom_name");
		else components.method_10566("minecraft:custom_name", jsonToNbt(ItemText.legacyToJson(name)));
		if (lore.isEmpty()) components.method_10551("minecraft:lore");
		else {
			class_2499 list = new class_2499();
			for (String line : lore) list.add(jsonToNbt(ItemText.legacyToJson(line)));
			components.method_10566("minecraft:lore", list);
		}
		if (modelId == null) components.method_10551("minecraft:item_model");
		else components.method_10582("minecraft:item_model", modelId);
		if (glintOverride == null) components.method_10551("minecraft:enchantment_glint_override");
		else components.method_10556("minecraft:enchantment_glint_override", glintOverride);
		// Unbreakable is written as an empty compound when set and removed otherwise.
		if (unbreakable) components.method_10566("minecraft:unbreakable", new class_2487());
		else components.method_10551("minecraft:unbreakable");
		if (enchants.isEmpty()) components.method_10551("minecraft:enchantments");
		else {
			class_2487 levels = new class_2487();
			for (Ench e : enchants) levels.method_10569(e.id.contains(":") ? e.id : "minecraft:" + e.id, e.lvl);
			components.method_10566("minecraft:enchantments", levels);
		}
		// Written when any component is hidden or the whole tooltip is hidden, and removed when
		// neither holds.
		if (hidden.isEmpty() && !hideTooltipState) components.method_10551("minecraft:tooltip_display");
		else {
			class_2487 td = new class_2487();
			if (hideTooltipState) td.method_10556("hide_tooltip", true);
			class_2499 list = new class_2499();
			for (String id : hidden) list.add(class_2519.method_23256(id));
			td.method_10566("hidden_components", list);
			components.method_10566("minecraft:tooltip_display", td);
		}
		// Removals and overrides run after the owned fields and skip owned ids, so the dedicated
		// fields always win for those components.
		for (String id : compRemoved) if (!OWNED_COMPONENTS.contains(id)) components.method_10551(id);
		compOverrides.forEach((id, value) -> {
			if (!OWNED_COMPONENTS.contains(id)) components.method_10566(id, value.method_10707());
		});
		// An empty components compound is dropped so the tag holds no empty key.
		if (components.method_33133()) tag.method_10551("components");
		else tag.method_10566("components", components);
		return tag;
	}

	/** Adds a component: owned ones switch their field on, others get their default SNBT. */
	private void compAdd(CompDef def) {
		// hist is called before any change, including when the default SNBT then fails to parse.
		hist("comp" + System.nanoTime());
		// def.id() is taken to be unnamespaced; "minecraft:" is prefixed for the override key.
		String full = "minecraft:" + def.id();
		switch (def.id()) {
			// Owned components only switch on their field and keep any existing value, e.g. a
			// non-empty name isn't replaced.
			case "custom_name" -> { if (name.isEmpty()) name = "&fName"; }
			case "lore" -> { if (lore.isEmpty()) lore.add(""); }
			case "item_model" -> { if (modelId == null) modelId = itemId; }
			case "enchantment_glint_override" -> glintOverride = Boolean.TRUE;
			case "unbreakable" -> unbreakable = true;
			case "tooltip_display" -> hideTooltipState = true;
			// Enchantments get no default entry; adding them switches to the enchantments section.
			case "enchantments" -> section = "enchantments";
			default -> {
				try {
					compOverrides.put(full, parseAnyTag(def.defaultSnbt()));
					// Taking the id off compRemoved stops buildStackTag from deleting the
					// component that was just added.
					compRemoved.remove(full);
				} catch (Exception e) {
					// A parse failure is only reported in chat; the component is not added.
					AnvilChat.send("[Anvil] \u2716 default for " + def.id() + " failed to parse: " + e.getMessage());
				}
			}
		}
	}

    /*
     * Implements an item editor screen that holds the edited item's state in two ways. Owned
     * components (name, lore, model, glint, unbreakable, tooltip display, enchantments) live in
     * dedicated fields, and every other component id lives in an override map or a removed set.
     * compWrite and compRemove send each edit to the right store, and jsonToNbt and parseAnyTag turn
     * text input into tag values. rightColumn draws the preview column each frame: the item, the
     * styled lore tooltip in its own two-axis scroll box, and then the picker. It caches content
     * height, overflow and scrollbar track geometry so that the next frame's clamp and the drag
     * handlers can use them.
     */

    /** Components managed by the editor's own fields rather than raw overrides. */
    private static final Set<String> OWNED_COMPONENTS = Set.of("minecraft:custom_name", "minecraft:lore",
            "minecraft:item_model", "minecraft:enchantment_glint_override", "minecraft:unbreakable",
            "minecraft:tooltip_display", "minecraft:enchantments");
    /**
     * Null means no model is set, which is the state compRemove restores.
     */
    private String modelId;

    /**
     * Right (preview) column scroll. {@code rightContentH} is last frame's full content height,
     * so the scroll clamp at the start of the frame doesn't collapse to 0.
     */
    private float rightScroll;
    /** Preview overflow, last frame. */
    private boolean previewOverflows;
    /**
     * Computed during the current frame. It is copied into previewOverflows only when no preview
     * error is shown.
     */
    private boolean previewOverflowsNow;
    /** Preview horizontal scroll. */
    private float previewScrollX;
    /** preview overflow reach, cached for drag handlers */
    private float previewMaxX;
    private float previewMaxY;
    /**
     * Set by the thumb hit callbacks and kept true while the thumb is being dragged, which also
     * keeps it highlighted.
     */
    private boolean dragPvV;
    private boolean dragPvH;
    /**
     * Holds {trackX, trackW, thumbW}. It is null when the tooltip has no horizontal overflow.
     */
    private float[] pvHTrack;
    /** preview stack + styled tooltip (rebuilt by rebuildPreviewIfNeeded) */
    private class_1799 previewStack = class_1799.field_8037;
    /**
     * When non-null, the lore box shows this message instead of the tooltip.
     */
    private String previewError;
    /** lore preview scroll + its box {x,y,w,h} (hit-testing) */
    private float previewScroll;
    private float[] previewBox;

    /** sheet corner radius */
    private float sheetCorner;

    private void compRemove(String fullId) {
        // Runs before any field changes, with a key made unique per call.
        hist("comp" + System.nanoTime());
        switch (fullId) {
            // Resets the name to an empty string, not to null.
            case "minecraft:custom_name" -> name = "";
            case "minecraft:lore" -> {
                lore.clear();
            }
            case "minecraft:item_model" -> modelId = null;
            case "minecraft:enchantment_glint_override" -> glintOverride = null;
            case "minecraft:unbreakable" -> unbreakable = false;
            case "minecraft:tooltip_display" -> {
                hidden.clear();
                hideTooltipState = false;
            }
            case "minecraft:enchantments" -> enchants.clear();
            // A non-owned id is dropped from the overrides and recorded as removed.
            default -> {
                compOverrides.remove(fullId);
                compRemoved.add(fullId);
            }
        }
    }

    /** Parse a generic SNBT value (any type). */
    static class_2520 parseAnyTag(String snbt) throws Exception {
        // Parse failures propagate to the caller as exceptions.
        return class_2522.method_68662(class_2509.field_11560).method_67313(snbt);
    }

    /**
     * Writes to owned ids are dropped without any signal to the caller.
     */
    private void compWrite(String fullId, class_2520 value) {
        // owned components stay managed by name/lore/model/etc — raw JSON can't override them
        if (OWNED_COMPONENTS.contains(fullId)) return;
        compOverrides.put(fullId, value);
        compRemoved.remove(fullId);
    }

    /**
     * Converts through a Dynamic from JSON ops to tag ops.
     */
    private static class_2520 jsonToNbt(com.google.gson.JsonElement json) {
        return new Dynamic<>(JsonOps.INSTANCE, json)
                .convert(class_2509.field_11560).getValue();
    }

    /**
     * Must be called once per frame. It reads the previous frame's rightContentH and writes the
     * current one back.
     */
    private void rightColumn(class_332 g, float rightX, float rightW) {
        rebuildPreviewIfNeeded();
        // The card's body is one scroll area with a shared bar on its right edge.
        Render2D.roundedRectPerCorner(g, rightX, 63, rightW, 1017, 0, 0, sheetCorner, 0, PANEL);
        Render2D.rect(g, rightX, 63, 1, 1017, Render2D.white(0.07f));
        float viewH = 1017;
        // Clamps scroll to [0, contentH − viewH]. With a content height of 1200, the maximum is
        // 1200 − 1017 = 183.
        rightScroll = Math.max(0, Math.min(rightScroll, Math.max(0, rightContentH - viewH)));
        Render2D.pushScissor(g, rightX, 63, rightW, viewH);

        float x = rightX + 20, innerW = rightW - 40;
        // The content origin moves up by the scroll amount. Every later y is laid out from this
        // point.
        float y0 = 63 + 18 - rightScroll;
        float y = y0;
        Render2D.text(g, Face.SANS_11, "ITEM PREVIEW", x, y, FAINT);
        y += 24;
        // An empty stack leaves only the 150px gap. Otherwise the 128px item is centred
        // horizontally and vertically within that gap.
        if (!previewStack.method_7960()) {    // 8x: the 16px item fills a 128px slot
            g.method_51448().pushMatrix();
            g.method_51448().translate(x + innerW / 2 - 64, y + 75 - 64);
            g.method_51448().scale(8f, 8f);
            g.method_51427(previewStack, 0, 0);
            g.method_51448().popMatrix();
        }

        y += 150;
        Render2D.rect(g, x, y, innerW, 1, Render2D.white(0.08f));
        y += 12;
        Render2D.text(g, Face.SANS_11, "LORE PREVIEW", x, y, FAINT);
        y += 24;
        float boxH = 210;
        previewBox = new float[] {x, y, innerW, boxH};
        if (previewError != null) {
            Render2D.roundedRectBorder(g, x, y, innerW, boxH, 6, LORE_BORDER, LORE_BG);
            Render2D.text(g, Face.SANS_11,
                    clip(g, Face.SANS_11, "preview failed: " + previewError, innerW - 20),
                    x + 10, y + 10, 0xFFE5837A);
        } else {
            // Tooltip at 2x: design px = gui px * scale + padding, so all scroll geometry works in design px.
            float tipScale = 2.0f;
            float tipHGui = 8;
            // Starts from 8 gui px of padding and adds each tooltip line's height.
            for (var c : previewTooltip) tipHGui += c.method_32661(field_22787.field_1772);
            if (!previewTooltip.isEmpty()) tipHGui += 2;
            // Two 10px lines give tipHGui = 8 + 20 + 2 = 30, so the design height is 30 × 2 + 24 =
            // 84.
            float tipHDesign = tipHGui * tipScale + 24;
            float tipWDesign = (previewTipWGui + 8) * tipScale + 32;
            previewMaxY = Math.max(0, tipHDesign - boxH);
            previewMaxX = Math.max(0, tipWDesign - innerW);
            previewOverflowsNow = previewMaxY > 0 || previewMaxX > 0;
            // Scroll is re-clamped after the overflow is recomputed, so a tooltip that shrinks
            // pulls the scroll back into range.
            previewScroll = Math.max(0, Math.min(previewScroll, previewMaxY));
            previewScrollX = Math.max(0, Math.min(previewScrollX, previewMaxX));
            Render2D.pushScissor(g, x, y, innerW, boxH);
            g.method_51448().pushMatrix();
            g.method_51448().translate(x + 16 - previewScrollX, y + 16 - previewScroll);
            g.method_51448().scale(tipScale, tipScale);
            // The positioner returns the proposed position unchanged. The tooltip therefore stays
            // at the translated origin instead of being moved to fit the screen.
            g.method_51435(field_22787.field_1772, previewTooltip, 0, 0,
                    (screenW, screenH, tipX, tipY, tipW, tipH) -> new Vector2i(tipX, tipY), previewStyle);
            g.method_51448().popMatrix();
            Render2D.popScissor(g);
            // overflow scrollbars: vertical + horizontal
            pvVTrack = null;
            pvHTrack = null;
            if (previewMaxY > 0) {
                // The track is shortened by 8 when a horizontal bar also exists, so the two bars
                // don't meet in the corner.
                float trackY = y + 3, trackH = boxH - 6 - (previewMaxX > 0 ? 8 : 0);
                // Thumb height is proportional with a minimum of 24. For example, trackH 204 ×
                // boxH 210 / 420 gives 102.
                float thH = Math.max(24, trackH * boxH / tipHDesign);
                float thY = trackY + (trackH - thH) * (previewScroll / previewMaxY);
                boolean hov = over(x + innerW - 9, thY, 6, thH) || dragPvV;
                Render2D.roundedRect(g, x + innerW - 8, thY, 4, thH, 2, Render2D.white(hov ? 0.28f : 0.14f));
                pvVTrack = new float[] {trackY, trackH, thH};
                // Captured now so the click callback uses this frame's thumb position.
                float grab = myd - thY;
                // The hit area is wider and taller than the painted 4px thumb, which makes it
                // easier to grab.
                hit(x + innerW - 11, thY - 2, 10, thH + 4, () -> { dragPvV = true; pvGrab = grab; });
            }
            if (previewMaxX > 0) {
                float trackX = x + 3, trackW = innerW - 6 - (previewMaxY > 0 ? 8 : 0);
                float thW = Math.max(24, trackW * innerW / tipWDesign);
                float thX = trackX + (trackW - thW) * (previewScrollX / previewMaxX);
                boolean hov = over(thX, y + boxH - 9, thW, 6) || dragPvH;
                Render2D.roundedRect(g, thX, y + boxH - 8, thW, 4, 2, Render2D.white(hov ? 0.28f : 0.14f));
                pvHTrack = new float[] {trackX, trackW, thW};
                float grab = mxd - thX;
                hit(thX - 2, y + boxH - 11, thW + 4, 10, () -> { dragPvH = true; pvGrab = grab; });
            }
        }
        // A failed preview never counts as overflowing, even if the last overflow state was true.
        previewOverflows = previewError == null && previewOverflowsNow;
        y += boxH + 12;
        Render2D.rect(g, x, y, innerW, 1, Render2D.white(0.08f));
        y += 12;

        // picker draws below the lore box and returns the y where its content ends.
        y = picker(g, x, y, innerW);

        // measure, write-back with y0-stable offset, then paint the shared scrollbar
        rightContentH = y - y0 + 18;
        // The shared bar is drawn after the scissor is popped, at a fixed screen position that
        // does not scroll.
        Render2D.popScissor(g);
        if (rightContentH > viewH) {
            // With viewH 1017 and content 2034, the thumb is 1017 × 1017 / 2034 = 508.5.
            float thumbH = Math.max(30, viewH * viewH / rightContentH);
            float thumbY = 63 + (viewH - thumbH) * (rightScroll / (rightContentH - viewH));
            Render2D.roundedRect(g, rightX + rightW - 6, thumbY, 3.5f, thumbH, 2, Render2D.white(0.10f));
        }
    }

    /**
     * Linear lookup in MODES that falls back to "Color" for an unknown mode.
     */
    private String modeLabel() {
        for (var m : MODES) if (m[0].equals(pickerMode)) return m[1];
        return "Color";
    }

    /*
     * Draws and runs the colour-picker panel of an item editor screen: a mode dropdown, mode-specific
     * controls (gradient stops, alternating swatches or a fade direction), an HSV square, a hue
     * slider, RGB and hex fields, recent colours and an apply button. Every render rebuilds the layout
     * rectangles and registers click regions through hit, so the callbacks act on the geometry of the
     * latest frame. The picker's hue, sat and val are the one working colour that the RGB and hex
     * fields, the stops and the alternating swatches all read from and write into. Text edits reach
     * state through auxSink, keyed by the same strings used for the aux fields.
     */

    /**
     * Which input currently receives typing; AUX means one of the keyed aux fields, and auxKey
     * names which one.
     */
    private enum Focus { NONE, NAME, LORE, TEXT, TYPE_SEARCH, MODEL_SEARCH, AUX, ENCH_SEARCH, COMP_SEARCH }
    /**
     * Must be one of the ids in MODES, because the rendering branches and the apply label compare
     * against those exact strings.
     */
    private String pickerMode = "color"; // color | gradient | alternating | fade | word
    /**
     * True while the mode dropdown is showing; it is toggled by the trigger button and cleared
     * when a mode is picked.
     */
    private boolean modeOpen;

    /**
     * One gradient colour stop, with its hex string kept in the "#RRGGBB" form that hexInt parses.
     */
    private static final class Stop {
        int pos;          // 0..100 on the strip
        String color;
        Stop(int pos, String color) { this.pos = pos; this.color = color; }
    }
    /**
     * Always holds at least two stops, because delete only runs while more than two exist; the
     * list is kept in insertion order and only sortedStops orders it for drawing.
     */
    private final List<Stop> stops = new ArrayList<>(List.of(
            new Stop(0, "#FFAA00"), new Stop(100, "#FF55FF")));
    /**
     * Index into the unsorted stops list, so it matches the handle indices used when the handles
     * are drawn and clicked.
     */
    private int selStop;
    /**
     * Between two and four colours: the add button stops at four and the remove button stops at
     * two.
     */
    private final List<String> altColors = new ArrayList<>(List.of("#FF5555", "#55FFFF"));
    /**
     * Either "darker" or "lighter"; the two halves of the segmented toggle set it.
     */
    private String fadeDir = "darker";

    // layout rects (refreshed each render)
    private float[] svRect, hueRect, trackRect, modeBtnRect;

    /**
     * Each row pairs an internal mode id with the label shown in the dropdown.
     */
    private static final String[][] MODES = {
            {"color", "Color"}, {"gradient", "Gradient"}, {"alternating", "Alternating"},
            {"fade", "Fade"}, {"word", "Per word"}
    };

    // ---- HSV picker panel ----

    private float picker(class_332 g, float x, float top, float w) {
        // Walks downward from top, and the final y is returned so the caller can stack more
        // content under the panel.
        float y = top;
        Render2D.text(g, Face.SANS_11, "PICKER", x, y + 6, FAINT);
        // The 118px mode button is right-aligned inside the panel width.
        float btnW = 118, btnH = 26, bx = x + w - btnW;
        boolean bHov = over(bx, y, btnW, btnH);
        Render2D.roundedRectBorder(g, bx, y, btnW, btnH, 6, Render2D.white(bHov || modeOpen ? 0.20f : 0.09f), FIELD);
        Render2D.text(g, Face.SANS_12, modeLabel(), bx + 9, Face.SANS_12.centerY(y, btnH), TEXT);
        Render2D.text(g, Face.SANS_10, "▾", bx + btnW - 15, Face.SANS_10.centerY(y, btnH), DIM);
        // The button rectangle is saved so that the popup drawn at the end can anchor under it.
        modeBtnRect = new float[]{bx, y, btnW, btnH};
        hit(bx, y, btnW, btnH, () -> modeOpen = !modeOpen);
        y += btnH + 12;

        // Gradient and per-word modes share the same stop editor.
        boolean gradish = pickerMode.equals("gradient") || pickerMode.equals("word");
        if (gradish) {
            // The bar is drawn from sorted stops, because the stop fractions passed to
            // roundedRectHStops are given in ascending order here.
            List<Stop> st = sortedStops();
            float barH = 24;
            float[] fr = new float[st.size()];
            int[] cs = new int[st.size()];
            for (int i = 0; i < st.size(); i++) {
                // A pos of 0..100 maps to a 0..1 fraction, so 25 becomes 0.25.
                fr[i] = st.get(i).pos / 100f;
                cs[i] = hexInt(st.get(i).color);
            }
            Render2D.roundedRectHStops(g, x, y, w, barH, 6, fr, cs);
            Render2D.borderRing(g, x, y, w, barH, 6, Render2D.white(0.15f));
            y += barH + 3;
            trackRect = new float[]{x, y, w, 18};
            // The whole 18px track under the bar is clickable; addStopAt turns the mouse x into a
            // stop position.
            hit(x, y, w, 18, () -> addStopAt(mxd)); // click empty track adds a stop
            // Handles iterate the unsorted list so that idx matches selStop and dragStop.
            for (int i = 0; i < stops.size(); i++) {
                Stop s = stops.get(i);
                // Handle x is linear in pos: with w = 200, a stop at 25 sits 50px from the left
                // edge.
                float hxP = x + w * s.pos / 100f;
                stopHandle(g, hxP, y + 1, hexInt(s.color), i == selStop);
                int idx = i;
                // Clicking a handle selects it, starts a drag and loads its colour into the
                // picker.
                hit(hxP - 8, y - 2, 16, 20, () -> { selStop = idx; dragStop = idx; setHex(stops.get(idx).color); });
            }
            y += 23;
            Render2D.text(g, Face.SANS_10, "POS", x, y + 7, FAINT);
            // bordered POS field with a % tail
            TextField posF = aux("pos");
            posF.focused = focus == Focus.AUX && auxKey.equals("pos");
            // Falls back to the first stop when selStop is out of range, so the field always has a
            // value to show.
            String posV = String.valueOf((selStop < stops.size() ? stops.get(selStop) : stops.get(0)).pos);
            posF.render(g, Face.MONO_12, posV, x + 26, y, 48, 26, 6, 6, 0.08f, TEXT);
            registerAux(x + 26, y, 48, 26, "pos");
            Render2D.text(g, Face.SANS_10, "%", x + 80, y + 7, FAINT);
            String count = stops.size() + " stops";
            float cw = Render2D.textWidth(g, Face.MONO_11_5, count);
            boolean canDel = stops.size() > 2;
            String del = "Delete";
            // The delete button is the label width plus 20px, so the text at +10 has equal padding
            // on both sides.
            float dw2 = Render2D.textWidth(g, Face.SANS_MED_11_5, del) + 20;
            Render2D.text(g, Face.MONO_11_5, count, x + w - dw2 - 8 - cw, y + 7, FAINT);
            boolean dHov = over(x + w - dw2, y, dw2, 26);
            Render2D.roundedRectBorder(g, x + w - dw2, y, dw2, 26, 6, Render2D.white(0.09f),
                    dHov && canDel ? Render2D.alpha(DANGER, 0.7f) : Render2D.white(0.05f));
            Render2D.text(g, Face.SANS_MED_11_5, del, x + w - dw2 + 10,
                    Face.SANS_MED_11_5.centerY(y, 26), dHov && canDel ? 0xFFFFFFFF : canDel ? BTN_TEXT : FAINTER);
            // The size check is repeated inside the callback because the click fires after this
            // frame's canDel was computed; selection resets to 0 so it stays in range.
            hit(x + w - dw2, y, dw2, 26, () -> { if (stops.size() > 2) { stops.remove(selStop); selStop = 0; } });
            y += 31;
            String hint = pickerMode.equals("word")
                    ? "Each word gets one solid color along the gradient"
                    : "Click the strip to add a stop · the picker below edits the selected stop";
            Render2D.text(g, Face.SANS_10, clip(g, Face.SANS_10, hint, w), x, y, FAINT);
            y += 16;
        }

        if (pickerMode.equals("alternating")) {
            float sw = 30, gap = 7;
            float cx = x;
            for (int i = 0; i < altColors.size(); i++) {
                boolean act = i == altSel;
                Render2D.roundedRect(g, cx, y, sw, sw, 8, hexInt(altColors.get(i)));
                // The active swatch gets a ring 2px larger on each side.
                if (act) Render2D.roundedRectBorder(g, cx - 2, y - 2, sw + 4, sw + 4, 10, TEXT, 0);
                int idx = i;
                hit(cx, y, sw, sw, () -> { altSel = idx; setHex(altColors.get(idx)); });
                cx += sw + gap;
            }
            boolean canAdd = altColors.size() < 4;
            Render2D.roundedRectBorder(g, cx, y, sw, sw, 8, Render2D.white(canAdd ? 0.20f : 0.08f), 0);
            Render2D.text(g, Face.SANS_15, "+", cx + 10, Face.SANS_15.centerY(y, sw), canAdd ? MUTED : FAINTER);
            // New colours copy the current picker colour and become the selected swatch.
            hit(cx, y, sw, sw, () -> { if (altColors.size() < 4) { altColors.add(curHex()); altSel = altColors.size() - 1; } });
            cx += sw + gap;
            boolean canRem = altColors.size() > 2;
            Render2D.roundedRectBorder(g, cx, y, sw, sw, 8, Render2D.white(0.09f), Render2D.white(0.04f));
            Render2D.text(g, Face.SANS_14, "−", cx + 10, Face.SANS_14.centerY(y, sw), canRem ? BTN_TEXT : FAINTER);
            // Removing drops the selected swatch and selects the first one.
            hit(cx, y, sw, sw, () -> { if (altColors.size() > 2) { altColors.remove(altSel); altSel = 0; } });
            String note = "picker edits selected";
            Render2D.text(g, Face.SANS_10, note, x + w - Render2D.textWidth(g, Face.SANS_10, note), y + 10, FAINT);
            y += sw + 12;
        }

        if (pickerMode.equals("fade")) {
            // the strip is a 2-stop horizontal gradient (current → faded target)
            float gwPrev = w - 118 - 8;
            Render2D.roundedRectHGradient(g, x, y + 2, gwPrev, 22, 6,
                    hexInt(curHex()), hexInt(fadeTarget(curHex(), fadeDir)));
            Render2D.borderRing(g, x, y + 2, gwPrev, 22, 6, Render2D.white(0.15f));
            float dx = x + gwPrev + 8, dw = 118, dh = 26;
            Render2D.roundedRect(g, dx, y, dw, dh, 7, Render2D.white(0.05f));
            boolean dk = fadeDir.equals("darker");
            // The toggle is split into two halves inside a 2px inset: (118 - 4) / 2 = 57px each.
            float seg = (dw - 4) / 2;
            // The highlight slides to the right half when the direction is lighter.
            Render2D.roundedRect(g, dx + 2 + (dk ? 0 : seg), y + 2, seg, dh - 4, 5, Render2D.white(0.12f));
            Render2D.text(g, Face.SANS_MED_11_5, "Darker", dx + 2 + (seg - Render2D.textWidth(g, Face.SANS_MED_11_5, "Darker")) / 2,
                    Face.SANS_MED_11_5.centerY(y, dh), dk ? TITLE : 0xFF8B8E96);
            Render2D.text(g, Face.SANS_MED_11_5, "Lighter", dx + 2 + seg + (seg - Render2D.textWidth(g, Face.SANS_MED_11_5, "Lighter")) / 2,
                    Face.SANS_MED_11_5.centerY(y, dh), !dk ? TITLE : 0xFF8B8E96);
            hit(dx, y, seg + 2, dh, () -> fadeDir = "darker");
            hit(dx + seg + 2, y, seg + 2, dh, () -> fadeDir = "lighter");
            y += 38;
        }

        // ---- HSV square ----
        float svH = 130;
        // The square maps sat to x and val to y, with val = 1 at the top.
        svRect = new float[]{x, y, w, svH};
        int[] hr = hsvToRgb(hue, 1, 1);
        // Forces full alpha onto the packed RGB of the pure hue (sat = 1, val = 1).
        int hueOpaque = 0xFF000000 | hr[0] << 16 | hr[1] << 8 | hr[2];
        // White to pure hue across, then transparent to black downward, builds the
        // saturation/value field.
        Render2D.roundedRectHGradient(g, x, y, w, svH, 8, 0xFFFFFFFF, hueOpaque);
        Render2D.roundedRectVGradient(g, x, y, w, svH, 8, Render2D.alpha(0, 0), 0xFF000000);
        Render2D.borderRing(g, x, y, w, svH, 8, Render2D.white(0.12f));
        // For example sat 0.5 and val 0.75 put the knob at half width and a quarter of the height
        // down.
        float cxk = x + sat * w, cyk = y + (1 - val) * svH;
        Render2D.roundedRectBorder(g, cxk - 6, cyk - 6, 12, 12, 6, 0xFF000000, 0);
        Render2D.roundedRectBorder(g, cxk - 5, cyk - 5, 10, 10, 5, 0xFFFFFFFF, 0);
        // A click starts an SV drag and sets the colour from the mouse at once.
        hit(x, y, w, svH, () -> { dragSV = true; svFromMouse(); });
        y += svH + 10;

        // ---- hue slider ----
        float hueH = 13;
        hueRect = new float[]{x, y, w, hueH};
        // Seven hue anchors at sixths of the strip, wrapping from red back to red.
        int[] spec = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
        float[] sf = {0, 1 / 6f, 2 / 6f, 3 / 6f, 4 / 6f, 5 / 6f, 1};
        Render2D.roundedRectHStops(g, x, y, w, hueH, 6.5f, sf, spec);
        Render2D.borderRing(g, x, y, w, hueH, 6.5f, Render2D.white(0.12f));
        // Hue runs 0..360 across the full width.
        float hxk = x + hue / 360f * w;
        Render2D.roundedRect(g, hxk - 6.5f, y - 0.5f, 13, 13.5f, 6.5f, hueOpaque);
        Render2D.roundedRectBorder(g, hxk - 6.5f, y - 0.5f, 13, 13.5f, 6.5f, 0xFFFFFFFF, 0);
        // The hit area is 2px taller above and below than the 13px strip, which makes the thin
        // slider easier to grab.
        hit(x, y - 2, w, hueH + 4, () -> { dragHue = true; hueFromMouse(); });
        y += hueH + 12;

        // ---- R G B + Hex on one row ----
        int[] rgb = hsvToRgb(hue, sat, val);
        float rx = x;
        String[] chan = {"r", "g", "b"};
        for (int c = 0; c < 3; c++) {
            Render2D.text(g, Face.SANS_10, chan[c].toUpperCase(Locale.ROOT), rx, y + 7, FAINT);
            rx += 12;
            TextField f = aux(chan[c]);
            f.focused = focus == Focus.AUX && auxKey.equals(chan[c]);
            f.render(g, Face.MONO_11_5, String.valueOf(rgb[c]), rx, y, 38, 26, 6, 5, 0.08f, TEXT);
            registerAux(rx, y, 38, 26, chan[c]);
            rx += 44;
        }
        TextField hx2 = aux("hex");
        hx2.focused = focus == Focus.AUX && auxKey.equals("hex");
        // The hex field takes whatever width the three 44px RGB columns leave.
        float hexW = x + w - rx;
        hx2.render(g, Face.MONO_11_5, curHex(), rx, y, hexW, 26, 6, 6, 0.08f, TEXT);
        registerAux(rx, y, hexW, 26, "hex");
        y += 38;

        // ---- previous colours ----
        Render2D.text(g, Face.SANS_10, "PREVIOUS COLORS", x, y, FAINT);
        y += 15;
        // Recent colours come from the shared settings object rather than from this screen.
        List<String> recent = AnvilSettings.get().itemEditorRecentColors;
        float px = x;
        // Iterates an immutable copy of the settings list.
        for (String hex : List.copyOf(recent)) {
            // Wraps to a new row, 23px lower, when the next 19px swatch would cross the right
            // edge.
            if (px + 19 > x + w) { px = x; y += 23; }
            boolean hov = over(px, y, 19, 19);
            Render2D.roundedRect(g, px, y, 19, 19, 5, hexInt(hex));
            Render2D.roundedRectBorder(g, px, y, 19, 19, 5, Render2D.white(hov ? 0.50f : 0.18f), 0);
            String h = hex;
            // Picking a recent colour loads it and also reports the change through pickerChanged.
            hit(px, y, 19, 19, () -> { setHex(h); pickerChanged(); });
            px += 23;
        }
        y += 31;

        // ---- apply ----
        String applyLabel = switch (pickerMode) {
            case "gradient" -> "Apply gradient to selection";
            case "alternating" -> "Apply alternating to selection";
            case "fade" -> "Apply fade to selection";
            case "word" -> "Apply per-word to selection";
            default -> "Apply color to selection";
        };
        boolean aHov = over(x, y, w, 34);
        Render2D.roundedRectBorder(g, x, y, w, 34, 7, Render2D.white(0.09f), Render2D.white(aHov ? 0.16f : 0.10f));
        Render2D.text(g, Face.SANS_SB_12, applyLabel,
                x + (w - Render2D.textWidth(g, Face.SANS_SB_12, applyLabel)) / 2,
                Face.SANS_SB_12.centerY(y, 34), TITLE);
        hit(x, y, w, 34, this::applyPicker);
        y += 42;
        SelText cur = selText();
        // Shows a hint when nothing is selected; otherwise it quotes the first 28 characters of
        // the selected text.
        String sel = cur == null
                ? "highlight text in name or lore first"
                : "“" + (cur.text().length() > 28 ? cur.text().substring(0, 28) : cur.text()) + "”";
        Render2D.text(g, Face.MONO_11_5, clip(g, Face.MONO_11_5, sel, w), x, y, FAINT);
        y += 16;

        // mode popup (floats above subsequent content), anchored under the trigger
        if (modeOpen && modeBtnRect != null) {
            // Height is 28px per mode plus 4px padding at top and bottom.
            float mw = modeBtnRect[2], mh = MODES.length * 28 + 8;
            float mx = modeBtnRect[0], my = modeBtnRect[1] + modeBtnRect[3] + 4;
            Render2D.softShadow(g, mx, my, mw, mh, 9, 0.60f, 30, 12);
            Render2D.roundedRectBorder(g, mx, my, mw, mh, 9, Render2D.white(0.10f), 0xFF212328);
            float my2 = my + 4;
            for (String[] m : MODES) {
                boolean act = m[0].equals(pickerMode);
                boolean hov = over(mx + 4, my2, mw - 8, 28);
                if (act || hov) Render2D.roundedRect(g, mx + 4, my2, mw - 8, 28, 5, Render2D.white(act ? 0.06f : 0.08f));
                Render2D.text(g, Face.SANS_12, m[1], mx + 12, Face.SANS_12.centerY(my2, 28), 0xFFDCDDE0);
                String mid = m[0];
                hit(mx + 4, my2, mw - 8, 28, () -> {
                    // Entering a stop-based mode loads the selected stop's colour; Math.min keeps
                    // the index in range.
                    if (mid.equals("gradient") || mid.equals("word")) setHex(stops.get(Math.min(selStop, stops.size() - 1)).color);
                    // Entering alternating mode loads the selected swatch's colour the same way.
                    if (mid.equals("alternating")) setHex(altColors.get(Math.min(altSel, altColors.size() - 1)));
                    pickerMode = mid;
                    modeOpen = false;
                });
                my2 += 28;
            }
        }
        return y;
    }

    /**
     * A stop marker on the gradient strip: a coloured pentagon (tapered tip at
     * the top, square shoulder), with a light halo and dark ring behind it when
     * selected, or a faint shadow otherwise.
     */
    private void stopHandle(class_332 g, float cx, float tipY, int color, boolean selected) {
        // The shoulder sits at 0.38 of the height, so the tapered tip is 15 × 0.38 = 5.7px tall.
        float w = 12, h = 15, shoulder = 0.38f * h;
        if (selected) {
            // The halo and ring are larger pentagons drawn first and shifted up, so they show as
            // outlines around the coloured one drawn last.
            pentagon(g, cx, tipY - 3.5f, w + 7, h + 5.5f, shoulder + 1.4f, TEXT); // light halo
            pentagon(g, cx, tipY - 2, w + 4, h + 3.2f, shoulder + 0.8f, 0xFF1D1E23);    // dark ring
        } else {
            pentagon(g, cx, tipY - 1, w + 2, h + 1.5f, shoulder + 0.4f, Render2D.alpha(0, 0.50f));
        }
        pentagon(g, cx, tipY, w, h, shoulder, color);
    }

    /**
     * A triangle from the tip down to the shoulder line, plus a rectangle from the shoulder to the
     * bottom.
     */
    private static void pentagon(class_332 g, float cx, float tipY, float w, float h, float shoulder, int col) {
        float l = cx - w / 2, r = cx + w / 2;
        Render2D.fillTri(g, cx, tipY, r, tipY + shoulder, l, tipY + shoulder, col);
        Render2D.rect(g, l, tipY + shoulder, w, h - shoulder, col);
    }

    /**
     * Expects "#" followed by six hex digits: "#FFAA00" parses to 0xFFAA00 and becomes opaque
     * 0xFFFFAA00.
     */
    private static int hexInt(String hex) {
        return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
    }

    private TextField aux(String key) {
        return auxFields.computeIfAbsent(key, k -> new TextField());
    }

    private void registerAux(float x, float y, float w, float h, String key) {
        // Records the field's rectangle, with loreIdx -1 and the key, so a click can later map to
        // AUX focus and this auxKey.
        fieldRects.add(new FieldRect(x, y, w, h, Focus.AUX, -1, key));
        // empty hit region so clicks on the field are consumed here
        hit(x, y, w, h, () -> {});
    }

    /**
     * Gives the text an aux field shows for a key, derived from current state rather than stored
     * in the field.
     */
    private String auxValue(String k) {
        return switch (k) {
            case "r" -> String.valueOf(hsvToRgb(hue, sat, val)[0]);
            case "g" -> String.valueOf(hsvToRgb(hue, sat, val)[1]);
            case "b" -> String.valueOf(hsvToRgb(hue, sat, val)[2]);
            case "hex" -> curHex();
            // Clamps selStop so that a stale index still reads a stop.
            case "pos" -> String.valueOf(stops.get(Math.min(selStop, stops.size() - 1)).pos);
            case "ctag:key" -> ctagKey;
            case "ctag:val" -> ctagVal;
            default -> k.startsWith("enchlvl:") ? String.valueOf(levelOf(k.substring(8)))
                    : k.startsWith("comp:") ? compFieldDisplay(k) : "";
        };
    }

    /**
     * Builds the commit callback for an aux field; the caret argument is ignored and only the text
     * drives state.
     */
    private TextField.Sink auxSink(String k) {
        return (v, caret) -> {
            switch (k) {
                case "r", "g", "b" -> {
                    // Non-digits are stripped, and at most three digits are parsed before clamping
                    // to 0..255, so "1234" gives 123 and "999" gives 255; empty input gives 0.
                    String dig = v.replaceAll("[^0-9]", "");
                    int cap = Math.max(0, Math.min(255, Integer.parseInt(dig.isEmpty() ? "0" : dig.length() > 3 ? dig.substring(0, 3) : dig)));
                    int[] rgb = hsvToRgb(hue, sat, val);
                    rgb[k.equals("r") ? 0 : k.equals("g") ? 1 : 2] = cap;
                    // The edited channel is converted back to HSV so the picker stays the single
                    // source of the colour.
                    float[] hsv = rgbToHsv(rgb[0], rgb[1], rgb[2]);
                    hue = hsv[0]; sat = hsv[1]; val = hsv[2];
                    pickerChanged();
                }
                // Only a complete 6-digit hex, matched case-insensitively, is applied; partial
                // typing leaves the colour unchanged.
                case "hex" -> { if (v.matches("(?i)^#[0-9a-f]{6}$")) { setHex(v); pickerChanged(); } }
                case "pos" -> {
                    String dig = v.replaceAll("[^0-9]", "");
                    // Same digit handling as the channels, clamped to 0..100, so "250" gives 100.
                    int cap = Math.max(0, Math.min(100, Integer.parseInt(dig.isEmpty() ? "0" : dig.length() > 3 ? dig.substring(0, 3) : dig)));
                    if (selStop < stops.size()) stops.get(selStop).pos = cap;
                }
                case "ctag:key" -> ctagKey = v.replace(" ", "_");
                case "ctag:val" -> ctagVal = v;
                default -> {
                    if (k.startsWith("enchlvl:")) {
                        String dig = v.replaceAll("[^0-9]", "");
                        // Empty level input gives 1, and the three-digit cut keeps the parse
                        // within int range.
                        setEnchLvl(k.substring(8), Integer.parseInt(dig.isEmpty() ? "1" : dig.length() > 3 ? dig.substring(0, 3) : dig));
                    } else if (k.startsWith("comp:")) {
                        compFieldCommit(k, v);
                    }
                }
            }
        };
    }

    /**
     * Adds a stop where the track was clicked, coloured to match the strip at that point, and
     * selects it for dragging.
     */
    private void addStopAt(float mx) {
        if (trackRect == null) return;
        // Converts the mouse x to a 0..100 position clamped to the track: with track x 100 and
        // width 200, mx 150 gives 25.
        int pos = Math.round(Math.max(0, Math.min(100, (mx - trackRect[0]) / trackRect[2] * 100f)));
        String c = colorAt(pos / 100f);
        // The stop is appended rather than inserted in order, so selStop can point at it by its
        // list index.
        stops.add(new Stop(pos, c));
        selStop = stops.size() - 1;
        dragStop = selStop;
        setHex(c);
    }

    /*
     * Implements an interactive item editor for the edited item's name and lore lines. It holds
     * single-line and multi-line text fields, registry dropdowns, an HSV colour picker with gradient
     * stops, and several independently scrolling panes. Drawing helpers record clickable rectangles in
     * `hits` and `fieldRects` as widgets are painted. The input handlers then test the pointer
     * position `mxd`/`myd` against those rectangles, so clicks always resolve against the last drawn
     * layout. `focus` decides which field receives typed characters and keys. Drag flags set on a
     * press steer later drag events and are all cleared on release.
     */

    /**
     * One editor section; `emptyTab` draws only its `title` when the section has nothing to show.
     */
    private record Section(String id, String label, String title, String subtitle) {
    }

    /** Formatting codes offered by the autocomplete popup after the colours: code, name, glyph. */
    private static final String[][] MC_FORMATS = {{"l", "Bold", "B"}, {"o", "Italic", "I"}, {"n", "Underline", "U"},
            {"m", "Strikethrough", "S"}, {"k", "Obfuscated", "?"}, {"r", "Reset", "\u21ba"}};

    // ─── enchantment / component search ──────────────────────────────────────
    private String enchQ = "";
    /**
     * Wheel scrolling clamps this only at zero; its upper bound is not enforced by the wheel
     * handler.
     */
    private float enchListScroll;
    /**
     * Rectangle of the enchantment list as {x, y, width, height}, used to hit-test wheel events;
     * null until that list has been laid out.
     */
    private float[] enchListBox;
    /**
     * Pending text for component inputs, keyed by an aux key that starts with "comp:". An entry is
     * dropped when a click moves focus to a different component input, which discards half-typed
     * values.
     */
    private final Map<String, String> compBuf = new HashMap<>();

    // ─── edited item text ────────────────────────────────────────────────────
    private String name;
    /**
     * Indices here match the keys of `loreFields` and the `loreIdx` of lore field rectangles;
     * every lore access guards the index against this list's size.
     */
    private final List<String> lore = new ArrayList<>();

    /**
     * Field that receives typed characters and editing keys; `focusLore` is -1 unless this is
     * LORE.
     */
    private Focus focus = Focus.NONE;
    /**
     * Set on a press inside NAME, LORE or TEXT so that later drag events extend that field's
     * selection; reset to NONE on release.
     */
    private Focus dragging = Focus.NONE;
    private boolean typeOpen;
    private boolean modelOpen;
    /**
     * Last non-empty selection as kind ("name", "lore" or "text"), lore index (-1 otherwise) and
     * start/end offsets. It is only overwritten when the focused field has a selection, so it
     * survives a later collapse of the selection.
     */
    String selKind;

    // ─── colour picker ───────────────────────────────────────────────────────
    private float hue = 35.0f;
    private float sat = 1.0f;
    private float val = 1.0f;
    /**
     * Single-line inputs keyed by aux key, with `auxKey` naming the one that currently has focus.
     */
    private final Map<String, TextField> auxFields = new HashMap<>();

    // ─── scrolling panes ─────────────────────────────────────────────────────
    /**
     * Total height of the right column; the wheel clamps `rightScroll` to this minus 1017.
     */
    private float rightContentH;
    /**
     * Distance from the thumb's start to the pointer when the thumb was grabbed, so the thumb does
     * not jump under the cursor while dragging.
     */
    private float pvGrab;
    /**
     * Scrollbar tracks as {track start, track length, thumb length}, read by the drag handler. The
     * thumb can travel over track length minus thumb length.
     */
    private float[] pvVTrack;
    private boolean dragSV;
    private boolean dragHue;
    /**
     * Index into `stops` of the stop being dragged, or -1 when none is; the drag handler also
     * checks it against the list size.
     */
    private int dragStop = -1;
    /**
     * Screen width in layout units; the right column's left edge is this minus the configured
     * right width.
     */
    private float w = 1280.0f;
    /**
     * Pointer position in layout units, read by every hit test instead of the raw event
     * coordinates.
     */
    private float mxd;
    /**
     * While true, Escape only dismisses the prompt and clicks reach only the hits added from
     * `promptHitStart` on.
     */
    private boolean discardPrompt;

    // ─── panel reveal animations ─────────────────────────────────────────────
    private final Map<String, Float> anims = new HashMap<>(); // eased value per key

    // ─── interactive widget rects ────────────────────────────────────────────
    private record Hit(float x, float y, float w, float h, Runnable action) {
    }

    /**
     * Later entries were painted later and sit on top, so every click scan walks this list from
     * the end.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** Index of the discard prompt's first hit; only its buttons are clickable while it's up. */
    private int promptHitStart;
    /**
     * Autocomplete popup panel as {x, y, width, height}, or null when no popup is shown; a click
     * inside it never reaches the editor underneath.
     */
    private float[] acRect;

    // ─── colour picker input ─────────────────────────────────────────────────
    private void svFromMouse() {
        // Without a drawn square there is nothing to map the pointer onto.
        if (svRect == null) return;
        // Pointer offset over width, clamped to 0 to 1. For example, x 100, width 200 and pointer
        // 150 give saturation 0.25.
        sat = Math.max(0f, Math.min(1f, (mxd - svRect[0]) / svRect[2]));
        // Value is inverted so that the top edge gives 1 and the bottom edge gives 0.
        val = 1f - Math.max(0f, Math.min(1f, (myd - svRect[1]) / svRect[3]));
        pickerChanged();
    }

    private void hueFromMouse() {
        if (hueRect == null) return;
        // Fraction across the strip scaled to degrees. For example, a pointer halfway across gives
        // hue 180.
        hue = Math.max(0f, Math.min(1f, (mxd - hueRect[0]) / hueRect[2])) * 360f;
        pickerChanged();
    }

    /** Placeholder shown for a section with no content: its title and a hint, centred in the content area. */
    private void emptyTab(class_332 g, float contentX, float contentW, Section cur) {
        float cx = contentX + contentW / 2f;
        float cy = 571.5f;
        // Each line is centred by subtracting half its measured width from the centre x.
        Render2D.text(g, Face.SANS_15, cur.title(), cx - Render2D.textWidth(g, Face.SANS_15, cur.title()) / 2f,
                cy - 18f, DIM);
        Render2D.text(g, Face.SANS_13, "Nothing here yet.",
                cx - Render2D.textWidth(g, Face.SANS_13, "Nothing here yet.") / 2f, cy + 4f, FAINTER);
    }

    /** A full-height resize handle at {@code x}; highlighted while hovered or while a resize is in progress. */
    private void dragStrip(class_332 g, float x, Runnable begin) {
        // A 5-unit-wide strip over the full 1080-unit height.
        boolean hovered = over(x, 0f, 5f, DESIGN_H);
        // The animation key is per strip position. Every strip stays lit while any resize is
        // active, not just the one being dragged.
        float t = anim("strip." + (int) x, !hovered && !dragSide && !dragRight ? 0f : 1f);
        if (t > 0.01f) Render2D.rect(g, x, 0f, 5f, DESIGN_H, Render2D.white(0.12f * t));
        // The hit is registered after the highlight, so it sits above earlier widgets in click
        // order.
        hit(x, 0f, 5f, DESIGN_H, begin);
    }

    /** Shortens {@code text} with a trailing ellipsis until it fits in {@code maxW}. */
    private String clip(class_332 g, Face face, String text, float maxW) {
        // Text that already fits is returned unchanged, with no ellipsis.
        if (Render2D.textWidth(g, face, text) <= maxW) return text;
        String out = text;
        // Drops one trailing character at a time until text plus ellipsis fits. At least one
        // character is kept, so a very narrow `maxW` can still return something wider than it.
        while (out.length() > 1 && Render2D.textWidth(g, face, out + "\u2026") > maxW) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "\u2026";
    }

    // ─── helpers ─────────────────────────────────────────────────────────────
    private boolean over(float x, float y, float wd, float ht) {
        // Half-open test: the left and top edges count as inside, the right and bottom edges do
        // not.
        return mxd >= x && mxd < x + wd && myd >= y && myd < y + ht;
    }

    /** Eases {@code key} one step toward {@code target} and returns the new value. */
    private float anim(String key, float target) {
        // A key seen for the first time starts at its target, so nothing animates on the first
        // frame.
        float cur = anims.getOrDefault(key, target);
        // Moves 35% of the remaining distance per call. For example, 0 toward 1 gives 0.35, then
        // 0.5775, then about 0.725.
        float next = cur + (target - cur) * 0.35f;
        // The stored value snaps to the target within 0.01, while the returned value is the
        // unsnapped step.
        anims.put(key, Math.abs(next - target) < 0.01f ? target : next);
        return next;
    }

    /**
     * Appends on top of everything registered so far in this frame.
     */
    private void hit(float x, float y, float wd, float ht, Runnable action) {
        hits.add(new Hit(x, y, wd, ht, action));
    }

    // ─── inline-editable text fields ─────────────────────────────────────────
    /**
     * `loreIdx` is -1 for non-lore fields, and `auxKey` is null for fields added through
     * `registerField`.
     */
    private record FieldRect(float x, float y, float w, float h, Focus kind, int loreIdx, String auxKey) {
    }

    /**
     * Scanned in insertion order before `hits`; the first rectangle containing the pointer wins.
     */
    private final List<FieldRect> fieldRects = new ArrayList<>();
    /**
     * Non-null while the autocomplete popup is open, which makes Escape, Enter and Tab act on the
     * popup.
     */
    private String acKind;

    /** Registers a clickable text field; the empty hit keeps clicks on it from reaching widgets underneath. */
    private void registerField(float x, float y, float wd, float ht, Focus kind, int loreIdx) {
        // A null aux key is treated as "" when an AUX field is clicked.
        fieldRects.add(new FieldRect(x, y, wd, ht, kind, loreIdx, null));
        hit(x, y, wd, ht, () -> {});
    }

    /**
     * Blurs every field that is not the new focus, so only one caret is active at a time.
     */
    private void setFocus(Focus f, int loreIdx) {
        if (focus == Focus.AUX && f != Focus.AUX && auxKey.startsWith("comp:")) compBuf.remove(auxKey);
        focus = f;
        focusLore = loreIdx;
        if (f != Focus.NAME) nameField.blur();
        if (f != Focus.TEXT) textArea.blur();
        // Every lore field except the newly focused index loses focus.
        loreFields.forEach((i, fl) -> {
            if (f != Focus.LORE || i != loreIdx) fl.blur();
        });
        if (f != Focus.AUX) auxFields.values().forEach(TextField::blur);
        if (f != Focus.ENCH_SEARCH) enchSearch.blur();
        if (f != Focus.COMP_SEARCH) compSearch.blur();
    }

    /**
     * Click precedence runs: discard prompt, autocomplete popup, open dropdown, text fields, other
     * hits, then the superclass.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        // Only button code 0 is handled here; any other button goes straight to the superclass.
        if (event.method_74245() != 0) return super.method_25402(event, doubled);
        if (discardPrompt) {
            // Modal: only the prompt's own buttons (the most recently added hits) work.
            for (int i = hits.size() - 1; i >= Math.min(promptHitStart, hits.size()); i--) {
                Hit h = hits.get(i);
                if (within(h)) { h.action().run(); return true; }
            }
            return true; // swallow outside clicks
        }
        class_1041 window = class_310.method_1551().method_22683();
        // Shift state is polled from the window for two key codes, because this event is not read
        // for modifiers here.
        boolean shift = class_3675.method_15987(window, 340) || class_3675.method_15987(window, 344);
        // Autocomplete popup first: a click on its panel runs the topmost hit under the cursor and goes no further.
        if (acRect != null && mxd >= acRect[0] && mxd < acRect[0] + acRect[2] && myd >= acRect[1] && myd < acRect[1] + acRect[3]) {
            // Any hit under the pointer may run, not only the popup's own entries.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (within(h)) { h.action().run(); return true; }
            }
            return true;
        }
        // The opened dropdown's own search box / option list claims the click before the strip underneath.
        if (typeOpen && typeDrop.click(mxd, myd, shift)) {
            // When the dropdown's click focused its search box, keyboard focus follows it so
            // typing filters the list.
            if (typeDrop.search.focused) setFocus(Focus.TYPE_SEARCH, -1);
            return true;
        }
        if (modelOpen && modelDrop.click(mxd, myd, shift)) {
            if (modelDrop.search.focused) setFocus(Focus.MODEL_SEARCH, -1);
            return true;
        }
        // Click-outside collapses an open dropdown.
        if (typeOpen || modelOpen) closeDropdowns();
        // Text fields are tested before `hits`, so the empty hit from `registerField` is never
        // what handles a field click.
        for (FieldRect fr : fieldRects) {
            if (mxd >= fr.x() && mxd < fr.x() + fr.w() && myd >= fr.y() && myd < fr.y() + fr.h()) {
                switch (fr.kind()) {
                    // The caret is placed from the pointer, with shift extending the selection,
                    // and `dragging` lets a drag keep selecting.
                    case NAME -> { setFocus(Focus.NAME, -1); nameField.focus(name); nameField.clickAt(name, mxd, shift); dragging = Focus.NAME; }
                    case LORE -> { setFocus(Focus.LORE, fr.loreIdx()); TextField f = loreFields.get(fr.loreIdx()); if (f != null) { f.focus(lore.get(fr.loreIdx())); f.clickAt(lore.get(fr.loreIdx()), mxd, shift); } dragging = Focus.LORE; draggingLore = fr.loreIdx(); }
                    // The text area measures through the static `TextField.lastGraphics` and works
                    // on the whole lore joined as one text.
                    case TEXT -> { setFocus(Focus.TEXT, -1); textArea.focused = true; textArea.clickAt(TextField.lastGraphics, loreText(), mxd, myd, shift); dragging = Focus.TEXT; }
                    case AUX -> {
                        // Mid-component typing is abandoned when focus moves to a different component input.
                        String nextKey = fr.auxKey() == null ? "" : fr.auxKey();
                        if (focus == Focus.AUX && auxKey.startsWith("comp:") && !auxKey.equals(nextKey)) compBuf.remove(auxKey);
                        setFocus(Focus.AUX, -1);
                        auxKey = nextKey;
                        // Focuses the aux field with its current value and places the caret at the
                        // click.
                        TextField f = aux(auxKey); f.focus(auxValue(auxKey)); f.clickAt(auxValue(auxKey), mxd, shift); }
                    case ENCH_SEARCH -> { setFocus(Focus.ENCH_SEARCH, -1); enchSearch.focus(enchQ); enchSearch.clickAt(enchQ, mxd, shift); }
                    case COMP_SEARCH -> { setFocus(Focus.COMP_SEARCH, -1); compSearch.focus(compQ); compSearch.clickAt(compQ, mxd, shift); }
                    default -> {}
                }
                // Records any shift-click selection right away.
                captureSelection();
                return true;
            }
        }
        // Hits are scanned from the topmost down. A widget click clears text focus and the popup
        // before running its action.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (within(h)) { setFocus(Focus.NONE, -1); closeAc(); h.action().run(); return true; }
        }
        // A click on empty space clears focus and the popup, then the superclass sees it.
        setFocus(Focus.NONE, -1);
        closeAc();
        return super.method_25402(event, doubled);
    }

    /**
     * Uses the same half-open rectangle test as `over`.
     */
    private boolean within(Hit h) {
        return mxd >= h.x() && mxd < h.x() + h.w() && myd >= h.y() && myd < h.y() + h.h();
    }

    /**
     * Drag precedence runs: preview scrollbars, saturation/value square, hue strip, gradient stop,
     * then text selection.
     */
    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        if (dragPvV && pvVTrack != null && previewMaxY > 0) {
            // Thumb start is clamped to the track. For example, start 100, length 300, thumb 60,
            // grab 10 and pointer 200 give 190, so the scroll is 90/240 of `previewMaxY`.
            float thY = Math.max(pvVTrack[0], Math.min(myd - pvGrab, pvVTrack[0] + pvVTrack[1] - pvVTrack[2]));
            float span = pvVTrack[1] - pvVTrack[2];
            // A thumb as long as its track gives a span of zero or less, which pins the scroll at
            // 0 instead of dividing by it.
            previewScroll = span <= 0 ? 0 : (thY - pvVTrack[0]) / span * previewMaxY;
            return true;
        }
        if (dragPvH && pvHTrack != null && previewMaxX > 0) {
            float thX = Math.max(pvHTrack[0], Math.min(mxd - pvGrab, pvHTrack[0] + pvHTrack[1] - pvHTrack[2]));
            float span = pvHTrack[1] - pvHTrack[2];
            previewScrollX = span <= 0 ? 0 : (thX - pvHTrack[0]) / span * previewMaxX;
            return true;
        }
        if (dragSV) {
            svFromMouse();
            return true;
        }
        if (dragHue) {
            hueFromMouse();
            return true;
        }
        if (dragStop >= 0 && dragStop < stops.size() && trackRect != null) {
            // Pointer fraction along the track, clamped and rounded. For example, x 50, width 200
            // and pointer 150 give position 50.
            stops.get(dragStop).pos = Math.round(Math.max(0, Math.min(100, (mxd - trackRect[0]) / trackRect[2] * 100f)));
            return true;
        }
        switch (dragging) {
            case NAME -> { nameField.dragTo(name, mxd); captureSelection(); return true; }
            // The drag is still consumed when the lore line is gone, so it does not reach the
            // superclass.
            case LORE -> { TextField f = loreFields.get(draggingLore); if (f != null && draggingLore < lore.size()) { f.dragTo(lore.get(draggingLore), mxd); captureSelection(); } return true; }
            case TEXT -> { textArea.dragTo(TextField.lastGraphics, loreText(), mxd, myd); captureSelection(); return true; }
            default -> { }
        }
        return super.method_25403(event, dragX, dragY);
    }

    /**
     * Releasing ends every kind of drag in one place, whichever one was active.
     */
    @Override
    public boolean method_25406(class_11909 event) {
        dragging = Focus.NONE;
        draggingLore = -1;
        dragSV = false;
        dragHue = false;
        dragStop = -1;
        dragPvV = false;
        dragPvH = false;
        if (dragSide || dragRight) {
            dragSide = false;
            dragRight = false;
            // Panel widths are persisted once, at the end of a resize, rather than on every drag
            // step.
            AnvilSettings.get().save();
            return true; // the release that ends a resize is consumed
        }
        return super.method_25406(event);
    }

    /**
     * Wheel precedence runs: open dropdown, focused text area, preview, component list,
     * enchantment list, right column, then center pane.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // An open dropdown scrolls its own list first.
        if (typeOpen && typeDrop.scroll(mxd, myd, vertical)) return true;
        if (modelOpen && modelDrop.scroll(mxd, myd, vertical)) return true;
        if (focus == Focus.TEXT && textArea.over(mxd, myd)) { textArea.scroll((float) vertical); return true; }
        // Large-preview wheel scroll honours both axes when the preview overflows.
        if (previewOverflows && previewBox != null && mxd >= previewBox[0] && mxd < previewBox[0] + previewBox[2]
                && myd >= previewBox[1] && myd < previewBox[1] + previewBox[3]) {
            // Twenty units per wheel step, subtracted so that a positive step moves back toward
            // the start; both axes are clamped to their maximum.
            previewScroll = Math.max(0, Math.min(previewScroll - (float) vertical * 20f, previewMaxY));
            previewScrollX = Math.max(0, Math.min(previewScrollX - (float) horizontal * 20f, previewMaxX));
            return true;
        }
        // Metadata component list wheel-scroll (its own scroller, independent of the content pane).
        if (section.equals("metadata") && compListBox != null
                && mxd >= compListBox[0] && mxd < compListBox[0] + compListBox[2]
                && myd >= compListBox[1] && myd < compListBox[1] + compListBox[3]) {
            // Clamped only at zero; 30 units per step.
            compListScroll = Math.max(0, compListScroll - (float) vertical * 30f);
            return true;
        }
        // Enchantment catalogue wheel-scroll (inside the list box).
        if (section.equals("enchantments") && enchListBox != null
                && mxd >= enchListBox[0] && mxd < enchListBox[0] + enchListBox[2]
                && myd >= enchListBox[1] && myd < enchListBox[1] + enchListBox[3]) {
            enchListScroll = Math.max(0, enchListScroll - (float) vertical * 30f);
            return true;
        }
        // The right column scrolls independently of the center pane.
        float rightX0 = w - AnvilSettings.get().itemEditorRightW;
        // Both side columns scroll only on the general, enchantments and metadata sections.
        boolean editorTab = section.equals("general") || section.equals("enchantments") || section.equals("metadata");
        if (editorTab && mxd >= rightX0) {
            // The right column's visible height is 1017, so scrolling is possible only when its
            // content is taller than that.
            float maxRight = Math.max(0, rightContentH - 1017f);
            rightScroll = Math.max(0, Math.min(rightScroll - (float) vertical * 40f, maxRight));
            return true;
        }
        // The center pane scrolls when its content overflows; no-op when nothing overflows.
        float contentX0 = AnvilSettings.get().itemEditorSidebarW + 5;
        // Covers the area between the sidebar and the right column, below y 63.
        if (editorTab && mxd >= contentX0 && mxd < rightX0 - 5f && myd >= 63f) {
            float viewH = 925f;
            float maxCenter = Math.max(0, centerContentH - viewH);
            // With 925 visible, content of 1000 allows scrolling up to 75; shorter content keeps
            // `centerScroll` at 0.
            centerScroll = Math.max(0, Math.min(centerScroll - (float) vertical * 40f, maxCenter));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        String chars = event.method_74226();
        // An event with no characters goes to the superclass.
        if (chars.isEmpty()) return super.method_25400(event);
        // Only the first character of the event is inserted.
        char c = chars.charAt(0);
        switch (focus) {
            // `hist` is called with a per-field key before the new value is stored, then the
            // autocomplete check sees the new text and caret.
            case NAME -> { nameField.charTyped(c, name, (v, caret) -> { hist("name:"); name = v; acCheck("name", -1, v, caret); }); return true; }
            case LORE -> {
                int i = focusLore;
                TextField f = loreFields.get(i);
                if (f != null && i < lore.size())
                    f.charTyped(c, lore.get(i), (v, caret) -> { hist("lore:" + i); lore.set(i, v); acCheck("lore", i, v, caret); });
                return true;
            }
            // Edits to the whole-lore text area rebuild the lore list line by line.
            case TEXT -> { textArea.charTyped(c, loreText(), (v, caret) -> { hist("loretext"); setLoreFromText(v); }); return true; }
            case TYPE_SEARCH -> { typeDrop.search.charTyped(c, typeDrop.query, (v, caret) -> typeDrop.query = v); return true; }
            case MODEL_SEARCH -> { modelDrop.search.charTyped(c, modelDrop.query, (v, caret) -> modelDrop.query = v); return true; }
            case AUX -> { aux(auxKey).charTyped(c, auxValue(auxKey), auxSink(auxKey)); return true; }
            case ENCH_SEARCH -> { enchSearch.charTyped(c, enchQ, (v, caret) -> enchQ = v); return true; }
            case COMP_SEARCH -> { compSearch.charTyped(c, compQ, (v, caret) -> compQ = v); return true; }
            default -> {}
        }
        return super.method_25400(event);
    }

    private void setLoreFromText(String v) {
        lore.clear();
        // The limit of -1 keeps trailing empty strings, so "a\n" gives ["a", ""] and "" gives one
        // empty line.
        lore.addAll(java.util.List.of(v.split("\n", -1)));
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        int mods = event.comp_4797();
        // Either modifier bit in 0b1010 counts as the undo/redo modifier.
        boolean ctrl = (mods & 0b1010) != 0;
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
        // Autocomplete popup keys swallow navigation/accept/dismiss (text keys still reach the edit below).
        if (acKind != null) {
            // Only Escape, Enter and Tab are taken over; other keys continue to the checks below.
            switch (key) {
                case GLFW.GLFW_KEY_ESCAPE -> { closeAc(); return true; }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    // With n colours, `acSel` n+1 picks `MC_FORMATS[1]`, the code "o".
                    String code = acSel < MC_COLORS.length ? MC_COLORS[acSel][0] : MC_FORMATS[acSel - MC_COLORS.length][0];
                    acInsert(code);
                    return true;
                }
                case GLFW.GLFW_KEY_TAB -> {
                    int n = acCount();
                    // Shift adds n-1, which steps back one modulo n. For example, with n 5, 0
                    // becomes 4.
                    acSel = (acSel + (shift ? n - 1 : 1)) % n;
                    return true;
                }
                default -> { }
            }
        }
        // Escape closes the prompt, then any open dropdown, then asks before discarding unsaved
        // changes, and only otherwise leaves through `field_22787`.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (discardPrompt) { discardPrompt = false; return true; }
            if (typeOpen || modelOpen || modeOpen) { closeDropdowns(); return true; }
            if (dirty()) { discardPrompt = true; return true; }
            field_22787.method_1507(null);
            return true;
        }
        // Global ⌘/Ctrl+Z (undo) and Shift+⌘/Ctrl+Z or ⌘/Ctrl+Y (redo) cover every text field and the editor.
        if (ctrl && key == GLFW.GLFW_KEY_Z && !shift) { undo(); return true; }
        if (ctrl && (key == GLFW.GLFW_KEY_Y || (key == GLFW.GLFW_KEY_Z && shift))) { redo(); return true; }
        // A key the focused field does not consume falls through to the superclass.
        switch (focus) {
            case NAME -> { if (nameField.keyPressed(key, mods, name, (v, caret) -> { hist("name:"); name = v; acCheck("name", -1, v, caret); })) { captureSelection(); return true; } }
            case LORE -> {
                int i = focusLore;
                TextField f = loreFields.get(i);
                if (f != null && i < lore.size()
                        && f.keyPressed(key, mods, lore.get(i), (v, caret) -> { hist("lore:" + i); lore.set(i, v); acCheck("lore", i, v, caret); })) { captureSelection(); return true; }
            }
            case TEXT -> { if (textArea.keyPressed(key, mods, loreText(), (v, caret) -> { hist("loretext"); setLoreFromText(v); })) { captureSelection(); return true; } }
            case TYPE_SEARCH -> { if (typeDrop.search.keyPressed(key, mods, typeDrop.query, (v, caret) -> typeDrop.query = v)) return true; }
            case MODEL_SEARCH -> { if (modelDrop.search.keyPressed(key, mods, modelDrop.query, (v, caret) -> modelDrop.query = v)) return true; }
            case AUX -> { if (aux(auxKey).keyPressed(key, mods, auxValue(auxKey), auxSink(auxKey))) return true; }
            case ENCH_SEARCH -> { if (enchSearch.keyPressed(key, mods, enchQ, (v, caret) -> enchQ = v)) return true; }
            case COMP_SEARCH -> { if (compSearch.keyPressed(key, mods, compQ, (v, caret) -> compQ = v)) return true; }
            default -> {}
        }
        return super.method_25404(event);
    }

    /**
     * Writes the selection fields only when the focused field has a selection. The LORE branch
     * never falls through to the TEXT check.
     */
    private void captureSelection() {
        if (focus == Focus.NAME && nameField.hasSelection()) {
            selKind = "name";
            selIdx = -1;
            selStart = nameField.selStart();
            selEnd = nameField.selEnd();
        } else if (focus == Focus.LORE) {
            TextField f = loreFields.get(focusLore);
            if (f != null && f.hasSelection()) {
                selKind = "lore";
                selIdx = focusLore;
                selStart = f.selStart();
                selEnd = f.selEnd();
            }
        } else if (focus == Focus.TEXT && textArea.hasSelection()) {
            selKind = "text";
            selIdx = -1;
            selStart = textArea.selStart();
            selEnd = textArea.selEnd();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * In full-screen mode the superclass background is skipped.
     */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // In full-screen mode the editor paints its own backdrop.
        if (!AnvilSettings.get().itemEditorFullScreen) {
            super.method_25420(g, mouseX, mouseY, delta);
        }
    }
}
