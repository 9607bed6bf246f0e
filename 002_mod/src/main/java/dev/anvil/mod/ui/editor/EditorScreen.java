/*
 * Implements a tabbed text editor for .htsl workspace files, drawn as a sheet of fixed design
 * height that is scaled and centered in a window, or stretched to fill it in full screen. Each
 * draw pass rebuilds the clickable Hit list, the tab rectangles, the caret position and the
 * scrollbar geometry. The mouse handlers then test against that state, so input acts on what the
 * last frame drew. Each Tab owns its lines, caret, selection, scroll and undo stack. Key input
 * passes through modal layers (new-file prompt, inline rename, open-file menu, choice picker,
 * completion popup) before it reaches the buffer. Accepted completions can arm LiveStop
 * placeholders, which follow edits until the caret leaves them.
 */
package dev.anvil.mod.ui.editor;

import dev.anvil.mod.config.AnvilPalette;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.ui.panel.FuzzySearch;
import dev.anvil.mod.ui.panel.PanelIcons;
import dev.anvil.mod.ui.panel.PanelWorkspace;
import dev.anvil.mod.ui.render.AnimatedFloat;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import dev.anvil.mod.util.ScriptText;
import dev.anvil.mod.util.SearchClipboard;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/** The Anvil HTSL editor. */
public final class EditorScreen extends class_437 {
    /**
     * Design width of the windowed sheet. In full screen the width field is recomputed from the
     * window instead, so SHEET_W is only the windowed value.
     */
    private static final float SHEET_W = 1120;
    /**
     * Every code line takes LINE_H units, so line i's top is top + CODE_PAD_Y + i * LINE_H -
     * scrollY. The drawing, placeCaretAt and ensureCaretVisible all use that same formula.
     */
    private static final float HEIGHT = 720, LINE_H = 21;
    /**
     * codeX() starts text 18 units past GUTTER_W, which holds the right-aligned line numbers.
     */
    private static final float CODE_PAD_X = 18, CODE_PAD_Y = 14, GUTTER_W = 56;
    /**
     * Bands stack from the top (title, then tabs) and from the bottom (status). The code area gets
     * HEIGHT minus all three, which is 593 units.
     */
    private static final float TITLE_H = 54, TABS_H = 40, STATUS_H = 33;

    private final PanelWorkspace workspace;
    /**
     * Called with the active tab's path or name cut at its last '.', plus the joined buffer. The
     * String it returns is shown directly as a toast.
     */
    private final java.util.function.BiFunction<String, String, String> compileTester;

    /**
     * Per-tab editing state. Handlers call lines.get(caretLine) and substring(caretCol) without
     * checks, so every edit path here keeps at least one line and keeps the caret inside the
     * buffer.
     */
    private static final class Tab {
        String name;
        String relPath;
        /**
         * A fresh tab starts with one empty line and saved "", so it joins to "" and is not dirty.
         */
        List<String> lines = new ArrayList<>(List.of(""));
        /**
         * Text last read from or written to disk. dirty() compares the joined buffer against it,
         * so edits that restore the original text clear the dirty mark again.
         */
        String saved = "";
        int caretLine, caretCol;
        /** Selection anchor (-1 = none). The caret is the moving end. */
        int anchorLine = -1, anchorCol;
        /**
         * Both scroll values are in design units. They are clamped to the content size each time
         * codeArea draws.
         */
        float scrollX, scrollY;
        /** Undo stack for this tab; typing and deletion steps coalesce, other edits always step. */
        final ArrayDeque<UndoState> undo = new ArrayDeque<>();
        /**
         * Kind and nanoTime of the last snapshot request. pushUndo compares them with the next
         * request to decide whether to merge it into the current step.
         */
        String undoKey;
        long undoAt;

        /**
         * Joining with "\n" mirrors split("\n", -1) on load, so text round-trips exactly. A
         * trailing newline comes back as a final empty line.
         */
        String content() {
            return String.join("\n", lines);
        }
        boolean dirty() {
            return !content().equals(saved);
        }

        /** True while there is a non-empty selection. */
        boolean hasSelection() {
            // An anchor that sits exactly on the caret counts as no selection. That is why a plain
            // click, which sets the anchor to the caret, highlights nothing until the mouse moves.
            return anchorLine >= 0 && (anchorLine != caretLine || anchorCol != caretCol);
        }

        void clearSelection() {
            anchorLine = -1;
        }
    }

    /** One undo step: the full buffer plus where the caret was. */
    private record UndoState(java.util.List<String> lines, int caretLine, int caretCol) {}

    /**
     * List order is the on-screen tab order. active is either one of these tabs or null, and
     * closeTab picks the replacement by index.
     */
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Non-null while the right-click tab menu is shown. The menu is drawn at contextTabMenuX/Y,
     * clamped inside the sheet.
     */
    private Tab contextTab;
    private float contextTabMenuX, contextTabMenuY;
    /**
     * Horizontal pan of the tab strip. The wheel handler changes it freely and tabStrip clamps it
     * to [0, maxScroll] every frame.
     */
    private float tabScrollX;
    /**
     * The tab that was active on the previous frame. tabStrip scrolls a tab into view only when
     * this differs from active, so manual panning is not undone every frame.
     */
    private Tab lastActiveTab;
    private Tab active;
    /** What "Back" does after closing: true = also runs /menu, false = just closes. */
    private boolean returnToMenu = true;
    /** A code-area click-drag is selecting text. */
    private boolean dragSelecting;
    /** Tab currently being renamed inline (null = none). */
    private Tab renamingTab;
    private String renameBuffer = "";
    /**
     * While true, typed characters and keys go to newFileBuffer before any other input layer sees
     * them.
     */
    private boolean newFilePrompt;
    private String newFileBuffer = "";
    private boolean plusOpen;
    private String plusSearch = "";
    private boolean plusSearchSelected; // ctrl+A: the next keystroke / ctrl+V replaces the query
    /**
     * Shown for 1.7 seconds after toastAt, which is a System.nanoTime() stamp. toast() sets the
     * message back to null once that time has passed.
     */
    private String toastMessage;
    private long toastAt;

    /** A tab's clickable head region, per-frame (for double-click-to-rename). */
    private record TabRect(Tab tab, float x, float y, float w, float h) {}

    /**
     * Rebuilt by tabStrip each frame. Double-click rename and right-click menus hit-test against
     * these, while the general click handling uses hits.
     */
    private final List<TabRect> tabRects = new ArrayList<>();
    private float scale = 1f;
    /**
     * Pointer position in sheet units, updated on every draw and every click. The code-area hit
     * action reads these fields because a Runnable receives no coordinates.
     */
    private float mouseXd, mouseYd;
    /**
     * placeCaretAt measures text through columnAt outside the draw pass, so it needs the last
     * graphics context. Drag selection waits until one exists.
     */
    private class_332 lastGraphics;
    /**
     * One AnimatedFloat per widget key. Reusing a key across widgets would make them share one
     * hover fade.
     */
    private final Map<String, AnimatedFloat> anims = new HashMap<>();

    /** Clickable regions, rebuilt each frame and hit-tested against the scaled coordinates. */
    private record Hit(float x, float y, float w, float h, Runnable action) {}
    /**
     * Entries appear in draw order. The click handler scans from the end, so popups drawn last
     * catch clicks before the widgets beneath them.
     */
    private final List<Hit> hits = new ArrayList<>();

    public EditorScreen(PanelWorkspace workspace, java.util.function.BiFunction<String, String, String> compileTester) {
        super(class_2561.method_43470("Anvil Editor"));
        this.workspace = workspace;
        this.compileTester = compileTester;
    }

