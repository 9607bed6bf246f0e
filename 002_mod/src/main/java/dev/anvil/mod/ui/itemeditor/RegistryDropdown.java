/*
 * Shows a popup that filters a sorted, lazily built list of registry id strings by a typed
 * substring and lets the user pick one with the mouse. Each render rebuilds the filtered list only
 * when the query text has changed, clamps the scroll offset, draws the visible rows and records an
 * action and a rectangle for each row. Click and scroll then hit-test against that recorded
 * geometry, so they act on what the last frame drew. trackMouse must be fed the pointer position
 * before render and click, because row hover and row clicks both test that tracked position.
 */
package dev.anvil.mod.ui.itemeditor;

import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_7923;

/**
 * A filter-searchable dropdown over the item registry ids. Renders a floating popup (search field +
 * scrollable id list with item icons); only rows inside the visible list area are drawn.
 */
final class RegistryDropdown {
    private static final float ROW_H = 30f;
    private static final float SEARCH_H = 34f;
    private static final float PAD = 4f;
    /**
     * The list area grows by ROW_H per row up to this height; past it the list scrolls instead.
     */
    private static final float MAX_LIST_H = 200f;

    /** Search query — edited via {@link #search}. */
    final TextField search = new TextField();
    String query = "";
    float scrollY;

    /** Sorted list of every item registry id, shared across all dropdowns. */
    private static List<String> allIds;

    private List<String> filtered = List.of();
    /**
     * Query the cached filtered list was built for; it starts null, so the first filtered() call
     * always builds the list.
     */
    private String filterFor;

    // last-rendered geometry, for hover + click hit-testing
    private float px, py, pw, ph;
    /**
     * rowActions and rowRects are parallel lists in row order and are rebuilt on every render;
     * rows skipped as offscreen hold null in both so indices stay aligned.
     */
    private final List<Runnable> rowActions = new ArrayList<>();
    private final List<float[]> rowRects = new ArrayList<>(); // x,y,w,h per row
    private float hmx, hmy;

    /**
     * Built on the first call from the registry's ids, sorted lexicographically, then reused by
     * every instance.
     */
    static List<String> ids() {
        if (allIds == null) {
            List<String> list = new ArrayList<>();
            class_7923.field_41178.method_10235().forEach(id -> list.add(id.toString()));
            list.sort(String::compareTo);
            allIds = list;
        }
        return allIds;
    }

    private List<String> filtered() {
        // The cache key is the raw query, but matching uses the lowercased, stripped form. For
        // example, " Stone " becomes "stone", and contains() is case-sensitive against the id.
        if (!query.equals(filterFor)) {
            String q = query.toLowerCase(Locale.ROOT).strip();
            List<String> out = new ArrayList<>();
            for (String id : ids()) {
                if (q.isEmpty() || id.contains(q)) out.add(id);
            }
            filtered = out;
            filterFor = query;
            // A changed query always restarts the list at the top.
            scrollY = 0;
        }
        return filtered;
    }

    /**
     * Draws the popup whose top-left is {@code (x, y)}.
     *
     * @param selected currently-assigned id (shown highlighted), or null
     * @param withNone whether to offer a leading "(none)" row (for optional selectors)
     * @param onPick   invoked with the chosen id, or null when "(none)" is picked
     */
    void render(class_332 g, float x, float y, float w, String selected, boolean withNone,
                Consumer<String> onPick, Runnable close) {
        rowActions.clear();
        rowRects.clear();

        List<String> list = filtered();
        int extraRows = withNone ? 1 : 0;
        // Example: 3 ids plus "(none)" give 4 * 30 = 120; 10 rows would be 300, capped to 200, so
        // totalH = 4 + 34 + 2 + 200 + 8 = 248.
        float listH = Math.min(MAX_LIST_H, (list.size() + extraRows) * ROW_H);
        float totalH = PAD + SEARCH_H + 2f + listH + PAD * 2f;
        px = x; py = y; pw = w; ph = totalH;

        Render2D.softShadow(g, x, y, w, totalH, 9f, 0.6f, 34f, 14f);
        Render2D.roundedRectBorder(g, x, y, w, totalH, 9f, Render2D.white(0.10f), 0xFF212328);

        // search field
        float sx = x + PAD, sy = y + PAD;
        search.render(g, Face.SANS_13, query, sx + 2f, sy + 2f, w - PAD * 2f - 4f,
                SEARCH_H - 4f, 6f, 9f, 0.08f, 0xFFE7E8EA);

        // scrollable list
        float lx = x + PAD, ly = sy + SEARCH_H + PAD;
        float lw = w - PAD * 2f;
        int total = list.size() + extraRows;
        float contentH = total * ROW_H;
        // With contentH 300 and listH 200, scrollY is kept within 0..100. Wheel input and a
        // shrinking filter can push it out of range between frames.
        scrollY = Math.max(0f, Math.min(scrollY, Math.max(0f, contentH - listH)));
        Render2D.pushScissor(g, lx, ly, lw, listH);

        float ry = ly - scrollY;
        if (withNone) {
            // The "(none)" row is always passed to row(), even when scrolled out of view; the
            // scissor hides it.
            row(g, x, ry, w, "(none)", class_1799.field_8037, selected == null,
                    () -> { onPick.accept(null); close.run(); });
            ry += ROW_H;
        }
        for (String id : list) {
            // A row is skipped only when it lies wholly above or below the visible band.
            if (ry + ROW_H < ly || ry > ly + listH) { // offscreen — skipped
                rowActions.add(null);
                rowRects.add(null);
            } else {
                // The lookup yields an Optional; when it is empty, the fallback
                // class_1799.field_8037 is used and row() may skip drawing the icon.
                class_1799 icon = class_7923.field_41178.method_17966(class_2960.method_12829(id))
                        .map(class_1799::new).orElse(class_1799.field_8037);
                boolean checked = id.equals(selected);
                row(g, x, ry, w, display(id), icon, checked,
                        () -> { onPick.accept(id); close.run(); });
            }
            ry += ROW_H;
        }
        Render2D.popScissor(g);

        // simple scroll cue
        if (contentH > listH) {
            // Example: listH 200 and contentH 300 give a 133.3 thumb, which travels the remaining
            // 66.7px in proportion to scrollY / 100.
            float thumbH = Math.max(24f, listH * listH / contentH);
            float thumbY = ly + (listH - thumbH) * (scrollY / (contentH - listH));
            Render2D.roundedRect(g, x + w - 7f, thumbY, 3.5f, thumbH, 2f, Render2D.white(0.12f));
        }
    }

