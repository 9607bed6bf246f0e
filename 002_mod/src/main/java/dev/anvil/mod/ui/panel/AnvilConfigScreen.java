/*
 * Draws a settings page laid out at a fixed logical size of 1120 by 720, scaled and centered to
 * fit, and turns mouse and key input into changes on the shared AnvilSettings object, saving after
 * each change. Each draw clears the list of hit rectangles and rebuilds it: every button, toggle,
 * swatch and slider registers its area together with a Runnable. A mouse press maps the pointer
 * back into page space and runs the matching hit that was registered last, so a click always acts
 * on the layout from the most recent draw. Key presses are first offered to whichever key-capture
 * flag is set. Scrolling in the two scrolling sections relies on the content height measured
 * during the previous draw.
 */
package dev.anvil.mod.ui.panel;

import dev.anvil.mod.config.AnvilPalette;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.ui.render.AnimatedFloat;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import dev.anvil.mod.util.UpdateChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * The Anvil settings screen: a logo-led sidebar with icon nav rows and a subtle
 * selection pill, a content header and the active section's rows.
 */
public final class AnvilConfigScreen extends class_437 {

    /** Authored (logical) size; the page is scaled to fit the viewport. */
    private static final float WIDTH = 1120;
    /**
     * Page height in logical units; the scale factor and the vertical centering both divide by
     * this.
     */
    private static final float HEIGHT = 720;
    /**
     * Sidebar width; every content x position is offset from this edge.
     */
    private static final float SIDEBAR_W = 248;

    /**
     * Texture drawn as the round icon beside the credit line in the About section.
     */
    private static final class_2960 SKULL =
        class_2960.method_60655("anvil", "textures/gui/tobin.png");



    /**
     * id is the key stored in section and matched in drawContent and navIcon; label is the sidebar
     * text; title and subtitle form the content header.
     */
    private record Section(String id, String label, String title, String subtitle) {}

    /**
     * The order here is the order of the sidebar rows, and the first entry is the fallback in
     * current().
     */
    private static final List<Section> SECTIONS = List.of(
            new Section("general", "General", "General", "Core workspace behavior."),
            new Section("io", "Importing / Exporting", "Importing / Exporting",
                    "How transfers behave and sound."),
            new Section("housing", "Housing Search", "Housing Search",
                    "Connect an account and tune house browsing."),
            new Section("menu", "Menu", "Menu", "Appearance and behavior of the file dock."),
            new Section("utility", "Utility", "Utility", "Quality-of-life modules."),
            new Section("editor", "Editor", "Editor", "Typography and code editing preferences."),
            new Section("itemeditor", "Item Editor", "Item Editor", "The item editing workspace."),
            new Section("about", "About", "About", "Version and release information."));

    /**
     * Id of the active section, set only by sidebar clicks; it decides which section drawContent
     * renders and whether scrolling is allowed.
     */
    private String section = "general";
    /**
     * Set on every draw and reused by the mouse handlers to undo the page transform; before the
     * first draw it stays 1.
     */
    private float scale = 1f;
    /**
     * Id of the slider being dragged, or null; while it is set, each draw of that slider's row
     * writes a new value from lastMouseX.
     */
    private String draggingSlider;
    /**
     * True from the start of an update check until its result comes back; it blocks a second check
     * and changes the button label.
     */
    private boolean updateChecking;
    private String updateStatus;
    /**
     * Release link from a check that found a newer version; once set, the About button opens it
     * instead of checking again.
     */
    private String updateUrl;
    private String updateLatest;
    private int updateStatusColor;
    /**
     * Pointer x in page units, recorded at the start of the sections that hold sliders so that
     * applySlider can read it during the same draw.
     */
    private float lastMouseX;
    /**
     * Id of the color row whose palette is open, or null; a single field, so opening one palette
     * closes any other.
     */
    private String openColor;
    /**
     * When one of these three capture flags is set, the next key event goes to the matching
     * binding; any press with method_74245() equal to 0 clears them again.
     */
    private boolean capturingBind;
    private boolean capturingItemBind;
    /**
     * Id of the module row whose sub-panel is open; like openColor, at most one is open at a time.
     */
    private String openUtility;
    private boolean capturingChestKey;

    /**
     * Scroll offset in page units for the io and menu sections, clamped to 0 through contentFullH
     * minus contentViewH.
     */
    private float contentScroll;
    /**
     * Starts at 1 rather than 0 so the ratio contentViewH / contentFullH never divides by a zero
     * view height.
     */
    private float contentViewH = 1;
    /**
     * Full height of the scrolled content, measured during the last draw; a scroll event or the
     * next draw's clamp uses this value.
     */
    private float contentFullH;
    /**
     * Clip rectangle of the content area, rewritten on every draw; the scissor and clipHits both
     * use it.
     */
    private float contentClipX;
    private float contentClipY;
    private float contentClipW;
    private float contentClipH;
    /**
     * One animated value per widget id, created on first use; two widgets that share an id would
     * share one animation.
     */
    private final Map<String, AnimatedFloat> anims = new HashMap<>();
    /**
     * Draws a module's sub-panel starting at y and returns the y where the sub-panel ends, so
     * moduleRow can place its divider below it.
     */
    private interface ModuleExtra {
        float render(class_332 g, float cx, float y, float cw, float mx, float my);
    }
    /**
     * A clickable rectangle in page units together with the action to run when it is pressed.
     */
    private record Hit(float x, float y, float w, float h, Runnable action) {}
    /**
     * Filled in draw order; the press handler walks it in reverse, so a hit added later wins where
     * two overlap.
     */
    private final List<Hit> hits = new ArrayList<>();