    /** Run the compile tester on the active tab's content; toast its result. */
    private void testCompile() {
        // The name passed on is the relative path without its extension, for example
        // "quests/start.htsl" becomes "quests/start". An unsaved tab uses its display name
        // instead.
        Tab tab = active;
        if (tab == null) return;
        String name = tab.relPath != null ? tab.relPath.substring(0, tab.relPath.lastIndexOf('.')) :
            tab.name.substring(0, tab.name.lastIndexOf('.'));
        showToast(compileTester.apply(name, tab.content()));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** Open a workspace file in a tab, or focus its tab if it is already open. */
    public EditorScreen open(String relPath) {
        // A file that is already open is only focused. Its tab is not re-read, so unsaved edits in
        // it are kept.
        for (Tab t : tabs) {
            if (relPath.equals(t.relPath)) {
                active = t;
                return this;
            }
        }
        Tab t = new Tab();
        t.relPath = relPath;
        t.name = PanelWorkspace.nameOf(relPath);
        // A failed read still opens the tab, with an empty buffer and saved "", and reports the
        // error in a toast.
        try {
            // Normalize line endings so no line keeps a stray '\r'.
            String text = ScriptText.normalize(
                Files.readString(PanelWorkspace.root().resolve(relPath), StandardCharsets.UTF_8));
            t.saved = text;
            // The limit -1 keeps trailing empty strings, so "a\n" loads as ["a", ""] and saving
            // writes the trailing newline back.
            t.lines = new ArrayList<>(List.of(text.split("\n", -1)));
        } catch (Exception e) {
            t.saved = "";
            showToast("could not read " + t.name + ": " + e.getMessage());
        }
        // Keeps the one-line invariant before the tab becomes reachable.
        if (t.lines.isEmpty()) t.lines.add("");
        tabs.add(t);
        active = t;
        return this;
    }

    private void newBlank() {
        // The + menu is closed first, so this works from both the menu row and the empty-editor
        // button.
        plusOpen = false;
        if (AnvilSettings.get().promptNewFileName) {
            // Ask for a name immediately instead of minting untitled-N.htsl the user then renames.
            newFilePrompt = true;
            newFileBuffer = "";
            return;
        }
        // The counter only grows, so names like untitled-3 are not reused within this screen even
        // after tabs close.
        createBlank("untitled-" + untitledCounter++ + ".htsl");
    }

    private void createBlank(String name) {
        Tab t = new Tab();
        // The tab has no relPath until its first save, and the extension is added only when the
        // name lacks it.
        t.name = name.endsWith(".htsl") ? name : name + ".htsl";
        tabs.add(t);
        active = t;
    }

    /** Start inline-renaming a tab; the buffer is the name without its extension. */
    private void startTabRename(Tab t) {
        renamingTab = t;
        // The buffer holds the name without ".htsl"; for example "quest.htsl" starts the edit as
        // "quest". Clearing newFilePrompt keeps the two text inputs from capturing keys at the
        // same time.
        renameBuffer = t.name.endsWith(".htsl") ? t.name.substring(0, t.name.length() - 5) : t.name;
        newFilePrompt = false;
    }

    private void commitTabRename() {
        // renamingTab is cleared before any early return, so an empty, invalid or unchanged name
        // still ends the inline edit and keeps the old name.
        Tab t = renamingTab;
        renamingTab = null;
        if (t == null) return;
        String base = sanitizeName(renameBuffer);
        if (base.isEmpty()) return;
        String next = base + ".htsl";
        if (next.equals(t.name)) return;
        if (t.relPath != null) {
            // A saved file is renamed on disk first with the bare name. The tab's name and path
            // change only when workspace.rename returns null.
            String err = workspace.rename(t.relPath, base);
            if (err != null) {
                showToast(err);
                return;
            }
            String dir = PanelWorkspace.parentOf(t.relPath);
            // The new path keeps the old folder; for example "npc/old.htsl" renamed to "guard"
            // becomes "npc/guard.htsl".
            t.relPath = dir.isEmpty() ? next : dir + "/" + next;
            t.name = next;
            showToast("Renamed to " + next);
        } else {
            // An unsaved tab has nothing on disk, so only its label changes. The name is used as
            // the file name at its first save.
            t.name = next;
        }
    }

    private void commitNewFile() {
        newFilePrompt = false;
        // If sanitizing leaves nothing, for example a name of only "/" characters, the tab falls
        // back to the next untitled-N name.
        String base = sanitizeName(newFileBuffer);
        createBlank(base.isEmpty() ? "untitled-" + untitledCounter++ + ".htsl" : base + ".htsl");
    }

    /** Strip a trailing .htsl and invalid-path characters from a user-typed file name. */
    private static String sanitizeName(String raw) {
        // Example: " Quest/One.HTSL " is stripped, the extension test is case-insensitive and
        // removes ".HTSL", and dropping '/' gives "QuestOne".
        String base = raw == null ? "" : raw.strip();
        if (base.toLowerCase().endsWith(".htsl")) base = base.substring(0, base.length() - 5);
        return base.replaceAll("[/\\\\:*?\"<>|]", "").strip();
    }

    private void closeTab(Tab tab) {
        // The replacement is the tab that slides into the closed one's index, or the new last tab.
        // For example, with A, B, C open and C active, closing C (i = 2) gives min(2, 1) = 1,
        // which is B.
        int i = tabs.indexOf(tab);
        tabs.remove(tab);
        // The index is read before removal so that the neighbouring tab can be chosen.
        if (active == tab) active = tabs.isEmpty() ? null : tabs.get(Math.min(i, tabs.size() - 1));
    }

    private int untitledCounter = 1;

    private void save() {
        Tab tab = active;
        // A clean tab with a path is skipped. An untitled tab is written even if empty and clean,
        // which gives it a file on disk.
        if (tab == null || (!tab.dirty() && tab.relPath != null)) return;
        try {
            if (tab.relPath == null) {
                // Untitled tabs are saved at the workspace root. If a file by that name exists,
                // the tab is renamed to untitled-N until a free name is found, so existing files
                // are not overwritten.
                Path target = PanelWorkspace.root().resolve(tab.name);
                while (Files.exists(target)) {
                    tab.name = "untitled-" + untitledCounter++ + ".htsl";
                    target = PanelWorkspace.root().resolve(tab.name);
                }
                tab.relPath = tab.name;
            }
            Path file = PanelWorkspace.root().resolve(tab.relPath);
            // Creates any missing folders for nested relative paths before the write.
            Files.createDirectories(file.getParent());
            Files.writeString(file, tab.content(), StandardCharsets.UTF_8);
            // saved is updated only after writeString returns. A failed write leaves the tab dirty
            // and jumps to the error toast.
            tab.saved = tab.content();
            // The rescan lets the + menu list a newly created file.
            workspace.rescan();
            showToast("Saved " + tab.name);
        } catch (Exception e) {
            showToast("save failed: " + e.getMessage());
        }
    }

    private void reset() {
        // Reverts the active tab to its last saved text. It does nothing when the tab is clean.
        Tab tab = active;
        if (tab != null && tab.dirty()) {
            tab.lines = new ArrayList<>(List.of(tab.saved.split("\n", -1)));
            if (tab.lines.isEmpty()) tab.lines.add("");
            // The saved text may have fewer or shorter lines than the edited buffer, so the caret
            // is clamped line first, then column.
            tab.caretLine = Math.min(tab.caretLine, tab.lines.size() - 1);
            tab.caretCol = Math.min(tab.caretCol, tab.lines.get(tab.caretLine).length());
            tab.clearSelection();
            closeCompletions();
            // Stop positions refer to the discarded text, so any session on this tab is ended.
            if (snippetTab == tab) endSnippetSession();
            showToast("Reverted changes");
        }
    }

    private void showToast(String message) {
        this.toastMessage = message;
        this.toastAt = System.nanoTime();
    }

    /**
     * Each call moves the value one step toward 1 while on is true and toward 0 otherwise. It must
     * be called every frame for the fade to progress.
     */
    private float anim(String key, boolean on) {
        return anims.computeIfAbsent(key, k -> new AnimatedFloat(0, 20)).approach(on ? 1 : 0);
    }

    /**
     * A half-open test: a point on the right or bottom edge falls outside, so adjacent rectangles
     * never both match.
     */
    private boolean over(float mx, float my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void hit(float x, float y, float w, float h, Runnable action) {
        hits.add(new Hit(x, y, w, h, action));
    }

    private boolean fullscreen() {
        return AnvilSettings.get().editorFullScreen;
    }

    private float originX() {
        // The sheet scales about the top-left corner: half this offset keeps it screen-centered.
        return (field_22789 / scale - width) / 2f;
    }

    private float originY() {
        // Centers vertically in the same way, using the fixed HEIGHT.
        return (field_22790 / scale - HEIGHT) / 2f;
    }
    private float codeX() {
        // Code text starts at 56 + 18 = 74 units from the sheet's left edge, before horizontal
        // scroll.
        return GUTTER_W + 18;
    }
    private float codeViewH() {
        // 720 - 54 - 40 - 33 - 28 = 565, which equals viewH in codeArea, so scrolling the caret
        // into view and the drawn view agree.
        return HEIGHT - TITLE_H - TABS_H - STATUS_H - 28;
    }

    private float codeViewW() {
        return width - GUTTER_W - 36; // minus the vertical scrollbar gutter
    }

    // The sheet is laid out at a fixed 1120 design width; in full screen the view scale replaces
    // the window scale, and the width grows to fill the window (so the sheet meets all edges).
    private float width = SHEET_W;

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float a) {
        class_310 mc = class_310.method_1551();
        // In full screen, scale is method_4502() / 720 and width is method_4486() / scale, so
        // originX() and originY() both come out 0. For example, 1080 gives scale 1.5.
        if (fullscreen()) {
            scale = mc.method_22683().method_4502() / HEIGHT;
            width = mc.method_22683().method_4486() / scale;
        } else {
            width = SHEET_W;
            // Windowed, the sheet fits 92% of the height and 94% of the width, whichever is
            // tighter. With method_4502() = 1080 and method_4486() = 1920 this is min(1.38, 1.61)
            // = 1.38.
            scale = Math.min(mc.method_22683().method_4502() * 0.92f / HEIGHT,
                mc.method_22683().method_4486() * 0.94f / width);
        }
        g.method_51448().pushMatrix();
        g.method_51448().scale(scale, scale);
        g.method_51448().translate(originX(), originY());
        // This is the inverse of the scale and translate above. The click and drag handlers repeat
        // the same formula, so all of them must change together.
        mouseXd = mouseX / scale - originX();
        mouseYd = mouseY / scale - originY();
        lastGraphics = g;
        drawSheet(g, mouseXd, mouseYd);
        g.method_51448().popMatrix();
    }

    private void drawSheet(class_332 g, float mx, float my) {
        // The clear comes first, so only widgets drawn this frame are clickable.
        hits.clear();
        if (!fullscreen()) {
            // Windowed, the Back button and shadow are drawn before the sheet background. Full
            // screen, the button is drawn after the title bar, which covers the corner.
            backButton(g, mx, my);
            Render2D.softShadow(g, 0, 0, width, HEIGHT, 16, 0.55f, 70, 24);
        }

        // Window background fills the design rect [0,0 width,720]; rounded windowed, square in full screen.
        float sheetR = fullscreen() ? 0 : 16;
        Render2D.roundedRectBorder(g, 0, 0, width, HEIGHT, sheetR, Render2D.white(0.08f), 0xFF191A1D);

        titleBar(g, mx, my);
        if (fullscreen()) backButton(g, mx, my);
        tabStrip(g, mx, my);
        if (active != null) codeArea(g, mx, my);
        else noTab(g, mx, my);
        statusBar(g, mx, my);
        // Overlays come after the base panels so they are drawn on top and their hits are scanned
        // first. The new-file modal is last among them, so it covers the + menu and context menu.
        if (plusOpen) plusMenu(g, mx, my);
        if (contextTab != null) tabContextMenu(g, mx, my);
        if (newFilePrompt) newFileModal(g, mx, my);
        // The popup appears only on the tab whose text produced the list.
        if (!completions.isEmpty() && active != null && completionTab == active) completionPopup(g, mx, my);
        // The picker needs a live session on the active tab. Switching tabs hides it without
        // ending the session.
        if (choiceOpen && snippetActive()) choicePicker(g, mx, my);
        toast(g);
    }

    /** Value picker for a live placeholder with choices — opens on arrival at the stop. */
    private void choicePicker(class_332 g, float mx, float my) {
        // Only the first 12 choices are shown. The width fits the widest of them plus 40, and is
        // at least 150.
        List<String> items = armedStop().choices;
        int visible = Math.min(items.size(), 12);
        float rowH = 27, pad = 4, w = 150;
        for (int i = 0; i < visible; i++) {
            w = Math.max(w, Render2D.textWidth(g, Face.SANS_13, items.get(i)) + 40);
        }
        float h = visible * rowH + pad * 2;
        // Anchored under the armed stop, it is kept at least 62 units from the left edge and 10
        // from the right. It flips above the line if it would reach within 37 units of the sheet's
        // bottom.
        float x = Math.max(62, Math.min(armedScreenX, width - 10 - w));
        float popY = armedScreenY + LINE_H + 3;
        if (popY + h > HEIGHT - 37) popY = armedScreenY - 3 - h;
        Render2D.softShadow(g, x, popY, w, h, 9, 0.55f, 30, 12);
        Render2D.roundedRectBorder(g, x, popY, w, h, 9, Render2D.white(0.10f), 0xFF212328);
        float iy = popY + pad;
        for (int i = 0; i < visible; i++) {
            String item = items.get(i);
            boolean sel = i == choiceIndex;
            boolean hov = over(mx, my, x + pad, iy, w - pad * 2, rowH);
            if (sel) Render2D.roundedRect(g, x + pad, iy, w - pad * 2, rowH, 5, Render2D.white(0.12f));
            else if (hov) Render2D.roundedRect(g, x + pad, iy, w - pad * 2, rowH, 5, Render2D.white(0.07f));
            Render2D.text(g, Face.SANS_13, item, x + 14, Face.SANS_13.centerY(iy, rowH), 0xFFCE9178);
            final int pick = i;
            // A click applies the value but stays on the stop. Only Tab in the key handler applies
            // the value and then advances.
            hit(x + pad, iy, w - pad * 2, rowH, () -> {
                choiceIndex = pick;
                applyChoice(items.get(pick));
            });
            iy += rowH;
        }
    }

    // ---- Autocompletion: HTSL snippets and %placeholders% ----
    private List<HtslSnippets.Item> completions = List.of();
    /**
     * Index into completions of the highlighted row. Arrow keys wrap it modulo the list size.
     */
    private int completionIndex;
    /** Column where the word being completed starts on the caret line. */
    private int completionWordStart = -1;
    /** Tab the completion list was computed for. */
    private Tab completionTab;
    /** Caret position on screen, set while drawing, for completion-popup anchoring. */
    private float caretScreenX, caretScreenY;
    /** Scroll-thumb geometry for drag hit-testing, set while drawing. */
    private float vThumbY, vThumbH, vTrackY, vTrackH, vScrollMax;
    private float hThumbX, hThumbW, hTrackX, hTrackW, hScrollMax;
    private boolean draggingVThumb, draggingHThumb;
    /**
     * Distance from the pointer to the thumb's leading edge when it was grabbed. Subtracting it
     * during drags keeps the thumb from jumping to the pointer.
     */
    private float thumbGrab;

    /** One armed live-placeholder stop: a region that tracks typing via {@link #shiftLaterStops}. */
    private static final class LiveStop {
        /**
         * Positions are char indices in the tab's lines. length is the stop's current text length
         * and grows or shrinks with typing. choices is null for free-text stops. pristine stays
         * true until the default text is first cleared.
         */
        int line, col, length;
        java.util.List<String> choices;
        boolean pristine = true;
    }

    /**
     * Kept in the snippet's own stop order; advanceStop moves through them by index.
     */
    private final java.util.List<LiveStop> snippetStops = new java.util.ArrayList<>();
    /**
     * -1 means no stop is armed. advanceStop moves it before checking bounds, so stepping past
     * either end ends the session.
     */
    private int snippetStopIndex = -1;
    /**
     * A session belongs to one tab. snippetActive() is false on other tabs, but the stops stay
     * until something ends the session.
     */
    private Tab snippetTab;
    private boolean choiceOpen;
    private int choiceIndex;
    /**
     * Set by codeArea while the armed stop is drawn. The choice picker uses them for its position
     * in the same frame.
     */
    private float armedScreenX, armedScreenY;

    /** Recompute the completion list for the word before the caret. */
    private void updateCompletions() {
        // Every field is reset first, so each early return leaves an empty list. Only tabs whose
        // name ends in .htsl get completions, and none appear while a placeholder session is
        // active.
        Tab t = active;
        completionTab = t;
        completions = List.of();
        completionIndex = 0;
        completionWordStart = -1;
        if (t == null || !t.name.endsWith(".htsl") || snippetActive()) return;
        String line = t.lines.get(t.caretLine);
        // Step 1: walk back over one dotted identifier (so "Group.lever" reads whole).
        int i = t.caretCol;
        // Example: on "set %player.na" with the caret at the end, the walk stops just after '%',
        // so the whole "player.na" is the query.
        while (i > 0 && (Character.isLetterOrDigit(line.charAt(i - 1)) || line.charAt(i - 1) == '_'
            || line.charAt(i - 1) == '.')) i--;
        // Live %placeholder% completion — only when this % opens one
        // (an even number of % before it on the line).
        if (i > 0 && line.charAt(i - 1) == '%' && opensPlaceholder(line, i - 1)) {
            java.util.List<HtslSnippets.Item> live =
                HousingPlaceholders.matching(line.substring(i, t.caretCol));
            if (!live.isEmpty()) {
                // Both lists are capped at 8 rows. The popup height is computed from the size of
                // the list.
                completions = live.size() > 8 ? live.subList(0, 8) : live;
                completionWordStart = i - 1; // replaces the opening % too
            }
            return;
        }
        // Step 2: back over the word chars the caret actually touches.
        i = t.caretCol;
        // Dots are not word characters in this second walk. On "Group.lev" the prefix is only
        // "lev".
        while (i > 0 && (Character.isLetterOrDigit(line.charAt(i - 1))
            || line.charAt(i - 1) == '_')) i--;
        // The caret is not right after a word character, for example after a space, so no popup
        // opens.
        if (i == t.caretCol) return;
        String prefix = line.substring(i, t.caretCol);
        java.util.List<HtslSnippets.Item> matched = HtslSnippets.matching(prefix);
        if (matched.isEmpty()) return;
        completions = matched.size() > 8 ? matched.subList(0, 8) : matched;
        completionWordStart = i;
    }

    /** True when an even number of % precede index — so line[index] opens a new placeholder. */
    private static boolean opensPlaceholder(String line, int index) {
        // Example: in "%a% %b" the % at index 4 has two before it, an even count, so it opens a
        // placeholder. The % at index 2 has one before it, so it closes one.
        int unclosed = 0;
        for (int n = 0; n < index; n++) if (line.charAt(n) == '%') unclosed++;
        return unclosed % 2 == 0;
    }

    private void closeCompletions() {
        // completionIndex and completionTab are left as they are; updateCompletions resets them
        // before the next list is used.
        completions = List.of();
        completionWordStart = -1;
    }

    private void completionPopup(class_332 g, float mx, float my) {
        // Each row needs room for its prefix, a gap and the preview. The width grows to the widest
        // row, from 190 up to 430, and longer previews are trimmed.
        float rowH = 30, pad = 4, w = 190;
        for (var item : completions) {
            float need = 14 + Render2D.textWidth(g, Face.MONO_SB_12, item.prefix()) + 10
                + Render2D.textWidth(g, Face.SANS_12, item.preview()) + 16;
            w = Math.max(w, Math.min(430, need));
        }
        float h = completions.size() * rowH + pad * 2;
        // Anchored under the caret recorded by codeArea, with the same clamping and flip-above
        // rule as the choice picker.
        float popX = Math.max(62, Math.min(caretScreenX, width - 10 - w));
        float popY = caretScreenY + LINE_H + 3;
        if (popY + h > HEIGHT - 37) popY = caretScreenY - 3 - h;
        Render2D.softShadow(g, popX, popY, w, h, 9, 0.55f, 30, 12);
        Render2D.roundedRectBorder(g, popX, popY, w, h, 9, Render2D.white(0.10f), 0xFF212328);
        float iy = popY + pad;
        for (int i = 0; i < completions.size(); i++) {
            var item = completions.get(i);
            boolean sel = i == completionIndex;
            boolean hov = over(mx, my, popX + pad, iy, w - pad * 2, rowH);
            if (sel) Render2D.roundedRect(g, popX + pad, iy, w - pad * 2, rowH, 5, Render2D.white(0.12f));
            else if (hov) Render2D.roundedRect(g, popX + pad, iy, w - pad * 2, rowH, 5, Render2D.white(0.07f));
            Render2D.text(g, Face.MONO_SB_12, item.prefix(), popX + 14, Face.MONO_SB_12.centerY(iy, rowH), 0xFFFF7BC4);
            float prefixW = Render2D.textWidth(g, Face.MONO_SB_12, item.prefix());
            String pv = Render2D.trim(g, Face.SANS_12, item.preview(), w - 14 - prefixW - 10 - 14);
            Render2D.text(g, Face.SANS_12, pv, popX + 14 + prefixW + 10, Face.SANS_12.centerY(iy, rowH), 0xFF8F9299);
            final int pick = i;
            hit(popX + pad, iy, w - pad * 2, rowH, () -> { completionIndex = pick; acceptCompletion(); });
            iy += rowH;
        }
    }

    private void acceptCompletion() {
        Tab t = active;
        // A stale popup, for example one with no word start, is closed instead of inserting
        // anything.
        if (t == null || completions.isEmpty() || completionWordStart < 0) {
            closeCompletions();
            return;
        }
        var item = completions.get(completionIndex);
        pushUndo(t, null); // discrete edit: always its own undo step
        t.clearSelection();
        // before keeps the text up to the word start, so the typed prefix (and an opening %) is
        // replaced. after keeps everything from the caret onward.
        String line = t.lines.get(t.caretLine);
        String before = line.substring(0, completionWordStart);
        String after = line.substring(t.caretCol);
        // The indent is the caret line's leading whitespace; for "    if" it is four spaces, which
        // continuation lines are given.
        String indent = line.substring(0, line.length() - line.stripLeading().length());
        java.util.List<String> snip = item.lines();
        int startLine = t.caretLine;
        if (snip.size() == 1) {
            t.lines.set(startLine, before + snip.get(0) + after);
        } else {
            // Multi-line snippet: first line splices at the caret, continuation lines re-apply the
            // current indent, trailing text joins the last line.
            t.lines.set(startLine, before + snip.get(0));
            for (int i = 1; i < snip.size(); i++) {
                t.lines.add(startLine + i, indent + snip.get(i));
            }
            int last = startLine + snip.size() - 1;
            // Text that was after the caret moves to the end of the last inserted line.
            t.lines.set(last, t.lines.get(last) + after);
        }
        // Copied now because closeCompletions resets completionWordStart to -1.
        int insertedFrom = completionWordStart;
        closeCompletions();
        // Arm the live stops: arrival at the first opens its choice picker.
        endSnippetSession();
        for (HtslSnippets.Stop stop : item.stops()) {
            LiveStop live = new LiveStop();
            live.line = startLine + stop.line();
            live.col = stop.line() == 0 ? insertedFrom + stop.col() : indent.length() + stop.col();
            live.length = stop.length();
            live.choices = stop.choices();
            snippetStops.add(live);
        }
        if (snippetStops.isEmpty()) {
            t.caretLine = startLine + snip.size() - 1;
            // With no stops, the caret lands at the end of the inserted text: the last line's
            // length minus the carried-over text.
            t.caretCol = t.lines.get(t.caretLine).length() - after.length();
        } else {
            snippetTab = t;
            // Starting at -1 lets advanceStop(1) arm stop 0 through the same path as Tab, which
            // places the caret and opens the picker if the stop has choices.
            snippetStopIndex = -1;
            advanceStop(1);
        }
        ensureCaretVisible();
    }

    /** A placeholder stop is armed and its session still belongs to the active tab. */
    private boolean snippetActive() {
        return snippetStopIndex >= 0 && snippetTab == active && !snippetStops.isEmpty();
    }

    private LiveStop armedStop() {
        // Precondition: snippetStopIndex is a valid index. The callers check snippetActive() first
        // or have just set the index.
        return snippetStops.get(snippetStopIndex);
    }

    private void endSnippetSession() {
        snippetStops.clear();
        snippetStopIndex = -1;
        snippetTab = null;
        choiceOpen = false;
    }

    /** Move to the next (+1) / previous (-1) stop, or finish; places the caret at the stop's start. */
    private void advanceStop(int direction) {
        // The picker is closed first so it never stays open on a stop it does not belong to.
        choiceOpen = false;
        snippetStopIndex += direction;
        if (snippetStopIndex < 0 || snippetStopIndex >= snippetStops.size()) {
            endSnippetSession();
            return;
        }
        LiveStop stop = armedStop();
        Tab t = active;
        // The stop's position is clamped in case lines shrank since it was armed.
        t.caretLine = Math.min(stop.line, t.lines.size() - 1);
        t.caretCol = Math.min(stop.col, t.lines.get(t.caretLine).length());
        // The picker opens only on arrival at an untouched choice stop. Returning to an edited one
        // leaves the typed text alone.
        if (stop.choices != null && stop.pristine) {
            choiceOpen = true;
            choiceIndex = 0;
        }
        ensureCaretVisible();
    }

    /** Shift the stops after the armed one on its line by {@code delta} after an edit. */
    private void shiftLaterStops(int delta) {
        // Only stops later on the armed stop's line move. The edits that call this never add or
        // remove lines, so stops on other lines keep valid positions.
        LiveStop armed = armedStop();
        for (LiveStop stop : snippetStops) {
            if (stop != armed && stop.line == armed.line && stop.col > armed.col) {
                stop.col += delta;
            }
        }
    }

    /** Delete the armed placeholder's current text (first typing keystroke wins). */
    private void clearArmedPlaceholder() {
        LiveStop armed = armedStop();
        Tab t = active;
        String line = t.lines.get(armed.line);
        // The end is clamped to the line; for example, col 4 and length 5 on a 7-char line give
        // end 7, so 3 chars are removed and later stops shift by -3.
        int end = Math.min(armed.col + armed.length, line.length());
        t.lines.set(armed.line, line.substring(0, armed.col) + line.substring(end));
        int removed = end - armed.col;
        armed.length = 0;
        armed.pristine = false;
        shiftLaterStops(-removed);
        t.caretLine = armed.line;
        t.caretCol = armed.col;
    }

    /** Replace the armed choice stop's current text with {@code value}. */
    private void applyChoice(String value) {
        // The default is cleared first, which shifts later stops back. Shifting by the value's
        // length after the insert leaves them moved by the net difference.
        clearArmedPlaceholder();
        LiveStop armed = armedStop();
        Tab t = active;
        String line = t.lines.get(armed.line);
        t.lines.set(armed.line, line.substring(0, armed.col) + value + line.substring(armed.col));
        armed.length = value.length();
        shiftLaterStops(value.length());
        t.caretCol = armed.col + value.length();
        choiceOpen = false;
    }

    private void backButton(class_332 g, float mx, float my) {
        // Full screen pins it to the screen corner (accounting for the centering offset);
        // windowed it sits 14px into the sheet.
        float x = fullscreen() ? 14 : -originX() + 14, y = fullscreen() ? 11 : -originY() + 14;
        String txt = "Back";
        // The width fits the label plus room for the chevron drawn at x + 12..17.
        float w = 16 + Render2D.textWidth(g, Face.SANS_MED_13, txt) + 18 + 12, h = 32;
        float hv = anim("ed.back", over(mx, my, x, y, w, h));
        Render2D.roundedRectBorder(g, x, y, w, h, 7, Render2D.white(0.09f), Render2D.white(0.06f + 0.05f * hv));
        int color = Render2D.lerpColor(0xFFC7C9CF, 0xFFF2F3F5, hv);
        Render2D.strokePolyline(g, new float[]{x + 17, y + 10.5f, x + 12, y + 16, x + 17, y + 21.5f}, false, 1.8f, color);
        Render2D.text(g, Face.SANS_MED_13, txt, x + 26, Face.SANS_MED_13.centerY(y, h), color);
        hit(x, y, w, h, this::goBackToMenu);
    }

    /** Whether "Back" also runs /menu after closing the editor. */
    public void setReturnToMenu(boolean returnToMenu) {
        this.returnToMenu = returnToMenu;
    }

    private void goBackToMenu() {
        class_310 mc = class_310.method_1551();
        // The screen is closed first. "menu" is then passed to method_45730 only when returnToMenu
        // is set and method_1562() is non-null.
        mc.method_1507(null);
        if (returnToMenu && mc.method_1562() != null) mc.method_1562().method_45730("menu");
    }

    private void titleBar(class_332 g, float mx, float my) {
        float windowed = fullscreen() ? 0 : 16;
        // Full screen the title bar starts past the Back button rather than colliding with it.
        // Windowed the sheet owns its corners, so the avatar keeps its fixed inset. The
        // Save/Reset controls chain off the right edge (below) so both modes keep the same
        // uniform right inset.
        float left = fullscreen() ? 108 : 16;
        Render2D.roundedRectPerCorner(g, 0, 0, width, TITLE_H, windowed, windowed, 0, 0, 0xFF141518);
        Render2D.rect(g, 0, TITLE_H, width, Render2D.hairline(g), Render2D.white(0.07f));

        Render2D.roundedRectBorder(g, left, 12, 30, 30, 8, Render2D.white(0.1f), 0xFF111214);
        PanelIcons.anvil(g, left + 6, 18, 0.79f, 1f, 0xFFF4F5F7);
        Render2D.text(g, Face.SANS_SB_14, "Editor", left + 30 + 11, Face.SANS_SB_14.centerY(12, 30), 0xFFF3F4F6);
        // The dirty state only changes how Save and Reset look. Their hits are always registered,
        // and save() and reset() make their own checks.
        boolean dirty = active != null && active.dirty();
        if (active != null) {
            String label = "\u2014 " + active.name + (dirty ? " \u2022" : "");
            Render2D.text(g, Face.SANS_13, label, left + 30 + 11 + 52, Face.SANS_13.centerY(12, 30), 0xFF6F727A);
        }

        // From the right edge inward: [Save changes] [Reset changes] [ Test compile ].
        String saveTxt = "Save changes";
        float saveW = Render2D.textWidth(g, Face.SANS_SB_13, saveTxt) + 28;
        // Save is anchored 16 units from the right edge. Reset and Test compile are placed
        // leftward from it with 8-unit gaps.
        float saveX = width - 16 - saveW, y = 11, h = 32;
        float hs = anim("ed.save", over(mx, my, saveX, y, saveW, h) && dirty);
        int saveBg = dirty ? Render2D.lerpColor(0xFFE7E8EA, 0xFFFFFFFF, hs) : Render2D.white(0.09f);
        int saveFg = dirty ? 0xFF16171A : 0xFF6F727A;
        Render2D.roundedRect(g, saveX, y, saveW, h, 7, saveBg);
        Render2D.text(g, Face.SANS_SB_13, saveTxt, saveX + 14, Face.SANS_SB_13.centerY(y, h), saveFg);
        hit(saveX, y, saveW, h, this::save);

        String resetTxt = "Reset changes";
        float resetW = Render2D.textWidth(g, Face.SANS_MED_13, resetTxt) + 26 + 18;
        // Reset's position is needed before Test compile can be placed, but Reset is drawn after
        // it.
        float resetX = saveX - 8 - resetW;

        // Test compile — runs the compile tester on the active file and toasts the result.
        // Placed to the left of Reset changes; grey + disabled with no tab.
        String testTxt = "Test compile";
        float testW = Render2D.textWidth(g, Face.SANS_MED_13, testTxt) + 28;
        float testX = resetX - 8 - testW;
        boolean canTest = active != null;
        float ht = anim("ed.test", over(mx, my, testX, y, testW, h) && canTest);
        Render2D.roundedRectBorder(g, testX, y, testW, h, 7,
            Render2D.white(0.10f * (canTest ? 1f : 0.55f)),
            Render2D.white((0.05f + 0.05f * ht) * (canTest ? 1f : 0.55f)));
        Render2D.text(g, Face.SANS_MED_13, testTxt, testX + 14, Face.SANS_MED_13.centerY(y, h),
            canTest ? 0xFFE6E7EA : 0xFF6F727A);
        // The hit is registered even with no tab open; testCompile returns early when active is
        // null.
        hit(testX, y, testW, h, this::testCompile);
        float hr = anim("ed.reset", over(mx, my, resetX, y, resetW, h) && dirty);
        int resetBg = Render2D.white((0.05f + 0.05f * hr) * (dirty ? 1f : 0.55f));
        Render2D.roundedRectBorder(g, resetX, y, resetW, h, 7, Render2D.white(0.10f * (dirty ? 1f : 0.55f)), resetBg);
        int resetFg = dirty ? 0xFFE6E7EA : 0xFF6F727A;
        PanelIcons.refresh(g, resetX + 15, y + h / 2f, 5.5f, -0.25f, resetFg);
        Render2D.text(g, Face.SANS_MED_13, resetTxt, resetX + 26, Face.SANS_MED_13.centerY(y, h), resetFg);
        hit(resetX, y, resetW, h, this::reset);
    }

    private void tabStrip(class_332 g, float mx, float my) {
        tabRects.clear();
        float y = TITLE_H;
        Render2D.rect(g, 0, y, width, TABS_H, 0xFF101113);
        Render2D.rect(g, 0, y + TABS_H, width, Render2D.hairline(g), Render2D.white(0.07f));
        float plusW = 40, viewW = width - plusW;
        // The strip is laid out from an immutable snapshot of the tab list.
        List<Tab> shown = List.copyOf(tabs);
        // Each tab sizes to its name, clamped to 132..220.
        float[] widths = new float[shown.size()];
        float total = 0;
        for (int i = 0; i < shown.size(); i++) {
            float nameW = Render2D.textWidth(g, Face.SANS_13, shown.get(i).name);
            // Example: a 60-unit name needs 42 + 60 + 9 + 18 + 13 = 142, which is within range. A
            // 10-unit name needs 92 and is raised to 132.
            widths[i] = Math.max(132, Math.min(220, 42 + nameW + 9 + 18 + 13));
            total += widths[i];
        }
        // maxScroll is 0 when every tab fits beside the + button.
        float maxScroll = Math.max(0, total - viewW);
        // Keep the active tab in view whenever the active selection changes.
        if (active != lastActiveTab) {
            lastActiveTab = active;
            float ideal = 0;
            for (int index = 0; index < shown.size(); index++) {
                // ideal is the sum of the widths of the tabs before the active one. The scroll
                // moves only enough to bring the active tab's left or right edge into view.
                if (shown.get(index) == active) {
                    if (ideal < tabScrollX) tabScrollX = ideal;
                    else if (ideal + widths[index] > tabScrollX + viewW) tabScrollX = ideal + widths[index] - viewW;
                    break;
                }
                ideal += widths[index];
            }
        }
        // The clamp runs every frame, which also corrects wheel panning that overshoots either
        // end.
        tabScrollX = Math.max(0, Math.min(maxScroll, tabScrollX));
        // Clip tabs to the left of the + button so a partially-scrolled tab never overlaps the button.
        Render2D.pushScissor(g, 0, y, viewW, TABS_H + 1);
        float x = -tabScrollX;
        for (int i = 0; i < shown.size(); i++) {
            Tab t = shown.get(i);
            float tw = widths[i];
            float left = x, right = x + tw;
            x += tw;
            // Off-screen tabs are skipped and register no hits, but their widths were already
            // added to x.
            if (right <= 0 || left >= viewW) continue; // fully off-screen
            boolean active = t == this.active;
            if (active) {
                Render2D.rect(g, left, y, tw, TABS_H, 0xFF191A1D);
                Render2D.rect(g, left, y, tw, 2, 0xFFE7E8EA);
            }
            Render2D.rect(g, left + tw, y + 8, Render2D.hairline(g), 24, Render2D.white(0.06f));
            Render2D.text(g, Face.MONO_SB_12, "</>", left + 13, Face.MONO_SB_12.centerY(y, TABS_H), AnvilPalette.htsl());
            // The label starts after the icon; the close box is 18 units wide with a 13-unit right
            // margin, and the label may use the space up to 9 units before it.
            float tx = left + 13 + 20 + 9, close = left + tw - 13 - 18, cy = y + 11;
            float labelMaxW = close - tx - 9;
            if (t == renamingTab) {
                String edit = Render2D.trim(g, Face.SANS_13, renameBuffer, labelMaxW - 4);
                Render2D.text(g, Face.SANS_13, edit, tx, Face.SANS_13.centerY(y, TABS_H), 0xFFFFFFFF);
                // Blinks every 500 ms: nanoTime divided by 5e8 alternates between even and odd.
                if ((System.nanoTime() / 500_000_000L) % 2 == 0) {
                    float caretX = tx + Render2D.textWidth(g, Face.SANS_13, edit) + 1;
                    Render2D.rect(g, caretX, y + 11, 1.4f, 18, 0xFFFFFFFF);
                }
            } else {
                String label = Render2D.trim(g, Face.SANS_13, t.name, labelMaxW);
                Render2D.text(g, Face.SANS_13, label, tx, Face.SANS_13.centerY(y, TABS_H),
                    active ? 0xFFF2F3F5 : 0xFF9A9DA4);
            }
            // Double-click rename region covers the label, clipped to the visible strip.
            float headX = Math.max(tx, 0), headW = Math.min(tx + labelMaxW, viewW) - headX;
            if (headW > 0) tabRects.add(new TabRect(t, headX, y, headW, TABS_H));

            // The pointer must also be within [0, viewW) horizontally, so the part of a close box
            // hidden under the + button does not react.
            boolean closeShown = over(mx, my, close, cy, 18, 18) && mx < viewW && mx >= 0;
            if (closeShown) Render2D.roundedRect(g, close, cy, 18, 18, 5, Render2D.white(0.12f));
            // Unsaved tabs show a dot in place of the close cross until hovered.
            if (t.dirty() && !closeShown) {
                Render2D.circle(g, close + 9, cy + 9, 3.5f, 0xFFD7D9DF);
            } else {
                int xc = closeShown ? 0xFFF2F3F5 : 0xFF8F9299;
                Render2D.strokePolyline(g, new float[]{close + 5.5f, cy + 5.5f, close + 12.5f, cy + 12.5f}, false, 1.6f, xc);
                Render2D.strokePolyline(g, new float[]{close + 12.5f, cy + 5.5f, close + 5.5f, cy + 12.5f}, false, 1.6f, xc);
            }
            final Tab tab = t;
            // The close hit and the body hit are clipped to [0, viewW], so clicks on the + button
            // never reach a partly hidden tab.
            float closeX = Math.max(close, 0), closeW = Math.min(close + 18, viewW) - closeX;
            if (closeW > 0) hit(closeX, cy, closeW, 18, () -> closeTab(tab));
            // The body ends 4 units before the close box (right - 13 - 18 - 4), so the two hits
            // never overlap.
            float bodyX = Math.max(left, 0), bodyW = Math.min(right - 13 - 18 - 4, viewW) - bodyX;
            if (bodyW > 0) hit(bodyX, y, bodyW, TABS_H, () -> this.active = tab);
        }
        Render2D.popScissor(g);
        // Thin scrollbar along the strip's bottom edge when the tabs overflow.
        if (maxScroll > 0) {
            // Example: a total of 2000 in a viewW of 1080 gives trackW 1072 and thumbW 1072 * 1080
            // / 2000 ≈ 579.
            float trackW = viewW - 8, thumbW = Math.max(30, trackW * viewW / total);
            float thumbX = 4 + (trackW - thumbW) * (tabScrollX / maxScroll);
            Render2D.rect(g, thumbX, y + TABS_H - 2.5f, thumbW, 2, Render2D.white(0.18f));
        }
        // Sticky + button (stays at the right edge, outside the clip / scroll region).
        float px = width - plusW;
        Render2D.rect(g, px, y, plusW, TABS_H, 0xFF101113);
        Render2D.rect(g, px, y + 8, Render2D.hairline(g), 24, Render2D.white(0.08f));
        float hp = anim("ed.plus", over(mx, my, px, y, plusW, TABS_H));
        if (hp > 0.01f) Render2D.rect(g, px, y, plusW, TABS_H, Render2D.white(0.06f * hp));
        int plusColor = Render2D.lerpColor(0xFFA9ABB2, 0xFFF2F3F5, hp);
        Render2D.strokePolyline(g, new float[]{px + 20, y + 13, px + 20, y + 27}, false, 1.8f, plusColor);
        Render2D.strokePolyline(g, new float[]{px + 13, y + 20, px + 27, y + 20}, false, 1.8f, plusColor);
        // Each toggle clears the query and its select-all flag, so the menu always opens with an
        // empty search.
        hit(px, y, plusW, TABS_H, () -> {
            plusOpen = !plusOpen;
            plusSearch = "";
            plusSearchSelected = false;
        });
    }

    private float charW(class_332 g) {
        // Width of "0" in the monospaced face. codeArea uses it to size a zero-length placeholder
        // overlay.
        return Render2D.textWidth(g, Face.MONO_13, "0");
    }

    private float advanceTo(class_332 g, String line, int col) {
        // Measures the prefix up to col, which is clamped to the line length. The lookup is keyed
        // by prefix text only, which is valid because every measurement uses Face.MONO_13.
        if (col <= 0) return 0;
        String prefix = line.substring(0, Math.min(col, line.length()));
        Float hit = lineWidthCache.get(prefix);
        if (hit == null) {
            hit = Render2D.textWidth(g, Face.MONO_13, prefix);
            lineWidthCache.put(prefix, hit);
        }
        return hit;
    }

    private final java.util.LinkedHashMap<String, Float> lineWidthCache =
        new java.util.LinkedHashMap<java.lang.String, java.lang.Float>(256, 0.75f, true) {
            // LRU eviction beyond 2048 cached prefixes.
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<java.lang.String, java.lang.Float> eldest) {
                return size() > 2048;
            }
        };

