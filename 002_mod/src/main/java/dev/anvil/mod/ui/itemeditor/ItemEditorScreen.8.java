/*
 * Implements an item editor screen that holds the edited item's state in two ways. Owned
 * components (name, lore, model, glint, unbreakable, tooltip display, enchantments) live in
 * dedicated fields, and every other component id lives in an override map or a removed set.
 * compWrite and compRemove send each edit to the right store, and jsonToNbt and parseAnyTag turn
 * text input into tag values. rightColumn draws the preview column each frame: the item, the
 * styled lore tooltip in its own two-axis scroll box, and then the picker. It caches content
 * height, overflow and scrollbar track geometry so that the next frame's clamp and the drag
 * handlers can use them.
 */
package dev.anvil.mod.ui.itemeditor;

import com.google.gson.JsonElement;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.class_1799;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5684;

import org.joml.Vector2i;

public final class ItemEditorScreen extends class_437 {

    /**
     * Emptied when the enchantments component is removed through compRemove.
     */
    private final List<Ench> enchants = new ArrayList<>();
    /** Components managed by the editor's own fields rather than raw overrides. */
    private static final Set<String> OWNED_COMPONENTS = Set.of("minecraft:custom_name", "minecraft:lore",
            "minecraft:item_model", "minecraft:enchantment_glint_override", "minecraft:unbreakable",
            "minecraft:tooltip_display", "minecraft:enchantments");
    /**
     * Keeps insertion order. compWrite and compRemove keep an id out of this map and compRemoved
     * at the same time.
     */
    private final LinkedHashMap<String, class_2520> compOverrides = new LinkedHashMap<>();
    /**
     * Ids removed explicitly. compWrite takes an id back out of this set when it is written again.
     */
    private final LinkedHashSet<String> compRemoved = new LinkedHashSet<>();
    /**
     * Reset together with hidden when the tooltip display component is removed.
     */
    private boolean hideTooltipState;

    // carried item state
    private String name;
    /**
     * Null means no model is set, which is the state compRemove restores.
     */
    private String modelId;
    private final List<String> lore = new ArrayList<>();
    /**
     * Three states: null means no override, and true or false forces the glint.
     */
    private Boolean glintOverride;
    private boolean unbreakable;
    private final LinkedHashSet<String> hidden = new LinkedHashSet<>();
    /**
     * Expected to be one of the MODES ids. Any other value is labelled "Color" by modeLabel.
     */
    private String pickerMode = "color";

    /**
     * Right (preview) column scroll. {@code rightContentH} is last frame's full content height,
     * so the scroll clamp at the start of the frame doesn't collapse to 0.
     */
    private float rightScroll;
    private float rightContentH;
    /** Preview overflow, last frame. */
    private boolean previewOverflows;
    /**
     * Computed during the current frame. It is copied into previewOverflows only when no preview
     * error is shown.
     */
    private boolean previewOverflowsNow;
    /** Preview horizontal scroll. */
    private float previewScrollX;
    /**
     * Read as the tooltip width in gui px. This method never assigns it.
     */
    private float previewTipWGui;
    /** preview overflow reach, cached for drag handlers */
    private float previewMaxX;
    private float previewMaxY;
    /**
     * Set by the thumb hit callbacks and kept true while the thumb is being dragged, which also
     * keeps it highlighted.
     */
    private boolean dragPvV;
    private boolean dragPvH;
    /**
     * Offset from the mouse to the thumb's top or left edge, taken at grab time so the thumb does
     * not jump under the cursor.
     */
    private float pvGrab;
    /**
     * Holds {trackY, trackH, thumbH}. It is null when the tooltip has no vertical overflow.
     */
    private float[] pvVTrack;
    /**
     * Holds {trackX, trackW, thumbW}. It is null when the tooltip has no horizontal overflow.
     */
    private float[] pvHTrack;
    /** preview stack + styled tooltip (rebuilt by rebuildPreviewIfNeeded) */
    private class_1799 previewStack = class_1799.field_8037;
    private List<class_5684> previewTooltip = List.of();
    private class_2960 previewStyle;
    /**
     * When non-null, the lore box shows this message instead of the tooltip.
     */
    private String previewError;
    /** lore preview scroll + its box {x,y,w,h} (hit-testing) */
    private float previewScroll;
    private float[] previewBox;

    /** mouse position, used for scrollbar grab offsets */
    private float mxd;
    private float myd;

    /** sheet corner radius */
    private float sheetCorner;

