/*
 * Draws the Queue panel each frame and turns clicks, wheel moves and typed keys into changes to
 * the panel's own selection state and to QueueState. render must run before the input handlers,
 * because it rebuilds the list of clickable regions and stores the list and dropdown rectangles
 * that mousePressed and mouseScrolled test against. All coordinates are relative to the panel,
 * with (0,0) at its top-left corner, and the panel's height is computed during render. Catalog
 * names come from HousingIndex, which is refreshed when the Export page or a type is picked and
 * ticked while Export is shown. Keyboard input reaches the search query only while the catalog
 * dropdown is open on the Export page.
 */
package dev.anvil.mod.ui.panel;

import dev.anvil.mod.config.AnvilPalette;
import dev.anvil.mod.ui.render.AnimatedFloat;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import dev.anvil.mod.util.SearchClipboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_332;
import org.lwjgl.glfw.GLFW;

/**
 * The "Queue" panel: an Import/Export action toggle, an export-type selector plus a searchable
 * catalog dropdown (export mode only), a scrollable list of 54px rows with per-row remove and a
 * Clear link, and a "Run queue"/"Run again" button. Driven by {@link QueueState} (queue data) and
 * {@link HousingIndex} (the catalogs).
 */
public final class QueuePanel {

    /**
     * Also bounds the outer mouse tests; the content width inside the padding is 360 - 2*14 = 332.
     */
    public static final float WIDTH = 360f;
    private static final float PAD = 14f;
    /**
     * Colour of the "Export" direction caption in queue rows; Import rows use the palette colour.
     */
    private static final int EXPORT_BLUE = 0xFF6FB2E6;

    /**
     * Source of the running flag and the active entry, and the target of run and stop.
     */
    private final QueueRunner runner;

    /**
     * Chooses which action body render draws, and so which body height goes into the panel height.
     */
    private QueueState.Dir dir = QueueState.Dir.IMPORT;
    private QueueState.Kind selKind = QueueState.Kind.FUNCTION;
    /**
     * The pick remembered for each export type; selectedName honours it only while the current
     * catalog still contains it.
     */
    private final Map<QueueState.Kind, String> selName = new EnumMap<>(QueueState.Kind.class);
    private boolean dropOpen;
    private String dropQuery = "";
    /**
     * Select-all flag for the query: the next typed text, paste or backspace replaces the whole
     * query.
     */
    private boolean dropQuerySelected;
    /**
     * Pixel offset into the option list; it is clamped in both mouseScrolled and dropdown.
     */
    private float dropScroll;
    private float listScroll;
    /**
     * Height from the latest render; 420 is used only until the first frame is drawn.
     */
    private float lastHeight = 420;

    /** The open dropdown's content-relative rect + its scrollable option height (for wheel hit-testing). */
    private float dropX, dropY, dropW, dropH, dropContentH;

    /** The queue list's content-relative rect + its scrollable content height (for wheel hit-testing). */
    private float listX, listY, listW, listH, listContentH;

    /**
     * menu is true for regions whose click must leave the dropdown open.
     */
    private record Hit(float x, float y, float w, float h, boolean menu, Runnable action) {}
    /**
     * Rebuilt every render; regions added later lie on top, so mousePressed scans the list
     * backwards.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Animation values keyed by string id and created on first use.
     */
    private final Map<String, AnimatedFloat> anims = new HashMap<>();

    public QueuePanel(QueueRunner runner) { this.runner = runner; }

    public float height() { return lastHeight; }

    /**
     * Moves the named value toward 1 or 0 and returns the result; progress advances once per call,
     * so once per rendered frame for each id.
     */
    private float anim(String id, boolean toward) {
        return anims.computeIfAbsent(id, k -> new AnimatedFloat(0f, 20f))
                .approach(toward ? 1f : 0f);
    }

