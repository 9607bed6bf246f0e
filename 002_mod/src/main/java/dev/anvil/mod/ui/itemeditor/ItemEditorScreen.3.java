/*
 * Draws the general editing column of an item editor and its bottom properties bar, and holds the
 * state they edit: name, item type, model, lore lines, glint override, unbreakable flag and a set
 * of hidden entries. Each draw pass lays out widgets from the top down, paints them and registers
 * click areas and text-field areas through hit and registerField, so the input targets follow the
 * layout of the latest frame. Every click action that changes state first calls hist with a tag,
 * then mutates the fields. The column's content height is measured while drawing and then used to
 * clamp centerScroll and size the scrollbar.
 */
package dev.anvil.mod.ui.itemeditor;

import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2487;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ItemEditorScreen extends class_437 {

    /**
     * Entry type looked up by bare id in compDef; selOptions and defaultSnbt are carried as given.
     */
    private record CompDef(String id, String cat, String nbt, String desc, CompKind kind, String[] selOptions,
            String defaultSnbt) {}

    // ---- state ----
    private String name;
    private String itemId;
    private String modelId;
    private final List<String> lore = new ArrayList<>();
    private String loreMode = "lines";               // lines | text
    /**
     * The shown code only ever sets this to null or Boolean.TRUE, through the Glint chip.
     */
    private Boolean glintOverride;                    // null = no override
    private boolean unbreakable;
    /**
     * Holds the entries listed after each chip's label; the set ignores duplicates and keeps the
     * order they were added in.
     */
    private final LinkedHashSet<String> hidden = new LinkedHashSet<>();

    // ---- interactivity: text fields, registry combos, history ----
    private enum Focus { NONE, NAME, LORE, TEXT, TYPE_SEARCH, MODEL_SEARCH, AUX, ENCH_SEARCH, COMP_SEARCH }
    private Focus focus = Focus.NONE;
    private int focusLore = -1;                       // which lore line when LORE
    private final List<Snapshot> undoStack = new ArrayList<>();
    private final List<Snapshot> redoStack = new ArrayList<>();
    private final TextField nameField = new TextField();
    /**
     * Keyed by lore row index and created lazily while rows are drawn; the text itself is always
     * read from lore, so a field only carries per-row widget state.
     */
    private final Map<Integer, TextField> loreFields = new HashMap<>();
    private final TextArea textArea = new TextArea();
    private final RegistryDropdown typeDrop = new RegistryDropdown();
    private final RegistryDropdown modelDrop = new RegistryDropdown();
    private boolean typeOpen, modelOpen;
    // dropdown button rects captured during layout
    private float[] typeBtn, modelBtn;
    // inline autocomplete
    private String acKind;        // "name" | "lore" | null
    private int acIdx;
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
        float top = 63f, bottom = 1080f - barH;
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
        Render2D.text(g, Face.SANS_MED_12, "↶ Undo", px + 22, Face.SANS_MED_12.centerY(y, ph), canUndo ? -1644566 : -10526102);
        Render2D.rect(g, px + half, y + 8, 1, ph - 16, Render2D.white(0.10f));
        Render2D.text(g, Face.SANS_MED_12, "Redo ↷", px + half + 22, Face.SANS_MED_12.centerY(y, ph), canRedo ? -1644566 : -10526102);
        hit(px, y, half, ph, this::undo);
        hit(px + half, y, half, ph, this::redo);
        y += ph + 8;

        Render2D.text(g, Face.SANS_11, "ITEM NAME", x, y, -9473414);
        y += 16;
        nameField.focused = focus == Focus.NAME;
        nameField.render(g, Face.SANS_14_5, name, x, y, cw, 45, 7, 13, 0.09f, -1578774);
        float nameBottom = y + 45;
        registerField(x, y, cw, 45, Focus.NAME, -1);
        // The autocomplete anchor is only refreshed for the widget it currently targets, and it
        // sits 4 below the field.
        if (acKind != null && acKind.equals("name")) {
            acAnchor = new float[]{x, nameBottom + 4};
        }
        y = nameBottom + 12;

        float colW = (cw - 14) / 2;
        Render2D.text(g, Face.SANS_11, "ITEM TYPE", x, y, -9473414);
        Render2D.text(g, Face.SANS_11, "ITEM MODEL", x + colW + 14, y, -9473414);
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
        Render2D.text(g, Face.SANS_11, "LORE", x, y + 5, -9473414);
        // lx advances rightwards past the label and the line count, so the segmented control
        // follows text of any width.
        float lx = x + Render2D.textWidth(g, Face.SANS_11, "LORE") + 8;
        Render2D.text(g, Face.MONO_11_5, lore.size() + " lines", lx, y + 4, -7368039);
        lx += Render2D.textWidth(g, Face.MONO_11_5, lore.size() + " lines") + 10;
        float segW = 118, segH = 26;
        Render2D.roundedRect(g, lx, y, segW, segH, 7, Render2D.white(0.05f));
        boolean lines = loreMode.equals("lines");
        // Each segment is (118-4)/2 = 57 wide inside a 2-unit inset; the lit segment shows the
        // current loreMode.
        float bw2 = (segW - 4) / 2;
        if (lines) Render2D.roundedRect(g, lx + 2, y + 2, bw2, segH - 4, 5, Render2D.white(0.12f));
        else Render2D.roundedRect(g, lx + 2 + bw2, y + 2, bw2, segH - 4, 5, Render2D.white(0.12f));
        Render2D.text(g, Face.SANS_MED_12, "Lines", lx + 2 + (bw2 - Render2D.textWidth(g, Face.SANS_MED_12, "Lines")) / 2, Face.SANS_MED_12.centerY(y, segH), lines ? -855051 : -7631210);
        Render2D.text(g, Face.SANS_MED_12, "Text", lx + 2 + bw2 + (bw2 - Render2D.textWidth(g, Face.SANS_MED_12, "Text")) / 2, Face.SANS_MED_12.centerY(y, segH), !lines ? -855051 : -7631210);
        hit(lx, y, segW / 2, segH, () -> loreMode = "lines");
        hit(lx + segW / 2, y, segW / 2, segH, () -> loreMode = "text");

        if (loreMode.equals("lines")) {
            String label = "+ Add line";
            float bw21 = Render2D.textWidth(g, Face.SANS_MED_12, label) + 22;
            float bx = (x + cw) - bw21;
            boolean hovered = over(bx, y, bw21, 27);
            Render2D.roundedRectBorder(g, bx, y, bw21, 27, 6, Render2D.white(0.09f), Render2D.white(hovered ? 0.11f : 0.06f));
            Render2D.text(g, Face.SANS_MED_12, label, bx + 11, Face.SANS_MED_12.centerY(y, 27), -1644566);
            hit(bx, y, bw21, 27, () -> {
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
            registerField(x, y, cw, taH, Focus.TEXT, -1);
            y += taH;
        } else {
            for (int i = 0; i < lore.size(); i++) {
                float rowY = y;
                Render2D.text(g, Face.MONO_11_5, String.valueOf(i + 1), x + 20 - Render2D.textWidth(g, Face.MONO_11_5, String.valueOf(i + 1)), Face.MONO_11_5.centerY(rowY, 45), -11841962);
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
                f.render(g, Face.SANS_14_5, lore.get(i), fx, rowY, fw, 45, 7, 13, 0.08f, -1578774);
                registerField(fx, rowY, fw, 45, Focus.LORE, i);
                if (acKind != null && acKind.equals("lore") && acIdx == i) {
                    acAnchor = new float[]{fx, rowY + 45 + 4};
                }
                float bxs = fx + fw + 8;
                rowButton(g, bxs, rowY, "⧉", -7368039, false, () -> {
                    hist("dup" + idx + System.nanoTime());
                    lore.add(idx + 1, lore.get(idx));
                });
                rowButton(g, bxs + 32, rowY, "+", -7368039, false, () -> {
                    hist("insline" + System.nanoTime());
                    lore.add(idx + 1, "");
                });
                rowButton(g, bxs + 64, rowY, "✕", -7368039, true, () -> {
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
        float y = 1080f - barH;
        Render2D.rect(g, contentX, y, endX - contentX, barH, -15526889);
        Render2D.rect(g, contentX, y, endX - contentX, 1, Render2D.white(0.09f));

        float x0 = contentX + 26, cw = (endX - contentX) - 52;
        // Two chip rows, each 30 tall with a 6-unit gap, so row2 = row1 + 36.
        float row1 = y + 12;
        float row2 = row1 + 30 + 6;
        Render2D.pushScissor(g, contentX, y, endX - contentX, barH);

        float x = x0;
        Render2D.text(g, Face.SANS_10, "PROPERTIES", x, row1 + 9, -10526102);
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

        Render2D.text(g, Face.SANS_10, "HIDE", x, row1 + 9, -10526102);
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
        float cw2 = Render2D.textWidth(g, Face.SANS_MED_12, label) + 30;
        boolean hovered = over(x, y, cw2, 30);
        // When on, border and fill share one color, so the pill reads as solid.
        int border = on ? -1578774 : Render2D.white(hovered ? 0.25f : 0.09f);
        int bg = on ? -1578774 : Render2D.white(0.04f);
        Render2D.roundedRectBorder(g, x, y, cw2, 30, 15, border, bg);
        Render2D.text(g, on ? Face.SANS_SB_12 : Face.SANS_MED_12, label, x + 15,
                (on ? Face.SANS_SB_12 : Face.SANS_MED_12).centerY(y, 30),
                on ? -15329510 : -6644316);
        hit(x, y, cw2, 30, action);
    }

    private class_2487 frameComponents = new class_2487();
    private float[] acRect;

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
}
