/*
 * Renders the components tab of an item editor: each frame it rebuilds the stack's component
 * compound, lists the applied components as collapsible cards, and lays out a searchable,
 * category-filtered catalog beside or below them for adding and removing components. Clicks are
 * registered as hit regions whose closures capture this frame's values, so they act on the state
 * as it was drawn. Removal resets whichever editing field owns a value, or else drops a raw
 * override and records the id as removed. Card height and card body are both chosen by the
 * component's kind, so those two switches must agree.
 */
package dev.anvil.mod.ui.itemeditor;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ItemEditorScreen extends class_437 {
    // ─────────────────────────────────────────────────────────── theme ──
    private static final int TEXT = 0xFFE7E8EA;

    // ───────────────────────────────────────────────────────── enchants ──
    private final List<Ench> enchants = new ArrayList<>();

    // ───────────────────────────────────────────── component registry ──
    // Data components as a searchable catalog. A component's value runs from
    // nothing (marker flags — present or absent, no value) through one primitive.
    private enum CompKind {
        OWNED, // an editing block owns its value (name/lore/model/glint)
        FLAG, // marker — presence only
        INT, FLOAT, STRING, // parsed from a text field
        TEXT, // &-codes text field
        COLOR, // int color, #hex shown as a swatch
        SEL, // chosen from its option chips
        RAW, // unknown tag — edited as raw SNBT
    }

    /**
     * id is kept without the minecraft: namespace, and every lookup in the stack's compound
     * prefixes it. cat must equal a key in COMP_CATS for the category filter to match it, and nbt
     * is drawn uppercased as the value-type badge.
     */
    private record CompDef(String id, String cat, String nbt, String desc, CompKind kind,
                           String[] selOptions, String defaultSnbt) {
    }

    /**
     * Pairs of filter key and chip label, drawn in this order. The key "all" is special-cased by
     * the list filter to pass every component.
     */
    private static final String[][] COMP_CATS = {{"all", "All"}, {"display", "Display"}, {"combat", "Combat"}, {"durability", "Durability"}, {"consume", "Food"}, {"equip", "Equipment"}, {"blocks", "Blocks"}, {"tech", "Technical"},};
    /** Raw overrides for components without their own editing state, and
     *  the components that were removed. */
    private final java.util.LinkedHashMap<String, class_2520> compOverrides = new java.util.LinkedHashMap<>();
    /**
     * Filled by the default branch of compRemoveNoHist, for components that have no editing field
     * of their own.
     */
    private final java.util.LinkedHashSet<String> compRemoved = new java.util.LinkedHashSet<>();
    /**
     * Cleared together with hidden when tooltip_display is removed.
     */
    private boolean hideTooltipState;
    private String compQ = "";
    private String compCat = "all";
    /**
     * Clamped every frame to the range from 0 to contentH - boxH of the addable list, so it cannot
     * stay past the end after the filter shrinks the list.
     */
    private float compListScroll;
    /**
     * Bounds {x, y, width, height} of the addable list as drawn in the last frame. It is null
     * until compCenter has run once.
     */
    private float[] compListBox;
    /** Full ids of collapsed component cards; cards are expanded by default. */
    private final Set<String> compCollapsed = new HashSet<>();
    private final TextField compSearch = new TextField();
    /** Pending component field text by aux key; outlined red while it doesn't commit. */
    private final java.util.Map<String, String> compBuf = new HashMap<>();

    private String name;
    private String modelId;

    private final List<String> lore = new ArrayList<>();
    /**
     * Null means no override; removing the glint component sets it back to null.
     */
    private Boolean glintOverride;
    private boolean unbreakable;
    private final LinkedHashSet<String> hidden = new LinkedHashSet<>();

    // ─────────────────────────────────────────────────────────── focus ──
    private enum Focus {NONE, NAME, LORE, TEXT, TYPE_SEARCH, MODEL_SEARCH, AUX, ENCH_SEARCH, COMP_SEARCH}

    private Focus focus = Focus.NONE;
    /**
     * Key of the focused aux field. Component fields use "comp:" plus the full id, and a field
     * draws as focused only when focus is AUX and this key matches.
     */
    private String auxKey = "";
    private float centerScroll;
    private float centerContentH;

    /** Components of the stack as built this frame. */
    private class_2487 frameComponents = new class_2487();

    /**
     * Draws the whole components view. Layout, hit regions and both scroll extents are recomputed
     * from current state on every call, so nothing drawn here survives to the next frame except
     * the scroll values and compListBox.
     */
    private void compCenter(class_332 g, float contentX, float endX, float barH) {
        // Rebuilt first so that presence checks, the ✓ marks and the cards all reflect edits made
        // since the last frame. A stack with no components compound yields an empty one.
        frameComponents = buildStackTag().method_10562("components").orElse(new class_2487());
        float x = contentX + 26;
        float cw = endX - x - 26;
        float top = 63, bottom = 1080 - barH;
        // Below 660 px the two columns stack. For example, cw = 1000 gives addW = min(360,
        // max(280, 400)) = 360 and listW = 1000 − 360 − 16 = 624, while cw = 600 gives both
        // columns the full 600.
        boolean stacked = cw < 660;
        float addW = stacked ? cw : Math.min(360, Math.max(280, cw * 0.4f));
        float listW = stacked ? cw : cw - addW - 16;

        Render2D.pushScissor(g, contentX, top, endX - contentX, bottom - top);
        // yStart keeps the scrolled top, so the content height measured at the end does not depend
        // on centerScroll.
        float y = top + 14 - centerScroll;
        float yStart = y;
        float ly = y; // applied components stacked left

        // ── APPLIED ──
        List<String> present = new ArrayList<>();
        // Catalog components come first, in catalog order. Keys not in the catalog follow, sorted
        // alphabetically.
        for (CompDef d : COMPONENTS) {
            if (frameComponents.method_10545("minecraft:" + d.id())) present.add("minecraft:" + d.id());
        }
        List<String> unknown = new ArrayList<>();
        for (String key : frameComponents.method_10541())
            if (!present.contains(key)) unknown.add(key);
        unknown.sort(String::compareTo);
        present.addAll(unknown);

        Render2D.text(g, Face.SANS_11, "APPLIED", x, ly + 4, 0xFF6F727A);
        // The count includes unknown keys, while the total is the catalog size.
        Render2D.text(g, Face.MONO_11_5, present.size() + " of " + COMPONENTS.length, x + Render2D.textWidth(g, Face.SANS_11, "APPLIED") + 9, ly + 3, 0xFF8F9299);
        // Group controls, aligned right to the list: expand/collapse all and clear all.
        boolean allOpen = true;
        // allOpen stays true only when no present id is collapsed. With nothing present it is also
        // true, but the label then falls back to "Expand all".
        for (String id : present) allOpen &= !compCollapsed.contains(id);
        String expLabel = allOpen && !present.isEmpty() ? "Collapse all" : "Expand all";
        String clear = "Clear all";
        float clW = Render2D.textWidth(g, Face.SANS_MED_12, clear) + 22;
        float exW = Render2D.textWidth(g, Face.SANS_MED_12, expLabel) + 22;
        float exX = x + listW - clW - 8 - exW;
        boolean exHov = over(exX, ly - 3, exW, 27);
        Render2D.roundedRectBorder(g, exX, ly - 3, exW, 27, 6, Render2D.white(0.09f), Render2D.white(exHov ? 0.11f : 0.05f));
        Render2D.text(g, Face.SANS_MED_12, expLabel, exX + 11, Face.SANS_MED_12.centerY(ly - 3, 27), 0xFFC7C9CF);
        boolean finalAllOpen = allOpen;
        // The snapshot is what the click closures act on, because they run after this frame has
        // finished building present.
        List<String> presentNow = List.copyOf(present);
        hit(exX, ly - 3, exW, 27, () -> {
            // Collapsing adds every present id. Expanding clears the whole set, including ids of
            // components that are no longer applied.
            if (finalAllOpen) compCollapsed.addAll(presentNow);
            else compCollapsed.clear();
        });
        boolean clHov = over(x + listW - clW, ly - 3, clW, 27);
        Render2D.roundedRectBorder(g, x + listW - clW, ly - 3, clW, 27, 6, Render2D.white(0.09f), Render2D.white(clHov ? 0.11f : 0.05f));
        Render2D.text(g, Face.SANS_MED_12, clear, x + listW - clW + 11, Face.SANS_MED_12.centerY(ly - 3, 27), present.isEmpty() ? 0xFF5F626A : 0xFFC7C9CF);
        hit(x + listW - clW, ly - 3, clW, 27, () -> {
            // A single history entry, made unique by nanoTime, covers the whole clear. Each
            // component is then removed through the no-history path.
            hist("clearcomp" + System.nanoTime());
            for (String id : presentNow) compRemoveNoHist(id);
        });
        ly += 30;

        if (present.isEmpty()) {
            Render2D.roundedRectBorder(g, x, ly, listW, 66, 9, Render2D.white(0.09f), 0);
            String none = "No components · add one from the list";
            Render2D.text(g, Face.SANS_13, none, x + (listW - Render2D.textWidth(g, Face.SANS_13, none)) / 2, ly + 26, 0xFF5F626A);
            ly += 75;
        }

        for (String fullId : present) ly = compCard(g, x, ly, listW, fullId);

        ly = customTagBox(g, x, ly + 4, listW);

        // ── ADD COMPONENT (right, or below when stacked) ──
        float ax = stacked ? x : x + listW + 16;
        // Side by side, the add column starts at the left column's top y. When stacked, it starts
        // below the custom tag box.
        float ay = stacked ? ly + 8 : y;
        Render2D.text(g, Face.SANS_11, "ADD COMPONENT", ax, ay + 4, 0xFF6F727A);
        ay += 22;
        compSearch.focused = focus == Focus.COMP_SEARCH;
        compSearch.render(g, Face.SANS_13_5, compQ, ax, ay, addW, 36, 7, 12, 0.09f, TEXT);
        registerField(ax, ay, addW, 36, Focus.COMP_SEARCH, -1);
        ay += 44;
        // Category chips wrap into rows inside the box.
        float cx2 = ax;
        for (String[] cat : COMP_CATS) {
            boolean on = compCat.equals(cat[0]);
            float cw2 = Render2D.textWidth(g, Face.SANS_MED_11_5, cat[1]) + 24;
            // A chip wraps only if it would overflow and is not already first on its row. A chip
            // wider than addW therefore gets a row of its own instead of looping.
            if (cx2 + cw2 > ax + addW && cx2 > ax) {
                cx2 = ax;
                ay += 30;
            }
            boolean cHov = over(cx2, ay, cw2, 26);
            Render2D.roundedRectBorder(g, cx2, ay, cw2, 26, 13, Render2D.white(on ? 0.24f : cHov ? 0.25f : 0.09f), on ? Render2D.white(0.13f) : 0);
            Render2D.text(g, Face.SANS_MED_11_5, cat[1], cx2 + 12, Face.SANS_MED_11_5.centerY(ay, 26), on ? 0xFFF2F3F5 : 0xFF8B8E96);
            String catId = cat[0];
            hit(cx2, ay, cw2, 26, () -> compCat = catId);
            cx2 += cw2 + 5;
        }
        ay += 34;

        // ── addable list, fixed-height scroll box ──
        float boxH = 400;
        compListBox = new float[]{ax, ay, addW, boxH};
        Render2D.roundedRectBorder(g, ax, ay, addW, boxH, 9, Render2D.white(0.07f), 0xFF131417);
        List<CompDef> list = new ArrayList<>();
        // The query is matched against the id as is and against the lowercased description.
        String q = compQ.strip().toLowerCase(java.util.Locale.ROOT);
        for (CompDef d : COMPONENTS) {
            if ((compCat.equals("all") || d.cat().equals(compCat)) && (q.isEmpty() || d.id().contains(q) || d.desc().toLowerCase(java.util.Locale.ROOT).contains(q))) list.add(d);
        }
        float rowH = 31, contentH = list.size() * rowH + 10;
        // For example, 20 matching rows give contentH = 20 × 31 + 10 = 630, so the scroll is
        // limited to 630 − 400 = 230.
        compListScroll = Math.max(0, Math.min(compListScroll, Math.max(0, contentH - boxH)));
        Render2D.pushScissor(g, ax + 5, ay + 5, addW - 10, boxH - 10);
        float ry = ay + 5 - compListScroll;
        if (list.isEmpty()) {
            String none = "No matches.";
            Render2D.text(g, Face.SANS_12, none, ax + (addW - Render2D.textWidth(g, Face.SANS_12, none)) / 2, ay + 24, 0xFF5F626A);
        }
        for (CompDef d : list) {
            boolean on = frameComponents.method_10545("minecraft:" + d.id());
            // The scissor clips drawing but not hover tests, so hover also requires the row to lie
            // within the box. Otherwise rows scrolled out of view would highlight.
            boolean rHov = over(ax + 5, ry, addW - 10, rowH) && ry >= ay - rowH && ry <= ay + boxH;
            if (on || rHov) Render2D.roundedRect(g, ax + 5, ry, addW - 10, rowH - 2, 6, Render2D.white(on ? 0.06f : 0.07f));
            // The id is clipped 60 px short of the row's right edge, leaving room for the type
            // badge and the +/✓ mark.
            Render2D.pushScissor(g, ax + 5, ry, addW - 10 - 60, rowH);
            Render2D.text(g, Face.MONO_12, d.id(), ax + 15, Face.MONO_12.centerY(ry, rowH - 2), on ? 0xFFF2F3F5 : 0xFFC1C4CA);
            Render2D.popScissor(g);
            Render2D.text(g, Face.SANS_10, d.nbt().toUpperCase(java.util.Locale.ROOT), ax + addW - 15 - 12 - 9 - Render2D.textWidth(g, Face.SANS_10, d.nbt().toUpperCase(java.util.Locale.ROOT)), Face.SANS_10.centerY(ry, rowH - 2), 0xFF5F626A);
            Render2D.text(g, Face.SANS_12, on ? "✓" : "+", ax + addW - 15 - 8, Face.SANS_12.centerY(ry, rowH - 2), on ? 0xFF8FD3A5 : 0xFF6F727A);
            CompDef dd = d;
            boolean onNow = on;
            // The click toggles based on presence as drawn this frame: it removes a present
            // component, otherwise it adds one.
            hit(ax + 5, ry, addW - 10, rowH - 2, () -> {
                if (onNow) compRemove("minecraft:" + dd.id());
                else compAdd(dd);
            });
            ry += rowH;
        }
        Render2D.popScissor(g);
        if (contentH > boxH) {
            // The thumb is proportional to the visible fraction, with a minimum of 24 px. With
            // contentH = 630, thumbH = 400 × 400 / 630 ≈ 254, and it travels the remaining 146 px
            // as the scroll goes from 0 to 230.
            float thumbH = Math.max(24, boxH * boxH / contentH);
            float thumbY = ay + (boxH - thumbH) * (compListScroll / (contentH - boxH));
            Render2D.roundedRect(g, ax + addW - 7, thumbY + 3, 3.5f, thumbH - 6, 2, Render2D.white(0.12f));
        }
        ay += boxH + 8;
        Render2D.text(g, Face.SANS_11, list.size() + " shown · click to add or remove", ax, ay, 0xFF5F626A);
        ay += 16;

        // scroll extent = whichever column ran longer.
        float contentBottom = Math.max(ly, ay) + 14;
        centerContentH = contentBottom - yStart;
        Render2D.popScissor(g);
        float viewH = bottom - top;
        if (centerContentH > viewH) {
            // The clamp uses the height just measured, so shrinking content pulls the view back.
            // For example, 900 px of content in a 700 px view allows a scroll of up to 200.
            centerScroll = Math.max(0, Math.min(centerScroll, centerContentH - viewH));
            float thumbH = Math.max(30, viewH * viewH / centerContentH);
            float thumbY = top + (viewH - thumbH) * (centerScroll / (centerContentH - viewH));
            Render2D.roundedRect(g, endX - 8, thumbY, 4, thumbH, 2, Render2D.white(0.10f));
        } else centerScroll = 0;
    }

    /** Removes a component without pushing history — Clear all records history
     *  once, then calls this for each component. */
    private void compRemoveNoHist(String fullId) {
        // Owned components are removed by resetting the state they are built from. Any other id
        // loses its raw override and is recorded in compRemoved.
        switch (fullId) {
            // The name is cleared to an empty string, not null.
            case "minecraft:custom_name" -> name = "";
            case "minecraft:lore" -> lore.clear();
            case "minecraft:item_model" -> {
                modelId = null;
            }
            case "minecraft:enchantment_glint_override" -> glintOverride = null;
            case "minecraft:unbreakable" -> unbreakable = false;
            // Both the hidden set and the hide-tooltip flag feed this component, so both are
            // reset.
            case "minecraft:tooltip_display" -> {
                hidden.clear();
                hideTooltipState = false;
            }
            case "minecraft:enchantments" -> enchants.clear();
            default -> {
                compOverrides.remove(fullId);
                compRemoved.add(fullId);
            }
        }
    }

    /** One applied component: a full-width collapsible card. Owned values
     *  carry their editing block; the rest use the component's single
     *  primitive — aux field, selector row, or a note. */
    private float compCard(class_332 g, float x, float y, float listW, String fullId) {
        // def is null for ids outside the catalog, and such cards are treated as RAW throughout.
        String bare = bareComp(fullId);
        CompDef def = compDef(bare);
        boolean open = !compCollapsed.contains(fullId);
        // For unknown components, the badge names the NBT type of the stored tag.
        String nbt = def == null ? tagKindName(frameComponents.method_10580(fullId)) : def.nbt();
        String desc = def == null ? "Not in the catalog — edited as raw SNBT" : def.desc();
        float headH = 40;
        // A collapsed card is only its 40 px header.
        float bodyH = open ? compBodyHeight(def) : 0;
        float cardH = headH + bodyH;
        Render2D.roundedRectBorder(g, x, y, listW, cardH, 9, Render2D.white(0.08f), Render2D.white(0.025f));
        if (open && bodyH > 0) Render2D.rect(g, x + 1, y + headH, listW - 2, 1, Render2D.white(0.06f));
        Render2D.text(g, Face.SANS_10, open ? "▾" : "▸", x + 12, Face.SANS_10.centerY(y, headH), 0xFF8F9299);
        Render2D.text(g, Face.MONO_13, bare, x + 26, Face.MONO_13.centerY(y, headH), 0xFFECEEF1);
        float nx = x + 26 + Render2D.textWidth(g, Face.MONO_13, bare) + 9;
        String nbtU = nbt.toUpperCase(java.util.Locale.ROOT);
        float nw = Render2D.textWidth(g, Face.SANS_10, nbtU) + 12;
        Render2D.roundedRectBorder(g, nx, y + (headH - 17) / 2, nw, 17, 4, Render2D.white(0.09f), 0);
        Render2D.text(g, Face.SANS_10, nbtU, nx + 6, Face.SANS_10.centerY(y, headH), 0xFF6F727A);
        float descX = nx + nw + 9;
        // descW is the room between the type badge and the remove button. The description is
        // drawn, clipped to fit, only when more than 30 px remain.
        float descW = x + listW - 12 - 24 - 9 - descX;
        if (descW > 30)
            Render2D.text(g, Face.SANS_12, clip(g, Face.SANS_12, desc, descW), descX, Face.SANS_12.centerY(y, headH), 0xFF75787F);
        boolean rmHov = over(x + listW - 12 - 24, y + (headH - 24) / 2, 24, 24);
        Render2D.roundedRectBorder(g, x + listW - 12 - 24, y + (headH - 24) / 2, 24, 24, 6, rmHov ? 0 : Render2D.white(0.08f), rmHov ? Render2D.alpha(0xFFBD413F, 0.8f) : Render2D.white(0.04f));
        Render2D.text(g, Face.SANS_11, "✕", x + listW - 12 - 24 + (24 - Render2D.textWidth(g, Face.SANS_11, "✕")) / 2, Face.SANS_11.centerY(y + (headH - 24) / 2, 24), rmHov ? 0xFFFFFFFF : 0xFF8F9299);
        String fid = fullId;
        hit(x + listW - 12 - 24, y + (headH - 24) / 2, 24, 24, () -> compRemove(fid));
        // The header toggle stops 6 px short of the remove button, so the two hit regions do not
        // overlap. A failed remove means the card was open, so it gets collapsed.
        hit(x, y, listW - 12 - 24 - 6, headH, () -> {
            if (!compCollapsed.remove(fid)) compCollapsed.add(fid);
        });
        if (open) compCardBody(g, x + 12, y + headH + 10, listW - 24, fullId, def);
        // Returns the y for the next card, leaving a 9 px gap.
        return y + cardH + 9;
    }

    /**
     * Maps standard NBT tag type ids to badge names. Other ids, including the byte and long array
     * types, show as "Tag", and a missing tag shows "?".
     */
    private static String tagKindName(net.minecraft.class_2520 tag) {
        if (tag == null) return "?";
        return switch (tag.method_10711()) {
            case 1 -> "Byte";
            case 2 -> "Short";
            case 3 -> "Int";
            case 4 -> "Long";
            case 5 -> "Float";
            case 6 -> "Double";
            case 8 -> "String";
            case 9 -> "List";
            case 10 -> "Compound";
            case 11 -> "IntArray";
            default -> "Tag";
        };
    }

    /**
     * These heights must cover what compCardBody draws for each kind. Field kinds need a label
     * plus a 30 px field starting 14 px below it, placed 10 px into the body.
     */
    private float compBodyHeight(CompDef def) {
        return switch (def == null ? CompKind.RAW : def.kind()) {
            case OWNED -> 56;
            case FLAG -> 34;
            default -> 66;
        };
    }

    private void compCardBody(class_332 g, float x, float y, float cw, String fullId, CompDef def) {
        CompKind kind = def == null ? CompKind.RAW : def.kind();
        switch (kind) {
            case OWNED -> ownedBody(g, x, y, cw, fullId);
            case FLAG -> Render2D.text(g, Face.SANS_12, "Marker component — no value, present or absent.", x, y + 2, 0xFF75787F);
            case INT, FLOAT, STRING, TEXT, RAW -> {
                // def is only dereferenced for catalog kinds; RAW, which covers null def, takes
                // the first branch.
                String label = kind == CompKind.RAW ? "VALUE · SNBT" : kind == CompKind.TEXT ? "VALUE · & CODES" : "VALUE · " + def.nbt().toUpperCase(java.util.Locale.ROOT);
                Render2D.text(g, Face.SANS_10, label, x, y, 0xFF6F727A);
                String key = "comp:" + fullId;
                TextField f = aux(key);
                f.focused = focus == Focus.AUX && auxKey.equals(key);
                String shown = auxValue(key);
                // The red outline shows only while buffered text exists for this key and would not
                // commit. Text shown from the stack itself is never flagged.
                boolean invalid = compBuf.containsKey(key) && !compBufCommits(key, compBuf.get(key));
                // INT and FLOAT fields are capped at 140 px, while text-like fields span the card.
                float bw = Math.min(cw, kind == CompKind.INT || kind == CompKind.FLOAT ? 140 : cw);
                if (invalid) Render2D.roundedRectBorder(g, x - 1.5f, y + 12.5f, bw + 3, 33, 7, Render2D.alpha(0xFFBD413F, 0.7f), 0);
                f.render(g, Face.MONO_12, shown, x, y + 14, bw, 30, 6, 9, 0.08f, TEXT);
                registerAux(x, y + 14, bw, 30, key);
            }
            case COLOR -> {
                Render2D.text(g, Face.SANS_10, "COLOR · INT", x, y, 0xFF6F727A);
                String key = "comp:" + fullId;
                TextField f = aux(key);
                f.focused = focus == Focus.AUX && auxKey.equals(key);
                String shown = auxValue(key);
                f.render(g, Face.MONO_12, shown, x, y + 14, 120, 30, 6, 9, 0.08f, TEXT);
                registerAux(x, y + 14, 120, 30, key);
                int swatch = 0xFF888888;
                // The swatch is filled only for an exact #rrggbb value. For example, "#ff0000"
                // gives 0xFFFF0000, and anything else keeps the gray default.
                if (shown.matches("(?i)^#[0-9a-f]{6}$"))
                    swatch = 0xFF000000 | Integer.parseInt(shown.substring(1), 16);
                Render2D.roundedRectBorder(g, x + 128, y + 16, 26, 26, 6, Render2D.white(0.15f), swatch);
            }
            case SEL -> {
                Render2D.text(g, Face.SANS_10, "VALUE", x, y, 0xFF6F727A);
                selChip(g, x, y + 14, fullId, def);
            }
        }
    }

}