    private void compRemove(String fullId) {
        // Runs before any field changes, with a key made unique per call.
        hist("comp" + System.nanoTime());
        switch (fullId) {
            // Resets the name to an empty string, not to null.
            case "minecraft:custom_name" -> name = "";
            case "minecraft:lore" -> {
                lore.clear();
            }
            case "minecraft:item_model" -> modelId = null;
            case "minecraft:enchantment_glint_override" -> glintOverride = null;
            case "minecraft:unbreakable" -> unbreakable = false;
            case "minecraft:tooltip_display" -> {
                hidden.clear();
                hideTooltipState = false;
            }
            case "minecraft:enchantments" -> enchants.clear();
            // A non-owned id is dropped from the overrides and recorded as removed.
            default -> {
                compOverrides.remove(fullId);
                compRemoved.add(fullId);
            }
        }
    }

    /** Parse a generic SNBT value (any type). */
    static class_2520 parseAnyTag(String snbt) throws Exception {
        // Parse failures propagate to the caller as exceptions.
        return class_2522.method_68662(class_2509.field_11560).method_67313(snbt);
    }

    /**
     * Writes to owned ids are dropped without any signal to the caller.
     */
    private void compWrite(String fullId, class_2520 value) {
        // owned components stay managed by name/lore/model/etc — raw JSON can't override them
        if (OWNED_COMPONENTS.contains(fullId)) return;
        compOverrides.put(fullId, value);
        compRemoved.remove(fullId);
    }

    /**
     * Converts through a Dynamic from JSON ops to tag ops, then casts the converted value.
     */
    private static class_2520 jsonToNbt(com.google.gson.JsonElement json) {
        return (class_2520) new Dynamic<>(JsonOps.INSTANCE, json)
                .convert(class_2509.field_11560).getValue();
    }