    /** Step one code point forward (dir = +1) or back (dir = -1) from a char-index column. */
    private static int stepCodePoint(String line, int col, int dir) {
        try {
            // offsetByCodePoints throws at either end of the line or for an out-of-range col. The
            // fallback then clamps col + dir to [0, length].
            return line.offsetByCodePoints(col, dir);
        } catch (IndexOutOfBoundsException e) {
            return Math.max(0, Math.min(line.length(), col + dir));
        }
    }

    /** Column whose caret position is nearest {@code xRel} (x relative to the code's left edge, scroll applied). */
    private int columnAt(class_332 g, String line, float xRel) {
        if (xRel <= 0) return 0;
        float prev = 0;
        // Walks code-point boundaries and returns the nearer of the two around xRel. Example: with
        // 8-unit chars and xRel 13, the boundaries are at 8 and 16, 13 is 3 from 16 and 5 from 8,
        // so the result is col 2.
        for (int col = 0; col < line.length(); col = line.offsetByCodePoints(col, 1)) {
            int next = line.offsetByCodePoints(col, 1);
            float w = advanceTo(g, line, next);
            if (w >= xRel) return (xRel - prev) < (w - xRel) ? col : next;
            prev = w;
        }
        // A point past the end of the text puts the caret at the end of the line.
        return line.length();
    }

