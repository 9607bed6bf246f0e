/*
 * Draws the enchantment section of the item editor and the controls for reordering lore lines, row
 * buttons and the type and model dropdowns. Each draw method works out its layout anew every
 * frame, paints through Render2D, and passes Runnable callbacks to hit, which change the shared
 * state: enchants, lore, itemId, modelId, focus and the open flags. Before each such change, hist
 * is called with a key made unique by System.nanoTime(). dropdowns reads the typeBtn and modelBtn
 * rectangles in the {x, y, w, h} form that dropButton returns, and draws nothing while they are
 * null. closeDropdowns resets every open flag and the search focus together.
 */
package dev.anvil.mod.ui.itemeditor;

import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ItemEditorScreen extends class_437 {

    // ================= Formatting codes =================

    // code, tooltip label, button glyph
    private static final String[][] MC_FORMATS = {{"l", "Bold", "B"}, {"o", "Italic", "I"}, {"n", "Underline", "U"},
        {"m", "Strikethrough", "S"}, {"k", "Obfuscated", "?"}, {"r", "Reset", "\u21ba"}};

    // ================= Enchantments =================

    private record EnchDef(String id, String label, int max, String cat, String[] on, String[] conflicts) {}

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
    private String enchQ = "";
    private String enchCat = "all";
    private float enchListScroll;
    /**
     * Rectangle {x, y, w, h} of the add-list box, replaced on every draw.
     */
    private float[] enchListBox;
    private final TextField enchSearch = new TextField();

    // ================= State =================

    private String itemId;
    private String modelId;
    private final List<String> lore = new ArrayList<>();

    /**
     * Only one text target holds focus at a time; AUX is meaningful only together with auxKey.
     */
    private enum Focus { NONE, NAME, LORE, TEXT, TYPE_SEARCH, MODEL_SEARCH, AUX, ENCH_SEARCH, COMP_SEARCH }
    private Focus focus = Focus.NONE;

    private final RegistryDropdown typeDrop = new RegistryDropdown();
    private final RegistryDropdown modelDrop = new RegistryDropdown();
    private boolean typeOpen, modelOpen;
    private float[] typeBtn, modelBtn;
    private boolean modeOpen;
    /**
     * Names the focused auxiliary field, e.g. "enchlvl:" followed by the enchantment id.
     */
    private String auxKey = "";

    // center column scroll
    private float centerScroll, centerContentH;

    // ================= Enchantment section =================

    private void enchCenter(class_332 g, float contentX, float endX, float barH) {
        float x = contentX + 26;
        float cw = endX - x - 26;
        float top = 63f, bottom = 1080f - barH;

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
        Render2D.text(g, Face.SANS_11, "APPLIED", x, ly + 4, 0xFF6F727A);
        String count = enchants.size() + (enchants.size() == 1 ? " enchantment" : " enchantments");
        Render2D.text(g, Face.MONO_11_5, count, x + Render2D.textWidth(g, Face.SANS_11, "APPLIED") + 9, ly + 3, 0xFF8F9299);
        String clear = "Clear all";
        float clW = Render2D.textWidth(g, Face.SANS_MED_12, clear) + 22;
        boolean clHov = over(x + listW - clW, ly - 3, clW, 27);
        Render2D.roundedRectBorder(g, x + listW - clW, ly - 3, clW, 27, 6, Render2D.white(0.09f), Render2D.white(clHov ? 0.11f : 0.05f));
        Render2D.text(g, Face.SANS_MED_12, clear, x + listW - clW + 11, Face.SANS_MED_12.centerY(ly - 3, 27), enchants.isEmpty() ? 0xFF5F626A : 0xFFC7C9CF);
        // The Clear all region is registered even when the list is empty; only the text colour
        // shows the disabled state.
        hit(x + listW - clW, ly - 3, clW, 27, () -> { hist("clearench" + System.nanoTime()); enchants.clear(); });
        ly += 30;

        List<String> ids = new ArrayList<>();
        for (Ench e : enchants) ids.add(e.id);

        if (enchants.isEmpty()) {
            Render2D.roundedRectBorder(g, x, ly, listW, 66, 9, Render2D.white(0.09f), 0);
            String none = "No enchantments \u00b7 pick one from the list";
            Render2D.text(g, Face.SANS_13, none, x + (listW - Render2D.textWidth(g, Face.SANS_13, none)) / 2, ly + 26, 0xFF5F626A);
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
            Render2D.text(g, Face.MONO_12, roman(en.lvl), x + 13 + Render2D.textWidth(g, Face.SANS_MED_14, label) + 9, rowY + 4, 0xFF8F9299);
            String idText = en.id;
            float idW = Render2D.textWidth(g, Face.MONO_11_5, idText);
            // The id is right-aligned, ending 9 px left of the 24 px remove button, which sits 13
            // px inside the card edge.
            Render2D.text(g, Face.MONO_11_5, idText, x + listW - 13 - 24 - 9 - idW, rowY + 4, 0xFF5F626A);
            boolean rmHov = over(x + listW - 13 - 24, rowY - 1, 24, 24);
            Render2D.roundedRectBorder(g, x + listW - 13 - 24, rowY - 1, 24, 24, 6, rmHov ? 0 : Render2D.white(0.08f), rmHov ? Render2D.alpha(0xFFBD413F, 0.8f) : Render2D.white(0.04f));
            Render2D.text(g, Face.SANS_11, "✕", x + listW - 13 - 24 + (24 - Render2D.textWidth(g, Face.SANS_11, "✕")) / 2, Face.SANS_11.centerY(rowY - 1, 24), rmHov ? 0xFFFFFFFF : 0xFF8F9299);
            String enId = en.id;
            hit(x + listW - 13 - 24, rowY - 1, 24, 24, () -> addEnch(enId));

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
                Render2D.text(g, Face.MONO_12, rm, px + (pw - Render2D.textWidth(g, Face.MONO_12, rm)) / 2, Face.MONO_12.centerY(pillY, 28), on ? 0xFFF2F3F5 : 0xFF8B8E96);
                int lvf = lv;
                hit(px, pillY, pw, 28, () -> setEnchLvl(enId, lvf));
                px += pw + 5;
            }
            Render2D.text(g, Face.SANS_11, "max " + roman(max), px + 4, Face.SANS_11.centerY(pillY, 28), 0xFF5F626A);
            // Stepper layout from the right edge: 13 margin, 26 plus button, 4 gap, 42 field, 4
            // gap, 26 minus button; so the field starts at stX + 30 and the plus button at stX +
            // 76.
            float stX = x + listW - 13 - 26 - 4 - 42 - 4 - 26;
            boolean decHov = over(stX, pillY + 1, 26, 26);
            Render2D.roundedRectBorder(g, stX, pillY + 1, 26, 26, 6, Render2D.white(0.09f), Render2D.white(decHov ? 0.11f : 0.05f));
            Render2D.text(g, Face.SANS_14, "\u2212", stX + 8, Face.SANS_14.centerY(pillY + 1, 26), 0xFFC7C9CF);
            // The level is read through levelOf when the click happens, not from en.lvl at draw
            // time; no clamp is applied here, so a level of 1 passes 0 to setEnchLvl.
            hit(stX, pillY + 1, 26, 26, () -> setEnchLvl(enId, levelOf(enId) - 1));
            TextField lvlField = aux("enchlvl:" + en.id);
            lvlField.focused = focus == Focus.AUX && auxKey.equals("enchlvl:" + en.id);
            lvlField.render(g, Face.MONO_12, String.valueOf(en.lvl), stX + 30, pillY + 1, 42, 26, 6, 14, 0.08f, 0xFFE7E8EA);
            registerAux(stX + 30, pillY + 1, 42, 26, "enchlvl:" + en.id);
            boolean incHov = over(stX + 76, pillY + 1, 26, 26);
            Render2D.roundedRectBorder(g, stX + 76, pillY + 1, 26, 26, 6, Render2D.white(0.09f), Render2D.white(incHov ? 0.11f : 0.05f));
            Render2D.text(g, Face.SANS_14, "+", stX + 83, Face.SANS_14.centerY(pillY + 1, 26), 0xFFC7C9CF);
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
        Render2D.text(g, Face.SANS_11, "ADD ENCHANTMENT", ax, ay + 4, 0xFF6F727A);
        ay += 22;
        enchSearch.focused = focus == Focus.ENCH_SEARCH;
        enchSearch.render(g, Face.SANS_13_5, enchQ, ax, ay, addW, 36, 7, 12, 0.09f, 0xFFE7E8EA);
        registerField(ax, ay, addW, 36, Focus.ENCH_SEARCH, -1);
        ay += 44;

        // category pills
        float catX = ax;
        for (String[] c : ENCH_CATS) {
            boolean on = enchCat.equals(c[0]);
            float catW = Render2D.textWidth(g, Face.SANS_MED_11_5, c[1]) + 24;
            boolean cHov = over(catX, ay, catW, 26);
            Render2D.roundedRectBorder(g, catX, ay, catW, 26, 13, Render2D.white(on ? 0.24f : (cHov ? 0.25f : 0.09f)), on ? Render2D.white(0.13f) : 0);
            Render2D.text(g, Face.SANS_MED_11_5, c[1], catX + 12, Face.SANS_MED_11_5.centerY(ay, 26), on ? 0xFFF2F3F5 : 0xFF8B8E96);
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
            Render2D.text(g, Face.SANS_12, none, ax + (addW - Render2D.textWidth(g, Face.SANS_12, none)) / 2, ay + 24, 0xFF5F626A);
        }
        for (EnchDef e : list) {
            boolean on = ids.contains(e.id);
            boolean fits = enchFits(e);
            // Hover also requires the row to lie near the box's visible span, so rows scrolled far
            // outside the clip are not highlighted.
            boolean rHov = over(ax + 5, ry, addW - 10, rowH) && ry >= ay - rowH && ry <= ay + boxH;
            if (on || rHov) Render2D.roundedRect(g, ax + 5, ry, addW - 10, rowH - 3, 6, Render2D.white(on ? 0.06f : 0.07f));
            int labelColor = on ? 0xFFF2F3F5 : (fits ? 0xFFC1C4CA : 0xFF6F737B);
            Render2D.text(g, Face.SANS_13, e.label, ax + 15, Face.SANS_13.centerY(ry, rowH - 3), labelColor);
            String mr = roman(e.max);
            Render2D.text(g, Face.MONO_11_5, mr, ax + addW - 15 - 14 - 9 - Render2D.textWidth(g, Face.MONO_11_5, mr), Face.MONO_11_5.centerY(ry, rowH - 3), fits ? 0xFF5F626A : 0xFF4B4E56);
            Render2D.text(g, Face.SANS_12, on ? "✓" : "+", ax + addW - 15 - 10, Face.SANS_12.centerY(ry, rowH - 3), on ? 0xFF8FD3A5 : (fits ? 0xFF6F727A : 0xFF4B4E56));
            String eid = e.id;
            hit(ax + 5, ry, addW - 10, rowH - 3, () -> addEnch(eid));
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
        int upColor = idx == 0 ? 0xFF3A3D45 : 0xFFC7C9CF;
        int downColor = idx == lore.size() - 1 ? 0xFF3A3D45 : 0xFFC7C9CF;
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
            bg = Render2D.alpha(0xFFBD413F, 0.85f);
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
        Render2D.roundedRectBorder(g, x, y, w, 45, 7, Render2D.white((hovered || open) ? 0.2f : 0.09f), 0xFF111214);
        // The label is clipped 44 px short of the right edge to leave room for the arrow glyph.
        Render2D.pushScissor(g, x + 13, y + 1, w - 44, 43);
        Render2D.text(g, Face.MONO_14_5, label, x + 13, Face.MONO_14_5.centerY(y, 45), 0xFFE7E8EA);
        Render2D.popScissor(g);
        Render2D.text(g, Face.SANS_11, open ? "▲" : "▼", x + w - 22, Face.SANS_11.centerY(y, 45), 0xFF8F9299);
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
}
