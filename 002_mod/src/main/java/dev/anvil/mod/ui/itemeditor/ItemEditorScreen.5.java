/*
 * Builds an item editor screen that redraws its widgets every frame from the editor's own state:
 * name, model, lore, enchantments, glint, tooltip flags and a compound of item components. Each
 * draw call also registers a click region through hit or an aux text-field region, so clicks run
 * lambdas that were captured against the values drawn in that frame. Every edit calls hist before
 * it mutates state and then writes component values through compWrite, so later frames read the
 * new values back from frameComponents. Component text fields go through a display, commit and
 * validate cycle that is keyed by "comp:" plus the full component id.
 */
package dev.anvil.mod.ui.itemeditor;

import com.google.gson.JsonElement;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import dev.anvil.core.item.ItemText;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_2481;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2497;
import net.minecraft.class_2503;
import net.minecraft.class_2509;
import net.minecraft.class_2516;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** The item editor screen. */
public final class ItemEditorScreen extends class_437 {
    // palette
    private static final int TEXT = 0xFFE7E8EA;
    // ── Enchantments
    private static final class Ench { String id; int lvl; Ench(String id, int lvl) { this.id = id; this.lvl = lvl; } }
    /**
     * Enchantments chosen in the Enchantments tab; addEnch toggles entries by id, so an id appears
     * at most once in this list.
     */
    private final List<Ench> enchants = new ArrayList<>();
    // ── Components tab: the kind of editor each known component gets.
    private enum CompKind { OWNED, FLAG, INT, FLOAT, STRING, TEXT, COLOR, SEL, RAW }
    /**
     * Describes one known component: kind picks its editor, and selOptions lists the values a SEL
     * chip cycles through, with the first one used as the fallback when the component is unset.
     */
    private record CompDef(String id, String cat, String nbt, String desc, CompKind kind,
                           String[] selOptions, String defaultSnbt) {}
    /**
     * Toggled by the tooltip_display chip in ownedBody, which flips it on each click.
     */
    private boolean hideTooltipState;
    // per-field text buffers of the component editors
    private final Map<String, String> compBuf = new HashMap<>();
    // Custom tag: one or multiple extra custom_data NBT values (grid schema:
    // key + type + value + remove-x). Add writes the custom_data compound.
    private String ctagKey = "", ctagVal = "", ctagType = "String";
    /**
     * The Custom tag type chip steps through this array in order and wraps from IntArray back to
     * String; addCustomTag parses the seven scalar names itself and hands every other name to
     * parseAnyTag.
     */
    private static final String[] NBT_TYPES = {"String", "Byte", "Short", "Int", "Long", "Float", "Double", "List", "Compound", "IntArray"};
    // ── State ──
    private String name, itemId, modelId;                 // identifiers; name via TextField widget
    private final List<String> lore = new ArrayList<>();
    /**
     * Three states, cycled by the glint chip as null, then TRUE, then FALSE, then null again.
     */
    private Boolean glintOverride;                        // null = unset
    // component ids hidden from the tooltip
    private final LinkedHashSet<String> hidden = new LinkedHashSet<>();
    /**
     * Receives clamp(name) whenever custom_name is committed from the Components tab, so the
     * General tab's name field stays in step with the new name.
     */
    private final TextField nameField = new TextField();
    /**
     * Says which input gets keystrokes; AUX means the aux text field named by auxKey.
     */
    private enum Focus { NONE, NAME, LORE, TEXT, TYPE_SEARCH, MODEL_SEARCH, AUX, ENCH_SEARCH, COMP_SEARCH }
    private Focus focus = Focus.NONE;
    /**
     * Only meaningful while focus is AUX; it is compared with keys such as "ctag:key" or
     * "comp:minecraft:custom_name" to decide which field renders as focused.
     */
    private String auxKey = "";
    // ── Plumbing ──
    private class_2487 frameComponents = new class_2487();

