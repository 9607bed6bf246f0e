/*
 * Draws and runs the colour-picker panel of an item editor screen: a mode dropdown, mode-specific
 * controls (gradient stops, alternating swatches or a fade direction), an HSV square, a hue
 * slider, RGB and hex fields, recent colours and an apply button. Every render rebuilds the layout
 * rectangles and registers click regions through hit, so the callbacks act on the geometry of the
 * latest frame. The picker's hue, sat and val are the one working colour that the RGB and hex
 * fields, the stops and the alternating swatches all read from and write into. Text edits reach
 * state through auxSink, keyed by the same strings used for the aux fields.
 */
package dev.anvil.mod.ui.itemeditor;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ItemEditorScreen extends class_437 {

    /**
     * Which input currently receives typing; AUX means one of the keyed aux fields, and auxKey
     * names which one.
     */
    private enum Focus { NONE, NAME, LORE, TEXT, TYPE_SEARCH, MODEL_SEARCH, AUX, ENCH_SEARCH, COMP_SEARCH }

    /**
     * Starts with nothing focused, so no aux field renders as focused until one is chosen.
     */
    private Focus focus = Focus.NONE;
    /**
     * Key and value being typed for a custom tag; the key has spaces turned into underscores when
     * edited.
     */
    private String ctagKey = "", ctagVal = "";

    // picker state
    private float hue = 35, sat = 1f, val = 1f;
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
    private int altSel;
    /**
     * Either "darker" or "lighter"; the two halves of the segmented toggle set it.
     */
    private String fadeDir = "darker";

    /**
     * Created lazily per key by aux, so each field keeps its own state across frames.
     */
    private final Map<String, TextField> auxFields = new HashMap<>();
    private String auxKey = "";

    // layout rects (refreshed each render)
    private float[] svRect, hueRect, trackRect, modeBtnRect;
    private boolean dragSV, dragHue;
    /**
     * Index of the stop being dragged, with -1 meaning no drag.
     */
    private int dragStop = -1;
    /**
     * Last mouse x; the track click lambda reads this field when it fires, not when it is created.
     */
    private float mxd;

    private record SelText(String src, String text) {}

    /**
     * loreIdx is -1 for aux fields, and auxKey is only meaningful when kind is AUX.
     */
    private record FieldRect(float x, float y, float w, float h, Focus kind, int loreIdx, String auxKey) {}
    private final List<FieldRect> fieldRects = new ArrayList<>();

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
        Render2D.text(g, Face.SANS_11, "PICKER", x, y + 6, 0xFF6F727A);
        // The 118px mode button is right-aligned inside the panel width.
        float btnW = 118, btnH = 26, bx = x + w - btnW;
        boolean bHov = over(bx, y, btnW, btnH);
        Render2D.roundedRectBorder(g, bx, y, btnW, btnH, 6, Render2D.white(bHov || modeOpen ? 0.20f : 0.09f), 0xFF111214);
        Render2D.text(g, Face.SANS_12, modeLabel(), bx + 9, Face.SANS_12.centerY(y, btnH), 0xFFE7E8EA);
        Render2D.text(g, Face.SANS_10, "▾", bx + btnW - 15, Face.SANS_10.centerY(y, btnH), 0xFF8F9299);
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
            Render2D.text(g, Face.SANS_10, "POS", x, y + 7, 0xFF6F727A);
            // bordered POS field with a % tail
            TextField posF = aux("pos");
            posF.focused = focus == Focus.AUX && auxKey.equals("pos");
            // Falls back to the first stop when selStop is out of range, so the field always has a
            // value to show.
            String posV = String.valueOf((selStop < stops.size() ? stops.get(selStop) : stops.get(0)).pos);
            posF.render(g, Face.MONO_12, posV, x + 26, y, 48, 26, 6, 6, 0.08f, 0xFFE7E8EA);
            registerAux(x + 26, y, 48, 26, "pos");
            Render2D.text(g, Face.SANS_10, "%", x + 80, y + 7, 0xFF6F727A);
            String count = stops.size() + " stops";
            float cw = Render2D.textWidth(g, Face.MONO_11_5, count);
            boolean canDel = stops.size() > 2;
            String del = "Delete";
            // The delete button is the label width plus 20px, so the text at +10 has equal padding
            // on both sides.
            float dw2 = Render2D.textWidth(g, Face.SANS_MED_11_5, del) + 20;
            Render2D.text(g, Face.MONO_11_5, count, x + w - dw2 - 8 - cw, y + 7, 0xFF6F727A);
            boolean dHov = over(x + w - dw2, y, dw2, 26);
            Render2D.roundedRectBorder(g, x + w - dw2, y, dw2, 26, 6, Render2D.white(0.09f),
                    dHov && canDel ? Render2D.alpha(0xFFBD413F, 0.7f) : Render2D.white(0.05f));
            Render2D.text(g, Face.SANS_MED_11_5, del, x + w - dw2 + 10,
                    Face.SANS_MED_11_5.centerY(y, 26), dHov && canDel ? 0xFFFFFFFF : canDel ? 0xFFC7C9CF : 0xFF5F626A);
            // The size check is repeated inside the callback because the click fires after this
            // frame's canDel was computed; selection resets to 0 so it stays in range.
            hit(x + w - dw2, y, dw2, 26, () -> { if (stops.size() > 2) { stops.remove(selStop); selStop = 0; } });
            y += 31;
            String hint = pickerMode.equals("word")
                    ? "Each word gets one solid color along the gradient"
                    : "Click the strip to add a stop · the picker below edits the selected stop";
            Render2D.text(g, Face.SANS_10, clip(g, Face.SANS_10, hint, w), x, y, 0xFF6F727A);
            y += 16;
        }

        if (pickerMode.equals("alternating")) {
            float sw = 30, gap = 7;
            float cx = x;
            for (int i = 0; i < altColors.size(); i++) {
                boolean act = i == altSel;
                Render2D.roundedRect(g, cx, y, sw, sw, 8, hexInt(altColors.get(i)));
                // The active swatch gets a ring 2px larger on each side.
                if (act) Render2D.roundedRectBorder(g, cx - 2, y - 2, sw + 4, sw + 4, 10, 0xFFE7E8EA, 0);
                int idx = i;
                hit(cx, y, sw, sw, () -> { altSel = idx; setHex(altColors.get(idx)); });
                cx += sw + gap;
            }
            boolean canAdd = altColors.size() < 4;
            Render2D.roundedRectBorder(g, cx, y, sw, sw, 8, Render2D.white(canAdd ? 0.20f : 0.08f), 0);
            Render2D.text(g, Face.SANS_15, "+", cx + 10, Face.SANS_15.centerY(y, sw), canAdd ? 0xFF9A9DA4 : 0xFF5F626A);
            // New colours copy the current picker colour and become the selected swatch.
            hit(cx, y, sw, sw, () -> { if (altColors.size() < 4) { altColors.add(curHex()); altSel = altColors.size() - 1; } });
            cx += sw + gap;
            boolean canRem = altColors.size() > 2;
            Render2D.roundedRectBorder(g, cx, y, sw, sw, 8, Render2D.white(0.09f), Render2D.white(0.04f));
            Render2D.text(g, Face.SANS_14, "−", cx + 10, Face.SANS_14.centerY(y, sw), canRem ? 0xFFC7C9CF : 0xFF5F626A);
            // Removing drops the selected swatch and selects the first one.
            hit(cx, y, sw, sw, () -> { if (altColors.size() > 2) { altColors.remove(altSel); altSel = 0; } });
            String note = "picker edits selected";
            Render2D.text(g, Face.SANS_10, note, x + w - Render2D.textWidth(g, Face.SANS_10, note), y + 10, 0xFF6F727A);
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
                    Face.SANS_MED_11_5.centerY(y, dh), dk ? 0xFFF2F3F5 : 0xFF8B8E96);
            Render2D.text(g, Face.SANS_MED_11_5, "Lighter", dx + 2 + seg + (seg - Render2D.textWidth(g, Face.SANS_MED_11_5, "Lighter")) / 2,
                    Face.SANS_MED_11_5.centerY(y, dh), !dk ? 0xFFF2F3F5 : 0xFF8B8E96);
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
            Render2D.text(g, Face.SANS_10, chan[c].toUpperCase(Locale.ROOT), rx, y + 7, 0xFF6F727A);
            rx += 12;
            TextField f = aux(chan[c]);
            f.focused = focus == Focus.AUX && auxKey.equals(chan[c]);
            f.render(g, Face.MONO_11_5, String.valueOf(rgb[c]), rx, y, 38, 26, 6, 5, 0.08f, 0xFFE7E8EA);
            registerAux(rx, y, 38, 26, chan[c]);
            rx += 44;
        }
        TextField hx2 = aux("hex");
        hx2.focused = focus == Focus.AUX && auxKey.equals("hex");
        // The hex field takes whatever width the three 44px RGB columns leave.
        float hexW = x + w - rx;
        hx2.render(g, Face.MONO_11_5, curHex(), rx, y, hexW, 26, 6, 6, 0.08f, 0xFFE7E8EA);
        registerAux(rx, y, hexW, 26, "hex");
        y += 38;

        // ---- previous colours ----
        Render2D.text(g, Face.SANS_10, "PREVIOUS COLORS", x, y, 0xFF6F727A);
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
                Face.SANS_SB_12.centerY(y, 34), 0xFFF2F3F5);
        hit(x, y, w, 34, this::applyPicker);
        y += 42;
        SelText cur = selText();
        // Shows a hint when nothing is selected; otherwise it quotes the first 28 characters of
        // the selected text.
        String sel = cur == null
                ? "highlight text in name or lore first"
                : "“" + (cur.text().length() > 28 ? cur.text().substring(0, 28) : cur.text()) + "”";
        Render2D.text(g, Face.MONO_11_5, clip(g, Face.MONO_11_5, sel, w), x, y, 0xFF6F727A);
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
            pentagon(g, cx, tipY - 3.5f, w + 7, h + 5.5f, shoulder + 1.4f, 0xFFE7E8EA); // light halo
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
            default -> auxKey.startsWith("enchlvl:") ? String.valueOf(levelOf(auxKey.substring(8)))
                    : auxKey.startsWith("comp:") ? compFieldDisplay(auxKey) : "";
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

}
