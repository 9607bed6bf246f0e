package dev.anvil.mod.ui.itemeditor;

import dev.anvil.core.export.ItemSidecars;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.ui.panel.PanelOverlay;
import dev.anvil.mod.ui.panel.PanelWorkspace;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1799;
import net.minecraft.class_2520;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ItemEditorScreen extends class_437 {

    private record Section(String id, String label, String title, String subtitle) {}

    private static final class Ench {
        String id;
        int lvl;

        Ench(String id, int lvl) {
            this.id = id;
            this.lvl = lvl;
        }
    }

    private final ItemEditorDoc doc;

    // ── editable state ──
    private String name;
    private String itemId;
    private String modelId;
    private final List<String> lore = new ArrayList<>();
    private Boolean glintOverride;
    private boolean unbreakable;
    private final LinkedHashSet<String> hidden = new LinkedHashSet<>();
    private final List<Ench> enchants = new ArrayList<>();
    /** component key -> tag: edits/additions that replace the source value. */
    private final LinkedHashMap<String, class_2520> compOverrides = new LinkedHashMap<>();
    private final LinkedHashSet<String> compRemoved = new LinkedHashSet<>();
    private boolean hideTooltipState;
    private final Map<String, String> compBuf = new HashMap<>();

    /** Editable state as plain values; enchants are "id:level", component overrides "key\0snbt". */
    private record Snapshot(String name, String itemId, String modelId, List<String> lore, Boolean glintOverride,
            boolean unbreakable, List<String> hidden, List<String> enchants, List<String> compOv, List<String> compRm,
            boolean hideTooltip) {}

    private String lastTag;

    // ── text state ──
    private final TextField nameField = new TextField();
    private final Map<Integer, TextField> loreFields = new HashMap<>();
    private final TextArea textArea = new TextArea();
    private final RegistryDropdown typeDrop = new RegistryDropdown();
    private final RegistryDropdown modelDrop = new RegistryDropdown();

    // ── preview ──
    private class_1799 previewStack = class_1799.field_8037;
    private String previewError;

    // ── layout / interaction state ──
    private String section = "general";
    private float scale = 1.0f;
    private float w = 1280f;
    private float originX;
    private float originY;
    private float mxd;
    private float myd;
    private float centerScroll;
    private boolean dragSide;
    private boolean dragRight;
    private long copiedUntilMs;
    private long savedUntilMs;
    private long saveErrorUntilMs;
    private String savedFp;
    private boolean discardPrompt;

    private final List<Hit> hits = new ArrayList<>();
    private final List<FieldRect> fieldRects = new ArrayList<>();

    private void applySnapshot(Snapshot s) {
        name = s.name();
        itemId = s.itemId();
        modelId = s.modelId();
        lore.clear();
        lore.addAll(s.lore());
        glintOverride = s.glintOverride();
        unbreakable = s.unbreakable();
        hidden.clear();
        hidden.addAll(s.hidden());
        enchants.clear();
        for (String e : s.enchants()) {
            int sep = e.lastIndexOf(':');
            enchants.add(new Ench(e.substring(0, sep), Integer.parseInt(e.substring(sep + 1))));
        }
        compOverrides.clear();
        for (String e : s.compOv()) {
            int sep = e.indexOf('\u0000');
            try {
                compOverrides.put(e.substring(0, sep), parseAnyTag(e.substring(sep + 1)));
            } catch (Exception ignored) {
                // unparseable override: skip it
            }
        }
        compRemoved.clear();
        compRemoved.addAll(s.compRm());
        hideTooltipState = s.hideTooltip();
        compBuf.clear();
        lastTag = null;
        closeAc();
        nameField.clamp(name);
        textArea.clamp(loreText());
        loreFields.forEach((i, f) -> f.clamp(i < lore.size() ? lore.get(i) : ""));
    }

    private String loreText() {
        return String.join("\n", lore);
    }

    // ═══ render ═══

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        TextField.lastGraphics = g;
        // ── responsive transform: render at design size, scale to fit (aspect preserved) ──
        boolean fullscreen = AnvilSettings.get().itemEditorFullScreen;
        float guiW = this.field_22787.method_22683().method_4486();
        float guiH = this.field_22787.method_22683().method_4502();
        if (fullscreen) {
            scale = guiH / 1080f;             // fill the whole screen; w = guiW/scale columns
            w = guiW / scale;
            originX = 0;
            originY = 0;
        } else {
            // fixed 1680x1080 sheet, centered on screen
            w = 1680f;
            scale = Math.min(guiH * 0.94f / 1080f, guiW * 0.95f / w);
            originX = (guiW / scale - w) / 2f;
            originY = (guiH / scale - 1080f) / 2f;
        }
        mxd = (float) mouseX / scale - originX;   // design coordinates everywhere below
        myd = (float) mouseY / scale - originY;
        hits.clear();
        fieldRects.clear();
        typeDrop.trackMouse(mxd, myd);
        modelDrop.trackMouse(mxd, myd);

        // ── region resize: the dragged grip follows the cursor, clamped so the
        // middle column keeps room ──
        AnvilSettings settings = AnvilSettings.get();
        if (dragSide) settings.itemEditorSidebarW = (int) Math.max(120, Math.min(340, mxd));
        if (dragRight) settings.itemEditorRightW = (int) Math.max(230, Math.min(500, w - mxd));
        float sideW = settings.itemEditorSidebarW;
        float rightW = settings.itemEditorRightW;

        g.method_51448().pushMatrix();
        g.method_51448().scale(scale, scale);
        g.method_51448().translate(originX, originY);

        // ── the sheet: drop shadow + rim ──
        float corner = fullscreen ? 0 : 16f;
        if (!fullscreen) {
            Render2D.softShadow(g, 0, 0, w, 1080f, corner, 0.55f, 70, 24);
        }
        Render2D.roundedRectBorder(g, 0, 0, w, 1080f, corner,
                fullscreen ? 0 : Render2D.white(0.08f), 0xFF191A1D);
        sheetCorner = corner;

        sidebar(g, sideW);
        dragStrip(g, sideW, () -> dragSide = true);

        float contentX = sideW + 5;
        float rightX = w - rightW;
        header(g, contentX);
        Section cur = current();
        boolean editorTab = cur.id().equals("general") || cur.id().equals("enchantments")
                || cur.id().equals("metadata");
        if (editorTab) {
            float barH = propertiesBarHeight(g, rightX - 5 - contentX - 52);
            switch (cur.id()) {
                case "general" -> generalCenter(g, contentX, rightX - 5, barH);
                case "enchantments" -> enchCenter(g, contentX, rightX - 5, barH);
                default -> compCenter(g, contentX, rightX - 5, barH);
            }
            propertiesBar(g, contentX, rightX - 5, barH);
            rightColumn(g, rightX, rightW);
            dragStrip(g, rightX - 5, () -> dragRight = true);
            if (cur.id().equals("general")) { dropdowns(g); acPopup(g); } // layer 1: float above the panels
        } else {
            emptyTab(g, contentX, w - contentX, cur);
        }
        // ── modal prompt last, above everything ──
        if (discardPrompt) discardPromptCard(g);
        g.method_51448().popMatrix();
    }

    private void discardPromptCard(class_332 g) {
        promptHitStart = hits.size();
        Render2D.rect(g, 0, 0, w, 1080f, Render2D.alpha(0x000000, 0.55f));
        float cw2 = 380, ch = 150, cx = (w - cw2) / 2f, cy = (1080f - ch) / 2f;
        Render2D.softShadow(g, cx, cy, cw2, ch, 12f, 0.6f, 40, 18);
        Render2D.roundedRectBorder(g, cx, cy, cw2, ch, 12f, Render2D.white(0.10f), 0xFF1D1E23);
        Render2D.text(g, Face.SANS_SB_15, "Unsaved changes", cx + 22, cy + 20, 0xFFF2F3F5);
        Render2D.text(g, Face.SANS_13, "This item has edits that are not saved.", cx + 22, cy + 48, 0xFFA9ABB2);
        float by = cy + ch - 52, bw1 = 110, bw2 = 130, bw3 = 90;
        float x1 = cx + 22;
        boolean h1 = over(x1, by, bw1, 34);
        Render2D.roundedRectBorder(g, x1, by, bw1, 34, 7f, Render2D.white(0.09f), Render2D.white(h1 ? 0.15f : 0.10f));
        Render2D.text(g, Face.SANS_SB_12, "Save & close", x1 + 14, Face.SANS_SB_12.centerY(by, 34), 0xFFF2F3F5);
        hit(x1, by, bw1, 34, () -> { save(); if (!dirty()) this.field_22787.method_1507(null); else discardPrompt = false; });
        float x2 = x1 + bw1 + 10;
        boolean h2 = over(x2, by, bw2, 34);
        Render2D.roundedRectBorder(g, x2, by, bw2, 34, 7f, Render2D.white(0.09f), h2 ? Render2D.alpha(0xFFBD413F, 0.8f) : Render2D.white(0.05f));
        Render2D.text(g, Face.SANS_MED_12, "Discard changes", x2 + 14, Face.SANS_MED_12.centerY(by, 34), h2 ? 0xFFFFFFFF : 0xFFC7C9CF);
        hit(x2, by, bw2, 34, () -> this.field_22787.method_1507(null));
        float x3 = x2 + bw2 + 10;
        boolean h3 = over(x3, by, bw3, 34);
        Render2D.roundedRectBorder(g, x3, by, bw3, 34, 7f, Render2D.white(0.09f), Render2D.white(h3 ? 0.10f : 0.05f));
        Render2D.text(g, Face.SANS_MED_12, "Keep editing", x3 + 12, Face.SANS_MED_12.centerY(by, 34), 0xFFC7C9CF);
        hit(x3, by, bw3, 34, () -> discardPrompt = false);
    }

    private Section current() {
        for (Section s : SECTIONS) if (s.id().equals(section)) return s;
        return SECTIONS.get(0);
    }

    private float sheetCorner;

    /** hit-list length when the modal prompt is drawn; its hits start here. */
    private int promptHitStart;

    // ── sidebar ──

    private void sidebar(class_332 g, float sideW) {
        Render2D.roundedRectPerCorner(g, 0, 0, sideW, 1080f, sheetCorner, 0, 0, sheetCorner, 0xFF141518);
        Render2D.rect(g, sideW - 1, 0, 1, 1080f, Render2D.white(0.07f));

        // brand: a 30px bordered square with an anvil glyph drawn from outlined strokes
        float lx = 16, ly = 14;
        Render2D.roundedRectBorder(g, lx, ly, 30, 30, 8f, Render2D.white(0.10f), 0xFF111214);
        float gx = lx + 5.5f, gy = ly + 6;
        int glyph = 0xFFF4F5F7;
        stroke(g, gx + 1, gy, 17, 4, glyph);      // anvil top
        stroke(g, gx + 4, gy + 5, 11, 3, glyph);  // waist
        stroke(g, gx + 7, gy + 8, 5, 5, glyph);   // shaft
        stroke(g, gx + 3, gy + 13, 13, 4, glyph); // base
        Render2D.text(g, Face.SANS_MED_14, "Anvil", lx + 39, ly + 2, 0xFFF3F4F6);
        Render2D.text(g, Face.SANS_11, "Item Editor", lx + 39, ly + 17, 0xFF75787F);

        float y = 58;
        for (Section s : SECTIONS) {
            boolean active = s.id().equals(section);
            float rowX = 10, rowW = sideW - 20, rowH = 30;
            boolean hovered = over(rowX, y, rowW, rowH);
            float t = anim("nav." + s.id(), hovered && !active ? 1f : 0f);
            int bg = active ? Render2D.white(0.08f) : Render2D.white(0.05f * t);
            Render2D.roundedRect(g, rowX, y, rowW, rowH, 7f, bg);
            navIcon(g, s.id(), rowX + 8, y + 7, active ? 0xFFF3F4F6 : 0xFF9A9DA4);
            Render2D.text(g, Face.SANS_MED_13, s.label(), rowX + 32, Face.SANS_MED_13.centerY(y, rowH),
                    active ? 0xFFF3F4F6 : 0xFF9A9DA4);
            String id = s.id();
            hit(rowX, y, rowW, rowH, () -> { section = id; centerScroll = 0; closeDropdowns(); closeAc(); });
            y += rowH + 2;
        }

        float fy = 1080f - 54;
        Render2D.rect(g, 10, fy, sideW - 20, 1, Render2D.white(0.06f));
        Render2D.text(g, Face.SANS_10, "EDITING", 18, fy + 10, 0xFF6F727A);
        Render2D.text(g, Face.MONO_11_5, clip(g, Face.MONO_11_5, doc.fileName, sideW - 36),
                18, fy + 24, 0xFF9A9DA4);
    }

    private static void stroke(class_332 g, float x, float y, float w, float h, int color) {
        Render2D.roundedRectBorder(g, x, y, w, h, 1f, color, 0);
    }

    /** 16px nav glyph as filled cells (no reliance on Unicode-symbol font coverage). */
    private void navIcon(class_332 g, String id, float x, float y, int color) {
        switch (id) {
            case "general" -> { // sliders
                Render2D.rect(g, x + 1, y + 4, 14, 1.4f, color);
                Render2D.rect(g, x + 1, y + 10, 14, 1.4f, color);
                Render2D.rect(g, x + 9, y + 2.2f, 2.4f, 5, color);
                Render2D.rect(g, x + 4, y + 8.2f, 2.4f, 5, color);
            }
            case "metadata" -> { // rounded ring + side tab + dot
                Render2D.roundedRectBorder(g, x + 2, y + 4, 9, 9, 2f, color, 0);
                Render2D.rect(g, x + 10.4f, y + 6.4f, 3.4f, 1.4f, color);
                Render2D.rect(g, x + 4.6f, y + 6.6f, 1.8f, 1.8f, color);
            }
            case "enchantments" -> { // 4-point spark
                Render2D.rect(g, x + 7.2f, y + 2, 1.6f, 12, color);
                Render2D.rect(g, x + 2, y + 7.2f, 12, 1.6f, color);
                Render2D.rect(g, x + 12, y + 2.4f, 1.6f, 1.6f, color);
            }
            case "armor" -> { // chestplate shell
                Render2D.roundedRectBorder(g, x + 3, y + 2.5f, 10, 8, 2f, color, 0);
                Render2D.roundedRectBorder(g, x + 5.5f, y + 9, 5, 4.5f, 2f, color, 0);
            }
            case "skulls" -> { // skull: dome + eye sockets + jaw
                Render2D.roundedRectBorder(g, x + 3, y + 2, 10, 9.5f, 4f, color, 0);
                Render2D.rect(g, x + 5.4f, y + 6, 1.8f, 1.8f, color);
                Render2D.rect(g, x + 8.8f, y + 6, 1.8f, 1.8f, color);
                Render2D.rect(g, x + 5.4f, y + 11.5f, 5.2f, 1.6f, color);
            }
            default -> {
                // anything else missing an icon draws nothing
            }
        }
    }

    // ── header ──

    private void header(class_332 g, float contentX) {
        Section cur = current();
        float px = contentX + 25;
        Render2D.rect(g, contentX, 62, w - contentX, 1, Render2D.white(0.07f));
        Render2D.text(g, Face.SANS_MED_19, cur.title(), px, 12, 0xFFF2F3F5);
        Render2D.text(g, Face.SANS_13, cur.subtitle(), px, 36, 0xFFA9ABB2);

        // right cluster, laid out right-to-left: Save, Reset, Copy as SNBT
        long now = System.currentTimeMillis();
        String saveLabel = now < saveErrorUntilMs ? "Preview failing"
                : now < savedUntilMs ? "Saved!" : dirty() ? "Save item \u2022" : "Save item";
        float bx = w - 14;
        bx -= headerButton(g, bx, saveLabel, true, this::save);
        bx -= 12;
        bx -= headerButton(g, bx, "Reset", false, this::resetToLoaded);
        bx -= 12;
        headerButton(g, bx, now < copiedUntilMs ? "Copied!" : "Copy as SNBT", false, () -> {
            class_310.method_1551().field_1774.method_1455(buildStackTag().toString());
            copiedUntilMs = System.currentTimeMillis() + 1500;
        });
    }

    /** One header button anchored at its right edge; returns its width. */
    private float headerButton(class_332 g, float rightEdge, String label, boolean primary, Runnable action) {
        Face face = primary ? Face.SANS_SB_13 : Face.SANS_MED_13;
        float tw = Render2D.textWidth(g, face, label), bw = tw + 28, bh = 33;
        float x = rightEdge - bw, y = 14;
        boolean hovered = over(x, y, bw, bh);
        float t = anim("btn." + label, hovered ? 1f : 0f);
        float baseA = primary ? 0.10f : 0.05f, hoverA = primary ? 0.15f : 0.10f;
        Render2D.roundedRectBorder(g, x, y, bw, bh, 7f,
                Render2D.white(primary ? 0.09f : 0.10f), Render2D.white(baseA + (hoverA - baseA) * t));
        Render2D.text(g, face, label, x + 14, face.centerY(y, bh),
                primary ? 0xFFF2F3F5 : 0xFFC7C9CF);
        hit(x, y, bw, bh, action);
        return bw;
    }

    private void save() {
        rebuildPreviewIfNeeded();                   // settle the preview before writing it to disk
        if (previewError != null) {
            saveErrorUntilMs = System.currentTimeMillis() + 1800;
            return;
        }
        try {
            String snbt = buildStackTag().toString();
            Files.writeString(PanelWorkspace.root().resolve(doc.relPath),
                    ItemSidecars.content(snbt), StandardCharsets.UTF_8);
            savedFp = fingerprint();
            savedUntilMs = System.currentTimeMillis() + 1500;
            PanelOverlay.rescanWorkspace();         // keep the sidebar in step with the save
            replaceHeldSlot();
        } catch (Exception e) {
            AnvilChat.send("[Anvil] \u2716 save failed: " + e.getMessage());
        }
    }

    /** Writes the saved preview stack into the slot the item was opened from; outside creative
     *  mode only a warning is shown and the saved file is kept. */
    private void replaceHeldSlot() {
        if (doc.heldSlot < 0) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        if (!mc.field_1724.method_31549().field_7477) {
            AnvilChat.send("[Anvil] \u26a0 file saved; replacing the held item needs Creative mode");
            return;
        }
        class_1799 stack = previewStack.method_7972();
        // creative inventory packet index: hotbar 0-8 -> window slots 36-44; other slots passed as-is
        int windowSlot = doc.heldSlot < 9 ? doc.heldSlot + 36 : doc.heldSlot;
        mc.field_1761.method_2909(stack, windowSlot);
        // mirror locally so the client stays in sync until the server echoes the change
        mc.field_1724.method_31548().method_5447(doc.heldSlot, stack.method_7972());
    }

    private void resetToLoaded() {
        name = doc.nameLegacy == null ? "" : doc.nameLegacy;
        itemId = doc.itemId;
        modelId = doc.modelId;
        lore.clear();
        lore.addAll(doc.loreLegacy);
        glintOverride = doc.glintOverride;
        unbreakable = doc.unbreakable;
        hidden.clear();
        hidden.addAll(doc.hiddenComponents);
        enchants.clear();
        for (String[] e : doc.enchants) enchants.add(new Ench(bareEnchId(e[0]), Integer.parseInt(e[1])));
        compOverrides.clear();
        compRemoved.clear();
        hideTooltipState = doc.hideTooltip;
        compBuf.clear();
        closeAc();
        nameField.clamp(name);
        textArea.clamp(loreText());
    }
}
