/*
 * Holds caret, selection anchor, vertical scroll and focus for a multi-line string that its owner
 * keeps; edits are reported through TextField.Sink and never stored here. render clamps caret and
 * anchor, records the box and draws the lines with selection band and caret. It walks lines by
 * character offset, assuming each line break is one '\n'. Mouse methods map a point back to an
 * index using the geometry recorded by the last render, so render must run before clickAt or
 * dragTo. Key handling edits via replace() or moves via move(), with line math done on raw
 * indices.
 */
package dev.anvil.mod.ui.itemeditor;

import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import dev.anvil.mod.util.SearchClipboard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * A multi-line text area driven directly by the editor's own key/char events, using the same model
 * as {@link TextField}. Selection, select-all, cut/copy/paste, caret movement by character and line,
 * and mouse position/drag.
 */
final class TextArea {
    private static final Face FACE = Face.MONO_13;
    /**
     * Used both to lay lines out and to turn a pointer y back into a row in indexAt.
     */
    private static final float LINE_H = 23.4f;
    private static final float PAD_X = 14f;
    private static final float PAD_Y = 12f;

    /** Caret position; selection extends from {@link #anchor} to caret. */
    int caret;
    /**
     * Equal to caret when nothing is selected; move() and clickAt keep it in place only when
     * extending.
     */
    private int anchor;
    float scrollY; // pixels
    boolean focused;
    /**
     * Box from the last render; over and indexAt read it, so they reflect the previous frame.
     */
    private float bx, by, bw, bh;

    boolean hasSelection() { return anchor != caret; }
    int selStart() { return Math.min(anchor, caret); }
    int selEnd() { return Math.max(anchor, caret); }

    /**
     * Collapses any selection onto the caret.
     */
    void blur() { focused = false; anchor = caret; }

    /**
     * Caps caret and anchor when the owner swaps in a shorter value outside of render.
     */
    void clamp(String value) {
        caret = Math.min(caret, value.length());
        anchor = Math.min(anchor, value.length());
    }

    void render(class_332 g, String value, float x, float y, float w, float h) {
        caret = Math.min(caret, value.length());
        anchor = Math.min(anchor, value.length());
        bx = x; by = y; bw = w; bh = h;

        if (focused) Render2D.roundedRect(g, x - 2f, y - 2f, w + 4f, h + 4f, 10f, Render2D.white(0.10f));
        Render2D.roundedRectBorder(g, x, y, w, h, 8f, Render2D.white(focused ? 0.40f : 0.08f), 0xFF111214);

        // keep a trailing empty line representation for the caret on a fresh final line
        List<String> lines = drawnLines(value);
        float contentH = lines.size() * LINE_H + PAD_Y * 2f;
        // Example: 10 lines give 10 * 23.4 + 24 = 258; in a 150px box, scrollY is kept within
        // 0..108.
        scrollY = Math.max(0f, Math.min(scrollY, Math.max(0f, contentH - h)));

        Render2D.pushScissor(g, x + 1f, y + 1f, w - 2f, h - 2f);
        int offset = 0;
        float ly = y + PAD_Y - scrollY;
        // Toggles every 530 ms; the caret is drawn on the even half.
        long blinkOn = (System.currentTimeMillis() / 530L) % 2L;
        for (String line : lines) {
            int lineStart = offset;
            int lineEnd = offset + line.length();
            // Only lines touching the box are drawn, but offsets still advance for every line.
            if (ly + LINE_H >= y && ly <= y + h) {
                // selection band on this line
                if (focused && hasSelection() && selStart() < lineEnd + 1 && selEnd() > lineStart) {
                    int s = Math.max(selStart(), lineStart) - lineStart;
                    int e = Math.min(selEnd(), lineEnd) - lineStart;
                    float xs = Render2D.textWidth(g, FACE, line.substring(0, Math.max(0, s)));
                    float xe = Render2D.textWidth(g, FACE, line.substring(0, Math.max(0, e)));
                    if (selEnd() > lineEnd) xe += 6f; // show the newline as a selected sliver
                    Render2D.rect(g, x + PAD_X + xs, ly + 2f,
                            Math.max(2f, xe - xs), LINE_H - 4f, SearchClipboard.HIGHLIGHT);
                }
                Render2D.text(g, FACE, line, x + PAD_X, ly + 5.2f - 1f,
                        0xFFE7E8EA);
                // caret on this line
                if (focused && !hasSelection() && blinkOn == 0L
                        && caret >= lineStart && caret <= lineEnd) {
                    float cx = Render2D.textWidth(g, FACE, line.substring(0, caret - lineStart));
                    Render2D.rect(g, x + PAD_X + cx, ly + 2f, 1.5f, LINE_H - 4f, 0xFFE7E8EA);
                }
            }
            ly += LINE_H;
            // The +1 skips the '\n', so the next line starts one index after this line's end.
            offset = lineEnd + 1; // skip the newline
        }
        Render2D.popScissor(g);
    }

