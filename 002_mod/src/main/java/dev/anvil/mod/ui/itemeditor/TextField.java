package dev.anvil.mod.ui.itemeditor;

import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import dev.anvil.mod.util.SearchClipboard;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * A self-contained single-line text field with a real caret, selection, and clipboard — driven
 * directly by the editor's own key/char/mouse events rather than a Screen we feed into it.
 *
 * <ul>
 *   <li>movement — Left/Right (by char), Ctrl+Left/Right (by word), Home/End</li>
 *   <li>selection — Shift+move, mouse drag, Ctrl+A (select all)</li>
 *   <li>editing — Backspace/Delete (selection-aware), Ctrl+C/X/V (clipboard)</li>
 *   <li>rendering — scrolls so the caret stays visible, draws a selection highlight + blinking caret,
 *       and clips overflow</li>
 * </ul>
 *
 * Edits are reported back through {@link Sink} so the owner can validate/commit; the field never
 * mutates the model directly.
 */
final class TextField {
    interface Sink {
        /** The field's content changed to {@code text}; new caret at {@code cursor}. */
        void changed(String text, int cursor);
    }

    /** Caret position; the selection extends from {@link #anchor} to caret (equal = none). */
    int caret;
    private int anchor;
    private float scrollX;
    boolean focused;
    private float bx, by, bw, bh;
    private float bPadX;
    private Face bFace;

    /**
     * indexAt() measures glyphs with this handle, not one passed in, because clicks and drags
     * arrive outside render.
     */
    static class_332 lastGraphics; // graphics handle used for text measurement outside render

    // ---- selection + focus -----------------------------------------------------------------

    void focus(String value) {
        // Focusing collapses any selection at the capped caret.
        focused = true;
        caret = Math.min(caret, value.length());
        anchor = caret;
    }

    void blur() { focused = false; anchor = caret; }
    boolean hasSelection() { return anchor != caret; }
    int selStart() { return Math.min(anchor, caret); }
    int selEnd() { return Math.max(anchor, caret); }
    void selectAll(String value) { anchor = 0; caret = value.length(); }

    // ---- rendering + geometry --------------------------------------------------------------

    /** Renders the field box with text + selection + caret, and records geometry for hit tests. */
    void render(class_332 g, Face face, String value, float x, float y, float w, float h,
                float radius, float padX, float borderA, int textColor) {
        // The value may be shorter than on the last frame, so caret and anchor are capped before
        // any substring.
        caret = Math.min(caret, value.length());
        anchor = Math.min(anchor, value.length());
        bx = x; by = y; bw = w; bh = h; bPadX = padX; bFace = face;

        if (focused) Render2D.roundedRect(g, x - 2.5f, y - 2.5f, w + 5f, h + 5f, radius + 2.5f, Render2D.white(0.12f));
        Render2D.roundedRectBorder(g, x, y, w, h, radius, Render2D.white(focused ? 0.40f : borderA), 0xFF111214);

        float innerX = x + padX;
        float innerW = w - padX * 2f;
        float caretX = Render2D.textWidth(g, face, value.substring(0, Math.min(caret, value.length())));
        // keep the caret inside the visible window
        if (focused) {
            if (caretX - scrollX > innerW) scrollX = caretX - innerW;
            if (caretX < scrollX) scrollX = caretX;
        }
        float total = Render2D.textWidth(g, face, value);
        // Then clamped so no blank space shows after the text. 300 px of text in a 200 px window
        // allows scrollX from 0 to 100. Text narrower than the window always gives 0.
        scrollX = Math.max(0f, Math.min(scrollX, Math.max(0f, total - innerW)));

        Render2D.pushScissor(g, innerX - 1f, y + 1f, innerW + 2f, h - 2f);
        float textY = face.centerY(y, h);
        // selection highlight
        if (focused && hasSelection()) {
            float xs = Render2D.textWidth(g, face, value.substring(0, selStart())) - scrollX;
            float xe = Render2D.textWidth(g, face, value.substring(0, selEnd())) - scrollX;
            Render2D.rect(g, innerX + xs, y + 5f, xe - xs, h - 10f, SearchClipboard.HIGHLIGHT);
        }
        Render2D.text(g, face, value, innerX - scrollX, textY, textColor);
        // blinking caret
        if (focused && !hasSelection() && (System.currentTimeMillis() / 530L % 2L) == 0L) {
            Render2D.rect(g, innerX + caretX - scrollX, y + 6f, 1.5f, h - 12f, 0xFFE7E8EA);
        }
        Render2D.popScissor(g);
    }

    boolean over(float mx, float my) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    /** Position the caret at the clicked {@code mx}; with {@code extend} keep the selection. */
    void clickAt(String value, float mx, boolean extend) {
        caret = indexAt(value, mx);
        if (!extend) anchor = caret;
    }

    /** Extend the selection to the dragged position. */
    void dragTo(String value, float mx) {
        caret = indexAt(value, mx);
    }