    /** A line-independent selection range, ordered start-before-end. */
    private record Range(int startLine, int startCol, int endLine, int endCol) {}

    private Range selection(Tab t) {
        if (!t.hasSelection()) return null;
        // The caret comes first when it is above the anchor, or on the same line to its left.
        // Range always runs from start to end in document order.
        boolean caretFirst = t.anchorLine > t.caretLine
            || (t.anchorLine == t.caretLine && t.anchorCol > t.caretCol);
        return caretFirst
            ? new Range(t.caretLine, t.caretCol, t.anchorLine, t.anchorCol)
            : new Range(t.anchorLine, t.anchorCol, t.caretLine, t.caretCol);
    }

    private String selectedText(Tab t) {
        Range r = selection(t);
        if (r == null) return "";
        if (r.startLine == r.endLine)
            return t.lines.get(r.startLine).substring(r.startCol, r.endCol);
        // A multi-line selection joins the tail of the first line, any whole lines in between, and
        // the head of the last line, with "\n".
        StringBuilder out = new StringBuilder(t.lines.get(r.startLine).substring(r.startCol));
        for (int i = r.startLine + 1; i < r.endLine; i++) out.append('\n').append(t.lines.get(i));
        out.append('\n').append(t.lines.get(r.endLine).substring(0, r.endCol));
        return out.toString();
    }