    /**
     * Half-open test: the left and top edges count and the right and bottom edges do not, so a
     * point on a shared edge matches only one of two adjacent regions.
     */
    private boolean over(float mx, float my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void hit(float x, float y, float w, float h, boolean menu, Runnable action) {
        hits.add(new Hit(x, y, w, h, menu, action));
    }

    /**
     * Only the topmost matching region runs. A region without the menu flag also closes the
     * dropdown. A click anywhere else inside the panel just closes the dropdown and is still
     * consumed.
     */
    public boolean mousePressed(float mx, float my) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (over(mx, my, h.x(), h.y(), h.w(), h.h())) {
                boolean menu = h.menu();
                h.action().run();
                if (!menu) dropOpen = false;
                return true;
            }
        }
        if (over(mx, my, 0, 0, WIDTH, lastHeight)) { dropOpen = false; return true; }
        return false;
    }

    /**
     * Wheel: scrolls the open dropdown's option list when the cursor is over it, and the queue
     * list when it's over that. Returns true when the cursor is inside the panel.
     */
    public boolean mouseScrolled(float mx, float my, double amount) {
        if (dropOpen && over(mx, my, dropX, dropY, dropW, dropH)) {
            // The dropdown is tested first, so it wins where it overlaps the list. Each wheel unit
            // scrolls 30px. For example, 10 options give a 388px list in a 214px viewport, so
            // scrolling stops at 174.
            float max = Math.max(0f, dropContentH - dropH);
            dropScroll = Math.max(0f, Math.min(max, dropScroll - (float) amount * 30f));
            return true;
        }
        // Uses the list rectangle stored during the last render.
        if (over(mx, my, listX, listY, listW, listH)) {
            float max = Math.max(0f, listContentH - listH);
            listScroll = Math.max(0f, Math.min(max, listScroll - (float) amount * 30f));
            return true;
        }
        return over(mx, my, 0, 0, WIDTH, lastHeight);
    }

    public void render(class_332 g, float mx, float my) {
        // Clearing first makes only regions drawn in this frame clickable.
        hits.clear();
        // Keep the Export catalog loading while the Export page is shown.
        if (dir == QueueState.Dir.EXPORT) HousingIndex.tick();
        List<QueueState.Entry> entries = QueueState.entries();
        // Rows are 54px tall with 6px gaps, capped at 220. Three entries give 3*54 + 2*6 = 174,
        // four would give 228 and are capped to 220, and an empty queue reserves 56 for the
        // placeholder.
        float listBodyH = entries.isEmpty() ? 56f : Math.min(220, entries.size() * 54 + (entries.size() - 1) * 6f);
        // panel h = 14pad + 48head + 17label + 52dir-seg + actionBody + 19queue-header
        //        + listBodyH + 52(gap+CTA) + 14pad
        float actionBody = dir == QueueState.Dir.EXPORT ? 64 + 55 + 42 + 6 + 40 : 212 + 14;
        // The 52 (a 12px gap plus the 40px button) is counted only when the Run button is drawn.
        float h = PAD + 48 + 17 + 52 + actionBody + 19 + listBodyH + (entries.isEmpty() ? 0 : 52) + PAD;
        // Stored before drawing so that height() and the outer hit test agree with this frame.
        lastHeight = h;

        Render2D.softShadow(g, 0, 0, WIDTH, h, 12, 0.5f, 44, 14);
        Render2D.roundedRectBorder(g, 0, 0, WIDTH, h, 12, Render2D.white(0.08f), 0xFF191A1D);

        // Content starts 14px in on each side, leaving a width of 332.
        float x = PAD, y = PAD, w = WIDTH - 2 * PAD;
        // Header: neutral-bordered chip holding the anvil glyph.
        Render2D.roundedRectBorder(g, x, y, 34, 34, 9, Render2D.white(0.1f), 0xFF111214);
        PanelIcons.anvil(g, x + 7, y + 7, 0.875f, 1.5f, 0xFFF4F5F7);
        Render2D.text(g, Face.SANS_SB_15, "Queue", x + 34 + 11, y + 2, 0xFFF3F4F6);
        String summary = entries.isEmpty() ? "Build a batch of transfers"
                : QueueState.doneCount() + " of " + entries.size() + " complete";
        Render2D.text(g, Face.SANS_12, summary, x + 34 + 11, y + 2 + 15 + 3, 0xFF75787F);
        y += 48;

        // ---- Import / Export action toggle ----
        Render2D.text(g, Face.SANS_11, "ACTION", x, y, 0xFF6F727A);
        y += 17;
        float tw = w;
        Render2D.roundedRect(g, x, y, tw, 40, 9, Render2D.white(0.05f));
        // Two segments inside a 3px inset with a 3px gap between them: (332 - 9) / 2 = 161.5 each.
        float tsw = (tw - 9) / 2;
        dirSegment(g, QueueState.Dir.IMPORT, "Import", true, x + 3, y + 3, tsw, 34, mx, my);
        dirSegment(g, QueueState.Dir.EXPORT, "Export", false, x + 3 + tsw + 3, y + 3, tsw, 34, mx, my);
        y += 40 + 12;

        // ---- Export-only: type selector + catalog dropdown ----
        float dropAnchorY = -1;
        if (dir == QueueState.Dir.EXPORT) {
            Render2D.text(g, Face.SANS_11, "TYPE", x, y, 0xFF6F727A);
            y += 17;
            QueueState.Kind[] kinds = {QueueState.Kind.FUNCTION, QueueState.Kind.COMMAND,
                    QueueState.Kind.REGION, QueueState.Kind.MENU};
            String[] labels = {"Function", "Command", "Region", "Menu"};
            // Four tiles with three 5px gaps: (332 - 15) / 4 = 79.25 wide.
            float gap = 5, cw = (tw - gap * 3) / 4;
            for (int i = 0; i < 4; i++) {
                float bx = x + i * (cw + gap);
                boolean sel = selKind == kinds[i];
                float ta = anim("q.type." + i, sel);
                // The hover glow is suppressed on the tile that is already selected.
                float ha = anim("q.type.h." + i, over(mx, my, bx, y, cw, 52) && !sel);
                Render2D.roundedRectBorder(g, bx, y, cw, 52, 7, Render2D.white(0.08f),
                        Render2D.lerpColor(Render2D.white(0.05f + 0.03f * ha), Render2D.white(0.12f), ta));
                int fg = Render2D.lerpColor(0xFFB7B9BF, 0xFFF3F4F6, ta);
                kindIcon(g, kinds[i], bx + (cw - 18) / 2, y + 8, 18, fg);
                float lw = Render2D.textWidth(g, Face.SANS_MED_13, labels[i]);
                Render2D.text(g, Face.SANS_MED_13, labels[i], bx + (cw - lw) / 2, y + 8 + 18 + 5, fg);
                QueueState.Kind k = kinds[i];
                // Changing type resets scroll and query but keeps selName, so each type's pick
                // survives switching. This region is not a menu region, so the click also closes
                // the dropdown.
                hit(bx, y, cw, 52, false, () -> {
                    selKind = k;
                    dropScroll = 0;
                    dropQuery = "";
                    HousingIndex.refresh(category(k)); // refresh the picked type's catalog
                });
            }
            y += 52 + 12;

            // kindIndex maps SCRIPT to 0, so that type would show the Function label here.
            Render2D.text(g, Face.SANS_11, "EXPORT " + labels[kindIndex(selKind)].toUpperCase(Locale.ROOT), x, y, 0xFF6F727A);
            y += 17;
            // dropdown box
            float ddY = y, ddH = 42;
            float ha = anim("q.drop", over(mx, my, x, ddY, tw, ddH));
            Render2D.roundedRectBorder(g, x, ddY, tw, ddH, 8, Render2D.white(0.09f + 0.10f * ha), 0xFF111214);
            // null means the catalog is empty or not loaded yet, hence the "Loading…" text.
            String selected = selectedName();
            kindIcon(g, selKind, x + 12, ddY + 10, 22, 0xFFF2F3F5);
            // The name gets the width left after 12 padding, a 22px icon, a 10px gap, 26 for the
            // caret and a further 10.
            String shown = selected == null ? "Loading…" : Render2D.trim(g, Face.SANS_14, displayName(selected), tw - 12 - 22 - 10 - 26 - 10);
            Render2D.text(g, Face.SANS_14, shown, x + 12 + 22 + 10, Face.SANS_14.centerY(ddY, ddH), selected == null ? 0xFF8F9299 : 0xFFE7E8EA);
            String caret = dropOpen ? "▲" : "▼";
            float caretW = Render2D.textWidth(g, Face.SANS_12, caret);
            Render2D.text(g, Face.SANS_12, caret, x + tw - 12 - caretW, Face.SANS_12.centerY(ddY, ddH), 0xFF8F9299);
            // It must be a menu region: otherwise mousePressed would close the dropdown straight
            // after this toggle opened it.
            hit(x, ddY, tw, ddH, true, () -> {
                dropOpen = !dropOpen;
                dropScroll = 0;
                dropQuery = "";
                if (dropOpen) HousingIndex.refresh(category(selKind)); // load the catalog when opening
            });
            // Stays -1 on the Import page, which stops the overlay from being drawn.
            dropAnchorY = ddY + ddH; // the dropdown is drawn after, on top
            y += ddH + 13;

            // "+ Add to queue"
            float ay = y, ah = 40;
            float addHover = anim("q.add", over(mx, my, x, ay, tw, ah));
            Render2D.roundedRectBorder(g, x, ay, tw, ah, 9, Render2D.white(0.09f), Render2D.white(0.08f + 0.05f * addHover));
            String plus = "+  Add to queue";
            float pw = Render2D.textWidth(g, Face.SANS_SB_14, plus);
            Render2D.text(g, Face.SANS_SB_14, plus, x + (tw - pw) / 2, Face.SANS_SB_14.centerY(ay, ah), 0xFFF2F3F5);
            // Queues whatever the dropdown currently shows, which may be the catalog's first
            // entry; nothing is added while the catalog is empty.
            hit(x, ay, tw, ah, false, () -> {
                String nm = selectedName();
                if (nm != null) QueueState.addExport(selKind, nm);
            });
            y += ah + 14;
        } else {
            // Import: a dashed hint box.
            dashedBox(g, x, y, tw, 212, 10, Render2D.white(0.12f));
            Render2D.roundedRect(g, x + 1, y + 1, tw - 2, 210, 9, Render2D.white(0.02f));
            PanelIcons.folder(g, x + 16, y + 96, 0xFF8F9299);
            Render2D.text(g, Face.SANS_13, "Click files in the file directory", x + 16 + 19 + 11, y + 88, 0xFFA9ABB2);
            Render2D.text(g, Face.SANS_13, "to add them to the queue.", x + 16 + 19 + 11, y + 88 + 13 + 6, 0xFFA9ABB2);
            y += 212 + 14;
        }

        // ---- Queue list ----
        Render2D.text(g, Face.SANS_11, "QUEUE", x, y, 0xFF6F727A);
        String prog = "";
        if (!entries.isEmpty()) {
            // While running, shows the active entry's 1-based position; otherwise shows the done
            // count over the total.
            QueueState.Entry act = runner.active();
            prog = runner.running() && act != null
                    ? "running " + (entries.indexOf(act) + 1) + " of " + entries.size()
                    : QueueState.doneCount() + "/" + entries.size();
        }
        // Offset 54px so the text sits just right of the QUEUE caption.
        Render2D.text(g, Face.MONO_11_5, prog, x + 46 + 8, y - 1, 0xFF8F9299);
        if (!entries.isEmpty()) {
            String del = "Clear";
            float dw = Render2D.textWidth(g, Face.SANS_11, del);
            // The click area extends 6px past each side of the word and 4px above it.
            boolean deleteHover = over(mx, my, x + tw - dw - 6, y - 4, dw + 12, 18);
            Render2D.text(g, Face.SANS_11, del, x + tw - dw, y, deleteHover ? 0xFFE5837A : 0xFF8F9299);
            // A running queue is stopped before its entries are cleared, and the scroll offset
            // resets.
            hit(x + tw - dw - 6, y - 4, dw + 12, 18, false, () -> { if (runner.running()) runner.stop("cleared"); QueueState.clear(); listScroll = 0; });
        }
        y += 19;
        // mouseScrolled reads these values between frames.
        listX = x; listY = y; listW = tw; listH = listBodyH; // stash for wheel hit-testing
        if (entries.isEmpty()) {
            dashedBox(g, x, y, tw, 56, 9, Render2D.white(0.09f));
            String em = "Nothing queued yet.";
            float ew = Render2D.textWidth(g, Face.SANS_12, em);
            Render2D.text(g, Face.SANS_12, em, x + (tw - ew) / 2, Face.SANS_12.centerY(y, 56), 0xFF5F626A);
            listContentH = 56;
        } else {
            listContentH = entries.size() * 54 + (entries.size() - 1) * 6f;
            float maxScroll = Math.max(0f, listContentH - listH);
            // Clamped again because the queue may have shrunk since the offset was last set.
            listScroll = Math.max(0f, Math.min(maxScroll, listScroll));
            Render2D.pushScissor(g, x, y, tw, listH);
            float ly = y - listScroll;
            // Iterates a snapshot rather than the live list.
            for (QueueState.Entry e : List.copyOf(entries)) {
                // Rows render inside the scissored viewport; remove-button hit regions clipped to it.
                if (ly + 54 > y && ly < y + listH) queueRow(g, e, x, ly, tw, y, y + listH, mx, my);
                ly += 54 + 6;
            }
            Render2D.popScissor(g);
            if (listContentH > listH) { // overflow scrollbar
                // The thumb is proportional with a 20px minimum. For six entries (354px of
                // content) in 220: track 216, thumb 216*220/354 ≈ 134.2, and at half scroll it
                // sits (216 - 134.2)*0.5 ≈ 41px down the track.
                float trackH = listH - 4, thumbH = Math.max(20, trackH * listH / listContentH);
                float t = maxScroll <= 0 ? 0 : listScroll / maxScroll;
                float thumbY = y + 2 + (trackH - thumbH) * t;
                Render2D.roundedRect(g, x + tw - 4, thumbY, 3, thumbH, 1.5f, Render2D.white(0.14f));
            }
        }
        y += listBodyH;

        // ---- Run CTA ----
        if (!entries.isEmpty()) {
            y += 12;
            boolean running = runner.running();
            // Running takes precedence over the all-settled check.
            String label = running ? "Running…" : QueueState.allSettled() ? "Run again" : "Run queue";
            float runHover = anim("q.run", over(mx, my, x, y, tw, 40) && !running);
            Render2D.roundedRectBorder(g, x, y, tw, 40, 9, Render2D.white(0.09f),
                    Render2D.white(running ? 0.06f : 0.10f + 0.05f * runHover));
            float lw = Render2D.textWidth(g, Face.SANS_SB_14, label);
            Render2D.text(g, Face.SANS_SB_14, label, x + (tw - lw) / 2, Face.SANS_SB_14.centerY(y, 40),
                    running ? 0xFF8F9299 : 0xFFF2F3F5);
            hit(x, y, tw, 40, false, runner::run);
        }

        // Dropdown overlay last so it draws over the list/CTA.
        if (dropOpen && dropAnchorY > 0) {
            dropdown(g, x, dropAnchorY + 5, tw, mx, my);
        } else if (dropOpen && dir != QueueState.Dir.EXPORT) {
            dropOpen = false;
        }
    }

    /**
     * Draws one half of the direction toggle; down picks the arrow orientation. Choosing Export
     * refreshes every catalog.
     */
    private void dirSegment(class_332 g, QueueState.Dir v, String label, boolean down, float sx, float sy,
                            float sw, float sh, float mx, float my) {
        boolean sel = dir == v;
        float ta = anim("q.dir." + v, sel), ha = anim("q.dir.h." + v, over(mx, my, sx, sy, sw, sh) && !sel);
        // The background is skipped once both the selection and hover animations have faded to
        // almost zero.
        if (ta > 0.01f || ha > 0.01f)
            Render2D.roundedRect(g, sx, sy, sw, sh, 6, Render2D.white(0.10f * ta + 0.03f * ha));
        int fg = Render2D.lerpColor(0xFF8B8E96, 0xFFF3F4F6, ta);
        float tw = Render2D.textWidth(g, Face.SANS_MED_13, label);
        // The 16px glyph, a 7px gap and the label are centred together as one group.
        float gw = 16 + 7 + tw;
        float sx0 = sx + (sw - gw) / 2;
        PanelIcons.trayArrow(g, sx0, sy + (sh - 16) / 2, down, fg);
        Render2D.text(g, Face.SANS_MED_13, label, sx0 + 16 + 7, Face.SANS_MED_13.centerY(sy, sh), fg);
        hit(sx, sy, sw, sh, false, () -> { dir = v; dropOpen = false; if (v == QueueState.Dir.EXPORT) HousingIndex.refreshAll(); });
    }

    /** The opened catalog dropdown: a search box on top, then a fixed-height scrollable, fuzzy-ranked list of the selected type's catalog. */
    private void dropdown(class_332 g, float dx, float dy, float dw, float mx, float my) {
        List<String> all = optionsForKind();
        List<String> options = all;
        // A blank query keeps catalog order; otherwise only matching names remain, ordered by
        // ascending FuzzySearch score.
        if (!dropQuery.isBlank()) {
            options = all.stream().filter(n -> FuzzySearch.matches(dropQuery, n))
                    .sorted(Comparator.comparingInt(n -> FuzzySearch.score(dropQuery, n))).toList();
        }
        float rh = 38, sh = 36;
        // At least one row height is kept so the "Loading…" or "No matches." line has room, plus
        // 8px of padding. Three options give 122, and a panel height of 122 + 42 = 164.
        float contentH = Math.max(1, options.size()) * rh + 8;
        float h = Math.min(214, contentH) + sh + 6;      // fixed-height viewport (search box + scrollable list)
        // The search box height is added to both values, so mouseScrolled's limit (dropContentH -
        // dropH) equals contentH minus the list viewport.
        dropX = dx; dropY = dy; dropW = dw; dropH = h; dropContentH = contentH + sh + 6; // for wheel hit-testing
        Render2D.softShadow(g, dx, dy, dw, h, 10, 0.55f, 30, 12);
        Render2D.roundedRectBorder(g, dx, dy, dw, h, 10, Render2D.white(0.10f), 0xFF212328);

        // Search box.
        Render2D.roundedRectBorder(g, dx + 6, dy + 6, dw - 12, sh - 6, 7,
                Render2D.white(0.12f), 0xFF16171A);
        PanelIcons.magnifier(g, dx + 14, dy + 6 + (sh - 6 - 14) / 2, 0xFF6D7079);
        float tty = Face.SANS_13.centerY(dy + 6, sh - 6);
        float typeX;
        if (dropQuery.isEmpty()) {
            Render2D.text(g, Face.SANS_13, "Search…", dx + 36, tty, 0xFF6D7079);
            typeX = dx + 36;
        } else {
            float qw = Render2D.textWidth(g, Face.SANS_13, dropQuery);
            float avail = dw - 36 - 16, ox = dx + 36;
            boolean clip = qw > avail;
            if (clip) {
                Render2D.pushScissor(g, dx + 36, dy + 8, avail + 2, sh - 10);
                // Example: a 300px query in a 280px field is shifted 20px left, so its end and the
                // caret stay visible.
                ox = dx + 36 - (qw - avail); // keep the caret end in view for long queries
            }
            if (dropQuerySelected) Render2D.rect(g, ox - 1, tty - 2, qw + 3, 17, SearchClipboard.HIGHLIGHT);
            Render2D.text(g, Face.SANS_13, dropQuery, ox, tty, 0xFFE7E8EA);
            if (clip) Render2D.popScissor(g);
            typeX = ox + qw + 1;
        }
        // nanoTime / 500ms alternates parity every half second, so the caret shows for 500ms and
        // hides for 500ms.
        if (System.nanoTime() / 500_000_000L % 2 == 0) // blinking text caret
            Render2D.rect(g, typeX, tty, 1.4f, 14, 0xFFE7E8EA);
        // The empty region absorbs clicks so they neither close the dropdown nor reach anything
        // drawn beneath it.
        hit(dx + 6, dy + 6, dw - 12, sh - 6, true, () -> { }); // clicks on the search box keep the dropdown open

        // Clip the option list to the fixed viewport below the search box and scroll it.
        float lty = dy + sh + 6;
        float listH = h - sh - 6;
        float maxScroll = Math.max(0f, contentH - listH);
        // Clamped again because filtering can shrink the list below the stored offset.
        dropScroll = Math.max(0f, Math.min(maxScroll, dropScroll));
        Render2D.pushScissor(g, dx + 1, lty, dw - 2, listH - 4);
        float oy = lty - dropScroll;
        if (options.isEmpty()) {
            Render2D.text(g, Face.SANS_13_5, all.isEmpty() ? "Loading…" : "No matches.", dx + 14, Face.SANS_13_5.centerY(oy, rh), 0xFF8F9299);
        }
        String sel = selectedName();
        for (String n : options) {
            if (oy + rh > lty && oy < dy + h) {
                // With no stored pick for this type, the catalog's first entry carries the check
                // mark.
                boolean isSel = n.equals(sel);
                // Hover also requires the cursor to be inside the viewport band, so parts of rows
                // scrolled out of view do not highlight.
                boolean ho = over(mx, my, dx + 4, oy, dw - 8, rh) && my >= lty && my < dy + h;
                if (isSel || ho) Render2D.roundedRect(g, dx + 4, oy, dw - 8, rh, 6, Render2D.white(isSel ? 0.06f : 0.08f));
                kindIcon(g, selKind, dx + 11, oy + (rh - 20) / 2, 20, 0xFFF2F3F5);
                String shown = Render2D.trim(g, Face.SANS_13_5, displayName(n), dw - 11 - 20 - 10 - 30);
                Render2D.text(g, Face.SANS_13_5, shown, dx + 11 + 20 + 10, Face.SANS_13_5.centerY(oy, rh), 0xFFDCDDE0);
                if (isSel) Render2D.text(g, Face.SANS_13, "✓", dx + dw - 22, Face.SANS_13.centerY(oy, rh), 0xFFE7E8EA);
                // Clipped hit-zone — only the part inside the scroll viewport is clickable.
                float hy = Math.max(oy, lty), hb = Math.min(oy + rh, dy + h - 4);
                if (hb > hy) { String v = n; hit(dx + 4, hy, dw - 8, hb - hy, true, () -> { selName.put(selKind, v); dropOpen = false; }); }
            }
            oy += rh;
        }
        Render2D.popScissor(g);
    }

    /**
     * Draws one 54px row; the entry the runner is working on gets a brighter border and a spinner,
     * and has no remove button.
     */
    private void queueRow(class_332 g, QueueState.Entry e, float rx, float ry, float rw,
                          float clipY0, float clipY1, float mx, float my) {
        QueueState.Entry act = runner.active();
        boolean active = e == act;
        Render2D.roundedRectBorder(g, rx, ry, rw, 54, 9, Render2D.white(active ? 0.22f : 0.07f),
                Render2D.white(active ? 0.05f : 0.02f));
        kindIcon(g, e.kind, rx + 11, ry + 16, 22, 0xFFF2F3F5);
        float tx = rx + 11 + 22 + 11;
        String st; int stc;
        // Precedence: DONE, then SKIPPED, then the active state, where two earlier attempts read
        // "try 3", then queued.
        if (e.status == QueueState.Status.DONE) { st = "done"; stc = AnvilPalette.htsl(); }
        else if (e.status == QueueState.Status.SKIPPED) { st = "skipped"; stc = 0xFFE5837A; }
        else if (active) { st = e.attempts > 0 ? "try " + (e.attempts + 1) : "working"; stc = 0xFFE7E8EA; }
        else { st = "queued"; stc = 0xFF75787F; }
        float stw = Render2D.textWidth(g, Face.MONO_11_5, st);
        // Reserve space for the trailing status + remove button so a long label can't overdraw them.
        float rightReserve = active ? (16 + 15 + stw) : (22 + 10 + 15 + stw);
        String ttl = Render2D.trim(g, Face.SANS_13_5, e.display, rw - (tx - rx) - rightReserve);
        Render2D.text(g, Face.SANS_13_5, ttl, tx, ry + 10, 0xFFECEEF1);
        String dirLabel = e.dir == QueueState.Dir.IMPORT ? "Import" : "Export";
        int dc = e.dir == QueueState.Dir.IMPORT ? AnvilPalette.htsl() : EXPORT_BLUE;
        float sx0 = tx;
        Render2D.text(g, Face.SANS_11, dirLabel, sx0, ry + 10 + 14 + 5, dc);
        sx0 += Render2D.textWidth(g, Face.SANS_11, dirLabel) + 6;
        Render2D.text(g, Face.SANS_11, "·", sx0, ry + 10 + 14 + 5, 0xFF4B4E56);
        sx0 += Render2D.textWidth(g, Face.SANS_11, "·") + 6;
        Render2D.text(g, Face.SANS_11, kindLabel(e.kind), sx0, ry + 10 + 14 + 5, 0xFF8F9299);

        // Trailing status: continuously-spinning refresh icon when active, else a mono caption.
        float trailing = rx + rw - 15 - stw;
        if (active) {
            // Fraction of a 700ms cycle, from 0 up to but not including 1, used as the spinner's
            // rotation.
            float rot = (System.nanoTime() / 1_000_000L % 700) / 700f;
            PanelIcons.refresh(g, trailing - 12, ry + 27, 5.5f, rot, 0xFFE7E8EA);
        }
        // Inactive rows shift the status 32px left to make room for the remove button.
        Render2D.text(g, Face.MONO_11_5, st, active ? trailing : rx + rw - 15 - stw - 32, Face.MONO_11_5.centerY(ry, 54), stc);
        if (!active) { // a row that isn't being worked on can be removed
            float bx = rx + rw - 11 - 22, by = ry + 16;
            // Like the dropdown rows, hover counts only inside the list viewport.
            boolean ho = over(mx, my, bx, by, 22, 22) && my >= clipY0 && my < clipY1;
            if (ho) Render2D.roundedRect(g, bx, by, 22, 22, 6, Render2D.alpha(0xBD413F, 0.85f));
            String x = "✕";
            float xw = Render2D.textWidth(g, Face.SANS_13, x);
            Render2D.text(g, Face.SANS_13, x, bx + (22 - xw) / 2, Face.SANS_13.centerY(by, 22), ho ? 0xFFFFFFFF : 0xFF8F9299);
            float hy = Math.max(by, clipY0), hb = Math.min(by + 22, clipY1); // clip hit-zone to the scroll viewport
            if (hb > hy) hit(bx, hy, 22, hb - hy, false, () -> QueueState.remove(e));
        }
    }

    // ---- keyboard / search ----

    /** Active while the catalog dropdown is open on the Export page. */
    public boolean wantsKeyboard() { return dropOpen && dir == QueueState.Dir.EXPORT; }

    /**
     * Returns false when the key is not handled, including every key while the dropdown is closed,
     * so the caller can route it elsewhere.
     */
    public boolean keyPressed(int key) {
        if (!wantsKeyboard()) return false;
        if (SearchClipboard.ctrlDown()) {
            // Ctrl+A selects the query only if there is text to select.
            if (key == GLFW.GLFW_KEY_A) { dropQuerySelected = !dropQuery.isEmpty(); return true; }
            if (key == GLFW.GLFW_KEY_C) { SearchClipboard.copy(dropQuery); return true; }
            // The paste result depends on the selection flag; the scroll resets because the
            // filtered results change.
            if (key == GLFW.GLFW_KEY_V) { dropQuery = SearchClipboard.pasteInto(dropQuery, dropQuerySelected); dropQuerySelected = false; dropScroll = 0; return true; }
        }
        // Escape closes the dropdown and discards the query and selection.
        if (key == GLFW.GLFW_KEY_ESCAPE) { dropOpen = false; dropQuery = ""; dropQuerySelected = false; return true; }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            // With the query selected, backspace clears it all; otherwise it drops the last char,
            // and on an empty query it is still consumed.
            if (dropQuerySelected) { dropQuery = ""; dropQuerySelected = false; dropScroll = 0; }
            else if (!dropQuery.isEmpty()) { dropQuery = dropQuery.substring(0, dropQuery.length() - 1); dropScroll = 0; }
            return true;
        }
        return false;
    }

    public boolean charTyped(String chars) {
        // Null or empty input is ignored; otherwise the text replaces a selected query or is
        // appended to it.
        if (!wantsKeyboard() || chars == null || chars.isEmpty()) return false;
        dropQuery = dropQuerySelected ? chars : dropQuery + chars;
        dropQuerySelected = false;
        dropScroll = 0;
        return true;
    }

    // ---- kind ↔ catalog helpers ----

    /** The cached catalog for the selected export type (empty when not loaded). */
    private List<String> optionsForKind() {
        // A catalog that is not loaded (null) is treated as an empty list.
        List<String> l = HousingIndex.names(category(selKind));
        return l == null ? List.of() : l;
    }

    /**
     * Example: with a stored pick "a" and a catalog of [b, c], the result is "b"; an empty catalog
     * gives null.
     */
    private String selectedName() {
        List<String> opts = optionsForKind();
        String sel = selName.get(selKind);
        if (sel != null && opts.contains(sel)) return sel;
        return opts.isEmpty() ? null : opts.get(0);
    }

    /** Commands shown with their leading slash. */
    private String displayName(String n) { return selKindIsCommand() && !n.startsWith("/") ? "/" + n : n; }

    private boolean selKindIsCommand() { return selKind == QueueState.Kind.COMMAND; }

    /**
     * SCRIPT has no catalog of its own and falls back to the functions catalog.
     */
    private static HousingIndex.Category category(QueueState.Kind k) {
        return switch (k) {
            case FUNCTION -> HousingIndex.Category.FUNCTIONS;
            case COMMAND -> HousingIndex.Category.COMMANDS;
            case REGION -> HousingIndex.Category.REGIONS;
            case MENU -> HousingIndex.Category.MENUS;
            case SCRIPT -> HousingIndex.Category.FUNCTIONS;
        };
    }

    /**
     * Index into render's four type labels and tiles; SCRIPT falls back to the first.
     */
    private static int kindIndex(QueueState.Kind k) {
        return switch (k) {
            case FUNCTION -> 0;
            case COMMAND -> 1;
            case REGION -> 2;
            case MENU -> 3;
            case SCRIPT -> 0;
        };
    }

    private static String kindLabel(QueueState.Kind k) {
        return switch (k) {
            case FUNCTION -> "Function";
            case COMMAND -> "Command";
            case REGION -> "Region";
            case MENU -> "Menu";
            case SCRIPT -> "Script";
        };
    }

    /** The per-type glyph: layers (region), layout (menu), terminal (command), square-function (function), "</>" (script). */
    private void kindIcon(class_332 g, QueueState.Kind k, float x, float y, float s, int c) {
        if (k == QueueState.Kind.SCRIPT) {
            String b = "</>";
            float w = Render2D.textWidth(g, Face.MONO_SB_12, b);
            Render2D.text(g, Face.MONO_SB_12, b, x + (s - w) / 2, Face.MONO_SB_12.centerY(y, s), AnvilPalette.htsl());
            return;
        }
        g.method_51448().pushMatrix();
        g.method_51448().translate(x, y);
        float f = s / 26f;
        g.method_51448().scale(f, f);
        switch (k) {
            case FUNCTION -> PanelIcons.squareFunction(g, 0, 0, c);
            case COMMAND -> PanelIcons.terminal(g, 0, 0, c);
            case REGION -> PanelIcons.layers(g, 0, 0, c);
            case MENU -> PanelIcons.layoutGrid(g, 0, 0, c);
            default -> { }
        }
        g.method_51448().popMatrix();
    }

    /** A dashed rounded-outline box (import hint / empty queue). */
    private void dashedBox(class_332 g, float x, float y, float w, float h, float r, int color) {
        // Only the straight edges are dashed, starting r in from each corner, so the corners stay
        // open; 6px dashes with 5px gaps, and the last dash is shortened to the remaining length.
        float dash = 6, gap = 5;
        for (float tx = x + r; tx < x + w - r; tx += dash + gap) {
            float seg = Math.min(dash, x + w - r - tx);
            Render2D.rect(g, tx, y, seg, 1, color);
            Render2D.rect(g, tx, y + h - 1, seg, 1, color);
        }
        for (float ty = y + r; ty < y + h - r; ty += dash + gap) {
            float seg = Math.min(dash, y + h - r - ty);
            Render2D.rect(g, x, ty, 1, seg, color);
            Render2D.rect(g, x + w - 1, ty, 1, seg, color);
        }
    }
}