    private int indexAt(String value, float mx) {
        // Adding the current scroll converts to text coordinates. Left of the text gives 0 and
        // right of it the full length. Otherwise the caret goes to the nearest glyph boundary,
        // split at each glyph's midpoint.
        float relX = mx - (bx + bPadX) + scrollX;
        if (relX <= 0) return 0;
        // linear scan of glyph advances
        int idx = value.length();
        for (int i = 1; i <= value.length(); i++) {
            float wAt = Render2D.textWidth(lastGraphics, bFace, value.substring(0, i));
            float wPrev = Render2D.textWidth(lastGraphics, bFace, value.substring(0, i - 1));
            if (relX < (wAt + wPrev) / 2f) { idx = i - 1; break; }
        }
        return idx;
    }

    // ---- input -----------------------------------------------------------------------------

    /**
     * Handles a key while focused. Returns true if the key was consumed (so the owner shouldn't act
     * on it). Edits are reported through {@code sink}.
     */
    boolean keyPressed(int key, int mods, String value, Sink sink) {
        boolean shift = (mods & 1) != 0;     // GLFW_MOD_SHIFT
        boolean ctrl = (mods & 0x8 | mods & 0x2) != 0; // GLFW_MOD_SUPER (macOS) | GLFW_MOD_CONTROL

        switch (key) {
            case 259 -> { // backspace
                if (hasSelection()) { replaceSelection(value, "", sink); }
                else if (caret > 0) {
                    // Ctrl+Backspace deletes back to the start of the previous word.
                    int from = ctrl ? wordLeft(value, caret) : caret - 1;
                    sink.changed(value.substring(0, from) + value.substring(caret), from);
                    caret = from; anchor = from;
                }
                return true;
            }
            case 261 -> { // delete
                if (hasSelection()) { replaceSelection(value, "", sink); }
                else if (caret < value.length()) {
                    // Delete leaves the caret where it is, since the removed character lies after
                    // it.
                    sink.changed(value.substring(0, caret) + value.substring(caret + 1), caret);
                }
                return true;
            }
            // Ctrl moves by word and takes priority over collapsing a selection. Without Ctrl, a
            // selection with no Shift collapses to its edge.
            case 263 -> { moveCaret(ctrl ? wordLeft(value, caret) : Math.max(0, hasSelection() && !shift ? selStart() : caret - 1), shift); return true; } // ←
            case 262 -> { moveCaret(ctrl ? wordRight(value, caret) : Math.min(value.length(), hasSelection() && !shift ? selEnd() : caret + 1), shift); return true; } // →
            // Single-line, so Home/End go to the ends of the whole value.
            case 268 -> { moveCaret(0, shift); return true; } // Home
            case 269 -> { moveCaret(value.length(), shift); return true; } // End
        }
        if (ctrl) {
            switch (key) {
                case 65 -> { selectAll(value); return true; } // Ctrl+A
                case 67 -> { if (hasSelection()) SearchClipboard.copy(value.substring(selStart(), selEnd())); return true; } // Ctrl+C
                case 88 -> { if (hasSelection()) { SearchClipboard.copy(value.substring(selStart(), selEnd())); replaceSelection(value, "", sink); } return true; } // Ctrl+X
                // Pasted line breaks become spaces. CRLF is replaced first so it yields one space,
                // not two.
                case 86 -> { String clip = class_310.method_1551().field_1774.method_1460(); if (clip != null && !clip.isEmpty()) replaceSelection(value, clip.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '), sink); return true; } // Ctrl+V
            }
        }
        return false;
    }

    /** Inserts a typed character (control characters are ignored). */
    void charTyped(char c, String value, Sink sink) {
        if (c < 0x20) return;
        replaceSelection(value, String.valueOf(c), sink);
    }

    /** Replaces the selection (or inserts at the caret) with {@code mid}. */
    private void replaceSelection(String value, String mid, Sink sink) {
        int s = selStart(), e = selEnd();
        String out = value.substring(0, s) + mid + value.substring(e);
        caret = s + mid.length();
        anchor = caret;
        sink.changed(out, caret);
    }

    private void moveCaret(int to, boolean keepAnchor) {
        // Only clamps at 0; every caller already caps at value.length().
        caret = Math.max(0, to);
        if (!keepAnchor) anchor = caret;
    }

    /** Start of the word to the left of {@code from} (skips spaces, then a word). */
    private static int wordLeft(String s, int from) {
        // Only ' ' separates words; tabs and punctuation count as word characters. Example: in
        // "foo bar  " from 9, the spaces take i to 7 and "bar" takes it to 4.
        int i = Math.min(from, s.length());
        while (i > 0 && s.charAt(i - 1) == ' ') i--;
        while (i > 0 && s.charAt(i - 1) != ' ') i--;
        return i;
    }

    /** End of the word to the right of {@code from} (skips a word, then spaces). */
    private static int wordRight(String s, int from) {
        // Lands at the start of the next word, past any trailing spaces. In "foo bar" from 0 it
        // stops at 4, not 3.
        int i = Math.max(0, from);
        while (i < s.length() && s.charAt(i) != ' ') i++;
        while (i < s.length() && s.charAt(i) == ' ') i++;
        return i;
    }

    /** Caps the caret/anchor to the current value length (call when the backing value is externally reset). */
    void clamp(String value) {
        caret = Math.min(caret, value.length());
        anchor = Math.min(anchor, value.length());
    }
}