    /** Body of a component that is owned by another tab or chip, for a fully-qualified id. */
    private void ownedBody(class_332 g, float x, float y, float cw, String fullId) {
        // Handles only the components that other tabs or chips own; any other id falls to the
        // empty default and draws nothing.
        switch (fullId) {
            case "minecraft:custom_name" -> {
                Render2D.text(g, Face.SANS_10, "VALUE · & CODES (THE GENERAL TAB'S NAME)", x, y, 0xFF6F727A);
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
                Render2D.text(g, Face.SANS_10, "VALUE · IDENTIFIER (THE GENERAL TAB'S MODEL)", x, y, 0xFF6F727A);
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
                Render2D.text(g, Face.SANS_10, "VALUE (THE GLINT CHIP)", x, y, 0xFF6F727A);
                String cur = glintOverride == null ? "unset" : String.valueOf(glintOverride);
                // The history key gets a nanoTime suffix, unlike the stable "compval:" keys, so
                // two successive clicks never share a key.
                cycleChip(g, x, y + 14f, cur, () -> { hist("flag:glint" + System.nanoTime()); glintOverride = glintOverride == null ? Boolean.TRUE : (glintOverride ? Boolean.FALSE : null); });
            }
            case "minecraft:tooltip_display" -> {
                Render2D.text(g, Face.SANS_10, "HIDE_TOOLTIP · HIDDEN LIST VIA THE HIDE CHIPS (" + hidden.size() + ")", x, y, 0xFF6F727A);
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
        Render2D.roundedRectBorder(g, x, y, w, 30f, 6f, Render2D.white(hov ? 0.25f : 0.09f), 0xFF111214);
        Render2D.text(g, Face.MONO_12, label, x + 12f, Face.MONO_12.centerY(y, 30f), TEXT);
        Render2D.text(g, Face.SANS_10, "⟳", x + w - 14f, Face.SANS_10.centerY(y, 30f), 0xFF5F626A);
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
        Render2D.text(g, Face.SANS_10, "CUSTOM TAG · CUSTOM_DATA", x + 12f, y + 11f, 0xFF6F727A);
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
        Render2D.text(g, Face.SANS_SB_12, "Add", addX + 18f, Face.SANS_SB_12.centerY(fy, 30f), 0xFFF2F3F5);
        hit(addX, fy, 62f, 30f, this::addCustomTag);
        fy += 40f;
        // one grid row per existing tag (key | type | value | remove)
        for (String key : new ArrayList<>(cd.method_10541())) {
            class_2520 t = cd.method_10580(key);
            Render2D.roundedRectBorder(g, x + pad, fy, listW - 2 * pad, 30f, 6f, Render2D.white(0.07f), Render2D.white(0.03f));
            Render2D.text(g, Face.MONO_12, key, x + pad + 9f, Face.MONO_12.centerY(fy, 30f), 0xFFC1C4CA);
            float valX = x + pad + 9f + Render2D.textWidth(g, Face.MONO_12, key) + 9f;
            Render2D.text(g, Face.SANS_10, tagKindName(t).toUpperCase(Locale.ROOT), valX, Face.SANS_10.centerY(fy, 30f), 0xFF5F626A);
            float valEndX = valX + 52f;
            Render2D.pushScissor(g, valEndX, fy, x + listW - pad - 30f - valEndX, 30f);
            Render2D.text(g, Face.MONO_12, String.valueOf(t), valEndX, Face.MONO_12.centerY(fy, 30f), 0xFF8F9299);
            Render2D.popScissor(g);
            boolean xh = over(x + listW - pad - 26f, fy + 4f, 22f, 22f);
            Render2D.text(g, Face.SANS_11, "✕", x + listW - pad - 20f, Face.SANS_11.centerY(fy + 4f, 22f), xh ? 0xFFE5837A : 0xFF8F9299);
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
        Render2D.text(g, Face.MONO_11_5, cd.method_33133() ? "{}" : cd.toString(), x + pad, fy + 2f, 0xFF5F626A);
        Render2D.popScissor(g);
        // Returns the y at which the caller's next section starts: box height plus a 9-px gap.
        return y + boxH + 9f;
    }

    /** Cycle chip with an explicit width + clipped label (for the tag builder rows). */
    private void cycleChipSized(class_332 g, float x, float y, float w, String label, Runnable onClick) {
        boolean hov = over(x, y, w, 30f);
        Render2D.roundedRectBorder(g, x, y, w, 30f, 6f, Render2D.white(hov ? 0.25f : 0.09f), 0xFF111214);
        // The clip leaves 12 px free on the right so that a long type name cannot run under the ⟳
        // mark.
        Render2D.pushScissor(g, x + 8f, y, w - 20f, 30f);
        Render2D.text(g, Face.MONO_11_5, label, x + 9f, Face.MONO_11_5.centerY(y, 30f), TEXT);
        Render2D.popScissor(g);
        Render2D.text(g, Face.SANS_10, "⟳", x + w - 13f, Face.SANS_10.centerY(y, 30f), 0xFF5F626A);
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
    private record EnchDef(String id, String label, int max, String cat, String[] on, String[] conflicts) {}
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
    private void addEnch(String id) { hist("ench" + System.nanoTime());
        for (Ench e : enchants) if (e.id.equals(id)) { enchants.remove(e); return; }
        EnchDef d = enchDef(id); enchants.add(new Ench(id, d == null ? 1 : d.max())); }
    private void setEnchLvl(String id, int lvl) { hist("enchlvl:" + id);
        // The level is clamped to 1..255, so 0 becomes 1 and 300 becomes 255; ids that are not in
        // the list are left alone.
        int v = Math.max(1, Math.min(255, lvl)); for (Ench e : enchants) if (e.id.equals(id)) e.lvl = v; }

}