    /** Delete the selection; the caret lands at its start. False if nothing was selected. */
    private boolean deleteSelection(Tab t) {
        Range r = selection(t);
        if (r == null) return false;
        String head = t.lines.get(r.startLine).substring(0, r.startCol);
        String tail = t.lines.get(r.endLine).substring(r.endCol);
        // Lines are removed from the bottom up so that the remaining indexes stay valid. Then the
        // head and tail are joined onto the start line.
        for (int i = r.endLine; i > r.startLine; i--) t.lines.remove(i);
        t.lines.set(r.startLine, head + tail);
        t.caretLine = r.startLine;
        t.caretCol = r.startCol;
        t.clearSelection();
        return true;
    }

    /** Snapshot before a mutation. A non-null {@code kind} coalesces consecutive keystrokes
     * of that kind; null (paste/Enter) is always its own undo step. */
    private void pushUndo(Tab t, String kind) {
        long now = System.nanoTime();
        // Example: typing "abc" with less than 0.8 s between keys only refreshes undoAt after the
        // first snapshot, so one undo removes all three characters. A longer pause, or a different
        // kind, takes a new snapshot.
        if (kind != null && kind.equals(t.undoKey) && now - t.undoAt < 800_000_000L
            && !t.undo.isEmpty()) {
            t.undoAt = now;
            return;
        }
        t.undoKey = kind;
        t.undoAt = now;
        t.undo.push(new UndoState(new java.util.ArrayList<>(t.lines), t.caretLine, t.caretCol));
        while (t.undo.size() > 200) t.undo.removeLast();
    }

    private void undo(Tab t) {
        // poll takes the newest snapshot. There is no redo stack, so the state being replaced is
        // discarded.
        UndoState s = t.undo.poll();
        if (s == null) return;
        // Clearing undoKey makes the next keystroke start a fresh step rather than merge into a
        // restored one.
        t.undoKey = null;
        t.lines = new ArrayList<>(s.lines());
        t.caretLine = Math.min(s.caretLine(), t.lines.size() - 1);
        t.caretCol = Math.min(s.caretCol(), t.lines.get(t.caretLine).length());
        t.clearSelection();
        // Stop positions and completion anchors refer to the replaced text, so both are dropped.
        endSnippetSession();
        closeCompletions();
        ensureCaretVisible();
    }