    public AnvilConfigScreen() {
        super(class_2561.method_43470("Anvil Settings"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Calls approach on the id's AnimatedFloat on every call, easing toward 1 when state is true
     * and toward 0 when false; it must be called once per draw for the value to keep moving.
     */
    private float anim(String id, boolean state) {
        return anims.computeIfAbsent(id, k -> new AnimatedFloat(0f, 20f))
                .approach(state ? 1f : 0f);
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not,
     * so two rectangles that touch never both match.
     */
    private boolean over(float mx, float my, float rx, float ry, float rw, float rh) {
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    /**
     * Registers a rectangle and its action for the current draw only, because drawPage clears the
     * list at the start of every draw.
     */
    private void hit(float rx, float ry, float rw, float rh, Runnable action) {
        hits.add(new Hit(rx, ry, rw, rh, action));
    }

    /**
     * Trims hits registered from index from onward to the visible content clip, dropping any
     * that lie wholly outside it.
     */
    private void clipHits(int from) {
        // Runs from the end of the list toward from, so removing an entry never shifts an entry
        // that is still to be checked. Example: with the clip spanning y 93 to 712, a hit at y 700
        // with height 36 becomes y 700 with height 12, and a hit at y 720 is dropped.
        for (int i = hits.size() - 1; i >= from; i--) {
            Hit h = hits.get(i);
            float top = Math.max(h.y(), contentClipY);
            float bottom = Math.min(h.y() + h.h(), contentClipY + contentClipH);
            if (bottom <= top) hits.remove(i);
            else hits.set(i, new Hit(h.x(), top, h.w(), bottom - top, h.action()));
        }
    }

    /**
     * Reads the version string from the mod container with id "anvil" through FabricLoader, and
     * returns "dev" when no such container is present.
     */
    private static String modVersion() {
        return FabricLoader.getInstance().getModContainer("anvil")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("dev");
    }

    // --- Page origin (design-space, centered) --------------------------------

    private float originX() {
        // Centers the page horizontally in page units. Example: field_22789 at 1280 and scale 1
        // give (1280 - 1120) / 2 = 80.
        return (field_22789 / scale - WIDTH) / 2f;
    }

    /**
     * The vertical counterpart of originX, using field_22790 and HEIGHT.
     */
    private float originY() {
        return (field_22790 / scale - HEIGHT) / 2f;
    }

    /**
     * Fits the page to 92% of one window value and 94% of the other, then draws it scaled and
     * translated. Example: with 1080 and 1920, sH = 1080 × 0.92 / 720 = 1.38 and sW = 1920 × 0.94
     * / 1120 ≈ 1.61, so the scale is 1.38. The pointer is put through the inverse, dividing by
     * scale and then subtracting the origin, so every hover test uses page units.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        class_310 mc = class_310.method_1551();
        float sH = mc.method_22683().method_4502() * 0.92f / HEIGHT;
        float sW = mc.method_22683().method_4486() * 0.94f / WIDTH;
        scale = Math.min(sH, sW);

        // The matrix is pushed before scaling and popped afterwards, so the scale and translate
        // apply only to this page.
        g.method_51448().pushMatrix();
        g.method_51448().scale(scale, scale);
        g.method_51448().translate(originX(), originY());
        drawPage(g, mouseX / scale - originX(), mouseY / scale - originY());
        g.method_51448().popMatrix();
    }

    private void drawPage(class_332 g, float mx, float my) {
        // Stale rectangles from the last draw are dropped here, so only controls drawn in this
        // pass can be clicked.
        hits.clear();

        // Outer chrome.
        Render2D.softShadow(g, 0, 0, WIDTH, HEIGHT, 16, 0.55f, 70f, 24f);
        // The 16-unit corner radius matches the sidebar's rounded left corners, so the two shapes
        // line up.
        Render2D.roundedRectBorder(g, 0, 0, WIDTH, HEIGHT, 16, Render2D.white(0.08f), 0xFF191A1D);

        // Sidebar panel.
        Render2D.roundedRectPerCorner(g, 0, 0, SIDEBAR_W, HEIGHT, 16, 0, 0, 16, 0xFF141518);
        // Draws the vertical divider one hairline wide at the sidebar's right edge.
        Render2D.rect(g, SIDEBAR_W, 0, Render2D.hairline(g), HEIGHT, Render2D.white(0.07f));

        // The sidebar is drawn first, so its nav hits come before the content hits in the list.
        drawSidebar(g, mx, my);
        drawContent(g, mx, my);
    }

    // --- Sidebar --------------------------------------------------------------

    private void drawSidebar(class_332 g, float mx, float my) {
        float x = 14;
        float y = 20;

        // Logo tile (anvil) + brand name + subtitle.
        float tile = 38;
        // Logo tile 38 units square, with the two text lines to its right; y then advances by 60,
        // so the nav rows start at y 80.
        Render2D.roundedRectBorder(g, x + 8, y, tile, tile, 9, Render2D.white(0.10f), 0xFF111214);
        PanelIcons.anvil(g, x + 8 + 7, y + 8, 1f, 1f, 0xFFF4F5F7);
        Render2D.text(g, Face.SANS_SB_17, "Anvil", x + 8 + tile + 11, y + 1, 0xFFF3F4F6);
        Render2D.text(g, Face.SANS_12, "Settings", x + 8 + tile + 11, y + 21, 0xFF75787F);
        y += tile + 22;

        // Each nav row is 38 units tall with a 2-unit gap, so row n starts at 80 + 40n.
        for (Section s : SECTIONS) {
            float h = 38;
            boolean active = section.equals(s.id());
            // The width SIDEBAR_W - 28 leaves a 14-unit margin on each side of the pill.
            boolean hovered = over(mx, my, x, y, SIDEBAR_W - 28, h);

            // Separate animations for the active state and the hover state; hover is held at 0 on
            // the active row.
            float t = anim("nav." + s.id(), active);
            float hv = anim("nav.h." + s.id(), hovered && !active);
            // The active pill takes precedence, so a row fading out of active does not show the
            // hover tint until t falls below 0.01.
            if (t > 0.01f) {
                Render2D.roundedRect(g, x, y, SIDEBAR_W - 28, h, 8, Render2D.white(0.08f * t));
            } else if (hv > 0.01f) {
                Render2D.roundedRect(g, x, y, SIDEBAR_W - 28, h, 8, Render2D.white(0.05f * hv));
            }

            // The label color blends from grey to near white as the active animation rises; the
            // icon uses the same color at 85% alpha.
            int fg = Render2D.lerpColor(0xFF9A9DA4, 0xFFF3F4F6, t);
            int iconFg = Render2D.alpha(fg & 0xFFFFFF, 0.85f);
            float ics = 16;
            navIcon(g, s.id(), x + 12, y + (h - ics) / 2, iconFg);
            Render2D.text(g, Face.SANS_MED_14, s.label(),
                    x + 12 + ics + 11, Face.SANS_MED_14.centerY(y, h), fg);

            // The id is copied into a local so the lambda captures this row's id and not the loop
            // variable.
            String id = s.id();
            // Besides switching section, the action resets the scroll so the new section opens at
            // its top.
            hits.add(new Hit(x, y, SIDEBAR_W - 28, h, () -> {
                section = id;
                contentScroll = 0;
            }));
            y += h + 2;
        }

        // Version footer.
        float fy = HEIGHT - 41;
        // Hairline 12 units above the footer text, separating the nav list from the version line.
        Render2D.rect(g, x + 0, fy - 12, SIDEBAR_W - 28, Render2D.hairline(g), Render2D.white(0.06f));
        Render2D.text(g, Face.SANS_12, "Version", x + 12, fy, 0xFF6F727A);
        String version = modVersion();
        float vw = Render2D.textWidth(g, Face.MONO_12, version);
        // Right-aligned: the version's measured width is subtracted from SIDEBAR_W - 26.
        Render2D.text(g, Face.MONO_12, version, SIDEBAR_W - 26 - vw, fy, 0xFF9A9DA4);
    }

    /**
     * Picks an icon drawer by section id; an id with no case draws nothing.
     */
    private void navIcon(class_332 g, String id, float x, float y, int color) {
        switch (id) {
            case "general" -> PanelIcons.gear(g, x, y, color);
            case "io" -> PanelIcons.updown(g, x, y, color);
            case "housing" -> PanelIcons.house(g, x, y, color);
            case "menu" -> PanelIcons.menuLines(g, x, y, color);
            case "utility" -> PanelIcons.keycap(g, x, y, color);
            case "editor" -> PanelIcons.pencil(g, x, y, color);
            case "about" -> PanelIcons.info(g, x, y, color);
            default -> {
            }
        }
    }

    // --- Content --------------------------------------------------------------

    private Section current() {
        // Falls back to the first section when no entry's id matches section.
        return SECTIONS.stream().filter(s -> s.id().equals(section)).findFirst().orElse(SECTIONS.get(0));
    }

    /**
     * Draws the header, fixes the content clip, and sends drawing to the section's method; the
     * scrolling sections also measure their height and draw a scrollbar.
     */
    private void drawContent(class_332 g, float mx, float my) {
        Section s = current();
        float cx = SIDEBAR_W + 34;
        float cy = 26;
        float cw = WIDTH - cx - 34;

        // Header.
        Render2D.text(g, Face.SANS_SB_22, s.title(), cx, cy, 0xFFF2F3F5);
        Render2D.text(g, Face.SANS_13_5, s.subtitle(), cx, cy + 22 + 5, 0xFFA9ABB2);

        // 26 + 22 + 5 + 14 + 18 = 85, the y of the header hairline.
        float headerBottom = cy + 22 + 5 + 14 + 18;
        Render2D.rect(g, SIDEBAR_W + 1, headerBottom, WIDTH - SIDEBAR_W - 1,
                Render2D.hairline(g), Render2D.white(0.07f));

        // contentY is 93 and contentH is 720 - 93 - 30 = 597.
        float contentY = headerBottom + 8;
        float contentH = HEIGHT - contentY - 30;
        contentClipX = SIDEBAR_W + 1;
        contentClipY = contentY;
        contentClipW = WIDTH - SIDEBAR_W - 2;
        // The clip reaches 22 units below the view height, so clipH is 619, while scrolling is
        // measured against the 597-unit view.
        contentClipH = contentH + 22;
        contentViewH = contentH;

        // The non-scrolling sections set contentScroll to 0 so that no stale offset is carried
        // into them.
        if (section.equals("about")) {
            contentScroll = 0;
            drawAbout(g, cx, contentY, cw, contentH, mx, my);
        } else if (section.equals("io")) {
            // The clamp uses contentFullH from the previous draw, since the new height is known
            // only after drawing; it keeps the offset valid if the content shrank.
            contentScroll = Math.max(0, Math.min(contentScroll,
                    Math.max(0, contentFullH - contentViewH)));
            // Only hits from this index onward belong to the scrolled content; they are trimmed to
            // the clip once drawing finishes.
            int firstHit = hits.size();
            Render2D.pushScissor(g, contentClipX, contentClipY, contentClipW, contentClipH);
            // The content starts scrolled up by contentScroll, and the returned end y, minus that
            // start, gives the full height.
            float end = ioSection(g, cx, contentY - contentScroll, cw, mx, my);
            // For io this is 11 rows × 77 = 847 units.
            contentFullH = end - (contentY - contentScroll);
            Render2D.popScissor(g);
            // Without this trim, a control scrolled out of view behind the header could still be
            // clicked.
            clipHits(firstHit);
            // The scrollbar appears only when the content overflows the view.
            if (contentFullH > contentViewH) {
                float trackH = contentClipH - 6;
                // Thumb height is the track scaled by the share of the content that is visible, at
                // least 28. Example: trackH 613, view 597 and full 847 give a thumb of about 432.
                float thumb = Math.max(28, trackH * contentViewH / contentFullH);
                // Thumb position scales with the scroll fraction. Example: at scroll 125 of a
                // maximum 250, ty = 93 + 3 + (613 - 432) × 0.5 ≈ 186.5.
                float ty = contentClipY + 3 + (trackH - thumb) * (contentScroll / (contentFullH - contentViewH));
                Render2D.roundedRect(g, WIDTH - 10, ty, 6, thumb, 3, Render2D.white(0.12f));
            }
        } else if (section.equals("menu")) {
            contentScroll = Math.max(0, Math.min(contentScroll,
                    Math.max(0, contentFullH - contentViewH)));
            int firstHit = hits.size();
            Render2D.pushScissor(g, contentClipX, contentClipY, contentClipW, contentClipH);
            float end = menuSection(g, cx, contentY - contentScroll, cw, mx, my);
            contentFullH = end - (contentY - contentScroll);
            Render2D.popScissor(g);
            clipHits(firstHit);
            if (contentFullH > contentViewH) {
                float trackH = contentClipH - 6;
                float thumb = Math.max(28, trackH * contentViewH / contentFullH);
                float ty = contentClipY + 3 + (trackH - thumb) * (contentScroll / (contentFullH - contentViewH));
                Render2D.roundedRect(g, WIDTH - 10, ty, 6, thumb, 3, Render2D.white(0.12f));
            }
        } else if (section.equals("itemeditor")) {
            // The item editor rows fit without scrolling; the rows are drawn directly at contentY.
            itemEditorSection(g, cx, contentY, cw, mx, my);
        } else if (section.equals("editor")) {
            contentScroll = 0;
            editorSection(g, cx, contentY, cw, mx, my);
        } else if (section.equals("general")) {
            contentScroll = 0;
            generalSection(g, cx, contentY, cw, mx, my);
        } else if (section.equals("utility")) {
            contentScroll = 0;
            utilitySection(g, cx, contentY, cw, mx, my);
        } else if (section.equals("housing")) {
            contentScroll = 0;
            housingSection(g, cx, contentY, cw, mx, my);
        } else {
            contentScroll = 0;
            emptyState(g, cx, contentY, cw, contentH, s.label());
        }
    }

    /**
     * A single toggle row, so no divider is drawn below it.
     */
    private void housingSection(class_332 g, float cx, float cy, float cw,
            float mx, float my) {
        AnvilSettings s = AnvilSettings.get();
        toggleRow(g, cx, cy, cw,
                "Persistent search",
                "Keep each category's search text filled between visits.",
                "housing.persistSearch", s.housingPersistentSearch,
                () -> s.housingPersistentSearch = !s.housingPersistentSearch, true, mx, my);
    }

    // --- General section -------------------------------------------------------

    private void generalSection(class_332 g, float cx, float cy, float cw,
            float mx, float my) {
        // lastMouseX is recorded because this section holds the chime volume slider.
        lastMouseX = mx;
        AnvilSettings s = AnvilSettings.get();
        float y = cy;
        y = toggleRow(g, cx, y, cw,
                "Show progress bar",
                "The on-screen progress card during imports and exports.",
                "general.progressBar", s.showProgressBar,
                () -> s.showProgressBar = !s.showProgressBar, true, mx, my);
        y = toggleRow(g, cx, y, cw,
                "Play sound on exit",
                "Chime when a transfer finishes.",
                "io.soundOnExit", s.playSoundOnExit,
                () -> s.playSoundOnExit = !s.playSoundOnExit, true, mx, my);
        // The slider range is 0 to 100; applySlider rounds the stored value to steps of 5.
        y = sliderRow(g, cx, y, cw,
                "Finish chime volume",
                "How loud the transfer-finished chime plays.",
                "gen.chimeVolume", s.finishChimeVolume, 0, 100,
                s.finishChimeVolume + "%", true, mx, my);
        toggleRow(g, cx, y, cw,
                "Debug mode",
                "Narrate every step of imports and exports in chat. Off keeps chat to "
                + "start and result lines.",
                "general.debug", s.debugMode, () -> s.debugMode = !s.debugMode, false, mx, my);
    }

    // --- Utility section --------------------------------------------------------

    private float utilitySection(class_332 g, float cx, float cy, float cw,
            float mx, float my) {
        // Stacks three module rows; a row grows when its sub-panel is open, so y comes from the
        // value each row returns.
        AnvilSettings s = AnvilSettings.get();
        float y = cy;
        // Modules with a configurable sub-panel show a dropdown chevron; the anti
        // chest break key picker lives inside its dropdown.
        y = moduleRow(g, cx, y, cw,
                "Anti chest break",
                "Chests, trapped chests, and ender chests only break while the activation key is held.",
                null, "util.antiChest", s.antiChestBreak,
                () -> s.antiChestBreak = !s.antiChestBreak, this::antiChestExtra, mx, my);
        y = moduleRow(g, cx, y, cw,
                "Anti cursor wipe",
                "Keeps the item on your cursor when lag clears it. Creative inventory only.",
                "Cancels server packets \u2014 use at your own risk.", "util.cursorWipe", s.antiCursorWipe,
                () -> s.antiCursorWipe = !s.antiCursorWipe, null, mx, my);
        y = moduleRow(g, cx, y, cw,
                "Persistent creative search",
                "The creative search keeps its text across tabs and reopening the inventory.",
                null, "util.creativeSearch", s.persistentCreativeSearch,
                () -> s.persistentCreativeSearch = !s.persistentCreativeSearch, null, mx, my);
        return y;
    }

    /** A settings row for a module, with an optional always-on warning line and an
     *  expandable sub-panel.
     *  The dropdown chevron toggles the panel. */
    private float moduleRow(class_332 g, float cx, float y, float cw,
            String title, String desc, String warning, String id,
            boolean on, Runnable toggle, ModuleExtra extra, float mx, float my) {
        // A module row is 77 units tall, like the other rows, unless its sub-panel is open.
        float pad = 18;
        float rowH = 77;
        Render2D.text(g, Face.SANS_MED_14_5, title, cx, y + pad, 0xFFECEEF1);
        Render2D.text(g, Face.SANS_13, desc, cx, y + pad + 21, 0xFF8F9299);
        if (warning != null) {
            Render2D.text(g, Face.SANS_12, warning, cx, y + pad + 21 + 17, 0xFFF2716A);
        }

        // The chevron's action below flips this, so pressing it on the open row closes the panel
        // and pressing it on another row moves the panel there.
        boolean open = id.equals(openUtility);

        // Dropdown chevron just left of the toggle.
        if (extra != null) {
            // The chevron is drawn only when a sub-panel exists, and it points up while the panel
            // is open.
            String chev = open ? "\u25b2" : "\u25bc";
            float cbw = 30;
            float cbh = 30;
            // 30-unit button placed 14 units left of the 44-unit toggle at the right edge.
            float cbx = cx + cw - 44 - 14 - cbw;
            float cby = y + (rowH - cbh) / 2f;
            float cv = anim("mod.chev." + id, over(mx, my, cbx, cby, cbw, cbh));
            Render2D.roundedRectBorder(g, cbx, cby, cbw, cbh, 8, Render2D.white(0.10f), Render2D.white(0.04f + 0.04f * cv));
            float chevw = Render2D.textWidth(g, Face.SANS_11, chev);
            Render2D.text(g, Face.SANS_11, chev, cbx + (cbw - chevw) / 2,
                    Face.SANS_11.centerY(cby, cbh), Render2D.alpha(0xC7C9CF, 0.75f));
            // open is captured at draw time, so the action acts on the state shown when the press
            // arrived.
            hit(cbx, cby, cbw, cbh, () -> openUtility = open ? null : id);
        }

        // Toggle switch — vertically centered on the row.
        float trackX = cx + cw - 44;
        // Centers the 24-unit track in the 77-unit row, at y + 26.5.
        float trackY = y + (rowH - 24) / 2f;
        float toggleW = 44;
        float toggleH = 24;
        float tv = anim("tgl." + id, on);
        int track = Render2D.lerpColor(Render2D.white(0.12f), 0xFFE7E8EA, tv);
        int knob = Render2D.lerpColor(0xFF9A9DA4, 0xFF16171A, tv);
        Render2D.roundedRect(g, trackX, trackY, toggleW, toggleH, 12, track);
        // The knob travels 44 - 6 - 18 = 20 units, from a center at trackX + 12 when off to trackX
        // + 32 when on.
        Render2D.circle(g, trackX + 3 + 9 + (toggleW - 6 - 18) * tv, trackY + 12, 9, knob);
        // The hit is 6 units larger than the track on every side, 56 by 36, so a press near the
        // switch still counts.
        hits.add(new Hit(trackX - 6, trackY - 6, toggleW + 12, toggleH + 12, () -> {
            toggle.run();
            AnvilSettings.get().save();
        }));

        float bottom = y + rowH;
        if (open && extra != null) {
            // The sub-panel starts 4 units above the row's bottom and is followed by 12 units of
            // padding. Example: the anti chest panel returns y + 92 for a start of y, so the row
            // ends at (y + 73) + 92 + 12 = y + 177.
            bottom = extra.render(g, cx, bottom - 4, cw, mx, my) + 12;
        }
        Render2D.rect(g, cx, bottom, cw, Render2D.hairline(g), Render2D.white(0.06f));
        return bottom;
    }

    /** The anti chest break sub-panel — the activation key picker and the buttons toggle. */
    private float antiChestExtra(class_332 g, float cx, float y, float cw,
            float mx, float my) {
        // Two 46-unit lines: a key picker whose press starts key capture, and a toggle for buttons
        // that saves at once.
        AnvilSettings s = AnvilSettings.get();
        float rowH = 46;
        Render2D.text(g, Face.SANS_13_5, "Activation key", cx + 16, Face.SANS_13_5.centerY(y, rowH), 0xFFC9CBD1);
        // While capturing, the label prompts for a key instead of showing the stored key's name.
        String label = capturingChestKey ? "Press key\u2026" : keyName(s.antiChestBreakKey);
        float lw = Render2D.textWidth(g, Face.MONO_12, label);
        float bw = lw + 28;
        float bh = 31;
        float bx = cx + cw - bw;
        float by = y + (rowH - bh) / 2f;
        float hv = anim("util.chestKey", over(mx, my, bx, by, bw, bh) || capturingChestKey);
        int bc = capturingChestKey ? Render2D.white(0.40f) : Render2D.white(0.10f);
        Render2D.roundedRectBorder(g, bx, by, bw, bh, 8, bc, Render2D.white(0.05f + 0.04f * hv));
        Render2D.text(g, Face.MONO_12, label, bx + 14, Face.MONO_12.centerY(by, bh),
                capturingChestKey ? 0xFFF2F3F5 : 0xFFC7C9CF);
        // Only starts capture; method_25404 stores the next key, and Escape ends capture without
        // changing the stored key.
        hit(bx, by, bw, bh, () -> capturingChestKey = true);

        float y2 = y + rowH;
        // Extra protection toggle for buttons.
        Render2D.text(g, Face.SANS_13_5, "Also protect buttons", cx + 16, Face.SANS_13_5.centerY(y2, rowH), 0xFFC9CBD1);
        float trackX = cx + cw - 44;
        float trackY = y2 + (rowH - 24) / 2f;
        float tv = anim("tgl.util.chestButtons", s.antiChestBreakButtons);
        int track = Render2D.lerpColor(Render2D.white(0.12f), 0xFFE7E8EA, tv);
        int knob = Render2D.lerpColor(0xFF9A9DA4, 0xFF16171A, tv);
        Render2D.roundedRect(g, trackX, trackY, 44, 24, 12, track);
        // Fixed geometry of 44 by 24, so the knob's 20-unit travel matches the other toggles.
        Render2D.circle(g, trackX + 3 + 9 + 20 * tv, trackY + 12, 9, knob);
        // Same 6-unit padding as the other toggles, written as fixed sizes, 56 by 36.
        hits.add(new Hit(trackX - 6, trackY - 6, 56, 36, () -> {
            s.antiChestBreakButtons = !s.antiChestBreakButtons;
            s.save();
        }));
        return y2 + rowH;
    }

    /**
     * Passes the key code to method_1447 on class_3675.class_307.field_1668 and returns the string
     * of the result's method_27445.
     */
    private static String keyName(int keyCode) {
        return class_3675.class_307.field_1668.method_1447(keyCode).method_27445().getString();
    }

    // --- Editor section ---------------------------------------------------------

    private void editorSection(class_332 g, float cx, float cy, float cw,
            float mx, float my) {
        // The keybind row is drawn by hand rather than through toggleRow, and the toggles below
        // start at cy + 77.
        AnvilSettings s = AnvilSettings.get();
        float rowH = 77;
        Render2D.text(g, Face.SANS_MED_14_5, "Open editor keybind", cx, cy + 18, 0xFFECEEF1);
        Render2D.text(g, Face.SANS_13,
                "Key combination that opens the editor from the world. Esc while capturing clears it.",
                cx, cy + 18 + 21, 0xFF8F9299);

        // While capturing, the label prompts for keys; otherwise bindLabel formats the stored
        // combination.
        String label = capturingBind ? "Press keys\u2026" : bindLabel(s);
        float lw = Render2D.textWidth(g, Face.MONO_12, label);
        float bw = lw + 28;
        float bh = 33;
        float bx = cx + cw - bw;
        // The button sits at the right edge and is 28 units wider than its text, so its size
        // follows the label.
        float by = cy + (rowH - bh) / 2f;
        float hovered = anim("editor.bind", over(mx, my, bx, by, bw, bh) || capturingBind);
        int border = capturingBind ? Render2D.white(0.40f) : Render2D.white(0.10f);
        Render2D.roundedRectBorder(g, bx, by, bw, bh, 8, border, Render2D.white(0.05f + 0.04f * hovered));
        Render2D.text(g, Face.MONO_12, label, bx + 14, Face.MONO_12.centerY(by, bh),
                capturingBind ? 0xFFF2F3F5 : 0xFFC7C9CF);
        // Starts capture; a press with method_74245() equal to 0 clears the flag before the hits
        // run, so this hit sets it again.
        hit(bx, by, bw, bh, () -> capturingBind = true);

        Render2D.rect(g, cx, cy + rowH, cw, Render2D.hairline(g), Render2D.white(0.06f));
        float y0 = cy + rowH;
        // The first toggle keeps its divider; the last two pass false.
        y0 = toggleRow(g, cx, y0, cw,
                "Name new files",
                "Ask for a file name when creating a new blank file. Off uses untitled-N.",
                "editor.promptName", s.promptNewFileName,
                () -> s.promptNewFileName = !s.promptNewFileName, true, mx, my);
        y0 = toggleRow(g, cx, y0, cw,
                "Use system editor",
                "Open files in your system editor instead of in-game.",
                "editor.system", s.useSystemEditor,
                () -> s.useSystemEditor = !s.useSystemEditor, false, mx, my);
        toggleRow(g, cx, y0, cw,
                "Full screen editor",
                "The in-game editor covers the whole screen.",
                "editor.fullScreen", s.editorFullScreen,
                () -> s.editorFullScreen = !s.editorFullScreen, false, mx, my);
    }

    // --- Item editor section ----------------------------------------------------

    private void itemEditorSection(class_332 g, float cx, float cy, float cw,
            float mx, float my) {
        // Same layout as the editor section, with the item editor's own code and modifier fields.
        AnvilSettings s = AnvilSettings.get();
        float rowH = 77;
        Render2D.text(g, Face.SANS_MED_14_5, "Edit held item keybind", cx, cy + 18, 0xFFECEEF1);
        Render2D.text(g, Face.SANS_13,
                "Opens the item in your hand in the item editor. Esc while capturing clears it.",
                cx, cy + 18 + 21, 0xFF8F9299);

        // comboLabel gives "Unset" for a negative code, which is what Escape stores during
        // capture.
        String label = capturingItemBind ? "Press keys\u2026"
                : comboLabel(s.itemEditorKeyCode, s.itemEditorKeyMods);
        float lw = Render2D.textWidth(g, Face.MONO_12, label);
        float bw = lw + 28;
        float bh = 33;
        float bx = cx + cw - bw;
        float by = cy + (rowH - bh) / 2f;
        float hovered = anim("itemeditor.bind", over(mx, my, bx, by, bw, bh) || capturingItemBind);
        int border = capturingItemBind ? Render2D.white(0.40f) : Render2D.white(0.10f);
        Render2D.roundedRectBorder(g, bx, by, bw, bh, 8, border, Render2D.white(0.05f + 0.04f * hovered));
        Render2D.text(g, Face.MONO_12, label, bx + 14, Face.MONO_12.centerY(by, bh),
                capturingItemBind ? 0xFFF2F3F5 : 0xFFC7C9CF);
        hit(bx, by, bw, bh, () -> capturingItemBind = true);

        Render2D.rect(g, cx, cy + rowH, cw, Render2D.hairline(g), Render2D.white(0.06f));
        // ny is the bottom of the toggle row, so the note is placed 18 units below it.
        float ny = toggleRow(g, cx, cy + rowH, cw,
                "Full screen",
                "The item editor covers the whole screen instead of a centered panel.",
                "itemeditor.fullscreen", s.itemEditorFullScreen,
                () -> s.itemEditorFullScreen = !s.itemEditorFullScreen, true, mx, my);

        // A note only, with no control and no hit registered.
        Render2D.text(g, Face.SANS_13,
                "Column widths and recent picker colors are remembered automatically.",
                cx, ny + 18, 0xFF8F9299);
    }

    /** Display form for a code + modifier mask (Unset when code < 0). */
    private static String comboLabel(int code, int mask) {
        // Modifiers are listed in a fixed order: Ctrl, Cmd, Alt, Shift. Example: mask 3 (shift and
        // control) with the A key reads "Ctrl + Shift + " followed by the key's name.
        if (code < 0) return "Unset";
        StringBuilder out = new StringBuilder();
        if ((mask & GLFW.GLFW_MOD_CONTROL) != 0) out.append("Ctrl + ");
        if ((mask & GLFW.GLFW_MOD_SUPER) != 0) out.append("Cmd + ");
        if ((mask & GLFW.GLFW_MOD_ALT) != 0) out.append("Alt + ");
        if ((mask & GLFW.GLFW_MOD_SHIFT) != 0) out.append("Shift + ");
        out.append(class_3675.class_307.field_1668.method_1447(code).method_27445().getString());
        return out.toString();
    }

    /** The Check / Download button: triggers a check, or opens the release page once an
     *  update was found. */
    private void updateButtonPressed() {
        // When an update was already found, later presses open its link and do not check again.
        if (updateUrl != null) {
            class_156.method_668().method_670(updateUrl);
            return;
        }
        // A press while a check is running does nothing.
        if (updateChecking) return;

        // The status is cleared so no earlier message stays shown while the new check runs.
        updateChecking = true;
        updateStatus = null;
        // The result is applied inside a Runnable handed to execute on the class_310 instance; an
        // error result takes precedence over the outdated flag.
        UpdateChecker.check().thenAccept(r -> class_310.method_1551().execute(() -> {
            updateChecking = false;
            if (r.error() != null) {
                updateStatus = "Could not check: " + r.error();
                updateStatusColor = 0xFFE5837A;
            } else if (r.outdated()) {
                updateLatest = r.latest();
                updateUrl = r.url();
                updateStatus = "Anvil " + r.latest() + " is available.";
                updateStatusColor = 0xFFEED27A;
            } else {
                // The message reports the version from UpdateChecker.currentVersion rather than
                // from modVersion.
                updateStatus = "Up to date \u2014 " + UpdateChecker.currentVersion()
                        + " is the newest release.";
                updateStatusColor = AnvilPalette.htsl();
            }
        }));
    }

    /** Display form for the current editor keybind. */
    private static String bindLabel(AnvilSettings s) {
        // Same formatting as comboLabel, applied to the editor key fields; -1 reads "Unset".
        if (s.editorKeyCode < 0) return "Unset";
        StringBuilder out = new StringBuilder();
        if ((s.editorKeyMods & GLFW.GLFW_MOD_CONTROL) != 0) out.append("Ctrl + ");
        if ((s.editorKeyMods & GLFW.GLFW_MOD_SUPER) != 0) out.append("Cmd + ");
        if ((s.editorKeyMods & GLFW.GLFW_MOD_ALT) != 0) out.append("Alt + ");
        if ((s.editorKeyMods & GLFW.GLFW_MOD_SHIFT) != 0) out.append("Shift + ");
        out.append(class_3675.class_307.field_1668.method_1447(s.editorKeyCode).method_27445().getString());
        return out.toString();
    }

    /**
     * At most one capture is handled per event, checked in the order chest key, item bind, editor
     * bind; with no capture active the event goes to the superclass.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        // Any key other than Escape becomes the chest key; Escape ends capture with the key
        // unchanged.
        if (capturingChestKey) {
            int code = event.comp_4795();
            if (code != GLFW.GLFW_KEY_ESCAPE) {
                AnvilSettings.get().antiChestBreakKey = code;
                AnvilSettings.get().save();
            }
            // Capture ends after one key either way, and the event is reported as handled.
            capturingChestKey = false;
            return true;
        }
        // Escape clears this binding to -1 with no modifiers instead of leaving it unchanged.
        if (capturingItemBind) {
            int code = event.comp_4795();
            AnvilSettings s = AnvilSettings.get();
            if (code == GLFW.GLFW_KEY_ESCAPE) {
                s.itemEditorKeyCode = -1;
                s.itemEditorKeyMods = 0;
                s.save();
                capturingItemBind = false;
                return true;
            }
            // A modifier press alone does not end capture, so the user can hold modifiers before
            // pressing the main key.
            boolean isModifierKey = code == GLFW.GLFW_KEY_LEFT_SHIFT
                    || code == GLFW.GLFW_KEY_RIGHT_SHIFT
                    || code == GLFW.GLFW_KEY_LEFT_CONTROL
                    || code == GLFW.GLFW_KEY_RIGHT_CONTROL
                    || code == GLFW.GLFW_KEY_LEFT_ALT
                    || code == GLFW.GLFW_KEY_RIGHT_ALT
                    || code == GLFW.GLFW_KEY_LEFT_SUPER
                    || code == GLFW.GLFW_KEY_RIGHT_SUPER;
            // Returning true with capture still on waits for the next key.
            if (isModifierKey) return true;
            s.itemEditorKeyCode = code;
            // Only the low four bits are stored, which in GLFW are shift, control, alt and super;
            // those are the bits the labels read.
            s.itemEditorKeyMods = event.comp_4797() & 0xF;
            s.save();
            capturingItemBind = false;
            return true;
        }
        // Same steps as the item bind, writing the editor key fields.
        if (capturingBind) {
            int code = event.comp_4795();
            AnvilSettings s = AnvilSettings.get();
            if (code == GLFW.GLFW_KEY_ESCAPE) {
                s.editorKeyCode = -1;
                s.editorKeyMods = 0;
                s.save();
                capturingBind = false;
                return true;
            }
            boolean isModifierKey = code == GLFW.GLFW_KEY_LEFT_SHIFT
                    || code == GLFW.GLFW_KEY_RIGHT_SHIFT
                    || code == GLFW.GLFW_KEY_LEFT_CONTROL
                    || code == GLFW.GLFW_KEY_RIGHT_CONTROL
                    || code == GLFW.GLFW_KEY_LEFT_ALT
                    || code == GLFW.GLFW_KEY_RIGHT_ALT
                    || code == GLFW.GLFW_KEY_LEFT_SUPER
                    || code == GLFW.GLFW_KEY_RIGHT_SUPER;
            if (isModifierKey) return true;
            s.editorKeyCode = code;
            s.editorKeyMods = event.comp_4797() & 0xF;
            s.save();
            capturingBind = false;
            return true;
        }
        // No capture is active, so the event falls through to the superclass.
        return super.method_25404(event);
    }

    /**
     * Eight rows, each returning its bottom, so an open palette pushes the later rows down; the
     * returned end y gives drawContent its scroll height.
     */
    private float menuSection(class_332 g, float cx, float y, float cw,
            float mx, float my) {
        // lastMouseX is recorded because this section ends with the debounce slider.
        lastMouseX = mx;
        AnvilSettings s = AnvilSettings.get();
        y = toggleRow(g, cx, y, cw, "Persistent search",
                "Keep the search text when the menu closes and reopens.",
                "menu.persistSearch", s.persistentSearch, () -> s.persistentSearch = !s.persistentSearch, true, mx, my);
        y = toggleRow(g, cx, y, cw, "Items as icons",
                "Show exported item .jsons with their real in-game item icon.",
                "menu.itemsAsIcons", s.itemsAsIcons, () -> s.itemsAsIcons = !s.itemsAsIcons, true, mx, my);
        y = toggleRow(g, cx, y, cw, "Switch sides",
                "The file panel docks on the right of the inventory and the queue on the left.",
                "menu.switchSides", s.panelOnRight, () -> s.panelOnRight = !s.panelOnRight, true, mx, my);
        // The stored value is a palette name, written through the Consumer when a swatch is
        // pressed.
        y = colorRow(g, cx, y, cw, "Folder color", "Tint used for folders in the dock.",
                "folder", s.folderColor, v -> s.folderColor = v, mx, my);
        y = colorRow(g, cx, y, cw, ".htsl color", "Color for script files and the </> glyph.",
                "htsl", s.htslColor, v -> s.htslColor = v, mx, my);
        y = colorRow(g, cx, y, cw, ".json color", "Color for data files and the {} glyph.",
                "json", s.jsonColor, v -> s.jsonColor = v, mx, my);
        y = toggleRow(g, cx, y, cw, "Menu available everywhere",
                "Show the menu on every container screen, your inventory included.",
                "menu.everywhere", s.menuEverywhere, () -> s.menuEverywhere = !s.menuEverywhere, true, mx, my);
        // The value is stored as is, with no rounding step in applySlider.
        y = sliderRow(g, cx, y, cw, "Menu debounce",
                "Ignore clicks that arrive within this window of the last one.",
                "menu.debounce", s.menuDebounceMs, 0, 400, s.menuDebounceMs + "ms", false, mx, my);
        return y;
    }

    // --- Color row with a palette grid --------------------------------------------

    private float colorRow(class_332 g, float cx, float y, float cw,
            String title, String desc, String id, String current, Consumer<String> apply,
            float mx, float my) {
        // The closed row is 77 units; with the palette open it grows to 171 units.
        float rowH = 77;
        Render2D.text(g, Face.SANS_MED_14_5, title, cx, y + 18, 0xFFECEEF1);
        Render2D.text(g, Face.SANS_13, desc, cx, y + 18 + 21, 0xFF8F9299);

        // Only the row whose id equals openColor shows its palette.
        boolean open = id.equals(openColor);
        String name = current;
        float swatch = 20;
        float nameW = Render2D.textWidth(g, Face.MONO_12, name);
        float chipW = 12;
        float chipPad = 10;

        // Button width is the fixed 68 units of padding, swatch and chevron plus the measured name
        // width.
        float bw = 8 + swatch + 10 + nameW + 8 + chipW + chipPad;
        float bh = 33;
        float bx = cx + cw - bw;
        float by = y + (rowH - bh) / 2f;
        float hovered = anim("color.h." + id, over(mx, my, bx, by, bw, bh));
        Render2D.roundedRectBorder(g, bx, by, bw, bh, 8,
                Render2D.white(0.10f), Render2D.white(0.05f + 0.04f * hovered));

        // The swatch is filled with the palette color looked up from the stored name.
        Render2D.roundedRect(g, bx + 8, by + (bh - swatch) / 2, swatch, swatch, 5, AnvilPalette.byName(name));
        Render2D.text(g, Face.MONO_12, name, bx + 8 + swatch + 10, Face.MONO_12.centerY(by, bh), 0xFFC7C9CF);
        Render2D.text(g, Face.SANS_11, open ? "\u25b2" : "\u25bc",
                bx + bw - chipPad - chipW, Face.SANS_11.centerY(by, bh), Render2D.alpha(0xC7C9CF, 0.6f));

        // Toggles this row's palette; because openColor is a single field, opening it closes any
        // other palette.
        hit(bx, by, bw, bh, () -> openColor = open ? null : id);

        float bottom = y + rowH;
        // The grid is right-aligned under the button and starts 6 units above the row's bottom
        // edge.
        if (open) {
            float sz = 38;
            float gap = 8;
            // Nine 38-unit cells with 8-unit gaps: 342 + 64 = 406 units wide.
            float gridW = 9 * sz + 8 * gap;
            float gx = cx + cw - gridW;
            float gy = bottom - 6;
            List<String> allColors = AnvilPalette.names();
            for (int i = 0; i < allColors.size(); i++) {
                String c = allColors.get(i);
                // The column is the index modulo 9. Example: index 10 lands in column 1.
                float sx = gx + (i % 9) * (sz + gap);
                // Indices 0 to 8 go on the first row and every later index on the second row.
                float sy = gy + (i / 9f >= 1 ? sz + gap : 0);
                boolean sel = c.equals(current);
                if (sel) {
                    Render2D.roundedRect(g, sx - 4, sy - 4, sz + 8, sz + 8, 10, 0xFFE7E8EA);
                    Render2D.roundedRect(g, sx - 2, sy - 2, sz + 4, sz + 4, 8, 0xFF16171A);
                }
                Render2D.roundedRect(g, sx, sy, sz, sz, 7, AnvilPalette.byName(c));
                // Applies and saves; the palette stays open so the new selection ring is visible.
                hit(sx, sy, sz, sz, () -> {
                    apply.accept(c);
                    AnvilSettings.get().save();
                });
            }
            // Sets the bottom below two grid rows plus 16 units of padding, whatever the number of
            // colors.
            bottom = gy + 2 * sz + gap + 16;
        }
        Render2D.rect(g, cx, bottom, cw, Render2D.hairline(g), Render2D.white(0.06f));
        return bottom;
    }

    // --- Importing / Exporting section ----------------------------------------------

    private float ioSection(class_332 g, float cx, float cy, float cw,
            float mx, float my) {
        // lastMouseX is recorded because this section ends with two sliders.
        lastMouseX = mx;
        AnvilSettings s = AnvilSettings.get();
        float y = cy;
        y = toggleRow(g, cx, y, cw,
                "Close GUI on exit",
                "Dismiss the menu after an import or export completes.",
                "io.closeOnExit", s.closeGuiOnExit,
                () -> s.closeGuiOnExit = !s.closeGuiOnExit, true, mx, my);
        y = toggleRow(g, cx, y, cw,
                "Cancel sound while importing / exporting",
                "Mute game sounds while a transfer is driving the menus.",
                "io.cancelSound", s.cancelSoundDuringTransfers,
                () -> s.cancelSoundDuringTransfers = !s.cancelSoundDuringTransfers, true, mx, my);
        y = toggleRow(g, cx, y, cw,
                "Import into non-empty lists",
                "Append imported actions after whatever the list already holds. Off refuses "
                        + "unless the list is empty.",
                "io.stackedImports", s.allowStackedImports,
                () -> s.allowStackedImports = !s.allowStackedImports, true, mx, my);
        y = toggleRow(g, cx, y, cw,
                "Skip goto when inside",
                "If the script's goto targets the action list you already have open, import "
                        + "in place.",
                "io.skipGoto", s.skipGotoWhenInside,
                () -> s.skipGotoWhenInside = !s.skipGotoWhenInside, true, mx, my);
        y = toggleRow(g, cx, y, cw,
                "Roundtrip check",
                "Verify every import by exporting it back and comparing against the plan.",
                "io.roundtrip", s.runRoundtripGate,
                () -> s.runRoundtripGate = !s.runRoundtripGate, true, mx, my);
        y = toggleRow(g, cx, y, cw,
                "Delete roundtrip file",
                "Remove the -roundtrip.htsl verification export from imports after checking.",
                "io.deleteRoundtrip", s.deleteRoundtripFile,
                () -> s.deleteRoundtripFile = !s.deleteRoundtripFile, true, mx, my);
        y = toggleRow(g, cx, y, cw,
                "Items inside .htsl",
                "Embed exported items in the .htsl line instead of a separate .json. "
                        + "Imports read both. HTSL can't.",
                "io.inlineItems", s.inlineItemExports,
                () -> s.inlineItemExports = !s.inlineItemExports, true, mx, my);
        y = toggleRow(g, cx, y, cw,
                "Menu items in exports",
                "Exports from a custom menu element include its item in the goto header.",
                "io.custommenuItems", s.exportCustommenuItems,
                () -> s.exportCustommenuItems = !s.exportCustommenuItems, true, mx, my);
        y = toggleRow(g, cx, y, cw,
                "Symbolic operators in exports",
                "Write += and == instead of \"Increment\" and \"Equal\". Experimental, limited testing.",
                "io.symbolicOps", s.exportSymbolicOperators,
                () -> s.exportSymbolicOperators = !s.exportSymbolicOperators, true, mx, my);
        // The timeout range is 5 to 60 seconds, stored with no rounding.
        y = sliderRow(g, cx, y, cw,
                "GUI timeout",
                "Fail a transfer after this long without menu progress.",
                "io.guiTimeout", s.guiTimeoutSeconds, 5, 60,
                s.guiTimeoutSeconds + "s", true, mx, my);
        // The delay range is 0 to 1000 ms; applySlider rounds it to steps of 10.
        y = sliderRow(g, cx, y, cw,
                "GUI delay",
                "Extra settle time after menus open before Anvil clicks. Helps if imports freeze on lag.",
                "io.guiDelay", s.guiDelayMs, 0, 1000,
                s.guiDelayMs + "ms", false, mx, my);
        return y;
    }

    /**
     * Draws one 77-unit row with a title, a description and a switch at the right; pressing the
     * switch runs toggle, then saves. Returns the row's bottom y.
     */
    private float toggleRow(class_332 g, float cx, float y, float cw,
            String title, String desc, String id, boolean on,
            Runnable toggle, boolean divider, float mx, float my) {
        float rowH = 77;
        float pad = 18;
        float tw = 44;
        float th = 24;
        Render2D.text(g, Face.SANS_MED_14_5, title, cx, y + pad, 0xFFECEEF1);
        Render2D.text(g, Face.SANS_13, desc, cx, y + pad + 21, 0xFF8F9299);

        // The 44 by 24 track sits flush with the right edge and is centered in the row.
        float tx = cx + cw - tw;
        float ty = y + (rowH - th) / 2f;
        float v = anim("tgl." + id, on);
        int track = Render2D.lerpColor(Render2D.white(0.12f), 0xFFE7E8EA, v);
        int knob = Render2D.lerpColor(0xFF9A9DA4, 0xFF16171A, v);
        Render2D.roundedRect(g, tx, ty, tw, th, 12, track);
        // The knob center moves from tx + 12 when off to tx + 32 when on as the animation runs.
        Render2D.circle(g, tx + 3 + 9 + (tw - 6 - 18) * v, ty + 12, 9, knob);

        // A hit padded 6 units on each side, 56 by 36.
        hits.add(new Hit(tx - 6, ty - 6, tw + 12, th + 12, () -> {
            toggle.run();
            AnvilSettings.get().save();
        }));
        // The divider is drawn at the row's bottom edge, and only when divider is true.
        if (divider) Render2D.rect(g, cx, y + rowH, cw, Render2D.hairline(g), Render2D.white(0.06f));
        return y + rowH;
    }

    /**
     * The press only starts a drag; the value changes on later draws while the drag lasts and is
     * saved on release.
     */
    private float sliderRow(class_332 g, float cx, float y, float cw,
            String title, String desc, String id, int value, int min, int max,
            String readout, boolean divider, float mx, float my) {
        float rowH = 77;
        float pad = 18;
        Render2D.text(g, Face.SANS_MED_14_5, title, cx, y + pad, 0xFFECEEF1);
        Render2D.text(g, Face.SANS_13, desc, cx, y + pad + 21, 0xFF8F9299);

        float readoutW = 52;
        float sliderW = 180;
        // The 180-unit track ends 14 units before the 52 units kept for the readout.
        float sx = cx + cw - readoutW - 14 - sliderW;
        float sy = y + rowH / 2 - 2;
        // Fraction along the track. Example: a timeout of 30 in 5 to 60 gives 25 / 55 ≈ 0.45, so
        // the knob sits about 82 units in.
        float t = (float) (value - min) / (max - min);
        Render2D.roundedRect(g, sx, sy, sliderW, 4, 2, Render2D.white(0.15f));
        // The fill is at least 4 units wide, so a value at the minimum still shows its rounded
        // end.
        Render2D.roundedRect(g, sx, sy, Math.max(4, sliderW * t), 4, 2, 0xFFE7E8EA);
        Render2D.circle(g, sx + sliderW * t, sy + 2, 7, 0xFFE7E8EA);

        // Numeric readout instead of a trailing toggle switch.
        float rw = Render2D.textWidth(g, Face.MONO_13, readout);
        // The readout is right-aligned and centered on an 18-unit band about the row's middle.
        Render2D.text(g, Face.MONO_13, readout, cx + cw - rw, Face.MONO_13.centerY(y + rowH / 2 - 9, 18), 0xFFC7C9CF);

        // The id is copied into a local so the lambda captures this row's id.
        String knobId = id;
        // A 28-unit band around the 4-unit track, widened 8 units at each end.
        hits.add(new Hit(sx - 8, sy - 12, sliderW + 16, 28, () -> draggingSlider = knobId));
        // The row draws the value passed in, which was read before this write, so the new value
        // appears on the next draw.
        if (draggingSlider != null && draggingSlider.equals(id)) applySlider(id, sx, sliderW, min, max);
        if (divider) Render2D.rect(g, cx, y + rowH, cw, Render2D.hairline(g), Render2D.white(0.06f));
        return y + rowH;
    }

    /**
     * Turns lastMouseX into a value for the slider with the given id; ids with no case change
     * nothing.
     */
    private void applySlider(String id, float sx, float sliderW, int min, int max) {
        // Pointer fraction along the track, clamped to 0 through 1, so dragging past either end
        // pins the value at min or max.
        float t = Math.max(0, Math.min(1, (lastMouseX - sx) / sliderW));
        // Example: for the chime, a pointer 100 units in gives t ≈ 0.556 and v = round(55.6) = 56.
        int v = Math.round(min + t * (max - min));
        AnvilSettings s = AnvilSettings.get();
        switch (id) {
            case "io.guiTimeout" -> s.guiTimeoutSeconds = v;
            // Snaps to steps of 5: 56 / 5 = 11.2 rounds to 11, giving 55.
            case "gen.chimeVolume" -> s.finishChimeVolume = Math.round(v / 5f) * 5;
            // Snaps to steps of 10. Example: t ≈ 0.556 gives v = 556, then round(55.6) × 10 = 560.
            case "io.guiDelay" -> s.guiDelayMs = Math.round(v / 10f) * 10;
            case "menu.debounce" -> s.menuDebounceMs = v;
            default -> {
            }
        }
    }

    // --- Empty state -----------------------------------------------------------------

    private void emptyState(class_332 g, float cx, float cy, float cw, float ch, String label) {
        // A 52-unit icon, a title and a subtitle, centered in the view with the icon starting 60
        // units above its middle.
        float centerX = cx + cw / 2f;
        float start = cy + ch / 2f - 60;
        float iconTop = start;
        float ic = 52;
        // The 52-unit icon is drawn by passing 52 / 24 as its scale factor.
        PanelIcons.anvil(g, centerX - ic / 2f, iconTop, ic / 24f, 2f, 0xFF42454D);

        float titleTop = iconTop + 50 + 14;
        float w = Render2D.textWidth(g, Face.SANS_15, label);
        Render2D.text(g, Face.SANS_15, label, centerX - w / 2f, titleTop, 0xFF8F9299);

        String subtitle = "Nothing here yet.";
        float subW = Render2D.textWidth(g, Face.SANS_13, subtitle);
        Render2D.text(g, Face.SANS_13, subtitle, centerX - subW / 2f, titleTop + 15 + 8, 0xFF5F626A);
    }

    // --- About section ----------------------------------------------------------------

    private void drawAbout(class_332 g, float cx, float cy, float cw, float ch, float mx, float my) {
        // A centered column built from a running y: the mark, name, version, three text lines, the
        // update button, an optional status and a link, with the credit placed separately at the
        // bottom right.
        float centerX = cx + cw / 2f;
        float y = cy + 44;

        // Anvil mark.
        float ic = 78;
        PanelIcons.anvil(g, centerX - ic / 2f, y, ic / 24f, 2.5f, 0xFFF4F5F7);
        y += ic + 15;

        String name = "Anvil";
        float nw = Render2D.textWidth(g, Face.SANS_SB_24, name);
        Render2D.text(g, Face.SANS_SB_24, name, centerX - nw / 2f, y, 0xFFF2F3F5);
        y += 29;

        String version = "Version " + modVersion();
        float vw = Render2D.textWidth(g, Face.MONO_13, version);
        Render2D.text(g, Face.MONO_13, version, centerX - vw / 2f, y, 0xFF8F9299);
        y += 31;

        String[] lines = {
                "A scripting workspace for building and sharing housing",
                "logic. Import, edit, and export your scripts without",
                "leaving the game."
        };
        for (String line : lines) {
            float lw = Render2D.textWidth(g, Face.SANS_13_5, line);
            Render2D.text(g, Face.SANS_13_5, line, centerX - lw / 2f, y, 0xFFA9ABB2);
            // A fixed line step of 20.925 units between the three description lines.
            y += 20.925f;
        }

        // Check-for-updates button; becomes a download link once an update is found.
        y += 18;
        // Label priority: a running check first, then the download label once a link is known,
        // otherwise the check label.
        String btn = updateChecking ? "Checking\u2026"
                : updateUrl != null ? "Download " + updateLatest : "Check for updates";
        float btnW = Render2D.textWidth(g, Face.SANS_MED_13, btn) + 32;
        float btnH = 34;
        float btnX = centerX - btnW / 2f;
        float btnY = y;
        float hv = anim("about.updates", over(mx, my, btnX, btnY, btnW, btnH));
        Render2D.roundedRect(g, btnX, btnY, btnW, btnH, 7, Render2D.lerpColor(0xFFE7E8EA, 0xFFFFFFFF, hv));
        float btnTw = Render2D.textWidth(g, Face.SANS_MED_13, btn);
        Render2D.text(g, Face.SANS_MED_13, btn, btnX + (btnW - btnTw) / 2f,
                Face.SANS_MED_13.centerY(btnY, btnH), 0xFF16171A);
        // The button's action is updateButtonPressed, which either opens the release link or
        // starts a check.
        hit(btnX, btnY, btnW, btnH, this::updateButtonPressed);
        y += btnH + 12;

        // With no status the gap is 4 units instead of 22, so the link moves up.
        if (updateStatus != null) {
            float sw2 = Render2D.textWidth(g, Face.SANS_12, updateStatus);
            Render2D.text(g, Face.SANS_12, updateStatus, centerX - sw2 / 2f, y, updateStatusColor);
            y += 22;
        } else {
            y += 4;
        }

        // Link to the project repository.
        String link = "tobin.example/Anvil-HTSL";
        float rw = Render2D.textWidth(g, Face.SANS_13, link);
        float rx = centerX - rw / 2f;
        float hvv = anim("about.repo", over(mx, my, rx - 4, y - 4, rw + 8, 21));
        Render2D.text(g, Face.SANS_13, link, rx, y, Render2D.lerpColor(0xFF8F9299, 0xFFF2F3F5, hvv));
        Render2D.rect(g, rx, y + 13 + 2, rw, 1, Render2D.white(0.25f + 0.45f * hvv));
        // The hit is 4 units wider than the text on each side and opens the address shown.
        hit(rx - 4, y - 4, rw + 8, 21, () ->
                class_156.method_668().method_670("https://tobin.example/Anvil-HTSL"));

        // Author credit: a head icon and the author name.
        float creditY = HEIGHT - 42;
        float iconD = 26;
        String createdBy = "Created by ";
        String author = "Tobin";
        float cbw = Render2D.textWidth(g, Face.SANS_12, createdBy);
        float aw = Render2D.textWidth(g, Face.SANS_SB_12, author);
        float creditW = iconD + 8 + cbw + aw;
        // The credit is right-aligned 20 units from the page edge: icon, 8-unit gap, then the two
        // text pieces.
        float creditX = WIDTH - 20 - creditW;

        // The texture is drawn 26 by 26 at whole-number coordinates, since the float position is
        // cast to int.
        g.method_25291(class_10799.field_56883, SKULL, (int) creditX, (int) creditY,
                0f, 0f, 26, 26, 26, 26, Render2D.white(0.75f));

        float textY = Face.SANS_12.centerY(creditY, iconD);
        Render2D.text(g, Face.SANS_12, createdBy, creditX + iconD + 8, textY,
                Render2D.alpha(0x8F9299, 0.75f));
        Render2D.text(g, Face.SANS_SB_12, author, creditX + iconD + 8 + cbw, textY,
                Render2D.alpha(0xC7C9CF, 0.9f));
    }

    /**
     * Only presses with method_74245() equal to 0 are handled here; others go to the superclass.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        // A press with method_74245() equal to 0 cancels any capture, even one landing on the
        // capture button, whose own hit then turns capture back on.
        if (capturingBind && event.method_74245() == 0) capturingBind = false;
        if (capturingItemBind && event.method_74245() == 0) capturingItemBind = false;
        if (capturingChestKey && event.method_74245() == 0) capturingChestKey = false;
        if (event.method_74245() == 0) {
            // Applies the same inverse transform as method_25394, using the scale from the last
            // draw.
            float px = (float) event.comp_4798() / scale - originX();
            float py = (float) event.comp_4799() / scale - originY();
            // Searches from newest to oldest, so a control drawn later, such as a palette swatch,
            // wins where it overlaps an earlier hit; at most one action runs per press.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (over(px, py, h.x(), h.y(), h.w(), h.h())) {
                    h.action().run();
                    return true;
                }
            }
            // Swallow clicks that land anywhere on the page.
            if (over(px, py, 0, 0, WIDTH, HEIGHT)) return true;
        }
        // Presses outside the page, and presses with another method_74245() value, go to the
        // superclass.
        return super.method_25402(event, doubled);
    }

    /**
     * Ending a drag saves the setting once instead of on every draw.
     */
    @Override
    public boolean method_25406(class_11909 event) {
        if (draggingSlider != null) {
            // The chime plays at the new volume as feedback, scaled from percent to 0 to 1, and is
            // skipped at 0.
            if (draggingSlider.equals("gen.chimeVolume")
                    && AnvilSettings.get().finishChimeVolume > 0) {
                class_310.method_1551().method_1483()
                        .method_4873(class_1109.method_4757(
                                class_3417.field_14709, 1.0f,
                                AnvilSettings.get().finishChimeVolume / 100f));
            }
            // Clearing the id stops sliderRow from writing further values.
            draggingSlider = null;
            AnvilSettings.get().save();
            return true;
        }
        return super.method_25406(event);
    }

    /**
     * Scrolls only in the io and menu sections, and only when their content overflows the view.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if ((section.equals("menu") || section.equals("io")) && contentFullH > contentViewH) {
            // Each step moves 40 units, and positive scrollY lowers the offset; the result is
            // clamped between 0 and the overflow.
            contentScroll = Math.max(0, Math.min(contentScroll - (float) scrollY * 40,
                    contentFullH - contentViewH));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }
}