    boolean over(float mx, float my) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    /** Place the caret at the clicked {@code (mx, my)}; with {@code extend} keep the selection. */
    void clickAt(class_332 g, String value, float mx, float my, boolean extend) {
        caret = indexAt(g, value, mx, my);
        // Without extend, the selection collapses onto the clicked index.
        if (!extend) anchor = caret;
    }

    /** Extend the selection to the dragged position. */
    void dragTo(class_332 g, String value, float mx, float my) {
        caret = indexAt(g, value, mx, my);
    }

    /**
     * One notch moves two lines (46.8px); render clamps the result.
     */
    void scroll(float amount) { scrollY -= amount * LINE_H * 2f; }

    private int indexAt(class_332 g, String value, float mx, float my) {
        List<String> lines = drawnLines(value);
        // Example: with by = 0, PAD_Y 12 and scrollY 0, a pointer at y = 40 gives floor(28 / 23.4)
        // = row 1; the row is then clamped to existing lines.
        int row = (int) Math.floor((my - by - PAD_Y + scrollY) / LINE_H);
        row = Math.max(0, Math.min(lines.size() - 1, row));
        int offset = 0;
        for (int i = 0; i < row; i++) offset += lines.get(i).length() + 1;
        String line = lines.get(row);
        float rel = mx - (bx + PAD_X);
        int col = line.length();
        // The caret goes before the first glyph whose midpoint lies right of the pointer. Example:
        // glyph edges at 0, 8, 16 and rel 5 fail at i = 1 (midpoint 4) and stop at i = 2 (midpoint
        // 12), giving col 1. A pointer past every midpoint keeps col at the line end.
        for (int i = 1; i <= line.length(); i++) {
            float wAt = Render2D.textWidth(g, FACE, line.substring(0, i));
            float wPrev = Render2D.textWidth(g, FACE, line.substring(0, i - 1));
            if (rel < (wAt + wPrev) / 2f) { col = i - 1; break; }
        }
        if (rel <= 0f) col = 0;
        return offset + col;
    }

