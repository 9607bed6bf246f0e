package dev.anvil.mod.ui.itemeditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1799;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_437;
import net.minecraft.class_5684;

public final class ItemEditorScreen extends class_437 {
    private static final float SHEET_W = 1680f;

    private static final int BG = 0xFF191A1D, PANEL = 0xFF141518, FIELD = 0xFF111214, TEXT = 0xFFE7E8EA,
            TITLE = 0xFFF2F3F5, SUB = 0xFFA9ABB2, MUTED = 0xFF9A9DA4, FAINT = 0xFF6F727A, FAINTER = 0xFF5F626A, BTN_TEXT = 0xFFC7C9CF,
            LORE_BG = 0xFF100D14, LORE_BORDER = 0xFF25153A, DIM = 0xFF8F9299, NUM = 0xFF4B4E56, DANGER = 0xFFBD413F;

    private static final float DESIGN_H = 1080f;

    // ---------- state ----------

    private record Section(String id, String label, String title, String subtitle) { }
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
    private static final String[][] MC_FORMATS = {
            {"l", "Bold", "B"}, {"o", "Italic", "I"}, {"n", "Underline", "U"},
            {"m", "Strikethrough", "S"}, {"k", "Obfuscated", "?"}, {"r", "Reset", "↺"}};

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
    /** Enchantment filter categories. */
    private static final String[][] ENCH_CATS = {{"all", "All"}, {"weapon", "Weapon"}, {"tool", "Tool"}, {"armor", "Armor"}, {"ranged", "Ranged"}};

    // Selected enchantments: id without the minecraft: namespace, plus level.
    private static String bareEnchId(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }
    private static final class Ench { String id; int lvl; Ench(String id,int lvl){this.id=id;this.lvl=lvl;} }
    private final List<Ench> enchants = new ArrayList<>();
    private String enchQ = "", enchCat = "all";
    /** Enchantment list scroll offset (px). */
    private float enchListScroll;
    /** Last drawn enchantment list rect. */
    private float[] enchListBox;

    /** Search box for enchantments. */
    private final TextField enchSearch = new TextField();

    // ---- components ----
    private enum CompKind { OWNED, FLAG, INT, FLOAT, STRING, TEXT, COLOR, SEL, RAW }
    private record CompDef(String id, String cat, String nbt, String desc, CompKind kind, String[] selOptions, String defaultSnbt) { }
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
    private static final String[][] COMP_CATS = {
        {"all", "All"}, {"display", "Display"}, {"combat", "Combat"}, {"durability", "Durability"},
        {"consume", "Food"}, {"equip", "Equipment"}, {"blocks", "Blocks"}, {"tech", "Technical"}};
    private static final Set<String> OWNED_COMPONENTS = Set.of(
        "minecraft:custom_name", "minecraft:lore", "minecraft:item_model",
        "minecraft:enchantment_glint_override", "minecraft:unbreakable",
        "minecraft:tooltip_display", "minecraft:enchantments");
    // Per-component override/remove state.
    private final java.util.LinkedHashMap<String, class_2520> compOverrides = new java.util.LinkedHashMap<>();
    private final java.util.LinkedHashSet<String> compRemoved = new java.util.LinkedHashSet<>();
    private boolean hideTooltipState;
    private String compQ = "", compCat = "all";
    private float compListScroll;
    private float[] compListBox;
    private final Set<String> compCollapsed = new HashSet<>();
    private final TextField compSearch = new TextField();
    private final java.util.Map<String, String> compBuf = new java.util.HashMap<>();
    /** Custom-tag draft fields. */
    private String ctagKey = "", ctagVal = "", ctagType = "String"; private boolean ctagTypeOpen;
    private static final String[] NBT_TYPES = {"String", "Byte", "Short", "Int", "Long", "Float", "Double", "List", "Compound", "IntArray"};

    // ---------- state ----------
    private final ItemEditorDoc doc;
    private String name, itemId, modelId;
    private final List<String> lore = new ArrayList<>();
    private String loreMode = "lines";
    private Boolean glintOverride;
    private boolean unbreakable;
    private final java.util.LinkedHashSet<String> hidden = new java.util.LinkedHashSet<>();

    private record Snapshot(String name, String itemId, String modelId, List<String> lore, Boolean glintOverride, boolean unbreakable,
                            List<String> hidden, List<String> enchants, List<String> compOv, List<String> compRm, boolean hideTooltip) { }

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
    private final List<Snapshot> undoStack = new ArrayList<>(), redoStack = new ArrayList<>();
    private String lastTag; private long lastPush;

    // ---------- widgets ----------
    private final TextField nameField = new TextField();
    private final Map<Integer, TextField> loreFields = new HashMap<>();
    private final TextArea textArea = new TextArea();
    private final RegistryDropdown typeDrop = new RegistryDropdown(), modelDrop = new RegistryDropdown();

    private enum Focus { NONE, NAME, LORE, TEXT, TYPE_SEARCH, MODEL_SEARCH, AUX, ENCH_SEARCH, COMP_SEARCH }
    private Focus focus = Focus.NONE;
    private int focusLore = -1;
    private Focus dragging = Focus.NONE;
    private int draggingLore = -1;
    private boolean typeOpen, modelOpen;
    private float[] typeBtn, modelBtn;
    private String acKind; private int acIdx, acPos, acSel; private float acScroll; private float[] acAnchor;

    String selKind; int selIdx, selStart, selEnd; // text selection

    private float hue = 35f, sat = 1f, val = 1f;
    private String pickerMode = "color";
    private boolean modeOpen;
    private static final class Stop { int pos; String color; Stop(int p, String c){pos=p;color=c;} }
    private final List<Stop> stops = new ArrayList<>(List.of(new Stop(0, "#FFAA00"), new Stop(100, "#FF55FF")));
    private int selStop;
    private final List<String> altColors = new ArrayList<>(List.of("#FF5555", "#55FFFF"));
    private int altSel;
    private String fadeDir = "darker";
    private final Map<String, TextField> auxFields = new HashMap<>();
    private String auxKey = "";

    // preview viewport
    private float rightScroll, rightContentH; private boolean previewOverflows, previewOverflowsNow; private float previewScrollX, previewTipWGui, previewMaxX, previewMaxY;
    /** Preview scrollbar thumb drag state. */
    private boolean dragPvV, dragPvH; private float pvGrab; private float[] pvVTrack, pvHTrack;
    // picker interaction regions
    private float[] svRect, hueRect, trackRect, modeBtnRect;
    private boolean dragSV, dragHue; private int dragStop = -1;
    // cached preview stack and tooltip
    private String previewFp; private class_1799 previewStack = class_1799.field_8037;
    private List<class_5684> previewTooltip = List.of();
    private class_2960 previewStyle;
    private String previewError; private float previewScroll; private float[] previewBox;

    // editor layout
    private String section = "general";
    private float scale = 1f, w = 1280f;
    private float originX, originY;
    private float mxd, myd;
    private float centerScroll, centerContentH;
    private boolean dragSide, dragRight;
    private long copiedUntilMs;
    private long savedUntilMs;

    private long saveErrorUntilMs;
    /** Fingerprint of editable state at last save. */
    private String savedFp;

    private boolean discardPrompt;
    private final Map<String, Float> anims = new HashMap<>();


    private record Hit(float x, float y, float w, float h, Runnable action) { }
    private final List<Hit> hits = new ArrayList<>();
    private float sheetCorner;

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
    private int promptHitStart;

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

}
