/*
 * Implements an interactive item editor for the edited item's name and lore lines. It holds
 * single-line and multi-line text fields, registry dropdowns, an HSV colour picker with gradient
 * stops, and several independently scrolling panes. Drawing helpers record clickable rectangles in
 * `hits` and `fieldRects` as widgets are painted. The input handlers then test the pointer
 * position `mxd`/`myd` against those rectangles, so clicks always resolve against the last drawn
 * layout. `focus` decides which field receives typed characters and keys. Drag flags set on a
 * press steer later drag events and are all cleared on release.
 */
package dev.anvil.mod.ui.itemeditor;

import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Widget state lives in fields so that the draw pass and the input handlers see the same layout,
 * focus and scroll values between frames.
 */
public final class ItemEditorScreen extends class_437 {

    private static final int TEXT = 0xFFE7E8EA; // primary text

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
    private final TextField enchSearch = new TextField();
    private String compQ = "";
    private float compListScroll;
    /**
     * Same {x, y, width, height} layout as `enchListBox`, for the metadata component list.
     */
    private float[] compListBox;
    private final TextField compSearch = new TextField();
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
    private final TextField nameField = new TextField();
    /**
     * One text field per lore line index; a missing entry makes lore clicks, drags and keys for
     * that line do nothing.
     */
    private final Map<Integer, TextField> loreFields = new HashMap<>();
    private final TextArea textArea = new TextArea();
    private final RegistryDropdown typeDrop = new RegistryDropdown();
    private final RegistryDropdown modelDrop = new RegistryDropdown();

    /**
     * Field that receives typed characters and editing keys; `focusLore` is -1 unless this is
     * LORE.
     */
    private Focus focus = Focus.NONE;
    private int focusLore = -1;
    /**
     * Set on a press inside NAME, LORE or TEXT so that later drag events extend that field's
     * selection; reset to NONE on release.
     */
    private Focus dragging = Focus.NONE;
    private int draggingLore = -1;
    private boolean typeOpen;
    private boolean modelOpen;
    /**
     * Last non-empty selection as kind ("name", "lore" or "text"), lore index (-1 otherwise) and
     * start/end offsets. It is only overwritten when the focused field has a selection, so it
     * survives a later collapse of the selection.
     */
    String selKind;
    int selIdx;
    int selStart;
    int selEnd;

    // ─── colour picker ───────────────────────────────────────────────────────
    private float hue = 35.0f;
    private float sat = 1.0f;
    private float val = 1.0f;
    private boolean modeOpen;
    /**
     * Gradient stops with positions 0 to 100, starting as two stops at both ends; dragging rounds
     * a stop's position to a whole number.
     */
    private final List<Stop> stops = new ArrayList<>(List.of(new Stop(0, "#FFAA00"), new Stop(100, "#FF55FF")));
    /**
     * Single-line inputs keyed by aux key, with `auxKey` naming the one that currently has focus.
     */
    private final Map<String, TextField> auxFields = new HashMap<>();
    private String auxKey = "";

    // ─── scrolling panes ─────────────────────────────────────────────────────
    private float rightScroll;
    /**
     * Total height of the right column; the wheel clamps `rightScroll` to this minus 1017.
     */
    private float rightContentH;
    private boolean previewOverflows;
    private float previewScrollX;
    private float previewMaxX;
    private float previewMaxY;
    private boolean dragPvV;
    private boolean dragPvH;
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
    /**
     * Same layout as `pvVTrack`, along the horizontal axis.
     */
    private float[] pvHTrack;
    /**
     * Saturation/value square, hue strip and gradient track as {x, y, width, height}; each stays
     * null until drawn, which disables its mouse mapping.
     */
    private float[] svRect;
    private float[] hueRect;
    private float[] trackRect;
    private boolean dragSV;
    private boolean dragHue;
    /**
     * Index into `stops` of the stop being dragged, or -1 when none is; the drag handler also
     * checks it against the list size.
     */
    private int dragStop = -1;
    private float previewScroll;
    private float[] previewBox;
    private String section = "general";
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
    private float myd;
    private float centerScroll;
    private float centerContentH;
    private boolean dragSide;
    private boolean dragRight;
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
                cy - 18f, 0xFF8F9299);
        Render2D.text(g, Face.SANS_13, "Nothing here yet.",
                cx - Render2D.textWidth(g, Face.SANS_13, "Nothing here yet.") / 2f, cy + 4f, 0xFF5F626A);
    }

    /** A full-height resize handle at {@code x}; highlighted while hovered or while a resize is in progress. */
    private void dragStrip(class_332 g, float x, Runnable begin) {
        // A 5-unit-wide strip over the full 1080-unit height.
        boolean hovered = over(x, 0f, 5f, 1080f);
        // The animation key is per strip position. Every strip stays lit while any resize is
        // active, not just the one being dragged.
        float t = anim("strip." + (int) x, !hovered && !dragSide && !dragRight ? 0f : 1f);
        if (t > 0.01f) Render2D.rect(g, x, 0f, 5f, 1080f, Render2D.white(0.12f * t));
        // The hit is registered after the highlight, so it sits above earlier widgets in click
        // order.
        hit(x, 0f, 5f, 1080f, begin);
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
    private enum Focus {NONE, NAME, LORE, TEXT, TYPE_SEARCH, MODEL_SEARCH, AUX, ENCH_SEARCH, COMP_SEARCH}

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
        if (focus == Focus.AUX && f != Focus.AUX && auxKey.startsWith("comp:")) compBuf.remove(auxKey);
    }

    /**
     * Index into `MC_COLORS` followed by `MC_FORMATS` as one list. Values at or above the colour
     * count select a format.
     */
    private int acSel;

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