    private void codeArea(class_332 g, float mx, float my) {
        Tab t = active;
        float top = TITLE_H + TABS_H, h = HEIGHT - top - STATUS_H;
        Render2D.rect(g, 0, top, GUTTER_W, h, 0xFF161719);
        Render2D.rect(g, GUTTER_W, top, Render2D.hairline(g), h, Render2D.white(0.05f));

        float cw = charW(g);
        float viewH = (h - 28), totalH = t.lines.size() * LINE_H;
        float maxW = 0;
        // The widest line sets the horizontal scroll range. Every line is measured each frame,
        // helped by the prefix cache.
        for (String line : t.lines) maxW = Math.max(maxW, advanceTo(g, line, line.length()));
        // Scroll values are clamped here, after wheel, drag or ensureCaretVisible changes, so
        // content never scrolls past its end.
        t.scrollY = Math.max(0, Math.min(t.scrollY, Math.max(0, totalH - viewH)));
        t.scrollX = Math.max(0, Math.min(t.scrollX, Math.max(0, maxW - codeViewW())));

        Render2D.pushScissor(g, 0, top + 1, GUTTER_W, h - 2);
        // Only the visible lines are drawn. Example: scrollY 210 gives first = 10 and last = (210
        // + 565 + 21) / 21 ≈ 37.9, so 37, capped at the last line.
        int first = Math.max(0, (int) (t.scrollY / LINE_H));
        int last = Math.min(t.lines.size() - 1, (int) ((t.scrollY + viewH + LINE_H) / LINE_H));
        for (int i = first; i <= last; i++) {
            String num = String.valueOf(i + 1);
            float nx = GUTTER_W - 12 - Render2D.textWidth(g, Face.MONO_13, num);
            float lineTop = top + CODE_PAD_Y + i * LINE_H - t.scrollY;
            Render2D.text(g, Face.MONO_13, num, nx, lineTop + 4 - 2, 0xFF4B4E56);
        }
        Render2D.popScissor(g);

        Render2D.pushScissor(g, GUTTER_W + 1, top + 1, width - GUTTER_W - 2, h - 2);
        Range sel = selection(t);
        for (int i = first; i <= last; i++) {
            String line = t.lines.get(i);
            float lineTop = top + CODE_PAD_Y + i * LINE_H - t.scrollY;
            // Selection highlight under the text, clipped to this line's span.
            if (sel != null && i >= sel.startLine() && i <= sel.endLine()) {
                // Inner lines of the selection highlight their full text. The first and last lines
                // start or stop at the selection columns.
                int c0 = i == sel.startLine() ? sel.startCol() : 0;
                int c1 = i == sel.endLine() ? sel.endCol() : line.length();
                float sx = codeX() - t.scrollX + advanceTo(g, line, c0);
                // The highlight is at least 3 units wide, so empty lines inside a selection still
                // show.
                float sw = Math.max(3, advanceTo(g, line, c1) - advanceTo(g, line, c0));
                Render2D.rect(g, sx, lineTop + 1, sw, 19, 0x59788CAA);
            }
            float tx = codeX() - t.scrollX;
            // Each colored run is drawn where the previous one ended, so the runs' text must join
            // back into the full line.
            for (HtslSyntax.Run run : HtslSyntax.tokenize(line)) {
                Render2D.text(g, Face.MONO_13, run.text(), tx, lineTop + 4 - 2, run.color());
                tx += Render2D.textWidth(g, Face.MONO_13, run.text());
            }
        }
        // Armed placeholder stop: translucent overlay spanning its text.
        if (snippetActive()) {
            LiveStop armed = armedStop();
            // The armed line is clamped in case the buffer shrank since the stop was armed.
            String line = t.lines.get(Math.min(armed.line, t.lines.size() - 1));
            float armedX = codeX() - t.scrollX + advanceTo(g, line, armed.col);
            float sy = top + CODE_PAD_Y + armed.line * LINE_H - t.scrollY;
            // A stop emptied by typing still shows an overlay at least 0.6 character widths wide.
            float aw = Math.max(cw * 0.6f, advanceTo(g, line,
                Math.min(armed.col + armed.length, line.length())) - advanceTo(g, line, armed.col));
            Render2D.roundedRect(g, armedX - 2, sy + 1, aw + 4, 19, 4, Render2D.white(0.10f));
            armedScreenX = armedX;
            armedScreenY = sy;
        }
        // Caret (blinking) at (caretLine, caretCol) in the scrolled view.
        caretScreenX = codeX() - t.scrollX + advanceTo(g, t.lines.get(t.caretLine), t.caretCol);
        caretScreenY = top + CODE_PAD_Y + t.caretLine * LINE_H - t.scrollY;
        if ((System.nanoTime() / 500_000_000L) % 2 == 0)
            Render2D.rect(g, caretScreenX, caretScreenY + 2, 1.6f, LINE_H - 4, 0xFFE7E8EA);
        Render2D.popScissor(g);

        // Vertical scrollbar (11px gutter at the right).
        vScrollMax = 0;
        if (totalH > viewH) {
            // Example: 100 lines give totalH 2100. With h 593 and viewH 565 the track is 587, so
            // the thumb is max(28, 587 * 565 / 2100) ≈ 158 units tall.
            float vh = h - 6, thumbH = Math.max(28, vh * viewH / totalH);
            float ty = top + 3 + (vh - thumbH) * (t.scrollY / (totalH - viewH));
            vTrackY = top + 3;
            vTrackH = vh;
            vThumbY = ty;
            vThumbH = thumbH;
            vScrollMax = totalH - viewH;
            Render2D.roundedRect(g, width - 9, ty, 6, thumbH, 3, Render2D.white(draggingVThumb ? 0.24f : 0.13f));
        }
        hScrollMax = 0;
        if (maxW > codeViewW()) {
            // Horizontal counterpart: the thumb runs along the code area's bottom edge and is
            // proportional to codeViewW() over the widest line.
            float hwd = width - GUTTER_W - 6, thumbW = Math.max(28, hwd * codeViewW() / maxW);
            float tx = GUTTER_W + 3 + (hwd - thumbW) * (t.scrollX / (maxW - codeViewW()));
            hTrackX = GUTTER_W + 3;
            hTrackW = hwd;
            hThumbX = tx;
            hThumbW = thumbW;
            hScrollMax = maxW - codeViewW();
            Render2D.roundedRect(g, tx, HEIGHT - STATUS_H - 9, thumbW, 6, 3, Render2D.white(draggingHThumb ? 0.24f : 0.13f));
        }
        // Click-drag selection: shift-click (or this drag) keeps the anchor.
        hit(GUTTER_W, top, width - GUTTER_W, h, () -> {
            closeCompletions();
            boolean extend = class_3675.method_15987(
                    class_310.method_1551().method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || class_3675.method_15987(
                    class_310.method_1551().method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT);
            // Live placeholder stops work like a placeholder's selected text: any caret move that
            // leaves the armed stop's region dismisses the session.
            int beforeLine = t.caretLine, beforeCol = t.caretCol;
            placeCaretAt(t, mouseXd, mouseYd);
            if (extend) {
                // If an anchor already exists, shift-click keeps it and only moves the caret.
                if (t.anchorLine < 0) {
                    t.anchorLine = beforeLine;
                    t.anchorCol = beforeCol;
                }
            } else {
                // A plain click anchors at the new caret and starts drag selection. The release
                // handler drops the anchor if the mouse never moved.
                t.anchorLine = t.caretLine;
                t.anchorCol = t.caretCol;
                dragSelecting = true;
            }
            if (snippetActive()) {
                LiveStop armed = armedStop();
                // Both ends of the stop count as inside, so clicking just after the stop's text
                // keeps the session.
                boolean inside = t.caretLine == armed.line
                    && t.caretCol >= armed.col
                    && t.caretCol <= armed.col + armed.length;
                if (!inside) endSnippetSession();
            }
        });
    }

    /** Move the caret to the text position under (mx, my) in sheet coordinates. */
    private void placeCaretAt(Tab t, float mx, float my) {
        float top = TITLE_H + TABS_H;
        int line = (int) ((my - top - CODE_PAD_Y + t.scrollY) / LINE_H);
        line = Math.max(0, Math.min(t.lines.size() - 1, line));
        t.caretLine = line;
        t.caretCol = columnAt(lastGraphics, t.lines.get(line), mx - codeX() + t.scrollX);
    }

    private void noTab(class_332 g, float mx, float my) {
        // Shown in place of the code area when no tab is open. The New file button goes through
        // newBlank, so the name prompt setting applies here too.
        float top = TITLE_H + TABS_H, h = HEIGHT - top - STATUS_H;
        float cx = width / 2, cy = top + h / 2;
        PanelIcons.anvil(g, cx - 26, cy - 60, 2.1666667f, 2.0f, 0xFF42454D);
        String msg = "No file open";
        float mw = Render2D.textWidth(g, Face.SANS_15, msg);
        Render2D.text(g, Face.SANS_15, msg, cx - mw / 2, cy + 8, 0xFF8F9299);
        String txt = "New file";
        float w = Render2D.textWidth(g, Face.SANS_SB_13, txt) + 32;
        float x = cx - w / 2, y2 = cy + 8 + 15 + 16;
        float hv = anim("ed.newfile", over(mx, my, x, y2, w, 34));
        Render2D.roundedRect(g, x, y2, w, 34, 7, Render2D.lerpColor(0xFFE7E8EA, 0xFFFFFFFF, hv));
        Render2D.text(g, Face.SANS_SB_13, txt, x + 16, Face.SANS_SB_13.centerY(y2, 34), 0xFF16171A);
        hit(x, y2, w, 34, this::newBlank);
    }

    private void statusBar(class_332 g, float mx, float my) {
        float y = HEIGHT - STATUS_H;
        float windowed = fullscreen() ? 0 : 16;
        Render2D.roundedRectPerCorner(g, 0, y, width, STATUS_H, 0, 0, windowed, windowed, 0xFF141518);
        Render2D.rect(g, 0, y, width, Render2D.hairline(g), Render2D.white(0.07f));
        // The status text comes from the active tab's dirty state.
        String status = active == null ? "No file" : active.dirty() ? "Unsaved changes" : "All changes saved";
        float textY = Face.MONO_12.centerY(y, STATUS_H);
        Render2D.text(g, Face.MONO_12, status, 16, textY, 0xFF75787F);

        // Right cluster drawn right-to-left from the inset; document height = lines.size.
        String right = "HTSL";
        float rw = Render2D.textWidth(g, Face.MONO_12, right);
        float x = width - 16 - rw;
        Render2D.text(g, Face.MONO_12, right, x, textY, 0xFFA9ABB2);
        // Tab-width indicator — click cycles 2 ↔ 4 spaces and saves immediately.
        String spaces = "Spaces: " + AnvilSettings.get().editorTabWidth;
        float spacesW = Render2D.textWidth(g, Face.MONO_12, spaces);
        x -= 16 + spacesW;
        boolean hv = over(mx, my, x - 4, y, spacesW + 8, STATUS_H);
        Render2D.text(g, Face.MONO_12, spaces, x, textY, hv ? 0xFFE7E8EA : 0xFF75787F);
        hit(x - 4, y, spacesW + 8, STATUS_H, () -> {
            var settings = AnvilSettings.get();
            // The setting cycles between 2 and 4 and is saved at once. Any value other than 2, for
            // example 3, becomes 2.
            settings.editorTabWidth = settings.editorTabWidth == 2 ? 4 : 2;
            settings.save();
        });
        // Shows the active tab's line count, or 0 with no tab; it does not show the caret line.
        String ln = "Ln " + (active == null ? 0 : active.lines.size());
        float lw = Render2D.textWidth(g, Face.MONO_12, ln);
        x -= 16 + lw;
        Render2D.text(g, Face.MONO_12, ln, x, textY, 0xFF75787F);
    }

    private void tabContextMenu(class_332 g, float mx, float my) {
        Tab t = contextTab; // non-null (caller checked)
        // Three rows plus a separator: 8 + 96 + 9 = 113 units tall.
        float W = 150, rowH = 32, pad = 4, sepH = 9, h = pad * 2 + rowH * 3 + sepH;
        // x is kept 6 units inside both sides of the sheet, and y is kept 37 units above its
        // bottom.
        float x = Math.max(6, Math.min(contextTabMenuX, width - 6 - W));
        float y = Math.min(contextTabMenuY, HEIGHT - 37 - h);
        Render2D.softShadow(g, x, y, W, h, 9, 0.55f, 32, 12);
        Render2D.roundedRectBorder(g, x, y, W, h, 9, Render2D.white(0.10f), 0xFF212328);
        float iy = y + pad;
        // Each action clears contextTab first, so the menu closes whichever path the action takes.
        iy = tabMenuItem(g, x, iy, W, rowH, "Rename", false, mx, my,
            () -> { this.contextTab = null; startTabRename(t); });
        iy = tabMenuItem(g, x, iy, W, rowH, "Duplicate", false, mx, my, () -> {
            this.contextTab = null;
            // Only saved files can be duplicated on disk.
            if (t.relPath == null) { showToast("Save the file first"); return; }
            String err = workspace.duplicate(t.relPath);
            showToast(err != null ? err : "Duplicated " + t.name);
        });
        Render2D.rect(g, x + 10, iy + 4, W - 20, 1, Render2D.white(0.09f));
        iy += sepH;
        tabMenuItem(g, x, iy, W, rowH, "Delete", true, mx, my, () -> {
            this.contextTab = null;
            // Unsaved/untitled tab: just close it. Saved file: delete from disk + close.
            if (t.relPath == null) { closeTab(t); showToast("Closed unsaved tab"); return; }
            String err = workspace.delete(t.relPath);
            // If the delete fails, the tab stays open and the error is shown.
            if (err != null) { showToast(err); return; }
            closeTab(t);
            showToast("Deleted " + t.name);
        });
    }

    /** One tab-context-menu row; returns the next y. {@code danger} = Delete's red text and hover. */
    private float tabMenuItem(class_332 g, float x, float iy, float W, float rowH, String label,
                              boolean danger, float mx, float my, Runnable action) {
        // The row's highlight and hit cover the row inset 4 units on each side. The caller chains
        // rows through the returned y.
        boolean hover = over(mx, my, x + 4, iy, W - 8, rowH);
        int color = danger ? 0xFFE5837A : 0xFFDCDDE0;
        if (hover) {
            if (danger) {
                Render2D.roundedRect(g, x + 4, iy, W - 8, rowH, 5, Render2D.alpha(0xBD413F, 0.9f));
                color = 0xFFFFFFFF;
            } else {
                Render2D.roundedRect(g, x + 4, iy, W - 8, rowH, 5, Render2D.white(0.08f));
            }
        }
        Render2D.text(g, Face.SANS_14, label, x + 4 + 12, Face.SANS_14.centerY(iy, rowH), color);
        hit(x + 4, iy, W - 8, rowH, action);
        return iy + rowH;
    }

    private void plusMenu(class_332 g, float mx, float my) {
        float W = 270, x = width - 6 - W, y = TITLE_H + TABS_H + 4;
        String q = plusSearch.strip();
        // A query filters out files for which FuzzySearch.best returns Integer.MAX_VALUE. The rest
        // are sorted by ascending score, and at most 9 are shown.
        Stream<PanelWorkspace.File> found = workspace.allFiles().stream()
            .filter(f -> f.ext().equals("htsl"))
            .filter(f -> q.isEmpty() || FuzzySearch.best(q, f.name(), f.id()) != Integer.MAX_VALUE);
        if (!q.isEmpty()) {
            found = found.sorted(Comparator.comparingInt(f -> FuzzySearch.best(q, f.name(), f.id())));
        }
        java.util.List<PanelWorkspace.File> matches = found.limit(9).toList();
        // rows: [pad5][new row][pad5] sep [header22][search][pad6] then the results
        float rowH = 34, searchH = 32;
        // Example: 3 matches give 5 + 34 + 5 + 1 + 6 + 22 + 32 + 6 + 96 + 7 = 214. With no
        // matches, one row is kept for "No files match."
        float H = 5 + rowH + 5 + 1 + 6 + 22 + searchH + 6 + Math.max(matches.size(), 1) * 32 + 7;
        Render2D.softShadow(g, x, y, W, H, 10, 0.6f, 34, 14);
        Render2D.roundedRectBorder(g, x, y, W, H, 10, Render2D.white(0.10f), 0xFF212328);

        float iy = y + 5;
        boolean hv = over(mx, my, x + 5, iy, W - 10, rowH);
        if (hv) Render2D.roundedRect(g, x + 5, iy, W - 10, rowH, 7, Render2D.white(0.08f));
        Render2D.text(g, Face.MONO_SB_12, "</>", x + 16, Face.MONO_SB_12.centerY(iy, rowH), AnvilPalette.htsl());
        Render2D.text(g, Face.SANS_13_5, "New blank .htsl file", x + 16 + 26, Face.SANS_13_5.centerY(iy, rowH), 0xFFE7E8EA);
        hit(x + 5, iy, W - 10, rowH, this::newBlank);

        iy += rowH + 5;
        Render2D.rect(g, x + 8, iy, W - 16, 1, Render2D.white(0.08f));
        iy += 6;
        Render2D.text(g, Face.SANS_11, "OPEN EXISTING", x + 16, iy + 4, 0xFF6F727A);
        iy += 22;
        Render2D.roundedRectBorder(g, x + 8, iy, W - 16, searchH, 7, Render2D.white(0.14f), 0xFF17181B);
        PanelIcons.magnifier(g, x + 15, iy + (searchH - 14) / 2, 0xFF6D7079);
        float sx = x + 15 + 20;
        if (plusSearch.isEmpty()) {
            Render2D.text(g, Face.SANS_13, "Search all files\u2026", sx, Face.SANS_13.centerY(iy, searchH), 0xFF6D7079);
        } else {
            float qw = Render2D.textWidth(g, Face.SANS_13, plusSearch);
            float avail = W - 16 - 27 - 12;
            boolean clip = qw > avail;
            // When the query is wider than the field, the text is shifted left by the excess and
            // clipped, so its end and the caret stay visible.
            if (clip) { Render2D.pushScissor(g, sx, iy + 2, avail + 2, searchH - 4); sx -= (qw - avail); }
            if (plusSearchSelected) {
                Render2D.rect(g, sx - 1, Face.SANS_13.centerY(iy, searchH) - 2, qw + 3, 17, SearchClipboard.HIGHLIGHT);
            }
            Render2D.text(g, Face.SANS_13, plusSearch, sx, Face.SANS_13.centerY(iy, searchH), 0xFFE7E8EA);
            if (clip) Render2D.popScissor(g);
        }
        if ((System.nanoTime() / 500_000_000L) % 2 == 0) {
            // The caret is drawn at the end of the query, after any shift.
            float caret = sx + Render2D.textWidth(g, Face.SANS_13, plusSearch) + 1;
            Render2D.rect(g, caret, iy + 8, 1.4f, searchH - 16, 0xFFE7E8EA);
        }
        iy += searchH + 6;
        if (matches.isEmpty()) {
            Render2D.text(g, Face.SANS_13, "No files match.", x + 16, Face.SANS_13.centerY(iy, 32), 0xFF6F727A);
        }
        for (PanelWorkspace.File f : matches) {
            boolean rowHover = over(mx, my, x + 5, iy, W - 10, 32);
            if (rowHover) Render2D.roundedRect(g, x + 5, iy, W - 10, 32, 7, Render2D.white(0.08f));
            Render2D.text(g, Face.MONO_SB_12, "</>", x + 16, Face.MONO_SB_12.centerY(iy, 32), AnvilPalette.htsl());
            // Files in folders show their full id. Files at the root show their name plus ".htsl".
            String display = f.id().contains("/") ? f.id() : f.name() + ".htsl";
            String label = Render2D.trim(g, Face.SANS_13, display, W - 10 - 16 - 26 - 8);
            Render2D.text(g, Face.SANS_13, label, x + 16 + 26, Face.SANS_13.centerY(iy, 32), 0xFFDCDDE0);
            final String id = f.id();
            hit(x + 5, iy, W - 10, 32, () -> {
                // The row opens the file, or focuses its existing tab, and closes the menu.
                open(id);
                this.plusOpen = false;
            });
            iy += 32;
        }
    }

    /** "New file" name prompt (editor): dimmed backdrop, rename-style card, singular Create. */
    private void newFileModal(class_332 g, float mx, float my) {
        // Centered, 10 units above the middle. The backdrop is drawn first over the whole sheet.
        float W = 380, H = 156, x = (width - W) / 2, y = (HEIGHT - H) / 2 - 10;
        Render2D.rect(g, 0, 0, width, HEIGHT, Render2D.white(0.28f));
        Render2D.softShadow(g, x, y, W, H, 12, 0.6f, 40, 16);
        Render2D.roundedRectBorder(g, x, y, W, H, 12, Render2D.white(0.10f), 0xFF212328);
        Render2D.text(g, Face.SANS_SB_14, "New file name", x + 22, y + 20, 0xFFF2F3F5);
        Render2D.text(g, Face.SANS_13, "Enter to create \u00b7 Esc to cancel", x + 22, y + 20 + 22, 0xFF8F9299);
        // Name field: the user's text with a muted ".htsl" suffix (the extension is fixed).
        float fy = y + 66, fh = 36;
        Render2D.roundedRectBorder(g, x + 22, fy, W - 44, fh, 8, Render2D.white(0.40f), 0xFF17181B);
        // The shown name is trimmed to leave room for the ".htsl" suffix drawn after it.
        String shown = Render2D.trim(g, Face.MONO_13, newFileBuffer, W - 44 - 24 - 44);
        Render2D.text(g, Face.MONO_13, shown, x + 22 + 12, Face.MONO_13.centerY(fy, fh), 0xFFE7E8EA);
        float nameW = Render2D.textWidth(g, Face.MONO_13, shown);
        Render2D.text(g, Face.MONO_13, ".htsl", x + 22 + 12 + nameW + 1, Face.MONO_13.centerY(fy, fh), 0xFF6D7079);
        if ((System.nanoTime() / 500_000_000L) % 2 == 0) {
            float caret = x + 22 + 12 + nameW + 1;
            Render2D.rect(g, caret, fy + 9, 1.4f, fh - 18, 0xFFE7E8EA);
        }
        // Buttons: Create (primary) then Cancel.
        float bh = 32, by = y + H - bh - 18;
        String createTxt = "Create";
        float cw = Render2D.textWidth(g, Face.SANS_SB_13, createTxt) + 28;
        float cx2 = x + W - 22 - cw;
        float hc = anim("newfile.create", over(mx, my, cx2, by, cw, bh));
        Render2D.roundedRect(g, cx2, by, cw, bh, 7, Render2D.lerpColor(0xFFE7E8EA, 0xFFFFFFFF, hc));
        Render2D.text(g, Face.SANS_SB_13, createTxt, cx2 + 14, Face.SANS_SB_13.centerY(by, bh), 0xFF16171A);
        hit(cx2, by, cw, bh, this::commitNewFile);
        String cancelTxt = "Cancel";
        float caw = Render2D.textWidth(g, Face.SANS_MED_13, cancelTxt) + 28;
        float cax = cx2 - 8 - caw;
        float hcancel = anim("newfile.cancel", over(mx, my, cax, by, caw, bh));
        Render2D.roundedRectBorder(g, cax, by, caw, bh, 7,
            Render2D.white(0.12f), Render2D.white(0.05f + 0.05f * hcancel));
        Render2D.text(g, Face.SANS_MED_13, cancelTxt, cax + 14, Face.SANS_MED_13.centerY(by, bh), 0xFFE6E7EA);
        // Cancel only hides the prompt; no tab is created and newFileBuffer is cleared the next
        // time the prompt opens.
        hit(cax, by, caw, bh, () -> newFilePrompt = false);
    }

    private void toast(class_332 g) {
        if (toastMessage == null) return;
        // Messages older than 1.7 s are dropped here, during drawing.
        long age = System.nanoTime() - toastAt;
        if (age > 1_700_000_000L) {
            toastMessage = null;
            return;
        }
        // Ease-out over 150 ms. Example: at 75 ms, p = 0.5 and e = 0.75, so the toast is 75%
        // opaque and still 1.5 units below its resting y.
        float p = Math.min(1, age / 150_000_000f), e = 1 - (1 - p) * (1 - p);
        String txt = Render2D.trim(g, Face.SANS_12, toastMessage, width - 148);
        float tw = Render2D.textWidth(g, Face.SANS_12, txt), th = 32, w = tw + 28;
        // The resting top is 668 - 32 = 636, 52 units above the sheet's bottom.
        float x = (width - w) / 2, y = 668 - th + (1 - e) * 6;
        Render2D.roundedRectBorder(g, x, y, w, th, 8, Render2D.white(0.12f * e), Render2D.alpha(0x26272C, e));
        Render2D.text(g, Face.SANS_12, txt, x + 14, Face.SANS_12.centerY(y, th), Render2D.alpha(0xF0F0F2, e));
    }

    // ---- Input ----

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Clicks with button value 0 are converted to sheet units and stored in mouseXd/Yd before
        // any hit action runs, since the code-area action reads those fields.
        if (click.method_74245() == 0) {
            float mx = (float) click.comp_4798() / scale - originX(), my = (float) click.comp_4799() / scale - originY();
            mouseXd = mx;
            mouseYd = my;
            // Double-click a tab → inline rename.
            if (doubled) {
                // A double-click on a tab's label rect both focuses the tab and starts renaming
                // it, and skips every other handler.
                for (TabRect tr : tabRects) {
                    if (over(mx, my, tr.x(), tr.y(), tr.w(), tr.h())) {
                        active = tr.tab();
                        startTabRename(tr.tab());
                        return true;
                    }
                }
            }
            // A click elsewhere commits any in-progress tab rename.
            if (renamingTab != null) {
                boolean onEditor = false;
                for (TabRect tr : tabRects) {
                    // A click on the renamed tab's own label keeps the edit open. Any other click
                    // commits it before the click is handled.
                    if (tr.tab() == renamingTab && over(mx, my, tr.x(), tr.y(), tr.w(), tr.h())) {
                        onEditor = true;
                        break;
                    }
                }
                if (!onEditor) commitTabRename();
            }
            // Scrollbar thumbs grab for drag before the generic hit-list handles the track.
            if (active != null && vScrollMax > 0
                && over(mx, my, width - 11, vThumbY - 2, 10, vThumbH + 4)) {
                draggingVThumb = true;
                thumbGrab = my - vThumbY;
                return true;
            }
            if (active != null && hScrollMax > 0
                && over(mx, my, hThumbX - 2, HEIGHT - STATUS_H - 9 - 2, hThumbW + 4, 10)) {
                draggingHThumb = true;
                thumbGrab = mx - hThumbX;
                return true;
            }
            // Any hit other than the + toggle closes a + menu that was open before the click. The
            // toggle itself can still open or close the menu.
            boolean wasPlus = plusOpen;
            // The scan runs newest first and stops at the first match, so only the topmost widget
            // acts.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (over(mx, my, h.x(), h.y(), h.w(), h.h())) {
                    h.action.run();
                    if (wasPlus && plusOpen) plusOpen = false;
                    return true;
                }
            }
            // A click on no widget closes both menus. It is consumed if it lands on the sheet.
            plusOpen = false;
            contextTab = null;
            if (over(mx, my, 0, 0, width, HEIGHT)) return true;
        }
        if (click.method_74245() == 1) {
            float mx = (float) click.comp_4798() / scale - originX(), my = (float) click.comp_4799() / scale - originY();
            // With button value 1, only a tab's label rect opens the context menu, at the pointer;
            // the + menu is closed.
            for (TabRect tr : tabRects) {
                if (over(mx, my, tr.x(), tr.y(), tr.w(), tr.h())) {
                    contextTab = tr.tab();
                    contextTabMenuX = mx;
                    contextTabMenuY = my;
                    plusOpen = false;
                    return true;
                }
            }
            if (over(mx, my, 0, 0, width, HEIGHT)) {
                contextTab = null;
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if ((draggingVThumb || draggingHThumb) && active != null && click.method_74245() == 0) {
            float mx = (float) click.comp_4798() / scale - originX(), my = (float) click.comp_4799() / scale - originY();
            // The check for a positive track length avoids dividing by zero when the thumb fills
            // the whole track.
            if (draggingVThumb && vTrackH - vThumbH > 0) {
                // The thumb's offset along the track becomes a fraction in [0, 1], scaled to
                // vScrollMax from the last frame.
                float f = Math.max(0, Math.min(1, (my - thumbGrab - vTrackY) / (vTrackH - vThumbH)));
                active.scrollY = f * vScrollMax;
            } else if (draggingHThumb && hTrackW - hThumbW > 0) {
                float f = Math.max(0, Math.min(1, (mx - thumbGrab - hTrackX) / (hTrackW - hThumbW)));
                active.scrollX = f * hScrollMax;
            }
            return true;
        }
        if (dragSelecting && active != null && click.method_74245() == 0 && lastGraphics != null) {
            float mx = (float) click.comp_4798() / scale - originX(), my = (float) click.comp_4799() / scale - originY();
            // Dragging moves only the caret; the anchor set on press stays fixed, which extends
            // the selection.
            placeCaretAt(active, mx, my);
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Releasing after a thumb drag ends it without touching the selection.
        if (draggingVThumb || draggingHThumb) {
            draggingVThumb = false;
            draggingHThumb = false;
            return true;
        }
        if (dragSelecting) {
            dragSelecting = false;
            // A plain click (no drag) must not leave an empty selection behind.
            Tab t = active;
            if (t != null && t.anchorLine == t.caretLine && t.anchorCol == t.caretCol) {
                t.clearSelection();
            }
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        float my = (float) mouseY / scale - originY();
        float mx = (float) mouseX / scale - originX();
        if (my >= TITLE_H && my < TITLE_H + TABS_H && mx >= 0 && mx < width) {
            // Scrolling over the tab strip pans the tabs horizontally (wheel or horizontal scroll).
            double d = horizontal != 0 ? horizontal : vertical;
            // 40 units per scroll step. tabStrip clamps the result on the next frame.
            tabScrollX -= (float) d * 40f;
            return true;
        }
        if (active != null) {
            boolean shift = class_3675.method_15987(
                    class_310.method_1551().method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || class_3675.method_15987(
                    class_310.method_1551().method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT);
            // Holding shift turns vertical scrolling into horizontal, as does a mainly horizontal
            // gesture.
            if (shift || Math.abs(horizontal) > Math.abs(vertical)) {
                double d = shift ? vertical : horizontal;
                active.scrollX -= (float) d * 40f;
            } else {
                // Vertical steps are 42 units, two lines of LINE_H. codeArea clamps the result
                // when it next draws.
                active.scrollY -= (float) vertical * 42f;
            }
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25400(class_11905 character) {
        // Handles typed characters. The modal inputs are checked in the same order as in the key
        // handler.
        String ch = character.method_74226();
        // Only plain printable text (space and up) — ctrl-combos arrive through keyPressed.
        if (ch.isEmpty() || ch.charAt(0) < 32) return super.method_25400(character);
        // Modal text inputs consume the keystroke.
        if (newFilePrompt) {
            newFileBuffer = newFileBuffer + ch;
            return true;
        }
        if (renamingTab != null) {
            renameBuffer = renameBuffer + ch;
            return true;
        }
        if (plusOpen) {
            // After ctrl+A, the next character replaces the whole query instead of appending.
            plusSearch = plusSearchSelected ? ch : plusSearch + ch;
            plusSearchSelected = false;
            return true;
        }
        Tab t = active;
        if (t == null) return super.method_25400(character);
        // The snapshot is taken before any change, including removing a selection, so one undo
        // restores the replaced text as well.
        pushUndo(t, "type");
        if (t.hasSelection()) {
            deleteSelection(t);
            // Deleting a selection moves text by amounts the stops do not track, so the session
            // ends.
            endSnippetSession();
        }
        t.clearSelection();
        // Live placeholder session: first keystroke clears the default text; typing outside
        // the region ends the session.
        if (snippetActive()) {
            LiveStop armed = armedStop();
            boolean inside = t.caretLine == armed.line
                && t.caretCol >= armed.col
                && t.caretCol <= armed.col + armed.length;
            if (inside) {
                // Typing inside the stop grows it and shifts later stops on the line. The first
                // keystroke first removes a still-pristine default.
                choiceOpen = false; // a choice popup defers while the stop is typed by hand
                if (armed.pristine) clearArmedPlaceholder();
                String line = t.lines.get(t.caretLine);
                t.lines.set(t.caretLine, line.substring(0, t.caretCol) + ch + line.substring(t.caretCol));
                t.caretCol += ch.length();
                armed.length += ch.length();
                shiftLaterStops(ch.length());
                ensureCaretVisible();
                return true;
            }
            // Typing outside the armed stop ends the session, then falls through to plain
            // insertion.
            endSnippetSession();
        }
        String line = t.lines.get(t.caretLine);
        t.lines.set(t.caretLine, line.substring(0, t.caretCol) + ch + line.substring(t.caretCol));
        t.caretCol += ch.length();
        ensureCaretVisible();
        // Completions are refreshed only after plain typing, never while typing into a stop.
        updateCompletions();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        // Handles key presses. Each modal layer below returns true, so later layers never see its
        // keys.
        Tab t = active;
        int code = key.comp_4795();
        boolean ctrl = (key.comp_4797() & 0xA) != 0; // GLFW ctrl/super
        // Modal text inputs absorb keys first.
        if (newFilePrompt) {
            switch (code) {
                case GLFW.GLFW_KEY_ESCAPE -> newFilePrompt = false;
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> commitNewFile();
                // Only Escape, Enter and Backspace act while the prompt is open; other keys are
                // swallowed.
                case GLFW.GLFW_KEY_BACKSPACE -> { if (!newFileBuffer.isEmpty()) newFileBuffer = newFileBuffer.substring(0, newFileBuffer.length() - 1); }
                default -> {}
            }
            return true;
        }
        if (renamingTab != null) {
            switch (code) {
                case GLFW.GLFW_KEY_ESCAPE -> renamingTab = null;
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> commitTabRename();
                case GLFW.GLFW_KEY_BACKSPACE -> { if (!renameBuffer.isEmpty()) renameBuffer = renameBuffer.substring(0, renameBuffer.length() - 1); }
                default -> {}
            }
            return true;
        }
        if (contextTab != null && code == GLFW.GLFW_KEY_ESCAPE) {
            contextTab = null;
            return true;
        }
        if (plusOpen) {
            // Ctrl+A/C/V on the open-file search.
            if (SearchClipboard.ctrlDown()) {
                if (code == GLFW.GLFW_KEY_A) {
                    // Select-all only takes effect when there is text to select.
                    plusSearchSelected = !plusSearch.isEmpty();
                    return true;
                }
                if (code == GLFW.GLFW_KEY_C) {
                    SearchClipboard.copy(plusSearch);
                    return true;
                }
                if (code == GLFW.GLFW_KEY_V) {
                    plusSearch = SearchClipboard.pasteInto(plusSearch, plusSearchSelected);
                    plusSearchSelected = false;
                    return true;
                }
            }
            switch (code) {
                case GLFW.GLFW_KEY_ESCAPE -> { plusOpen = false; plusSearchSelected = false; return true; }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    String q = plusSearch.strip().toLowerCase();
                    // Enter opens the first .htsl file, in allFiles order, whose lower-cased name
                    // contains the lower-cased query, or the first file when the query is empty.
                    workspace.allFiles().stream().filter(f -> f.ext().equals("htsl"))
                        .filter(f -> q.isEmpty() || f.name().toLowerCase().contains(q))
                        .findFirst().ifPresent(f -> { open(f.id()); plusOpen = false; });
                    return true;
                }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (plusSearchSelected) { plusSearch = ""; plusSearchSelected = false; }
                    else if (!plusSearch.isEmpty()) plusSearch = plusSearch.substring(0, plusSearch.length() - 1);
                    return true;
                }
                default -> {}
            }
        }
        if (code == GLFW.GLFW_KEY_ESCAPE) {
            // Escape unwinds the editor state one layer at a time before leaving it.
            if (choiceOpen) {
                choiceOpen = false;
                return true;
            }
            if (!completions.isEmpty()) {
                closeCompletions();
                return true;
            }
            if (snippetActive()) {
                endSnippetSession();
                return true;
            }
            if (plusOpen) {
                plusOpen = false;
                return true;
            }
            // Escape leaves the editor without saving.
            goBackToMenu();
            return true;
        }
        // Value picker navigation: arrows choose, Enter/Tab accept, typing defers to the buffer.
        if (choiceOpen && snippetActive()) {
            List<String> items = armedStop().choices;
            switch (code) {
                // Wraps around: from 0 with 3 items, Up gives (0 + 3 - 1) % 3 = 2.
                case GLFW.GLFW_KEY_UP -> { choiceIndex = (choiceIndex + items.size() - 1) % items.size(); return true; }
                case GLFW.GLFW_KEY_DOWN -> { choiceIndex = (choiceIndex + 1) % items.size(); return true; }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    applyChoice(items.get(choiceIndex));
                    return true;
                }
                case GLFW.GLFW_KEY_TAB -> {
                    applyChoice(items.get(choiceIndex));
                    advanceStop(1);
                    return true;
                }
                default -> {} // deletion / typing falls through to the buffer
            }
        }
        // Tab jumps between live placeholder stops (shift: back). Completions still own Tab
        // when open, so check the popup first.
        if (snippetActive() && code == GLFW.GLFW_KEY_TAB && completions.isEmpty()) {
            // Bit 1 of comp_4797() is tested as shift here and in extendOrClearSelection.
            boolean shiftHeld = (key.comp_4797() & 1) != 0;
            advanceStop(shiftHeld ? -1 : 1);
            return true;
        }
        // Autocompletion popup owns arrows / Enter / Tab while open.
        if (!completions.isEmpty() && completionTab != active) closeCompletions();
        if (!completions.isEmpty()) {
            switch (code) {
                case GLFW.GLFW_KEY_DOWN -> { completionIndex = (completionIndex + 1) % completions.size(); return true; }
                case GLFW.GLFW_KEY_UP -> { completionIndex = (completionIndex + completions.size() - 1) % completions.size(); return true; }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_TAB -> {
                    acceptCompletion();
                    return true;
                }
                // Home and End close the popup, then fall through to move the caret.
                case GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_END -> closeCompletions();
                default -> {} // typing / backspace / caret moves fall through, then refresh below
            }
        }
        if (t == null) return super.method_25404(key);
        if (ctrl && code == GLFW.GLFW_KEY_S) {
            save();
            return true;
        }
        // Ctrl+V: clipboard -> caret, splitting on newlines.
        if (ctrl && code == GLFW.GLFW_KEY_V) {
            // Paste is always its own undo step. It ends any session because it does not shift
            // stops.
            pushUndo(t, null);
            if (t.hasSelection()) deleteSelection(t);
            endSnippetSession();
            paste(t);
            return true;
        }
        // Ctrl+C: copy the selection (no-op without one — selectedText is empty).
        if (ctrl && code == GLFW.GLFW_KEY_C) {
            String copied = selectedText(t);
            // Only a non-empty selection replaces the clipboard.
            if (!copied.isEmpty()) class_310.method_1551().field_1774.method_1455(copied);
            return true;
        }
        // Ctrl+A: select everything; Ctrl+Z: undo.
        if (ctrl && code == GLFW.GLFW_KEY_A) {
            endSnippetSession();
            closeCompletions();
            t.anchorLine = 0;
            t.anchorCol = 0;
            // The anchor goes at the very start and the caret at the end of the last line, so a
            // later shift move extends from the end.
            t.caretLine = t.lines.size() - 1;
            t.caretCol = t.lines.get(t.caretLine).length();
            return true;
        }
        if (ctrl && code == GLFW.GLFW_KEY_Z) {
            undo(t);
            return true;
        }
        switch (code) {
            // Splits the line at the caret with no auto-indent. Any selection is deleted first, so
            // Enter replaces it.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                closeCompletions();
                endSnippetSession();
                pushUndo(t, null);
                deleteSelection(t);
                String line = t.lines.get(t.caretLine);
                t.lines.set(t.caretLine, line.substring(0, t.caretCol));
                t.lines.add(t.caretLine + 1, line.substring(t.caretCol));
                t.caretLine++;
                t.caretCol = 0;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (t.hasSelection()) {
                    pushUndo(t, null);
                    deleteSelection(t);
                    endSnippetSession();
                    // The break skips the rest of this case but still reaches ensureCaretVisible
                    // after the switch.
                    break;
                }
                pushUndo(t, "del");
                // Armed live stop: backspace eats the placeholder default or a typed char,
                // never structure outside the region.
                if (snippetActive()) {
                    LiveStop armed = armedStop();
                    boolean inside = t.caretLine == armed.line
                        && t.caretCol > armed.col && t.caretCol <= armed.col + armed.length;
                    if (!inside) endSnippetSession();
                    else {
                        if (armed.pristine) clearArmedPlaceholder();
                        else {
                            String line = t.lines.get(t.caretLine);
                            t.lines.set(t.caretLine, line.substring(0, t.caretCol - 1) + line.substring(t.caretCol));
                            t.caretCol--;
                            armed.length--;
                            shiftLaterStops(-1);
                        }
                        // Returns without ensureCaretVisible or a completion refresh; the caret
                        // stays on the visible stop line.
                        return true;
                    }
                }
                if (t.caretCol > 0) {
                    String line = t.lines.get(t.caretLine);
                    int prev = stepCodePoint(line, t.caretCol, -1); // never split a surrogate pair
                    t.lines.set(t.caretLine, line.substring(0, prev) + line.substring(t.caretCol));
                    t.caretCol = prev;
                    updateCompletions();
                } else if (t.caretLine > 0) {
                    String line = t.lines.remove(t.caretLine);
                    t.caretLine--;
                    t.caretCol = t.lines.get(t.caretLine).length();
                    t.lines.set(t.caretLine, t.lines.get(t.caretLine) + line);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (t.hasSelection()) {
                    pushUndo(t, null);
                    deleteSelection(t);
                    endSnippetSession();
                    break;
                }
                pushUndo(t, "del");
                // Delete does not track placeholder stops, so it ends any session.
                endSnippetSession();
                String line = t.lines.get(t.caretLine);
                if (t.caretCol < line.length()) {
                    int next = stepCodePoint(line, t.caretCol, 1); // never split a surrogate pair
                    t.lines.set(t.caretLine, line.substring(0, t.caretCol) + line.substring(next));
                } else if (t.caretLine < t.lines.size() - 1) {
                    // At the end of a line, Delete pulls the next line up. On the last line it
                    // does nothing.
                    t.lines.set(t.caretLine, line + t.lines.remove(t.caretLine + 1));
                }
            }
            case GLFW.GLFW_KEY_TAB -> {
                pushUndo(t, null);
                deleteSelection(t);
                // Indent unit comes from the editor-tab-width setting (2 or 4 spaces).
                int w = Math.max(1, AnvilSettings.get().editorTabWidth);
                String line = t.lines.get(t.caretLine);
                t.lines.set(t.caretLine, line.substring(0, t.caretCol) + " ".repeat(w) + line.substring(t.caretCol));
                t.caretCol += w;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                closeCompletions();
                // Horizontal moves end completions and sessions. Up, Down, Home and End only
                // change the selection.
                endSnippetSession();
                extendOrClearSelection(t, key);
                // Walk a code point, not a char, so caret/delete never land between a
                // non-BMP character's surrogate halves.
                if (t.caretCol > 0) t.caretCol = stepCodePoint(t.lines.get(t.caretLine), t.caretCol, -1);
                else if (t.caretLine > 0) {
                    t.caretLine--;
                    t.caretCol = t.lines.get(t.caretLine).length();
                }
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                closeCompletions();
                endSnippetSession();
                extendOrClearSelection(t, key);
                if (t.caretCol < t.lines.get(t.caretLine).length()) {
                    t.caretCol = stepCodePoint(t.lines.get(t.caretLine), t.caretCol, 1);
                } else if (t.caretLine < t.lines.size() - 1) {
                    t.caretLine++;
                    t.caretCol = 0;
                }
            }
            case GLFW.GLFW_KEY_UP -> {
                extendOrClearSelection(t, key);
                // Up and Down clamp the column to the target line, so the column is not remembered
                // past a shorter line.
                t.caretLine = Math.max(0, t.caretLine - 1);
                t.caretCol = Math.min(t.caretCol, t.lines.get(t.caretLine).length());
            }
            case GLFW.GLFW_KEY_DOWN -> {
                extendOrClearSelection(t, key);
                t.caretLine = Math.min(t.lines.size() - 1, t.caretLine + 1);
                t.caretCol = Math.min(t.caretCol, t.lines.get(t.caretLine).length());
            }
            case GLFW.GLFW_KEY_HOME -> { extendOrClearSelection(t, key); t.caretCol = 0; }
            case GLFW.GLFW_KEY_END -> { extendOrClearSelection(t, key); t.caretCol = t.lines.get(t.caretLine).length(); }
            default -> { return super.method_25404(key); }
        }
        // Reached by every case that did not return, including the breaks for selection deletes.
        ensureCaretVisible();
        return true;
    }

    /** Shift+move starts/extends a selection from the caret; plain move clears it. */
    private void extendOrClearSelection(Tab t, class_11908 key) {
        // With shift held, the first move anchors at the caret's position before the move; later
        // moves keep that anchor.
        boolean shift = (key.comp_4797() & 1) != 0;
        if (shift) {
            if (t.anchorLine < 0) {
                t.anchorLine = t.caretLine;
                t.anchorCol = t.caretCol;
            }
        } else {
            t.clearSelection();
        }
    }

    /** Insert the clipboard at the caret, splitting multi-line text verbatim. */
    private void paste(Tab t) {
        String clip = class_310.method_1551().field_1774.method_1460();
        if (clip == null || clip.isEmpty()) return;
        // "\r\n" is replaced before lone "\r", so a Windows line break becomes one newline, not
        // two.
        clip = clip.replace("\r\n", "\n").replace('\r', '\n');
        String[] parts = clip.split("\n", -1);
        String line = t.lines.get(t.caretLine);
        String rest = line.substring(t.caretCol);
        t.lines.set(t.caretLine, line.substring(0, t.caretCol) + parts[0]);
        for (int i = 1; i < parts.length; i++) t.lines.add(t.caretLine + i, parts[i]);
        // The caret lands at the end of the last pasted piece. The text that was after the caret
        // is then appended behind it.
        t.caretLine += parts.length - 1;
        t.caretCol = t.lines.get(t.caretLine).length();
        t.lines.set(t.caretLine, t.lines.get(t.caretLine) + rest);
        ensureCaretVisible();
    }

    private void ensureCaretVisible() {
        Tab t = active;
        if (t == null) return;
        float caretY = t.caretLine * LINE_H;
        float viewH = codeViewH();
        // Vertical scrolling is exact: the caret's line is brought just inside the top or bottom
        // of the 565-unit view.
        if (caretY < t.scrollY) t.scrollY = caretY;
        else if (caretY + LINE_H > t.scrollY + viewH) t.scrollY = caretY + LINE_H - viewH;
        float cw = 7.8f; // unscaled mono char width, fine for scrolling purposes
        float caretX = t.caretCol * cw;
        // Horizontally, moving left past the view jumps to 40 units before the caret. Moving right
        // past a 20-unit margin places the caret 60 units inside the right edge.
        if (caretX < t.scrollX) t.scrollX = Math.max(0, caretX - 40);
        else if (caretX > t.scrollX + codeViewW() - 20) t.scrollX = caretX - codeViewW() + 60;
    }
}