    private void row(class_332 g, float x, float ry, float w, String label, class_1799 icon,
                     boolean checked, Runnable action) {
        float rx = x + PAD;
        float rw = w - PAD * 2f;
        // Hover needs TextField.lastGraphics to be set; otherwise no row shows the hover band.
        boolean hovered = TextField.lastGraphics != null && hover(rx, ry, rw, ROW_H);
        if (checked || hovered) {
            Render2D.roundedRect(g, rx, ry, rw, ROW_H, 5f,
                    Render2D.white(checked ? 0.06f : 0.08f));
        }
        if (!icon.method_7960()) {
            g.method_51427(icon, (int) (rx + 7f), (int) (ry + 7f));
        }
        // The label starts past a 16px icon drawn at rx + 7, plus an 8px gap.
        Render2D.text(g, Face.MONO_12, label, rx + 7f + 16f + 8f,
                Face.MONO_12.centerY(ry, ROW_H), 0xFFDCDDE0);
        if (checked) {
            Render2D.text(g, Face.SANS_12, "✓", rx + rw - 18f,
                    Face.SANS_12.centerY(ry, ROW_H), 0xFFE7E8EA);
        }
        rowActions.add(action);
        rowRects.add(new float[]{rx, ry, rw, ROW_H});
    }

    private static String display(String id) {
        // Example: "minecraft:stone" shows as "stone"; ids in other namespaces keep their prefix.
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    // ---- input -----------------------------------------------------------------------------

    void trackMouse(float mx, float my) {
        hmx = mx;
        hmy = my;
    }

    private boolean hover(float x, float y, float w, float h) {
        // Besides the row rectangle, the pointer must lie in the list band between the search
        // field and the bottom padding, so rows scrolled under the search field never react.
        return hmx >= x && hmx < x + w && hmy >= y && hmy < y + h && hmy >= py + PAD + SEARCH_H + PAD
                && hmy < py + ph - PAD;
    }

    boolean contains(float mx, float my) {
        return mx >= px && mx < px + pw && my >= py && my < py + ph;
    }

    /**
     * Click inside the popup. Returns true if consumed (including clicks on the search field).
     */
    boolean click(float mx, float my, boolean shift) {
        if (!contains(mx, my)) return false;
        if (search.over(mx, my)) {
            search.focus(query);
            search.clickAt(query, mx, shift);
            return true;
        }
        for (int i = 0; i < rowActions.size(); i++) {
            float[] r = rowRects.get(i);
            if (r == null || rowActions.get(i) == null) continue;
            // Both the click point and the last tracked pointer must be inside the row, so
            // trackMouse has to have been called with the current position.
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3] && hover(r[0], r[1], r[2], r[3])) {
                rowActions.get(i).run();
                return true;
            }
        }
        // Clicks on gaps, padding or offscreen rows are still swallowed so they don't reach what
        // lies beneath.
        return true; // inside popup — don't pass through
    }

    boolean scroll(float mx, float my, double vertical) {
        if (!contains(mx, my)) return false;
        // One wheel notch (vertical = 1) moves 60px, two rows, toward the top; the next render
        // clamps the result.
        scrollY -= (float) vertical * ROW_H * 2f;
        return true;
    }

    void reset() {
        query = "";
        scrollY = 0;
        // The caret is zeroed before blur so the collapsed selection also lands at 0.
        search.caret = 0;
        search.blur();
        search.clamp(query);
    }
}