    /** Handle a key while focused. Returns true if consumed. {@code sink} receives edits. */
    boolean keyPressed(int key, int mods, String value, TextField.Sink sink) {
        boolean shift = (mods & 1) != 0;
        // Bit 1 is Shift; either 0x2 or 0x8 counts as the command modifier.
        boolean ctrl = (mods & 0x8 | mods & 0x2) != 0;
        switch (key) {
            // Enter replaces any selection with a newline, as typing would.
            case 257, 335 -> { replace(value, "\n", sink); return true; } // Enter / KP_Enter
            case 259 -> { // backspace
                if (hasSelection()) replace(value, "", sink);
                else if (caret > 0) { sink.changed(value.substring(0, caret - 1) + value.substring(caret), caret - 1); caret--; anchor = caret; }
                return true;
            }
            case 261 -> { // delete
                if (hasSelection()) replace(value, "", sink);
                else if (caret < value.length()) sink.changed(value.substring(0, caret) + value.substring(caret + 1), caret);
                return true;
            }
            // Without Shift, an existing selection collapses to its right edge instead of stepping
            // one past the caret; ← mirrors this with the left edge.
            case 262 -> { move(Math.min(value.length(), hasSelection() && !shift ? selEnd() : caret + 1), shift); return true; } // →
            case 263 -> { move(Math.max(0, hasSelection() && !shift ? selStart() : caret - 1), shift); return true; } // ←
            case 264 -> { move(vertical(value, caret, +1), shift); return true; } // ↓
            case 265 -> { move(vertical(value, caret, -1), shift); return true; } // ↑
            // Home and End work on the caret's current line, not the whole text.
            case 268 -> { move(lineStart(value, caret), shift); return true; } // Home
            case 269 -> { move(lineEnd(value, caret), shift); return true; } // End
        }
        // Navigation keys return above whatever the modifiers are, so Ctrl+arrow acts like a plain
        // arrow here.
        if (ctrl) {
            switch (key) {
                case 65 -> { anchor = 0; caret = value.length(); return true; } // Ctrl+A
                case 67 -> { if (hasSelection()) SearchClipboard.copy(value.substring(selStart(), selEnd())); return true; } // Ctrl+C
                case 88 -> { if (hasSelection()) { SearchClipboard.copy(value.substring(selStart(), selEnd())); replace(value, "", sink); } return true; } // Ctrl+X
                case 86 -> {
                    String clip = class_310.method_1551().field_1774.method_1460();
                    if (clip != null && !clip.isEmpty()) {
                        // "\r\n" and lone '\r' become '\n', keeping the one-character line breaks
                        // that offset math relies on.
                        replace(value, clip.replace("\r\n", "\n").replace('\r', '\n'), sink);
                    }
                    return true;
                } // Ctrl+V — clipboard newlines preserved
            }
        }
        return false;
    }

    /** Insert a typed character (control characters are ignored). */
    void charTyped(char c, String value, TextField.Sink sink) {
        // Rejects every character below 0x20, including tab and newline; newlines arrive through
        // Enter instead.
        if (c < 0x20) return;
        replace(value, String.valueOf(c), sink);
    }

    /**
     * With no selection, s == e and mid is simply inserted at the caret. Example: value "abcd"
     * with "bc" selected and mid "X" yields "aXd" with the caret at 2.
     */
    private void replace(String value, String mid, TextField.Sink sink) {
        int s = selStart(), e = selEnd();
        String out = value.substring(0, s) + mid + value.substring(e);
        caret = s + mid.length();
        anchor = caret;
        sink.changed(out, caret);
    }

    private void move(int to, boolean keepAnchor) {
        // Negative targets are floored at 0; upper bounds are left to callers and to render's
        // clamp.
        caret = Math.max(0, to);
        if (!keepAnchor) anchor = caret;
    }

    // ---- line math -------------------------------------------------------------------------

    private static List<String> drawnLines(String value) {
        List<String> lines = value.lines().toList();
        // An empty value or one ending in '\n' gets an extra empty line so the caret has a row to
        // sit on; lines() alone would drop it.
        if (value.isEmpty() || value.endsWith("\n")) {
            lines = new ArrayList<>(lines);
            lines.add("");
        }
        return lines;
    }

    private static int lineStart(String v, int from) {
        // Example: in "ab\ncd", from 4 finds the '\n' at 2 and returns 3. From 0 searches from -1,
        // finds nothing and returns 0.
        int i = v.lastIndexOf('\n', from - 1);
        return i < 0 ? 0 : i + 1;
    }

    private static int lineEnd(String v, int from) {
        // Returns the index of the next '\n' at or after from, or the text length on the last
        // line.
        int i = v.indexOf('\n', from);
        return i < 0 ? v.length() : i;
    }

    /**
     * Keeps the column, shortened to the target line's length. Example: in "ab\ncdef", from 5
     * (line start 3, column 2) moving up lands at 0 + min(2, 2) = 2.
     */
    private static int vertical(String v, int from, int dir) {
        int start = lineStart(v, from);
        int col = from - start;
        if (dir < 0) {
            // On the first line, up leaves the caret unchanged; on the last line, down does the
            // same.
            if (start == 0) return from;
            int prevStart = lineStart(v, start - 1);
            return prevStart + Math.min(col, (start - 1) - prevStart);
        } else {
            int end = lineEnd(v, from);
            if (end >= v.length()) return from;
            int nextStart = end + 1;
            int nextEnd = lineEnd(v, nextStart);
            return nextStart + Math.min(col, nextEnd - nextStart);
        }
    }
}
