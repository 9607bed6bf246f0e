/*
 * Draws a custom side panel every frame and turns mouse and keyboard input into actions on a file
 * workspace and a live Housing index. Each render call clears and rebuilds three lists while
 * drawing: clickable rectangles (hits), the visible file-tree rows (visRows) and the visible
 * player rows. The input handlers, called between frames, therefore resolve against the geometry
 * of the last frame drawn. A left press only records the top-most hit and may arm a row for
 * dragging. Render lifts the drag once the cursor moves far enough, fileArea picks the drop
 * target, and the release either drops the row or fires the recorded action.
 */
package dev.anvil.mod.ui.panel;

import dev.anvil.mod.config.AnvilPalette;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.ui.render.AnimatedFloat;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import dev.anvil.mod.util.SearchClipboard;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_332;

/**
 * The Anvil side panel: a Files tab over the {@link PanelWorkspace} and a
 * Housing Search tab over {@link HousingIndex}. Everything is custom-drawn.
 */
public final class AnvilPanel {

    /**
     * Width bounds are used by setWidth. HEIGHT is fixed and also bounds the panel-wide inside
     * checks in the press, release and right-click handlers.
     */
    public static final float MAX_WIDTH = 600;
    public static final float MIN_WIDTH = 420;
    public static final float HEIGHT = 900;

    /**
     * Current width; every widget that reads width() positions itself from it on each frame, so a
     * change shows on the next render.
     */
    private float width = MAX_WIDTH;