    /**
     * Must be called once per frame. It reads the previous frame's rightContentH and writes the
     * current one back.
     */
    private void rightColumn(class_332 g, float rightX, float rightW) {
        rebuildPreviewIfNeeded();
        // The card's body is one scroll area with a shared bar on its right edge.
        Render2D.roundedRectPerCorner(g, rightX, 63, rightW, 1017, 0, 0, sheetCorner, 0, 0xFF141518);
        Render2D.rect(g, rightX, 63, 1, 1017, Render2D.white(0.07f));
        float viewH = 1017;
        // Clamps scroll to [0, contentH − viewH]. With a content height of 1200, the maximum is
        // 1200 − 1017 = 183.
        rightScroll = Math.max(0, Math.min(rightScroll, Math.max(0, rightContentH - viewH)));
        Render2D.pushScissor(g, rightX, 63, rightW, viewH);

        float x = rightX + 20, innerW = rightW - 40;
        // The content origin moves up by the scroll amount. Every later y is laid out from this
        // point.
        float y0 = 63 + 18 - rightScroll;
        float y = y0;
        Render2D.text(g, Face.SANS_11, "ITEM PREVIEW", x, y, 0xFF6F727A);
        y += 24;
        // An empty stack leaves only the 150px gap. Otherwise the 128px item is centred
        // horizontally and vertically within that gap.
        if (!previewStack.method_7960()) {    // 8x: the 16px item fills a 128px slot
            g.method_51448().pushMatrix();
            g.method_51448().translate(x + innerW / 2 - 64, y + 75 - 64);
            g.method_51448().scale(8f, 8f);
            g.method_51427(previewStack, 0, 0);
            g.method_51448().popMatrix();
        }

        y += 150;
        Render2D.rect(g, x, y, innerW, 1, Render2D.white(0.08f));
        y += 12;
        Render2D.text(g, Face.SANS_11, "LORE PREVIEW", x, y, 0xFF6F727A);
        y += 24;
        float boxH = 210;
        previewBox = new float[] {x, y, innerW, boxH};
        if (previewError != null) {
            Render2D.roundedRectBorder(g, x, y, innerW, boxH, 6, 0xFF25153A, 0xFF100D14);
            Render2D.text(g, Face.SANS_11,
                    clip(g, Face.SANS_11, "preview failed: " + previewError, innerW - 20),
                    x + 10, y + 10, 0xFFE5837A);
        } else {
            // Tooltip at 2x: design px = gui px * scale + padding, so all scroll geometry works in design px.
            float tipScale = 2.0f;
            float tipHGui = 8;
            // Starts from 8 gui px of padding and adds each tooltip line's height.
            for (var c : previewTooltip) tipHGui += c.method_32661(field_22787.field_1772);
            if (!previewTooltip.isEmpty()) tipHGui += 2;
            // Two 10px lines give tipHGui = 8 + 20 + 2 = 30, so the design height is 30 × 2 + 24 =
            // 84.
            float tipHDesign = tipHGui * tipScale + 24;
            float tipWDesign = (previewTipWGui + 8) * tipScale + 32;
            previewMaxY = Math.max(0, tipHDesign - boxH);
            previewMaxX = Math.max(0, tipWDesign - innerW);
            previewOverflowsNow = previewMaxY > 0 || previewMaxX > 0;
            // Scroll is re-clamped after the overflow is recomputed, so a tooltip that shrinks
            // pulls the scroll back into range.
            previewScroll = Math.max(0, Math.min(previewScroll, previewMaxY));
            previewScrollX = Math.max(0, Math.min(previewScrollX, previewMaxX));
            Render2D.pushScissor(g, x, y, innerW, boxH);
            g.method_51448().pushMatrix();
            g.method_51448().translate(x + 16 - previewScrollX, y + 16 - previewScroll);
            g.method_51448().scale(tipScale, tipScale);
            // The positioner returns the proposed position unchanged. The tooltip therefore stays
            // at the translated origin instead of being moved to fit the screen.
            g.method_51435(field_22787.field_1772, previewTooltip, 0, 0,
                    (screenW, screenH, tipX, tipY, tipW, tipH) -> new Vector2i(tipX, tipY), previewStyle);
            g.method_51448().popMatrix();
            Render2D.popScissor(g);
            // overflow scrollbars: vertical + horizontal
            pvVTrack = null;
            pvHTrack = null;
            if (previewMaxY > 0) {
                // The track is shortened by 8 when a horizontal bar also exists, so the two bars
                // don't meet in the corner.
                float trackY = y + 3, trackH = boxH - 6 - (previewMaxX > 0 ? 8 : 0);
                // Thumb height is proportional with a minimum of 24. For example, trackH 204 ×
                // boxH 210 / 420 gives 102.
                float thH = Math.max(24, trackH * boxH / tipHDesign);
                float thY = trackY + (trackH - thH) * (previewScroll / previewMaxY);
                boolean hov = over(x + innerW - 9, thY, 6, thH) || dragPvV;
                Render2D.roundedRect(g, x + innerW - 8, thY, 4, thH, 2, Render2D.white(hov ? 0.28f : 0.14f));
                pvVTrack = new float[] {trackY, trackH, thH};
                // Captured now so the click callback uses this frame's thumb position.
                float grab = myd - thY;
                // The hit area is wider and taller than the painted 4px thumb, which makes it
                // easier to grab.
                hit(x + innerW - 11, thY - 2, 10, thH + 4, () -> { dragPvV = true; pvGrab = grab; });
            }
            if (previewMaxX > 0) {
                float trackX = x + 3, trackW = innerW - 6 - (previewMaxY > 0 ? 8 : 0);
                float thW = Math.max(24, trackW * innerW / tipWDesign);
                float thX = trackX + (trackW - thW) * (previewScrollX / previewMaxX);
                boolean hov = over(thX, y + boxH - 9, thW, 6) || dragPvH;
                Render2D.roundedRect(g, thX, y + boxH - 8, thW, 4, 2, Render2D.white(hov ? 0.28f : 0.14f));
                pvHTrack = new float[] {trackX, trackW, thW};
                float grab = mxd - thX;
                hit(thX - 2, y + boxH - 11, thW + 4, 10, () -> { dragPvH = true; pvGrab = grab; });
            }
        }
        // A failed preview never counts as overflowing, even if the last overflow state was true.
        previewOverflows = previewError == null && previewOverflowsNow;
        y += boxH + 12;
        Render2D.rect(g, x, y, innerW, 1, Render2D.white(0.08f));
        y += 12;

        // picker draws below the lore box and returns the y where its content ends.
        y = picker(g, x, y, innerW);

        // measure, write-back with y0-stable offset, then paint the shared scrollbar
        rightContentH = y - y0 + 18;
        // The shared bar is drawn after the scissor is popped, at a fixed screen position that
        // does not scroll.
        Render2D.popScissor(g);
        if (rightContentH > viewH) {
            // With viewH 1017 and content 2034, the thumb is 1017 × 1017 / 2034 = 508.5.
            float thumbH = Math.max(30, viewH * viewH / rightContentH);
            float thumbY = 63 + (viewH - thumbH) * (rightScroll / (rightContentH - viewH));
            Render2D.roundedRect(g, rightX + rightW - 6, thumbY, 3.5f, thumbH, 2, Render2D.white(0.10f));
        }
    }

    // picker mode ids and their labels
    private static final String[][] MODES = {
        {"color", "Color"}, {"gradient", "Gradient"}, {"alternating", "Alternating"},
        {"fade", "Fade"}, {"word", "Per word"}
    };

    /**
     * Linear lookup in MODES that falls back to "Color" for an unknown mode.
     */
    private String modeLabel() {
        for (var m : MODES) if (m[0].equals(pickerMode)) return m[1];
        return "Color";
    }

}