    /**
     * Clamps into [MIN_WIDTH, MAX_WIDTH]: for example 700 becomes 600 and 300 becomes 420.
     */
    public void setWidth(float value) {
        width = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, value));
    }

    public float width() {
        return width;
    }

    /**
     * Outer margin: content starts PAD in from the left and top, and right-aligned widgets stop
     * PAD short of width().
     */
    private static final float PAD = 18;

    /** Actions that need the rest of the module. */
    public interface Actions {
        /** Imports the given file id (without its extension). */
        void importFile(String fileName);

        /**
         * Called directly from the Export HTSL button; unlike import it needs no selection.
         */
        void export();

        /** Called after the file list was rescanned. */
        void refreshed();

        /** Opens the HTSL editor for a file id (file name + ext). */
        void openEditor(String id);

        /** Opens the item editor for a .json file id. */
        void openItemEditor(String id);
    }

    /**
     * Windows in nanoseconds: a second click on the same id within 400 ms counts as a
     * double-click, and a toast lives 1.8 s. A pressed row lifts into a drag only once the cursor
     * is more than 5 px from the press point.
     */
    private static final long DOUBLE_CLICK_NANOS = 400_000_000L;
    private static final long TOAST_NANOS = 1_800_000_000L;
    private static final float DRAG_THRESHOLD = 5;

    /** "files" or "housing". */
    private String tab = "files";

    private final PanelWorkspace workspace;
    private final Actions actions;

    /**
     * Keys of the active filter chips: fav, htsl, json and recent. Any entry makes filterActive
     * true, which switches the tree to a flat list and stops rows from being dragged.
     */
    private final Set<String> chipsOn = new HashSet<>();
    private String folderFilter;            // selected top folder (null = all)
    private boolean folderMenuOpen;
    private float folderChipX, folderMenuY;
    /** Live (post-clamp) menu geometry + the click-consumption latch. */
    private float folderMenuX, folderMenuW, folderMenuH, folderMenuContentH, folderMenuScroll;
    private boolean menuWasOpenAtPress;     // whether the folder menu was open when the press began

    /**
     * Id of the highlighted row. Only FILE-kind hits keep it on release; any other hit, or a
     * release on empty panel space, sets it back to null.
     */
    private String selected;                // single selection (file or folder id)
    private boolean searchFocused, searchSelected;
    private String searchQuery = "";
    private long spinStart = -1;

    /**
     * Files-tab scroll offset plus the content and view heights measured by the last fileArea
     * call. clampScroll relies on those stored heights, so it works with the previous frame's
     * sizes.
     */
    private float scrollY, lastContentH, lastViewH = 1;
    /**
     * Rectangle of the scrollable list from the last frame; wheel events, row culling, hover tests
     * and drop resolution all check against it.
     */
    private float areaX, areaY, areaW, areaH;

    // --- context menu / rename ---
    private String contextId;               // file or folder id the menu is for
    /**
     * Whether contextId names a folder; decides which items contextMenu offers and is handed on to
     * startRename.
     */
    private boolean contextIsFolder;
    private float contextX, contextY;
    private String renamingId;
    private boolean renamingFolder;
    private String renameBuffer = "";
    private float renameRowX, renameRowY, renameRowW;

    /**
     * Message shown by toast() until TOAST_NANOS after toastAt; a newer showToast call replaces it
     * and restarts the clock.
     */
    private String toastMessage;
    private long toastAt;

    /** Save-item tool: while armed, the next inventory click saves that item
     *  (handled by the module). */
    private boolean saveItemArmed;

    /** When the "Save item" button was hovered (ns) — its tooltip waits for
     *  a linger so it doesn't flash on a quick pass-over. */
    private long saveItemHoverStart = -1;

    /** Press-anywhere-drag: a press on a row arms; movement past the threshold
     *  lifts it. Clicks fire on RELEASE while not dragging, so a press+release
     *  without movement still opens. Nothing is picked up unless you actually drag. */
    private Hit pendingHit;
    /**
     * Cursor position at the armed press; render measures the current cursor against it to decide
     * when the drag starts.
     */
    private float pressX, pressY;
    private String pressRowId;              // files-tab row id under the armed press
    /**
     * True from the frame the press lifts until release or Escape. While it is set, row hovers,
     * item tooltips and the save-item tooltip are suppressed, and mouseRightClicked only consumes
     * the click.
     */
    private boolean dragging;
    private String dragId;                  // file/folder id being moved
    private boolean dragIsFolder;
    private String dropIntoFolder;          // hovering a folder's middle → that folder
    /**
     * Drop target chosen each frame by resolveDropTarget. dropIntoFolder wins when set; otherwise
     * dropParent together with dropBeforeName gives the parent and the insertion point. When both
     * are null, the release drops nothing.
     */
    private String dropParent;              // "" = top level, null = no target
    private String dropBeforeName;          // insert before this name (null = at end)
    /**
     * Y of the insertion line for this frame, or NaN when no line is shown: for folder-into drops,
     * while hovering the dragged row, or with the cursor outside the list.
     */
    private float dropIndicatorY = Float.NaN;
    /**
     * Latest cursor position from render; resolveDropTarget uses mouseX for its inside-the-list
     * test because only the y is passed in.
     */
    private float mouseX, mouseY;

    // --- Housing Search state ---
    private HousingIndex.Category housingCat;       // null = category home
    /** Per-category search text, restored when housingPersistentSearch is on. */
    private final Map<HousingIndex.Category, String> housingQueries = new HashMap<>();
    /** Open right-click menu target (player name) + its menu position. */
    private String housingContextName;
    /**
     * Right-click position, later clamped into the panel by housingContextMenu.
     */
    private float housingContextX, housingContextY;
    private String housingQuery = "";
    private boolean housingSearchFocused, housingSearchSelected;
    /**
     * Housing list scroll offset plus the content and view heights from the last housingList call.
     * housingClampScroll uses them the same way the Files tab uses its own three values.
     */
    private float housingScrollY, housingContentH, housingViewH = 1;

    // --- double-click-to-open ---
    private String lastClickId;
    /**
     * Shared by folder, file and Housing rows: a second click counts only if it hits the same id
     * within DOUBLE_CLICK_NANOS. Housing ids carry an hs| prefix, so they never match a file id.
     */
    private long lastClickAt;

    /** Last accepted press; presses within menuDebounceMs of it are swallowed. */
    private long lastDebouncedPress;

    /**
     * Returns true when this press falls inside the debounce window of the last accepted press;
     * only accepted presses move the window start. With menuDebounceMs at 150 and presses at 0,
     * 100 and 200 ms, the one at 100 ms is swallowed. The one at 200 ms is accepted because it is
     * measured from 0. A setting of 0 gives an empty window, so no press is swallowed.
     */
    private boolean debounced() {
        long now = System.nanoTime();
        long windowNanos = AnvilSettings.get().menuDebounceMs * 1_000_000L;
        if (now - lastDebouncedPress < windowNanos) return true;
        lastDebouncedPress = now;
        return false;
    }

    /**
     * One animator per string key, created on first use by anim. Keys such as row.h.<id> or
     * hs.row.<category>|<name> give each row its own hover fade that carries across frames.
     */
    private final Map<String, AnimatedFloat> anims = new HashMap<>();

    /**
     * Keeps both collaborators for the panel's lifetime; nothing is drawn or hit-tested until the
     * first render call.
     */
    public AnvilPanel(PanelWorkspace workspace, Actions actions) {
        this.workspace = workspace;
        this.actions = actions;
    }

    /** Item tooltip queued by the files tab, drawn by the module on top of all. */
    private net.minecraft.class_1799 tooltipStack = net.minecraft.class_1799.field_8037;

    /**
     * Item the module should draw as a tooltip after this frame. render resets it to
     * class_1799.field_8037 at the start, and fileRow replaces it only while the cursor is over a
     * non-htsl file's icon slot.
     */
    public net.minecraft.class_1799 pendingItemTooltip() { return tooltipStack; }

    /** The trimmed files-tab search query. */
    public String searchText() { return searchQuery.strip(); }

    /**
     * Moves the animator for key one step toward 1 when target is true, or toward 0 when it is
     * false, and returns its value. Callers call it once per frame per key and use the result as a
     * blend factor, often skipping the drawing below 0.01.
     */
    private float anim(String key, boolean target) {
        return anims.computeIfAbsent(key, k -> new AnimatedFloat(0f, 20f)).approach(target ? 1f : 0f);
    }

    /**
     * Half-open rectangle test: the left and top edges count as inside and the right and bottom
     * edges do not, so two adjacent rows never both claim one point.
     */
    private boolean over(float mx, float my, float rx, float ry, float rw, float rh) {
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    /**
     * A clickable rectangle recorded during render. dragRowId is set only by rowHit and lets a
     * press on that rectangle arm a drag; action runs on release.
     */
    private record Hit(float x, float y, float w, float h, HitKind kind, String dragRowId,
                       Runnable action) {}

    /**
     * CHROME is used for buttons and fields, FILE for rows and row controls, and MENU for popup
     * items. Pressing anything but a MENU hit closes open menus, and releasing on anything but a
     * FILE hit clears the selection.
     */
    private enum HitKind { CHROME, FILE, MENU }

    /** Top-most hit wins (menus/popups are added after the widgets they cover). */
    private void hit(float rx, float ry, float rw, float rh, HitKind kind, Runnable action) {
        // Appends instead of inserting because mousePressed scans the list from the end, so
        // whatever was drawn later covers what was drawn earlier.
        hits.add(new Hit(rx, ry, rw, rh, kind, null, action));
    }

    /** A files-tab row: clickable rect + its row id as the drag handle. */
    private void rowHit(float rx, float ry, float rw, float rh, String rowId, Runnable action) {
        // The only kind of hit that carries a drag handle. The row controls drawn on top of a row
        // (chevron, pennant) use hit, so pressing them never arms a drag.
        hits.add(new Hit(rx, ry, rw, rh, HitKind.FILE, rowId, action));
    }

    /** Returns true if the click landed inside the panel (caller consumes it). */
    public boolean mousePressed(float mx, float my) {
        // A swallowed press still reports whether it fell inside the panel, so the host does not
        // also act on it. It changes no state, so no hit or drag is armed.
        if (debounced()) return over(mx, my, 0, 0, width(), HEIGHT);
        // Recorded before the hit scan below closes the folder menu; the folder chip's release
        // action reads it to tell a closing click from an opening one.
        menuWasOpenAtPress = folderMenuOpen;
        // The rename row's rectangle is 31 px high, the same as a row. A press anywhere else
        // commits the edit before the press is routed.
        if (renamingId != null && !over(mx, my, renameRowX, renameRowY, renameRowW, 31))
            commitRename();
        pendingHit = null;
        pressRowId = null;
        // Scans newest first: popups and row controls were added after what they cover, so the
        // first match is the top-most visible widget.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (over(mx, my, h.x, h.y, h.w, h.h)) {
                // Dispatch fires on RELEASE, so a drag can cancel it cleanly.
                pendingHit = h;
                // Clicking anything that ISN'T a menu dismisses open menus.
                if (h.kind != HitKind.MENU) { folderMenuOpen = false; contextId = null; housingContextName = null; }
                // Only a tree row in the Files tab arms a drag, and only while no filter is active
                // (the list is then flat) and no rename is open. Housing rows also use rowHit, but
                // the tab test keeps them from lifting.
                if (h.dragRowId != null && tab.equals("files") && !filterActive() && renamingId == null) {
                    pressRowId = h.dragRowId;
                    pressX = mx;
                    pressY = my;
                }
                // The first match consumes the press even if its action never fires.
                return true;
            }
        }
        // Empty panel space closes every menu and still consumes the press.
        if (over(mx, my, 0, 0, width(), HEIGHT)) {
            folderMenuOpen = false;
            contextId = null;
            housingContextName = null;
            return true;
        }
        return false;
    }

    public boolean mouseReleased(float mx, float my) {
        // A lifted drag always ends on release. The drop is tried against the last resolved
        // target, all drag state is cleared, and no row click fires because render dropped
        // pendingHit when the drag lifted.
        if (dragging) {
            executeDrop();
            clearDrag();
            return true;
        }
        // Clears the arm even when no drag started, so a later cursor move cannot lift a row that
        // was already released.
        pressRowId = null;
        Hit h = pendingHit;
        pendingHit = null;
        if (h != null) {
            // Fire only if the cursor is still on the same item (drag-away cancels).
            if (over(mx, my, h.x, h.y, h.w, h.h)) {
                // Runs before the selection reset below, so a CHROME action such as Import still
                // sees the selected file; the selection is cleared only afterwards.
                h.action.run();
                // Only row hits keep the selection.
                if (h.kind != HitKind.FILE) selected = null;
            }
            return true;
        }
        // Releasing on empty panel space also removes focus from both search fields, so
        // wantsKeyboard turns false unless a rename is open.
        if (over(mx, my, 0, 0, width(), HEIGHT)) {
            selected = null;
            searchFocused = false;
            housingSearchFocused = false;
            return true;
        }
        return false;
    }

    /**
     * Right-click does not use the hit list. It checks only the visible tree rows and then the
     * visible player rows, both rebuilt in the last render, and opening either menu closes the
     * folder menu.
     */
    public boolean mouseRightClicked(float mx, float my) {
        if (debounced()) return over(mx, my, 0, 0, width(), HEIGHT);
        // Swallowed so that a right-click cannot open a menu over a row that is being moved.
        if (dragging) return true;
        // An open rename is committed first.
        if (renamingId != null) commitRename();

        // Rows carry whether they're folders, so the menu knows what it targets.
        for (int i = visRows.size() - 1; i >= 0; i--) {
            // Only rows drawn in the last frame are listed, so a row scrolled out of the list
            // cannot be targeted; in the Housing tab this list is empty.
            VisRow r = visRows.get(i);
            if (over(mx, my, r.x, r.y, r.w, r.h)) {
                contextId = r.id;
                contextIsFolder = r.isFolder;
                contextX = mx;
                contextY = my;
                folderMenuOpen = false;
                return true;
            }
        }
        // Housing tab: player rows expose moderation on right-click.
        for (int i = housingPlayerRows.size() - 1; i >= 0; i--) {
            // Filled only for rows of the PLAYERS category, and only with the part of each row
            // inside the list area, so a click over the search box never targets a player.
            PlayerRow pr = housingPlayerRows.get(i);
            if (over(mx, my, pr.x, pr.y, pr.w, pr.h)) {
                housingContextName = pr.name;
                housingContextX = mx;
                housingContextY = my;
                folderMenuOpen = false;
                return true;
            }
        }
        // A right-click on other panel space closes both context menus but leaves the folder menu
        // as it is.
        boolean inside = over(mx, my, 0, 0, width(), HEIGHT);
        if (inside) { contextId = null; housingContextName = null; }
        return inside;
    }

    /** One row per rendered entry — what right-click and drop resolve against. */
    private record VisRow(String id, String parentId, String entryName, float x, float y, float w,
                           float h, boolean isFolder) {}
    /** A player row's visible rect — right-click opens the player menu. */
    private record PlayerRow(String name, float x, float y, float w, float h) {}
    /**
     * Rebuilt on every render: hits in drawing order, visRows for right-click and drop targeting,
     * and housingPlayerRows for the player menu.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<VisRow> visRows = new ArrayList<>();
    private final List<PlayerRow> housingPlayerRows = new ArrayList<>();

    public boolean mouseScrolled(float mx, float my, double vertical) {
        // The open folder menu takes the wheel first, using the geometry folderMenu stored on its
        // last draw. Its scroll range is the content minus the menu height less 4 px padding top
        // and bottom.
        if (folderMenuOpen && over(mx, my, folderMenuX, folderMenuY, folderMenuW, folderMenuH)) {
            float maxScroll = Math.max(0, folderMenuContentH - (folderMenuH - 8));
            // Each wheel step moves 40 px; a positive vertical value lowers the offset, toward the
            // top.
            folderMenuScroll = Math.max(0, Math.min(maxScroll, folderMenuScroll - (float) vertical * 40f));
            return true;
        }
        // Outside the list rectangle the wheel is left to the host. The same happens on the
        // Housing category home, which has no scroll offset.
        if (!over(mx, my, areaX, areaY, areaW, areaH)) return false;
        if (tab.equals("files")) {
            scrollY = clampScroll(scrollY - (float) vertical * 40);
            return true;
        }
        if (housingCat != null) {
            housingScrollY = housingClampScroll(housingScrollY - (float) vertical * 40f);
            return true;
        }
        return false;
    }

    /** Called by the module every time we hide: search values reset per settings. */
    public void onPanelHidden() {
        // Each reset has its own setting: persistentSearch keeps the Files query and its focus,
        // and housingPersistentSearch keeps the Housing query and the per-category map. Housing
        // focus and the save-item tool are always dropped, so a reopened panel neither captures
        // keys for Housing search nor saves the next inventory click.
        if (!AnvilSettings.get().persistentSearch) {
            searchQuery = "";
            searchFocused = false;
        }
        if (!AnvilSettings.get().housingPersistentSearch) {
            housingQuery = "";
            housingQueries.clear();
        }
        housingSearchFocused = false;
        saveItemArmed = false;
    }

    /**
     * Keeps the offset between 0 and content height minus view height. When the content fits, for
     * example 300 px of rows in a 700 px view, the maximum is 0 and the list snaps to the top.
     */
    private float clampScroll(float v) {
        float max = Math.max(0, lastContentH - lastViewH);
        return Math.max(0, Math.min(max, v));
    }

    /**
     * Reports whether a rename or either search field holds focus, the three states that
     * keyPressed and charTyped act on.
     */
    public boolean wantsKeyboard() { return renamingId != null || searchFocused || housingSearchFocused; }

    /**
     * Returns true only when the key was used or has to be swallowed. The checks run in a fixed
     * order: Ctrl shortcuts on a focused search field, then Escape, Enter and Backspace; every
     * other key is left to the host.
     */
    public boolean keyPressed(int keyCode) {
        // Ctrl shortcuts on the focused search field (no rename open).
        if (renamingId == null && (searchFocused || housingSearchFocused)
                && dev.anvil.mod.util.SearchClipboard.ctrlDown()) {
            // When both fields report focus, the Housing field wins because housing is read first.
            boolean housing = housingSearchFocused;
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_A) {
                // Select-all on an empty field selects nothing, so a later paste or typed
                // character appends instead of replacing.
                if (housing) housingSearchSelected = !housingQuery.isEmpty();
                else searchSelected = !searchQuery.isEmpty();
                return true;
            }
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_C) {
                dev.anvil.mod.util.SearchClipboard.copy(housing ? housingQuery : searchQuery);
                return true;
            }
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_V) {
                if (housing) {
                    // pasteInto gets the current text and whether it is selected, and its result
                    // becomes the new query. The selection is cleared, and the list jumps to the
                    // top because the filter changed.
                    housingQuery = dev.anvil.mod.util.SearchClipboard.pasteInto(housingQuery, housingSearchSelected);
                    housingSearchSelected = false;
                    housingScrollY = 0;
                } else {
                    searchQuery = dev.anvil.mod.util.SearchClipboard.pasteInto(searchQuery, searchSelected);
                    searchSelected = false;
                    scrollY = 0;
                }
                return true;
            }
        }
        // Escape undoes one layer per press, innermost first: drag, rename (discarded, not saved),
        // Files focus, Housing focus, then any open menu. Returning false when nothing was open
        // lets the host treat the key as its own Escape.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            if (dragging) { clearDrag(); return true; }
            if (renamingId != null) { renamingId = null; return true; }
            if (searchFocused) { searchFocused = false; return true; }
            if (housingSearchFocused) { housingSearchFocused = false; return true; }
            if (contextId != null || folderMenuOpen || housingContextName != null) {
                contextId = null;
                folderMenuOpen = false;
                housingContextName = null;
                return true;
            }
            return false; // not handled here
        }
        // Enter saves a rename through the same path as a click elsewhere; with no rename open,
        // the key is not consumed.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            if (renamingId != null) { commitRename(); return true; }
            return false;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE) {
            // Backspace priority: rename text first, then a selected Files query, then a selected
            // Housing query (both cleared whole), then one character of whichever field is
            // focused.
            if (renamingId != null && !renameBuffer.isEmpty()) {
                renameBuffer = renameBuffer.substring(0, renameBuffer.length() - 1);
                return true;
            }
            if (searchFocused && searchSelected) {
                searchQuery = "";
                searchSelected = false;
                scrollY = 0;
                return true;
            }
            if (housingSearchFocused && housingSearchSelected) {
                housingQuery = "";
                housingSearchSelected = false;
                housingScrollY = 0;
                return true;
            }
            if (searchFocused && !searchQuery.isEmpty()) {
                searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
                scrollY = 0;
                return true;
            }
            if (housingSearchFocused && !housingQuery.isEmpty()) {
                housingQuery = housingQuery.substring(0, housingQuery.length() - 1);
                housingScrollY = 0;
                return true;
            }
            // An empty focused field still swallows the key.
            return renamingId != null || searchFocused || housingSearchFocused;
        }
        return false;
    }

    public boolean charTyped(String chars) {
        // Text input follows the same priority as Backspace: rename, then Files search, then
        // Housing search. With the field's text selected, the typed characters replace it, so
        // Ctrl+A followed by typing x leaves just x.
        if (chars == null || chars.isEmpty()) return false;
        if (renamingId != null) {
            renameBuffer += chars;
            return true;
        }
        if (searchFocused) {
            searchQuery = searchSelected ? chars : searchQuery + chars;
            searchSelected = false;
            scrollY = 0;
            return true;
        }
        if (housingSearchFocused) {
            housingQuery = housingSearchSelected ? chars : housingQuery + chars;
            housingSearchSelected = false;
            housingScrollY = 0;
            return true;
        }
        return false;
    }

    public void render(class_332 g, float mx, float my) {
        // Clearing these first means the hit, row and player lists describe only what this frame
        // draws; anything not drawn this frame cannot be clicked.
        hits.clear();
        visRows.clear();
        housingPlayerRows.clear();
        // Reset on every frame; only a hovered item icon in fileRow sets it again, so a tooltip
        // never outlives its hover.
        tooltipStack = net.minecraft.class_1799.field_8037;
        mouseX = mx;
        mouseY = my;
        // A press that began ON a row lifts it once the cursor passes the
        // threshold, before anything hovers or renders.
        if (pressRowId != null && !dragging && Math.hypot(mx - pressX, my - pressY) > DRAG_THRESHOLD) {
            dragging = true;
            dragId = pressRowId;
            // Captured once at lift; the ghost reads this flag instead of asking the workspace
            // every frame.
            dragIsFolder = workspace.isFolderId(dragId);
            // The row click armed by the press is dropped here, so mouseReleased finds no pending
            // hit after a drag.
            pendingHit = null;   // the press doesn't also open its row
            contextId = null;
            folderMenuOpen = false;
        }
        boolean min = AnvilSettings.get().panelMinimized;
        // When minimized, the background shrinks to 74 px and only the header is drawn, so the
        // header toggle is the only hit for that frame.
        float bgH = min ? 74 : HEIGHT;
        Render2D.softShadow(g, 0, 0, width(), bgH, 16, 0.5f, 44, 14);
        Render2D.roundedRectBorder(g, 0, 0, width(), bgH, 16, Render2D.white(0.08f),
                0xFF191A1D);

        float x = PAD, y = PAD;
        y = header(g, x, y, mx, my);
        // Returning early also skips HousingIndex.tick, so the Housing index is not advanced while
        // the panel is minimized.
        if (min) return;                    // minimized: title bar only
        y = tabs(g, x, y, mx, my);
        // sectionTop is where the list rectangle starts: directly below the tabs for Housing, or
        // below the chips for Files.
        float sectionTop = y;
        // Files-only widgets (action row, search, chips); the Housing tab's
        // content starts right below the tabs.
        if (tab.equals("files")) {
            y = actionRow(g, x, y, mx, my);
            y = searchField(g, x, y, mx, my);
            sectionTop = chips(g, x, y, mx, my);
        } else {
            // Housing tab: let the index advance.
            HousingIndex.tick();
        }
        float statusH = 15;
        // The list ends 854 px down (900 minus 18, 15 and 13). The status text sits at 868, and
        // the Queue toggle spans 860 to 882.
        float areaBottom = HEIGHT - PAD - statusH - 13;
        fileArea(g, x, sectionTop, width() - PAD * 2, areaBottom - sectionTop, mx, my);

        // The Files tab shows the workspace totals; the Housing tab shows the category label, or
        // the home title when no category is open.
        String status = tab.equals("files")
                ? workspace.fileCount() + " files · " + workspace.folderCount() + " folders"
                : (housingCat == null ? "Housing Search" : housingCat.label());
        Render2D.text(g, Face.SANS_12, status, x, areaBottom + 13 + 1,
                0xFF6F727A);
        // Queue toggle at the right end of the footer.
        String consoleLabel = "Queue";
        // The toggle has 13 px of padding on each side of its label and is right-aligned PAD from
        // the edge.
        float consoleW = Render2D.textWidth(g, Face.SANS_MED_13, consoleLabel) + 26;
        float consoleX = width() - PAD - consoleW;
        float consoleY = areaBottom + 6;
        boolean consoleOpen = QueueState.open();
        float consoleSel = anim("footer.queue", consoleOpen);
        // The hover fade runs only while the queue is closed; an open queue shows its own selected
        // fill instead.
        float consoleHv = anim("footer.queue.h", over(mx, my, consoleX, consoleY, consoleW, 22) && !consoleOpen);
        Render2D.roundedRectBorder(g, consoleX, consoleY, consoleW, 22, 7,
                Render2D.white(0.09f + 0.08f * consoleSel),
                Render2D.lerpColor(Render2D.white(0.05f + 0.04f * consoleHv),
                        Render2D.white(0.12f), consoleSel));
        Render2D.text(g, Face.SANS_MED_13, consoleLabel, consoleX + 13,
                Face.SANS_MED_13.centerY(consoleY, 22),
                Render2D.lerpColor(0xFFC3C5CB, 0xFFF3F4F6, consoleSel));
        // QueueState.toggleOpen runs on release. While the queue is open, fileClicked hands htsl
        // file clicks to queueFileClick instead of selecting them.
        hit(consoleX, consoleY, consoleW, 22, HitKind.CHROME,
                QueueState::toggleOpen);

        // Popups on top of everything.
        if (folderMenuOpen) folderMenu(g, sectionTop, mx, my);
        if (contextId != null) contextMenu(g, mx, my);
        if (housingContextName != null) housingContextMenu(g, mx, my);
        if (dragging) dragGhost(g, mx, my);
        toast(g);
    }

    /**
     * Draws the logo and title at the top left and a 28 px square toggle at the right. Its action
     * flips panelMinimized in the settings, saves them, and drops both search focuses because
     * their fields vanish while minimized. Returns y advanced by the 38 px row plus a 16 px gap.
     */
    private float header(class_332 g, float x, float y, float mx, float my) {
        Render2D.roundedRectBorder(g, x, y, 38, 38, 9, Render2D.white(0.10f), 0xFF111214);
        PanelIcons.anvil(g, x + 7, y + 8, 1.0f, 1.0f, 0xFFF4F5F7);
        Render2D.text(g, Face.SANS_SB_19, "Anvil", x + 38 + 11, Face.SANS_SB_19.centerY(y, 38),
                0xFFF3F4F6);
        // Minimize/maximize toggle at the right edge.
        boolean min = AnvilSettings.get().panelMinimized;
        float bs = 28, bx = width() - PAD - bs, by = y + (38 - bs) / 2;
        float hv = anim("hdr.min", over(mx, my, bx, by, bs, bs));
        Render2D.roundedRectBorder(g, bx, by, bs, bs, 8,
                Render2D.white(0.10f + 0.06f * hv), Render2D.white(0.04f + 0.04f * hv));
        int gc = Render2D.lerpColor(0xFFC7C9CF, 0xFFFFFFFF, hv);
        Render2D.rect(g, bx + 8, by + bs / 2 - 1, bs - 16, 2, gc);            // minus
        // Minimized shows a plus (the minus with this vertical stroke added); maximized shows only
        // the minus.
        if (min) Render2D.rect(g, bx + bs / 2 - 1, by + 8, 2, bs - 16, gc);   // plus stroke
        hit(bx, by, bs, bs, HitKind.CHROME, () -> {
            var s = AnvilSettings.get();
            s.panelMinimized = !s.panelMinimized;
            s.save();
            searchFocused = false;
            housingSearchFocused = false;
        });
        return y + 38 + 16;
    }

    private float tabs(class_332 g, float x, float y, float mx, float my) {
        // With the panel at 600 px, the content is 564 px, the tab strip is 564 - 50 - 9 = 505 px
        // and each segment is (505 - 6 - 3) / 2 = 248 px. That leaves a 3 px inset on each side
        // and 3 px between the two segments.
        float contentW = width() - PAD * 2;
        float h = 42;
        float folderBtnW = 50;
        float gap = 9;
        float tabsW = contentW - folderBtnW - gap;
        Render2D.roundedRect(g, x, y, tabsW, h, 9, Render2D.white(0.05f));
        float segW = (tabsW - 6 - 3) / 2f;
        float segH = h - 6;
        segment(g, "files", "Files", x + 3, y + 3, segW, segH, mx, my);
        segment(g, "housing", "Housing Search", x + 3 + segW + 3, y + 3, segW, segH, mx, my);

        // Separate folder button: opens the working folder in the OS.
        float folderX = x + tabsW + gap;
        float hv = anim("tabs.folder", over(mx, my, folderX, y, folderBtnW, h));
        Render2D.roundedRectBorder(g, folderX, y, folderBtnW, h, 7, Render2D.white(0.09f),
                Render2D.white(0.06f + 0.05f * hv));
        PanelIcons.folder(g, folderX + (folderBtnW - 19) / 2, y + (h - 15) / 2, 0xFFE7E8EA);
        // createDirectories runs first so the next call gets an existing folder; an IOException is
        // ignored and the call runs anyway.
        hit(folderX, y, folderBtnW, h, HitKind.CHROME, () -> {
            try {
                Files.createDirectories(PanelWorkspace.root());
            } catch (IOException ignored) {
            }
            class_156.method_668().method_60932(PanelWorkspace.root());
        });
        return y + h + 13;
    }

    /**
     * One tab button. on01 and over01 crossfade the selected and hover fills, and the hover fill
     * shows only on the tab that is not current. Choosing Housing also calls
     * HousingIndex.refreshAll and ticks the index once.
     */
    private void segment(class_332 g, String id, String label, float sx, float sy,
                         float sw, float sh, float mx, float my) {
        boolean on = tab.equals(id);
        boolean over = over(mx, my, sx, sy, sw, sh);
        float on01 = anim("tab." + id, on);
        float over01 = anim("tab.h." + id, over && !on);
        if (on01 > 0.01f) {
            Render2D.softShadow(g, sx, sy, sw, sh, 6, 0.35f * on01, 2, 1);
            Render2D.roundedRect(g, sx, sy, sw, sh, 6, Render2D.white(0.10f * on01));
        } else if (over01 > 0.01f) {
            Render2D.roundedRect(g, sx, sy, sw, sh, 6, Render2D.white(0.03f * over01));
        }
        int color = Render2D.lerpColor(0xFF8B8E96, 0xFFF3F4F6, on01);
        float lw = Render2D.textWidth(g, Face.SANS_MED_14, label);
        Render2D.text(g, Face.SANS_MED_14, label, sx + (sw - lw) / 2, Face.SANS_MED_14.centerY(sy, sh), color);
        hit(sx, sy, sw, sh, HitKind.CHROME, () -> {
            tab = id;
            if (id.equals("housing")) {
                HousingIndex.refreshAll();
                HousingIndex.tick();
            }
        });
    }

    private float actionRow(class_332 g, float x, float y, float mx, float my) {
        // At 600 px wide, the two main buttons are each (564 - 50 - 18) / 2 = 248 px, followed by
        // the 50 px refresh button, with 9 px gaps between them.
        float contentW = width() - PAD * 2;
        float h = 38;
        float gap = 9;
        float refreshW = 50;
        float btnW = (contentW - refreshW - gap * 2) / 2;
        // Import needs a file selection: with none the click does nothing, and a folder selection
        // only shows a toast. The id loses just its last extension before it goes to importFile.
        actionButton(g, "import", x, y, btnW, h, mx, my, () -> {
            // Import needs a selected file.
            if (selected == null) return;
            if (workspace.isFolderId(selected)) {
                showToast("Select a file to import");
                return;
            }
            actions.importFile(stripExtension(selected));
        });
        drawActionContent(g, x, y, btnW, h, "Import HTSL", true);
        actionButton(g, "export", x + btnW + gap, y, btnW, h, mx, my, actions::export);
        drawActionContent(g, x + btnW + gap, y, btnW, h, "Export HTSL", false);
        float rx = x + 2 * (btnW + gap);
        actionButton(g, "refresh", rx, y, refreshW, h, mx, my, () -> {
            // Starts the refresh icon's spin before rescanning, then tells the module that the
            // list changed.
            spinStart = System.nanoTime();
            workspace.rescan();
            actions.refreshed();
            showToast("Files refreshed");
        });
        float icon = 8;
        float t = 0;
        // t runs from 0 to 1 over 600 ms after a refresh; at 300 ms it is 0.5. Past 1 it resets
        // and spinStart returns to -1, the idle value, so the icon rests at -0.25.
        if (spinStart > 0) {
            t = (System.nanoTime() - spinStart) / 600_000_000f;
            if (t >= 1f) {
                t = 0;
                spinStart = -1;
            }
        }
        PanelIcons.refresh(g, rx + refreshW / 2, y + h / 2, icon, -t - 0.25f, 0xFFE7E8EA);
        return y + h + 13;
    }

    private void actionButton(class_332 g, String id, float bx, float by, float bw, float bh,
                              float mx, float my, Runnable action) {
        // Draws only the button frame and records its hit; the label and icon are drawn separately
        // by drawActionContent or by the caller.
        float over01 = anim("btn." + id, over(mx, my, bx, by, bw, bh));
        int bg = Render2D.white(0.06f + 0.05f * over01);
        Render2D.roundedRectBorder(g, bx, by, bw, bh, 7, Render2D.white(0.09f), bg);
        hit(bx, by, bw, bh, HitKind.CHROME, action);
    }

    private void drawActionContent(class_332 g, float bx, float by, float bw, float bh,
                                   String label, boolean down) {
        // Centres the 16 px icon, an 8 px gap and the label as one block; down picks the arrow
        // direction, true for Import and false for Export.
        float iconS = 16;
        float lw = Render2D.textWidth(g, Face.SANS_MED_14, label);
        float total = iconS + 8 + lw;
        float cx = bx + (bw - total) / 2;
        PanelIcons.trayArrow(g, cx, by + (bh - iconS) / 2, down, 0xFFE6E7EA);
        int color = 0xFFE6E7EA;
        Render2D.text(g, Face.SANS_MED_14, label, cx + iconS + 8, Face.SANS_MED_14.centerY(by, bh), color);
    }

    private float searchField(class_332 g, float x, float y, float mx, float my) {
        float w = width() - PAD * 2, h = 41;
        // The focus ring is a rounded rect 3 px larger than the field on every side, drawn behind
        // it and faded in with focus.
        float on01 = anim("search.focus", searchFocused);
        if (on01 > 0.01f) {
            Render2D.roundedRect(g, x - 3, y - 3, w + 6, h + 6, 10, Render2D.white(0.12f * on01));
        }
        int border = Render2D.lerpColor(Render2D.white(0.09f), Render2D.white(0.40f), on01);
        Render2D.roundedRectBorder(g, x, y, w, h, 7, border, 0xFF111214);

        PanelIcons.magnifier(g, x + 12, y + (h - 14) / 2, 0xFF6D7079);
        float textY = Face.SANS_14.centerY(y, h);
        float caretX;
        if (searchQuery.isEmpty()) {
            Render2D.text(g, Face.SANS_14, "Search files…", x + 36, textY, 0xFF6D7079);
            caretX = x + 36;
        } else {
            float qw = Render2D.textWidth(g, Face.SANS_14, searchQuery);
            float maxW = w - 36 - 12;
            float drawX = x + 36;
            // When the query is wider than the room left after the 36 px and 12 px insets, the
            // text is shifted left by the overflow and clipped. At 564 px wide the room is 516 px,
            // so a 600 px query starts 84 px left of the text origin and only its last 516 px
            // show.
            boolean clip = qw > maxW;
            // Clip to the box — a long query must scroll inside it, not paint
            // over the magnifier.
            if (clip) {
                Render2D.pushScissor(g, x + 36, y + 2, maxW + 2, h - 4);
                drawX = x + 36 - (qw - maxW);   // show the tail (caret end)
            }
            // The highlight covers the whole query, because select-all is the only selection this
            // field supports.
            if (searchSelected)
                Render2D.rect(g, drawX - 1, textY - 2, qw + 3, 18,
                        dev.anvil.mod.util.SearchClipboard.HIGHLIGHT);
            Render2D.text(g, Face.SANS_14, searchQuery, drawX, textY, 0xFFE7E8EA);
            if (clip) Render2D.popScissor(g);
            caretX = drawX + qw + 1;
        }
        // The caret blinks every 500 ms: it is shown while the count of elapsed half-seconds is
        // even.
        if (searchFocused && (System.nanoTime() / 500_000_000L) % 2 == 0)
            Render2D.rect(g, caretX, textY, 1.5f, 16, 0xFFE7E8EA);
        // Focus is set on release. A release on another hit leaves the focus in place, except for
        // the header toggle, so pressing most buttons keeps this field focused.
        hit(x, y, w, h, HitKind.CHROME, () -> {
            searchFocused = true;
            searchSelected = false;
        });
        return y + h + 13;
    }

    /** Toggleable on/off — resets scroll like any filter change. */
    private void toggleChip(String key) {
        // Set.remove returns false when the key was absent, so this single line toggles: an absent
        // key is added and a present one is removed.
        if (!chipsOn.remove(key)) chipsOn.add(key);
        scrollY = 0;
    }

    /**
     * Lays out the filter chips from left to right, each chip as wide as its label, then pins the
     * save-item toggle to the right edge. Returns the row bottom plus 13, which render uses as the
     * top of the list and folderMenu as its anchor.
     */
    private float chips(class_332 g, float x, float y, float mx, float my) {
        float h = 28, gap = 8, px = x;
        px = chip(g, "fav", "Bookmarks", Face.SANS_MED_13, false, px, y, h, mx, my,
                () -> toggleChip("fav")) + gap;
        px = chip(g, "htsl", ".htsl", Face.MONO_13, false, px, y, h, mx, my,
                () -> toggleChip("htsl")) + gap;
        px = chip(g, "json", ".json", Face.MONO_13, false, px, y, h, mx, my,
                () -> toggleChip("json")) + gap;
        px = chip(g, "recent", "Recent", Face.SANS_MED_13, false, px, y, h, mx, my,
                () -> toggleChip("recent")) + gap;
        // Remembered so folderMenu can open under this chip, however wide the chips before it are.
        folderChipX = px;
        chip(g, "folder", folderFilter == null ? "Folder" : folderFilter,
                Face.SANS_MED_13, true, px, y, h, mx, my, () -> {
            // If THIS click just closed the menu (its press hit the open menu
            // first), don't immediately re-open it.
            folderMenuOpen = !menuWasOpenAtPress;
            // With the menu open, the press on this chip closes it in mousePressed, and the
            // release then sets it to !true, so it stays closed. With the menu closed, the release
            // opens it and the menu scroll restarts at the top.
            folderMenuScroll = 0;
        });

        // Save-item toggle; while armed the next inventory click saves that item.
        float bs = 34, sx = width() - PAD - bs;
        boolean overSave = over(mx, my, sx, y, bs, h);
        // armed here is the hover fade, which shows only while the tool is off. on is the armed
        // fade that tints the border and fill toward the JSON accent.
        float armed = anim("chip.helditem", overSave && !saveItemArmed);
        float on = anim("chip.helditem.on", saveItemArmed);
        int sc = Render2D.lerpColor(Render2D.white(0.10f + 0.06f * armed), AnvilPalette.json(), on);
        int sbg = Render2D.lerpColor(Render2D.white(0.04f + 0.04f * armed),
                Render2D.alpha(AnvilPalette.json() & 0xFFFFFF, 0.22f), on);
        Render2D.roundedRectBorder(g, sx, y, bs, h, 8, sc, sbg);
        // Brace glyph in the JSON accent.
        String glyph = "{}"; float glw = Render2D.textWidth(g, Face.MONO_SB_12, glyph);
        Render2D.text(g, Face.MONO_SB_12, glyph, sx + (bs - glw) / 2, Face.MONO_SB_12.centerY(y, h),
                AnvilPalette.json());
        // Toggles the flag read through saveItemArmed(); disarmSaveItem and onPanelHidden are the
        // other ways it turns off.
        hit(sx, y, bs, h, HitKind.CHROME, () -> saveItemArmed = !saveItemArmed);
        // Tooltip after a 0.8s linger.
        if (overSave && !dragging) {
            // The hover start is stamped on the first hovered frame and cleared on the first frame
            // the cursor leaves, so the 800 ms count restarts on every new hover.
            if (saveItemHoverStart < 0) saveItemHoverStart = System.nanoTime();
            else if (System.nanoTime() - saveItemHoverStart > 800_000_000L)
                saveItemTooltip(g, sx + bs, y);
        } else saveItemHoverStart = -1;
        return y + h + 13;
    }

    // Drawn above the button, right-aligned to its edge.
    private void saveItemTooltip(class_332 g, float rightX, float y) {
        // The box is as wide as the longer line plus 8 px on each side. It is right-aligned to the
        // button's right edge but never starts left of PAD, and it sits 8 px above the chip row.
        String l1 = "Press, then click an item in your inventory to save it.";
        String l2 = "Hold Shift to save several in a row.";
        float w = Math.max(Render2D.textWidth(g, Face.SANS_11, l1),
                Render2D.textWidth(g, Face.SANS_11, l2)) + 16;
        float h = 42;
        float ty = Math.max(PAD, rightX - w);
        float ny = y - 8 - h;
        Render2D.softShadow(g, ty, ny, w, h, 7, 0.45f, 22, 9);
        Render2D.roundedRectBorder(g, ty, ny, w, h, 7, Render2D.white(0.12f), 0xFF26272C);
        Render2D.text(g, Face.SANS_11, l1, ty + 8, ny + 8, 0xFFE7E8EA);
        Render2D.text(g, Face.SANS_11, l2, ty + 8, ny + 8 + 11 + 4, 0xFF6F727A);
    }

    /** Whether the save-item tool is armed. */
    public boolean saveItemArmed() { return saveItemArmed; }
    /** Disarms the save-item tool. */
    public void disarmSaveItem() { saveItemArmed = false; }

    // --- chip + filtering ------------------------------------------------

    private float chip(class_332 g, String id, String label, Face face, boolean caret,
                       float px, float py, float h, float mx, float my, Runnable click) {
        // Width is 13 px of padding, the label, 12 px for the caret when one is shown, and 13 px
        // of padding. Returns the right edge so the caller can chain chips.
        float tw = Render2D.textWidth(g, face, label);
        float w = 13 + tw + (caret ? 12 : 0) + 13;
        // The folder chip is lit by a chosen folder filter rather than by an entry in chipsOn.
        boolean active = id.equals("folder") ? folderFilter != null : chipsOn.contains(id);
        float on01 = anim("chip." + id, active);
        float over01 = anim("chip.h." + id, over(mx, my, px, py, w, h) && !active);
        int bg = Render2D.lerpColor(Render2D.white(0.06f + 0.04f * over01), 0xFFE7E8EA, on01);
        int fg = Render2D.lerpColor(0xFFC3C5CB, 0xFF16171A, on01);
        Render2D.roundedRectBorder(g, px, py, w, h, 7, Render2D.white(0.08f), bg);
        Render2D.text(g, face, label, px + 13, face.centerY(py, h), fg);
        if (caret)
            PanelIcons.chevronDown(g, px + 13 + tw + 5, py + h / 2 - 1.5f, fg);
        hit(px, py, w, h, HitKind.CHROME, click);
        return px + w;
    }

    // --- file tree ---------------------------------------------------------

    private boolean filterActive() {
        // Any chip, a folder filter or a non-blank search switches fileArea to the flat filtered
        // list and stops mousePressed from arming row drags.
        return !chipsOn.isEmpty() || folderFilter != null || !searchQuery.isBlank();
    }

    /**
     * Builds the flat list in stages: fuzzy search, bookmarks, extension chips, folder filter,
     * then the recent sort. Removals happen on a copy of workspace.allFiles.
     */
    private List<PanelWorkspace.File> filteredFiles() {
        List<PanelWorkspace.File> pool = new ArrayList<>(workspace.allFiles());
        // Search first — flat list, fuzzy-filtered and ranked by score.
        String q = searchQuery.strip();
        if (!q.isEmpty()) {
            // A file is dropped when best(q, name, id) returns Integer.MAX_VALUE; the files that
            // remain are ordered by ascending score.
            pool.removeIf(f -> FuzzySearch.best(q, f.name(), f.id())
                    == Integer.MAX_VALUE);
            pool.sort(Comparator.comparingInt(
                    f -> FuzzySearch.best(q, f.name(), f.id())));
        }
        if (chipsOn.contains("fav"))
            pool.removeIf(f -> !workspace.isFav(f.id()));
        // The two extension chips combine with OR: with both on, htsl and json files both pass, so
        // together they only remove files with other extensions.
        boolean wantHtsl = chipsOn.contains("htsl"), wantJson = chipsOn.contains("json");
        if (wantHtsl || wantJson)
            pool.removeIf(f -> !((wantHtsl && f.ext().equals("htsl"))
                    || (wantJson && f.ext().equals("json"))));
        if (folderFilter != null)
            pool.removeIf(f -> !folderFilter.equals(f.topFolder()));
        // Sorts newest first by modifiedMs. It runs last, so it replaces the search ranking.
        // ArrayList.sort is stable, so files with equal times keep their search order.
        if (chipsOn.contains("recent"))
            pool.sort((a, b) -> Long.compare(b.modifiedMs(), a.modifiedMs()));
        return pool;
    }

    private void fileArea(class_332 g, float x, float y, float w, float h, float mx, float my) {
        areaX = x;
        areaY = y;
        areaW = w;
        areaH = h;
        // Content is inset 7 px at the top and bottom, so the usable view is 14 px shorter than
        // the box.
        lastViewH = h - 14;
        Render2D.roundedRectBorder(g, x, y, w, h, 9, Render2D.white(0.07f), 0xFF111214);
        Render2D.pushScissor(g, x + 1, y + 1, w - 2, h - 2);

        if (tab.equals("files")) {
            // Edge auto-scroll while a drag hovers near the top or bottom of the list.
            if (dragging) {
                // Auto-scroll while dragging: within 26 px of the top edge the list moves up 5 px
                // per frame, and within 26 px of the bottom it moves down. The clamp below keeps
                // the offset in range.
                if (my > areaY && my < areaY + 26) scrollY -= 5;
                else if (my > areaY + h - 26 && my < areaY + h) scrollY += 5;
            }
            scrollY = clampScroll(scrollY);
            // Rows are laid out from the top inset minus the scroll. Every row advances ry even
            // when culled, so ry - startY is the full content height.
            float ry = y + 7 - scrollY;
            float startY = ry;
            if (filterActive()) {
                List<PanelWorkspace.File> matches = filteredFiles();
                // The filtered view is flat: every match is drawn at depth 0 with parent "",
                // whatever folder it is in.
                for (PanelWorkspace.File f : matches)
                    ry = fileRow(g, f, 0, "", x + 7, ry, w - 14, mx, my);
                if (matches.isEmpty())
                    emptyLabel(g, x, y, w, "No files match.");
            } else {
                ry = renderNodes(g, workspace.nodes(), 0, "", x + 7, ry, w - 14, mx, my);
                if (workspace.nodes().isEmpty())
                    emptyLabel(g, x, y, w, "imports/ is empty — Export or drop .htsl files in.");
            }
            // The measured content height feeds clampScroll and the scrollbar from this frame on.
            lastContentH = ry - startY;
            // Drop resolution runs after the rows so that visRows is complete, and before
            // popScissor so that its insertion line is clipped to the list.
            if (dragging) resolveDropTarget(g, my, ry);
            if (lastContentH > lastViewH) scrollbar(g, x, y, w, h);
        } else if (housingCat == null) {
            housingHome(g, x, y, w, mx, my);
        } else {
            housingList(g, x, y, w, h, mx, my);
        }
        Render2D.popScissor(g);
    }

    /**
     * Centres a message horizontally, 32 px below the top of the given area.
     */
    private void emptyLabel(class_332 g, float x, float y, float w, String text) {
        float tw = Render2D.textWidth(g, Face.SANS_14, text);
        Render2D.text(g, Face.SANS_14, text, x + (w - tw) / 2, y + 32, 0xFF6F727A);
    }

    private void scrollbar(class_332 g, float x, float y, float w, float h) {
        // The thumb gets the view's share of the track, at least 24 px, and is positioned by the
        // scroll fraction of the free track. For a 614 px box, the track is 610 px and the view
        // 600 px. With 1200 px of content the thumb is 305 px, and at scrollY 300 it sits 152.5 px
        // down.
        float tx = x + w - 9, ty = y + 2, th = h - 4;
        float thumbH = Math.max(24, th * lastViewH / lastContentH);
        float max = lastContentH - lastViewH;
        float thumbY = ty + (th - thumbH) * (max <= 0 ? 0 : scrollY / max);
        Render2D.roundedRect(g, tx + 2, thumbY, 5, thumbH, 3, Render2D.white(0.12f));
    }

    /**
     * Walks the tree depth-first in list order: a folder row first, then its children one level
     * deeper if the folder is expanded; files are drawn at the current depth. parentId is the id
     * of the folder being walked, "" at the top, and is stored on each row for drop targeting.
     * Returns y after the last row.
     */
    private float renderNodes(class_332 g, List<PanelWorkspace.Node> nodes, int depth,
                              String parentId, float rx, float ry, float rw, float mx, float my) {
        float y = ry;
        for (PanelWorkspace.Node node : nodes) {
            if (node instanceof PanelWorkspace.Folder fo) {
                y = folderRow(g, fo, depth, parentId, rx, y, rw, mx, my);
                if (workspace.isExpanded(fo.id()))
                    y = renderNodes(g, fo.children(), depth + 1, fo.id(), rx, y, rw, mx, my);
            } else {
                y = fileRow(g, (PanelWorkspace.File) node, depth, parentId, rx, y, rw, mx, my);
            }
        }
        return y;
    }

    /** Mouse-down arms a possible drag (resolved per-frame in render()); the
     *  actual open/expand action fires on mouse-UP if no drag started. */
    private float folderRow(class_332 g, PanelWorkspace.Folder fo, int depth, String parentId,
                            float rx, float y, float rw, float mx, float my) {
        // Rows are 31 px high. A row is drawn, hit-tested and listed in visRows only when part of
        // it overlaps the list rectangle; otherwise only its height is counted.
        float h = 31;
        if (y + h > areaY && y < areaY + areaH) {
            String id = fo.id();
            // The row being renamed draws the edit box instead, and renameRow gives it a
            // click-swallowing hit with no drag handle. It still goes into visRows so right-click
            // and drop can see it.
            if (id.equals(renamingId)) {
                renameRow(g, null, fo, depth, rx, y, rw);
                visRows.add(new VisRow(id, parentId, fo.name(), rx, y, rw, h, true));
                return y + h;
            }
            // Hover also requires the cursor to be inside the list, so a row partly scrolled out
            // of view does not light up under the chips or the footer.
            boolean over = over(mx, my, rx, y, rw, h) && over(mx, my, areaX, areaY, areaW, areaH) && !dragging;
            boolean sel = id.equals(selected);
            float over01 = anim("row.h." + id, over && !sel);
            // Drop highlight: hovering the middle of a folder row while
            // dragging highlights it as the move target.
            boolean dropHl = dragging && id.equals(dropIntoFolder);
            if (dropHl)
                Render2D.roundedRectBorder(g, rx, y, rw, h, 6, Render2D.white(0.35f), Render2D.white(0.08f));
            else if (sel)
                Render2D.roundedRect(g, rx, y, rw, h, 6, Render2D.white(0.10f));
            else if (over01 > 0.01f)
                Render2D.roundedRect(g, rx, y, rw, h, 6, Render2D.white(0.05f * over01));
            // The indent is 16 px per depth level; the triangle, folder icon and name follow in 18
            // px and 27 px steps.
            float cx = rx + 10 + depth * 16;
            if (workspace.isExpanded(id)) PanelIcons.triangleDown(g, cx, y + (h - 8) / 2, 0xFF82858C);
            else PanelIcons.triangleRight(g, cx, y + (h - 8) / 2, 0xFF82858C);
            cx += 18;
            PanelIcons.folder(g, cx, y + (h - 15) / 2, AnvilPalette.folder());
            cx += 27;
            Render2D.text(g, Face.SANS_15, fo.name(), cx, Face.SANS_15.centerY(y, h), 0xFFE2E3E6);

            // Counts only direct children, folders and files alike.
            String count = String.valueOf(fo.children().size());
            float cw = Render2D.textWidth(g, Face.SANS_12, count);
            Render2D.text(g, Face.SANS_12, count, rx + rw - 9 - cw, Face.SANS_12.centerY(y, h), 0xFF75787F);

            // folderClicked sets the selection on a single click and toggles expansion on a
            // double-click.
            rowHit(rx, y, rw, h, id, () -> folderClicked(id));
            // Chevron toggles expand directly (also via the row double-click).
            hit(rx + 6 + depth * 16, y, 20, h, HitKind.FILE, () -> workspace.toggleExpanded(id));
            // visRows keeps drawing order. resolveDropTarget uses that order to find the first and
            // last visible rows, and nextSiblingName uses it to look ahead.
            visRows.add(new VisRow(id, parentId, fo.name(), rx, y, rw, h, true));
        }
        return y + h;
    }

    private float fileRow(class_332 g, PanelWorkspace.File f, int depth, String parentId,
                          float rx, float y, float rw, float mx, float my) {
        float h = 31;
        if (y + h > areaY && y < areaY + areaH) {
            String id = f.id();
            if (id.equals(renamingId)) {
                renameRow(g, f, null, depth, rx, y, rw);
                visRows.add(new VisRow(id, parentId, PanelWorkspace.entryName(f), rx, y, rw, h, false));
                return y + h;
            }
            boolean over = over(mx, my, rx, y, rw, h) && over(mx, my, areaX, areaY, areaW, areaH) && !dragging;
            boolean sel = id.equals(selected);
            // Legacy item files get an extra tint under the row and their own bracket colour in
            // place of the JSON accent.
            boolean legacyItem = workspace.isLegacyItem(f);
            float over01 = anim("row.h." + id, over && !sel);
            if (legacyItem)
                Render2D.roundedRect(g, rx, y, rw, h, 6, Render2D.alpha(0xBD413F, 0.10f));
            if (sel) Render2D.roundedRect(g, rx, y, rw, h, 6, Render2D.white(0.10f));
            else if (over01 > 0.01f) Render2D.roundedRect(g, rx, y, rw, h, 6, Render2D.white(0.05f * over01));
            if (dragging && id.equals(dragId)) // faint ghost of the row being moved
                Render2D.roundedRect(g, rx, y, rw, h, 6, Render2D.white(0.03f));

            float cx = rx + 10 + depth * 16;
            boolean htsl = f.ext().equals("htsl");
            int bracket = htsl ? AnvilPalette.htsl()
                    : legacyItem ? 0xFFE5837A : AnvilPalette.json();

            // Item files can show the item itself instead of the braces.
            boolean drewIcon = false;
            // With the itemsAsIcons setting on, a non-htsl file draws its stack from
            // workspace.itemIconFor in place of the braces, unless method_7960 reports true for
            // it. The braces are drawn whenever no stack was drawn.
            if (!htsl && dev.anvil.mod.config.AnvilSettings.get().itemsAsIcons) {
                net.minecraft.class_1799 stack = workspace.itemIconFor(f);
                if (!stack.method_7960()) {
                    g.method_51427(stack, (int) (cx + 3), (int) (y + (h - 16) / 2));
                    drewIcon = true;
                }
            }
            if (!drewIcon) {
                String brace = htsl ? "</>" : "{}";
                float bw = Render2D.textWidth(g, Face.MONO_SB_12, brace);
                Render2D.text(g, Face.MONO_SB_12, brace, cx + (22 - bw) / 2,
                        Face.MONO_SB_12.centerY(y, h), bracket);
            }
            // Queue the item tooltip for the module to draw.
            if (!htsl && !dragging && over(mx, my, cx, y, 22, h)) {
                // Only the 22 px icon slot queues the tooltip, not the whole row, and never while
                // dragging.
                net.minecraft.class_1799 t = workspace.itemIconFor(f);
                if (!t.method_7960()) tooltipStack = t;
            }
            cx += 30;
            // The name gets the row width minus the indent, the icon slot and another 60 px. That
            // leaves room for the extension drawn right after the name and for the bookmark
            // pennant at the right.
            String name = Render2D.trim(g, Face.SANS_15, f.name(), rw - (cx - rx) - 60);
            Render2D.text(g, Face.SANS_15, name, cx, Face.SANS_15.centerY(y, h), 0xFFE2E3E6);
            float nameW = Render2D.textWidth(g, Face.SANS_15, name);
            Render2D.text(g, Face.MONO_13, "." + f.ext(), cx + nameW, Face.MONO_13.centerY(y, h), bracket);

            boolean fav = workspace.isFav(id);
            // The pennant sits 19 px in from the row's right edge. Its hit rectangle is 14 by 17
            // px, starting 2 px above and to the left of the icon origin.
            float pennantX = rx + rw - 9 - 10, pennantY = y + (h - 13) / 2;
            boolean overStar = over(mx, my, pennantX - 2, pennantY - 2, 14, 17) && !dragging;
            int color = fav ? 0xFFD7D9DF : Render2D.white(overStar ? 0.55f : 0.18f);
            PanelIcons.pennant(g, pennantX, pennantY, color);

            // The pennant hit is added after the row hit, so it wins the reverse scan. Toggling a
            // bookmark neither selects nor opens the file, and it cannot start a drag because it
            // has no row id.
            rowHit(rx, y, rw, h, id, () -> fileClicked(id));
            hit(pennantX - 2, pennantY - 2, 14, 17, HitKind.FILE, () -> workspace.toggleFav(id));
            visRows.add(new VisRow(id, parentId, PanelWorkspace.entryName(f), rx, y, rw, h, false));
        }
        return y + h;
    }

    /** Inline rename editor row — replaces the row's content. */
    private void renameRow(class_332 g, PanelWorkspace.File f, PanelWorkspace.Folder fo,
                           int depth, float rx, float y, float rw) {
        // Stores the row rectangle so mousePressed can tell a press inside the edit box from one
        // that should commit.
        renameRowX = rx;
        renameRowY = y;
        renameRowW = rw;
        float cx = rx + 10 + depth * 16;
        if (fo != null) {
            cx += 18;
            PanelIcons.folder(g, cx, y + 8, AnvilPalette.folder());
            cx += 27;
        } else {
            boolean htsl = f.ext().equals("htsl");
            int bracket = htsl ? AnvilPalette.htsl() : AnvilPalette.json();
            String brace = htsl ? "</>" : "{}";
            float bw = Render2D.textWidth(g, Face.MONO_SB_12, brace);
            Render2D.text(g, Face.MONO_SB_12, brace, cx + (22 - bw) / 2,
                    Face.MONO_SB_12.centerY(y, 31), bracket);
            cx += 30;
        }
        // The box fills the row from the text start to 9 px short of the right edge, and the shown
        // text is trimmed to fit inside 7 px padding on each side.
        float boxW = rw - (cx - rx) - 9;
        Render2D.roundedRectBorder(g, cx, y + 3, boxW, 25, 4, Render2D.white(0.5f), 0xFF000000);
        String shown = Render2D.trim(g, Face.SANS_15, renameBuffer, boxW - 14);
        Render2D.text(g, Face.SANS_15, shown, cx + 6, Face.SANS_15.centerY(y + 3, 25), 0xFFFFFFFF);
        if ((System.nanoTime() / 500_000_000L) % 2 == 0) {
            float caretX = cx + 6 + Render2D.textWidth(g, Face.SANS_15, shown) + 1;
            Render2D.rect(g, caretX, y + 7, 1.5f, 17, 0xFFFFFFFF);
        }
        // A FILE hit with an empty action and no row id, so pressing the row being renamed neither
        // commits, clears the selection nor starts a drag.
        hit(rx, y, rw, 31, HitKind.FILE, () -> {});   // swallow clicks mid-rename
    }

    /** While the queue is open, clicking an .htsl file adds it to the queue. */
    private boolean queueFileClick(String htslId) {
        // Acts only while the queue is open and only for .htsl ids. The id without its extension
        // goes to addImport together with nameOf of that id, and the click is consumed.
        if (!QueueState.open() || !htslId.endsWith(".htsl")) return false;
        String name = stripExtension(htslId);
        QueueState.addImport(PanelWorkspace.nameOf(name), name);
        return true;
    }

    /** Folder selection + double-click expand. */
    private void folderClicked(String id) {
        // A second click on the same folder within 400 ms toggles expansion and clears
        // lastClickId, so a third click starts a new pair; the selection set by the first click
        // stays.
        long now = System.nanoTime();
        if (id.equals(lastClickId) && now - lastClickAt < DOUBLE_CLICK_NANOS) {
            lastClickId = null;
            workspace.toggleExpanded(id);
            return;
        }
        lastClickId = id;
        lastClickAt = now;
        selected = id;
    }

    /** The selected folder, or null. */
    public String selectedFolder() {
        // Null when nothing is selected or when the selection is a file.
        return selected != null && workspace.isFolderId(selected) ? selected : null;
    }

    /** File selection + double-click imports it. */
    private void fileClicked(String id) {
        // Queue mode: a file click adds that file instead of selecting it.
        if (queueFileClick(id)) return;
        // Same double-click rule as for folders, but the second click imports the file by its id
        // without the extension. With the queue open this never runs, because queueFileClick has
        // already consumed the click.
        long now = System.nanoTime();
        if (id.equals(lastClickId) && now - lastClickAt < DOUBLE_CLICK_NANOS) {
            lastClickId = null;
            actions.importFile(stripExtension(id));
            return;
        }
        lastClickId = id;
        lastClickAt = now;
        selected = id;
    }

    private static String stripExtension(String id) {
        // Cuts at the last dot only: a/b.c.htsl becomes a/b.c, and an id without a dot is returned
        // unchanged.
        int dot = id.lastIndexOf('.');
        return dot < 0 ? id : id.substring(0, dot);
    }

    // --- drag & drop -------------------------------------------------------

    /** Chooses the frame's drop target: a folder id to move INTO, or a parent
     *  ("" = top level) with insert-before; also draws the insertion line. */
    private void resolveDropTarget(class_332 g, float my, float contentEndY) {
        // Resets the target first, so the early returns below leave no target when the cursor is
        // outside the list or over the dragged row.
        dropIntoFolder = null;
        dropParent = null;
        dropBeforeName = null;
        dropIndicatorY = Float.NaN;
        if (!over(mouseX, my, areaX, areaY, areaW, areaH)) return;
        // With no visible rows, the drop goes to the top level, at the end.
        if (visRows.isEmpty()) {
            dropParent = "";
            return;
        }
        VisRow first = visRows.get(0);
        VisRow last = visRows.get(visRows.size() - 1);
        // Above the first visible row, as in the top inset, the drop goes in front of that row
        // within its own parent.
        if (my < first.y) {
            dropParent = first.parentId;
            dropBeforeName = first.entryName;
            dropIndicatorY = first.y;
        } else if (my >= last.y + last.h) {
            dropParent = ""; // below the last row = move to root end
            // The line is drawn at the end of the content, but never lower than 4 px above the
            // list bottom.
            dropIndicatorY = Math.min(contentEndY, areaY + areaH - 4);
        } else {
            for (int i = 0; i < visRows.size(); i++) {
                VisRow r = visRows.get(i);
                if (my < r.y || my >= r.y + r.h) continue;
                if (r.id.equals(dragId)) return; // over the dragged row = no drop
                // Folder middle zone = move INTO.
                boolean intoFolder = r.isFolder
                        && my > r.y + r.h * 0.25f && my < r.y + r.h * 0.75f
                        && !r.id.equals(dragId) && !r.id.startsWith(dragId + "/");
                // For a folder row at y 100 with height 31, the middle zone is 107.75 < my <
                // 123.25; above that zone the drop goes before the folder and below it after. A
                // folder cannot be dropped into itself or into a folder whose id starts with its
                // own id plus a slash.
                if (intoFolder) {
                    dropIntoFolder = r.id;
                    return; // no indicator line for folder-into
                }
                // Other rows split in half: for a file row at y 100, my 110 inserts before the row
                // and my 120 inserts after it.
                if (my < r.y + r.h / 2) {     // top half → insert before it
                    dropParent = r.parentId;
                    dropBeforeName = r.entryName;
                    dropIndicatorY = r.y;
                } else {                      // bottom half → after it
                    dropParent = r.parentId;
                    // Dropping after a row means dropping before the next visible row with the
                    // same parent, which skips the children of an expanded folder. When none is
                    // found, null means the end of that parent.
                    dropBeforeName = nextSiblingName(i, r.parentId);
                    dropIndicatorY = r.y + r.h;
                }
                break;
            }
        }
        if (!Float.isNaN(dropIndicatorY)) {
            // The line spans the list with a 10 px inset on the left and 14 px on the right.
            Render2D.rect(g, areaX + 10, dropIndicatorY - 1, areaW - 24, 2, Render2D.white(0.45f));
        }
    }

    private String nextSiblingName(int rowIndex, String parentId) {
        // Looks only at rows after rowIndex in visRows, so a sibling scrolled out of view is not
        // found.
        for (int j = rowIndex + 1; j < visRows.size(); j++)
            if (visRows.get(j).parentId.equals(parentId)) return visRows.get(j).entryName;
        return null; // nothing after it → insert at the end
    }

    private void executeDrop() {
        // A drop into a folder calls move with no before-name. A parent target reorders in place
        // when parentOf matches it; otherwise it moves the entry with the insertion point. An
        // error string from the workspace becomes the toast, and with neither target set nothing
        // happens.
        if (dragId == null) return;
        String entryName = PanelWorkspace.nameOf(dragId);
        if (dropIntoFolder != null) {
            String err = workspace.move(dragId, dropIntoFolder, null);
            showToast(err != null ? err
                    : "Moved " + entryName + " into " + PanelWorkspace.nameOf(dropIntoFolder));
            // Selection follows the moved entry (its id changed with the path).
            if (err == null && dragId.equals(selected))
                selected = dropIntoFolder + "/" + entryName;
        } else if (dropParent != null) {
            String from = PanelWorkspace.parentOf(dragId);
            // A same-parent drop only changes the order, so no toast is shown and the selection is
            // left as it is.
            if (from.equals(dropParent)) {
                workspace.reorder(dropParent, entryName, dropBeforeName);
            } else {
                String err = workspace.move(dragId, dropParent, dropBeforeName);
                showToast(err != null ? err
                        : "Moved " + entryName + (dropParent.isEmpty() ? " to root" : " to " + dropParent));
                // Selection follows the moved entry (its id changed with the path).
                if (err == null && dragId.equals(selected))
                    selected = dropParent.isEmpty() ? entryName : dropParent + "/" + entryName;
            }
        }
    }

    /**
     * Resets every drag field, including the press arm, so the next press starts from a clean
     * state.
     */
    private void clearDrag() {
        dragging = false;
        dragId = null;
        pressRowId = null;
        dropIntoFolder = null;
        dropParent = null;
        dropBeforeName = null;
        dropIndicatorY = Float.NaN;
    }

    /**
     * The ghost follows the cursor, 12 px to its right and centred on it vertically. Its width is
     * the 30 px icon slot, the name and 20 px of padding. File ghosts are told apart by an .htsl
     * suffix on the name.
     */
    private void dragGhost(class_332 g, float mx, float my) {
        String name = PanelWorkspace.nameOf(dragId);
        float nameW = Render2D.textWidth(g, Face.SANS_14, name);
        float gw = 30 + nameW + 20, gh = 30;
        float gx = mx + 12, gy = my - 15;
        Render2D.softShadow(g, gx, gy, gw, gh, 7, 0.4f, 20, 8);
        Render2D.roundedRectBorder(g, gx, gy, gw, gh, 7, Render2D.white(0.14f), 0xFF212328);
        if (dragIsFolder) {
            PanelIcons.folder(g, gx + 8, gy + 7.5f, AnvilPalette.folder());
        } else {
            boolean htsl = name.endsWith(".htsl");
            String brace = htsl ? "</>" : "{}";
            Render2D.text(g, Face.MONO_SB_12, brace, gx + 8,
                    Face.MONO_SB_12.centerY(gy, gh), htsl ? AnvilPalette.htsl() : AnvilPalette.json());
        }
        Render2D.text(g, Face.SANS_14, name, gx + 22 + 8, Face.SANS_14.centerY(gy, gh), 0xFFE2E3E6);
    }

    // --- context menu / rename ---------------------------------------------

    private void contextMenu(class_332 g, float mx, float my) {
        // Menu height is 8 px of padding, 32 px per item and a 9 px separator, so an .htsl file's
        // four items give 8 + 128 + 9 = 145 px. The position is clamped into the panel
        // horizontally and only kept above the bottom edge vertically.
        String id = contextId;
        boolean folder = contextIsFolder;
        // HTSL files get Open / Edit, JSON files get Edit item; every row gets
        // Rename, Duplicate and Delete.
        boolean htsl = !folder && id.endsWith(".htsl");
        boolean json = !folder && id.endsWith(".json");

        float mw = 150, ih = 32, pad = 4, sep = 9;
        int items = 3 + (htsl ? 1 : 0) + (json ? 1 : 0);
        float mh = pad * 2 + items * ih + sep;
        float menuX = Math.max(PAD, Math.min(contextX, width() - PAD - mw));
        float menuY = Math.min(contextY, HEIGHT - PAD - mh);
        Render2D.softShadow(g, menuX, menuY, mw, mh, 9, 0.55f, 32, 12);
        Render2D.roundedRectBorder(g, menuX, menuY, mw, mh, 9, Render2D.white(0.10f), 0xFF212328);

        float iy = menuY + pad;
        // Each action closes the menu itself, because menu clicks are MENU hits and mousePressed
        // leaves menus open for them.
        if (htsl)
            iy = contextItem(g, menuX, iy, mw, ih, "Open / Edit", false, mx, my, () -> {
                contextId = null;
                actions.openEditor(id);
            });
        if (json)
            iy = contextItem(g, menuX, iy, mw, ih, "Edit item", false, mx, my, () -> {
                contextId = null;
                actions.openItemEditor(id);
            });
        // startRename closes the menu. Releasing on any menu item also clears the selection,
        // because only FILE hits keep it.
        iy = contextItem(g, menuX, iy, mw, ih, "Rename", false, mx, my, () -> startRename(id, folder));
        iy = contextItem(g, menuX, iy, mw, ih, "Duplicate", false, mx, my, () -> {
            String err = workspace.duplicate(id);
            showToast(err != null ? err
                    : "Duplicated " + PanelWorkspace.nameOf(id));
            contextId = null;     // duplicates don't open — close the menu
        });
        Render2D.rect(g, menuX + 10, iy + 4, mw - 20, 1, Render2D.white(0.09f));
        iy += sep;
        // Delete drops the selection when it was the deleted id; the toast shows either the
        // workspace error or the success message.
        contextItem(g, menuX, iy, mw, ih, "Delete", true, mx, my, () -> {
            String err = workspace.delete(id);
            showToast(err != null ? err
                    : "Deleted " + PanelWorkspace.nameOf(id));
            if (id.equals(selected)) selected = null;
            contextId = null;
        });
    }

    /**
     * Draws one 32 px item inset 4 px from the menu sides and records it as a MENU hit. Danger
     * items use their own text colour and a stronger hover fill. Returns the y of the next item.
     */
    private float contextItem(class_332 g, float menuX, float iy, float mw, float ih,
                              String label, boolean danger, float mx, float my, Runnable action) {
        boolean over = over(mx, my, menuX + 4, iy, mw - 8, ih);
        int color = danger ? 0xFFE5837A : 0xFFDCDDE0;
        if (over) {
            if (danger) {
                Render2D.roundedRect(g, menuX + 4, iy, mw - 8, ih, 5, Render2D.alpha(0xBD413F, 0.9f));
                color = 0xFFFFFFFF;
            } else {
                Render2D.roundedRect(g, menuX + 4, iy, mw - 8, ih, 5, Render2D.white(0.08f));
            }
        }
        Render2D.text(g, Face.SANS_14, label, menuX + 4 + 12, Face.SANS_14.centerY(iy, ih), color);
        hit(menuX + 4, iy, mw - 8, ih, HitKind.MENU, action);
        return iy + ih;
    }

    /**
     * The edit box appears with the next frame's rows. Folders edit nameOf of the id, while files
     * edit nameOf of the id without its extension, so for spawn.htsl the buffer is
     * nameOf("spawn").
     */
    private void startRename(String id, boolean folder) {
        renamingId = id;
        renamingFolder = folder;
        // Folders edit their name; FILES edit the base name (the .ext is kept).
        renameBuffer = folder ? PanelWorkspace.nameOf(id) : PanelWorkspace.nameOf(stripExtension(id));
        contextId = null;
    }

    /**
     * Clears renamingId before any check, so every path ends the edit. An empty or unchanged name
     * does nothing; otherwise workspace.rename gets the typed base name, and any error string it
     * returns is shown.
     */
    private void commitRename() {
        if (renamingId == null) return;
        String id = renamingId;
        boolean folder = renamingFolder;
        String typed = renameBuffer.strip();
        renamingId = null;
        String currentBase = folder ? PanelWorkspace.nameOf(id)
                : PanelWorkspace.nameOf(stripExtension(id));
        if (typed.isEmpty() || typed.equals(currentBase)) return; // no-op cancel
        String err = workspace.rename(id, typed);
        if (err != null) {
            // Rename failed: show why.
            showToast(err);
            return;
        }
        // Files keep the extension of the old id: spawn.htsl renamed to lobby shows the toast
        // "Renamed to lobby.htsl".
        String ext = folder ? "" : id.substring(id.lastIndexOf('.'));
        showToast("Renamed to " + typed + ext);
        // Selection follows the renamed entry (its id changed with the name).
        if (id.equals(selected)) {
            // The new id is rebuilt from the old parent, the typed name and the extension, so the
            // selection keeps pointing at the same entry.
            String parentId = PanelWorkspace.parentOf(id);
            selected = (parentId.isEmpty() ? "" : parentId + "/") + typed + ext;
        }
    }

    // --- toast ---------------------------------------------------------------

    private void showToast(String message) {
        // Restarts the timer even when the same message is shown again.
        toastMessage = message;
        toastAt = System.nanoTime();
    }

    private void toast(class_332 g) {
        // The toast fades and rises in over the first 150 ms along an ease-out curve. At 75 ms, k
        // is 0.5 and ease is 0.75, so the box is 1.5 px below its rest position at 75% alpha. Past
        // 1.8 s the message is cleared on the first frame that checks it.
        if (toastMessage == null) return;
        long age = System.nanoTime() - toastAt;
        if (age > TOAST_NANOS) {
            toastMessage = null;
            return;
        }
        float k = Math.min(1, age / 150_000_000f);
        float ease = 1 - (1 - k) * (1 - k);
        float tw = Render2D.textWidth(g, Face.SANS_13_5, toastMessage);
        float w = tw + 28, h = 33;
        // Centred horizontally; once fully eased, its bottom edge rests at 844.
        float tx = (width() - w) / 2, ty = 844 - h + (1 - ease) * 6;
        Render2D.softShadow(g, tx, ty, w, h, 8, 0.5f * ease, 28, 10);
        Render2D.roundedRectBorder(g, tx, ty, w, h, 8, Render2D.white(0.12f * ease),
                Render2D.alpha(0x26272C, ease));
        Render2D.text(g, Face.SANS_13_5, toastMessage, tx + 14, Face.SANS_13_5.centerY(ty, h),
                Render2D.alpha(0xF0F0F2, ease));
    }

    // --- folder filter popup -------------------------------------------------

    private void folderMenu(class_332 g, float chipBottom, float mx, float my) {
        // Lists "All folders" followed by workspace.topFolders, sized to the widest label but at
        // least 168 px wide. The menu opens 4 px below the chip row and is capped to stay 8 px
        // above the panel's bottom margin; when the list is taller, it scrolls.
        List<String> folders = new ArrayList<>();
        folders.add("All folders");
        folders.addAll(workspace.topFolders());
        float rowH = 32, pad = 4;
        float menuW = 168;
        for (String f : folders) menuW = Math.max(menuW, Render2D.textWidth(g, Face.SANS_14, f) + 24 + 8);
        // Aligned to the chip's left edge but pulled in so it never crosses PAD on either side.
        float menuX = Math.max(PAD, Math.min(folderChipX, width() - PAD - menuW));
        float menuY = chipBottom - 13 + 4;
        float contentH = folders.size() * rowH;
        float maxH = HEIGHT - PAD - menuY - 8;
        float menuH = Math.min(contentH + pad * 2, maxH);
        float viewH = menuH - pad * 2;
        float maxScroll = Math.max(0, contentH - viewH);
        // Clamped here as well, because the folder list can shrink between frames.
        folderMenuScroll = Math.max(0, Math.min(folderMenuScroll, maxScroll));
        // Stash the live geometry so the click + wheel handlers use the same
        // numbers the background was drawn with.
        folderMenuX = menuX;
        folderMenuY = menuY;
        folderMenuW = menuW;
        folderMenuH = menuH;
        folderMenuContentH = contentH;

        Render2D.softShadow(g, menuX, menuY, menuW, menuH, 9, 0.55f, 32, 12);
        Render2D.roundedRectBorder(g, menuX, menuY, menuW, menuH, 9, Render2D.white(0.10f), 0xFF212328);
        Render2D.pushScissor(g, menuX + 1, menuY + pad, menuW - 2, viewH);
        float iy = menuY + pad - folderMenuScroll;
        for (int i = 0; i < folders.size(); i++) {
            String f = folders.get(i);
            // Rows wholly outside the menu box are neither drawn nor hit-tested, but they still
            // advance iy so the rows after them stay in place.
            if (iy + rowH <= menuY || iy >= menuY + menuH) { iy += rowH; continue; } // off-panel
            boolean isAll = i == 0;
            boolean active = isAll ? folderFilter == null : f.equals(folderFilter);
            boolean over = over(mx, my, menuX + pad, iy, menuW - pad * 2, rowH)
                    && my >= menuY + pad && my < menuY + pad + viewH;
            if (active) Render2D.roundedRect(g, menuX + pad, iy, menuW - pad * 2, rowH, 5, Render2D.white(0.12f));
            else if (over) Render2D.roundedRect(g, menuX + pad, iy, menuW - pad * 2, rowH, 5, Render2D.white(0.08f));
            Render2D.text(g, Face.SANS_14, f, menuX + pad + 12, Face.SANS_14.centerY(iy, rowH), 0xFFDCDDE0);
            // Row 0 maps to a null filter, which chip and filteredFiles both read as all folders.
            String value = isAll ? null : f;
            // The hit is clipped to the scissor so you can't pick an off-panel row.
            float hitTop = Math.max(iy, menuY + pad), hitBot = Math.min(iy + rowH, menuY + pad + viewH);
            // A row partly scrolled under the padding gets a hit only for its visible slice; a
            // fully hidden row gets none.
            if (hitBot > hitTop)
                hit(menuX + pad, hitTop, menuW - pad * 2, hitBot - hitTop, HitKind.MENU, () -> {
                    // Picking a folder closes the menu and resets the list scroll, like any other
                    // filter change.
                    folderFilter = value;
                    folderMenuOpen = false;
                    scrollY = 0;
                });
            iy += rowH;
        }
        Render2D.popScissor(g);
        if (maxScroll > 0) { // tiny scrollbar so it never feels like a cropped menu
            // The thumb gets the visible share of a track 4 px shorter than the view, at least 20
            // px, and is positioned by the scroll fraction.
            float barH = Math.max(20, (viewH - 4) * viewH / contentH);
            float barY = menuY + pad + 2 + (viewH - 4 - barH) * (folderMenuScroll / maxScroll);
            Render2D.roundedRect(g, menuX + menuW - 7, barY, 4, barH, 2, Render2D.white(0.16f));
        }
    }

    // --- Housing Search: home screen + live list ------------------------------

    private void housingHome(class_332 g, float x, float y, float w, float mx, float my) {
        // Draws a title, a subtitle, then one 68 px row per HousingIndex.Category value in
        // declaration order; this home screen has no scroll offset.
        float ix = x + 11, iw = w - 22, iy = y + 8;
        Render2D.text(g, Face.SANS_SB_15, "Housing Search", ix, iy, 0xFFF3F4F6);
        Render2D.text(g, Face.SANS_13, "Pull functions, regions and more straight from live houses.",
                ix, iy + 15 + 4, 0xFF8F9299);
        iy += 46;
        for (HousingIndex.Category cat : HousingIndex.Category.values())
            iy = housingCategoryRow(g, cat, ix, iy, iw, mx, my);
    }

    /**
     * One clickable category row: icon, label, and a count from HousingIndex.names that reads …
     * while the names are null. Clicking it opens that category's list.
     */
    private float housingCategoryRow(class_332 g, HousingIndex.Category cat,
                                     float x, float y, float w, float mx, float my) {
        float h = 68;
        boolean over = over(mx, my, x, y, w, h) && over(mx, my, areaX, areaY, areaW, areaH);
        float on01 = anim("hs.cat." + cat.name(), over);
        if (on01 > 0.01f)
            Render2D.roundedRect(g, x, y, w, h, 6, Render2D.white(0.04f * on01));

        // Category glyph, centred in a 38px slot.
        float tile = 38, ty = y + (h - tile) / 2;
        categoryIcon(g, cat, x + 4 + 6, ty + 6, 0xFFF2F3F5);

        float tx = x + 4 + tile + 14;
        Render2D.text(g, Face.SANS_MED_14_5, cat.label(), tx, ty + 4, 0xFFECEEF1);
        java.util.List<String> names = HousingIndex.names(cat);
        String count = names == null ? "…" : names.size() + " " + cat.noun();
        Render2D.text(g, Face.SANS_13, count, tx, ty + 4 + 14.5f + 2, 0xFF8F9299);

        String chev = "›";
        float cw = Render2D.textWidth(g, Face.SANS_15, chev);
        Render2D.text(g, Face.SANS_15, chev, x + w - 4 - cw, Face.SANS_15.centerY(y, h),
                0xFF6F727A);
        Render2D.rect(g, x, y + h - 1, w, 1, Render2D.white(0.06f));
        hit(x, y, w, h, HitKind.CHROME, () -> {
            // Open the category, refresh it and restore its saved query if persistent.
            housingCat = cat;
            HousingIndex.refresh(cat);
            // The saved query comes back only when housingPersistentSearch is on; otherwise each
            // visit starts blank, even though the back button still stores the query.
            housingQuery = AnvilSettings.get().housingPersistentSearch
                    ? housingQueries.getOrDefault(cat, "") : "";
            housingScrollY = 0;
            housingSearchFocused = false;
        });
        return y + h;
    }

    /**
     * Draws the back button and count header, the search box, then the name list, filtered and
     * ranked by the query and clipped below the box. Names are null while loading; that case shows
     * a loading label and skips the scroll math, so the stored content height keeps its old value.
     */
    private void housingList(class_332 g, float x, float y, float w, float h, float mx, float my) {
        float pad = 9;
        float ix = x + pad, iw = w - pad * 2, iy = y + pad;

        // Back arrow + category count.
        HousingIndex.Category cat = housingCat;
        float backS = 32;
        float hv = anim("hs.back", over(mx, my, ix, iy, backS, backS));
        Render2D.roundedRectBorder(g, ix, iy, backS, backS, 8, Render2D.white(0.10f),
                Render2D.white(0.05f + 0.06f * hv));
        String back = "‹";
        float bw = Render2D.textWidth(g, Face.SANS_15, back);
        Render2D.text(g, Face.SANS_15, back, ix + (backS - bw) / 2, Face.SANS_15.centerY(iy, backS) - 1,
                Render2D.lerpColor(0xFFC7C9CF, 0xFFF2F3F5, hv));
        // Leaving a category stores its query even when persistence is off. onPanelHidden clears
        // that map, and the category click reads it only when persistence is on.
        hit(ix, iy, backS, backS, HitKind.CHROME, () -> {
            housingQueries.put(cat, housingQuery);            // stash the query…
            housingCat = null;
            housingSearchFocused = false;
        });

        java.util.List<String> names = HousingIndex.names(cat);
        String countText = (names == null ? "…" : String.valueOf(names.size())) + " " + cat.noun();
        Render2D.text(g, Face.SANS_SB_15, countText, ix + backS + 10, iy + 1, 0xFFF2F3F5);
        Render2D.text(g, Face.SANS_12, cat.label(), ix + backS + 10, iy + 1 + 15 + 3,
                0xFF8F9299);
        iy += 42;

        // Search box (same widget as the asset search).
        iy = housingSearchBox(g, ix, iy, iw, mx, my);

        // Scrollable list area.
        float listTop = iy, listBot = y + h - 7;
        housingViewH = listBot - listTop;
        java.util.List<String> shown = names;
        // A blank query shows every name in index order; otherwise only the names
        // FuzzySearch.matches accepts are kept, sorted by ascending score.
        if (names != null && !housingQuery.isBlank()) {
            String q = housingQuery;
            shown = names.stream()
                    .filter(n -> FuzzySearch.matches(q, n))
                    .sorted(Comparator.comparingInt(
                            n -> FuzzySearch.score(q, n)))
                    .toList();
        }
        // Clip rows to the list area — rows slide UNDER the search widget when
        // scrolling instead of overlapping it.
        Render2D.pushScissor(g, x + 1, listTop, w - 2, housingViewH);
        if (names == null) {
            emptyLabel(g, x, listTop, w, "Loading…");
        } else if (shown.isEmpty()) {
            emptyLabel(g, x, listTop, w, "No results.");
        } else {
            // Clamped against the previous frame's content height, which is measured again below
            // from where the last row ends.
            housingScrollY = housingClampScroll(housingScrollY);
            float ry = listTop - housingScrollY;
            for (String name : shown)
                ry = housingItemRow(g, cat, name, ix, ry, iw, listTop, listBot, mx, my);
            // ry + scroll - listTop is the total height of all rows at 66 px each, so 20 names
            // give 1320.
            housingContentH = ry + housingScrollY - listTop;
            if (housingContentH > housingViewH) {
                float tw = 5, th = housingViewH - 4;
                float thumbH = Math.max(24, th * housingViewH / housingContentH);
                float scrollRange = housingContentH - housingViewH;
                float thumbY = listTop + 2 + (th - thumbH) * (scrollRange <= 0 ? 0
                        : housingScrollY / scrollRange);
                Render2D.roundedRect(g, x + w - 7, thumbY, tw, thumbH, 3, Render2D.white(0.12f));
            }
        }
        Render2D.popScissor(g);
    }

    private float housingItemRow(class_332 g, HousingIndex.Category cat, String name,
                                 float x, float y, float w, float listTop, float listBot,
                                 float mx, float my) {
        float rowH = 66;
        // A row lying entirely above listTop or below listBot is skipped, but its 66 px still
        // count.
        if (y + rowH <= listTop || y >= listBot) return y + rowH;
        boolean over = over(mx, my, x, y, w, rowH) && my >= listTop && my < listBot;
        // The key holds both category and name, so the same name in two categories animates
        // separately.
        float on01 = anim("hs.row." + cat.name() + '|' + name, over);
        if (on01 > 0.01f)
            Render2D.roundedRect(g, x, y, w, rowH, 6, Render2D.white(0.04f * on01));

        float tile = 38;
        categoryIcon(g, cat, x + 4 + 6, y + (rowH - tile) / 2 + 6, 0xFFF2F3F5);

        float tx = x + 4 + tile + 14;
        String shownName = Render2D.trim(g, Face.SANS_MED_14_5, name, w - (tx - x) - 12);
        Render2D.text(g, Face.SANS_MED_14_5, shownName, tx, Face.SANS_MED_14_5.centerY(y, rowH),
                0xFFECEEF1);
        Render2D.rect(g, x, y + rowH - 1, w, 1, Render2D.white(0.06f));
        // Clip to the list area so partially-scrolled rows can't cover the
        // search widget above.
        float top = Math.max(y, listTop), bot = Math.min(y + rowH, listBot);
        // The hit and the player rectangle cover only the part of the row inside the list: for a
        // row starting 20 px above listTop, only its lower 46 px are clickable. The hs| id also
        // serves as the double-click key; it counts as a drag handle, but mousePressed arms drags
        // only in the Files tab.
        if (bot > top) {
            // Double-clicking a row opens the entry.
            rowHit(x, top, w, bot - top, "hs|" + cat.name() + '|' + name,
                    () -> housingRowClicked(cat, name));
            // Right-click a player row opens the moderation menu.
            if (cat == HousingIndex.Category.PLAYERS)
                housingPlayerRows.add(new PlayerRow(name, x, top, w, bot - top));
        }
        return y + rowH;
    }

    // Double-click opens; a single click only arms the double-click.
    private void housingRowClicked(HousingIndex.Category cat, String name) {
        // Uses the same double-click fields as the Files tab, keyed by the hs| id, and the second
        // click within 400 ms calls HousingIndex.open. Unlike files, a single click does not set
        // selected.
        String id = "hs|" + cat.name() + '|' + name;
        long now = System.nanoTime();
        if (id.equals(lastClickId) && now - lastClickAt < DOUBLE_CLICK_NANOS) {
            lastClickId = null;
            HousingIndex.open(cat, name);
            return;
        }
        lastClickId = id;
        lastClickAt = now;
    }

    // --- player moderation menu (right-click on a player row) ---------------

    private void housingContextMenu(class_332 g, float mx, float my) {
        // Offers four items for the right-clicked player, and each one closes the menu before its
        // call. Message goes through HousingIndex.messagePlayer; the others pass a command string
        // built from the name to HousingIndex.sendAndClose. Height is 8 + 4 × 32 + 9 = 145 px,
        // with the separator after Teleport to.
        String name = housingContextName;
        float mw = 170, ih = 32, pad = 4, sep = 9;
        int items = 4; // message, tp, mute, ban
        float mh = pad * 2 + items * ih + sep;
        float px = Math.max(PAD, Math.min(housingContextX, width() - PAD - mw));
        float py = Math.min(housingContextY, HEIGHT - PAD - mh);
        Render2D.softShadow(g, px, py, mw, mh, 9, 0.55f, 32, 12);
        Render2D.roundedRectBorder(g, px, py, mw, mh, 9, Render2D.white(0.10f), 0xFF212328);

        float iy = py + pad;
        iy = contextItem(g, px, iy, mw, ih, "Message", false, mx, my, () -> {
            housingContextName = null;
            HousingIndex.messagePlayer(name);
        });
        iy = contextItem(g, px, iy, mw, ih, "Teleport to", false, mx, my, () -> {
            housingContextName = null;
            HousingIndex.sendAndClose("tp " + name);
        });
        Render2D.rect(g, px + 10, iy + 4, mw - 20, 1, Render2D.white(0.09f));

        iy += sep;
        iy = contextItem(g, px, iy, mw, ih, "Mute", false, mx, my, () -> {
            housingContextName = null;
            HousingIndex.sendAndClose("h mute " + name);
        });
        contextItem(g, px, iy, mw, ih, "Ban", true, mx, my, () -> {
            housingContextName = null;
            HousingIndex.sendAndClose("h ban " + name);
        });
    }

    // --- housing search box (mirrors the asset searchField wiring) ----------

    private float housingSearchBox(class_332 g, float x, float y, float w, float mx, float my) {
        // Same layout and clipping as searchField, with its own fill colour and an 8 px corner.
        // Clicking it also unfocuses the Files search; otherwise charTyped, which checks the Files
        // field first, would send the characters there. Returns the box bottom plus 10.
        float h = 41;
        float on01 = anim("hs.search.focus", housingSearchFocused);
        if (on01 > 0.01f)
            Render2D.roundedRect(g, x - 3, y - 3, w + 6, h + 6, 11, Render2D.white(0.12f * on01));
        int border = Render2D.lerpColor(Render2D.white(0.09f), Render2D.white(0.40f), on01);
        Render2D.roundedRectBorder(g, x, y, w, h, 8, border, 0xFF0D0E10);

        PanelIcons.magnifier(g, x + 12, y + (h - 14) / 2, 0xFF6D7079);
        float textY = Face.SANS_14.centerY(y, h);
        float caretX;
        if (housingQuery.isEmpty()) {
            Render2D.text(g, Face.SANS_14, "Search…", x + 36, textY, 0xFF6D7079);
            caretX = x + 36;
        } else {
            float qw = Render2D.textWidth(g, Face.SANS_14, housingQuery);
            float maxW = w - 36 - 12;
            // Clip the query so a long name scrolls INSIDE the box (showing
            // the tail near the caret) instead of painting over the magnifier.
            float drawX = x + 36;
            boolean clip = qw > maxW;
            if (clip) {
                Render2D.pushScissor(g, x + 36, y + 2, maxW + 2, h - 4);
                drawX = x + 36 - (qw - maxW);   // show the tail (caret end)
            }
            if (housingSearchSelected)
                Render2D.rect(g, drawX - 1, textY - 2, qw + 3, 18,
                        dev.anvil.mod.util.SearchClipboard.HIGHLIGHT);
            Render2D.text(g, Face.SANS_14, housingQuery, drawX, textY, 0xFFE7E8EA);
            if (clip) Render2D.popScissor(g);
            caretX = drawX + qw + 1;
        }
        if (housingSearchFocused && (System.nanoTime() / 500_000_000L) % 2 == 0)
            Render2D.rect(g, caretX, textY, 1.5f, 16, 0xFFE7E8EA);
        hit(x, y, w, h, HitKind.CHROME, () -> {
            housingSearchFocused = true;
            housingSearchSelected = false;
            searchFocused = false;
        });
        return y + h + 10;
    }

    /**
     * Keeps the Housing offset between 0 and the last measured content height minus the view
     * height.
     */
    private float housingClampScroll(float v) {
        float max = Math.max(0, housingContentH - housingViewH);
        return Math.max(0, Math.min(max, v));
    }

    /**
     * Picks one icon per category; a value with no case draws nothing.
     */
    private void categoryIcon(class_332 g, HousingIndex.Category cat, float x, float y, int color) {
        switch (cat) {
            case REGIONS:
                PanelIcons.layers(g, x, y, color);
                break;
            case COMMANDS:
                PanelIcons.terminal(g, x, y, color);
                break;
            case FUNCTIONS:
                PanelIcons.squareFunction(g, x, y, color);
                break;
            case MENUS:
                PanelIcons.layoutGrid(g, x, y, color);
                break;
            case PLAYERS:
                PanelIcons.users(g, x, y, color);
                break;
            default:
                break;
        }
    }

}
