/*
 * Draws a 520 by 840 panel centred on the screen that shows rounded rectangles, gradients,
 * circles, colour interpolation, stroked vector icons, a clipped animated row and one ruler per
 * font face, all through Render2D. Each frame, method_25394 derives a scale s from the window,
 * pushes a scaled matrix, lays out sections top to bottom by advancing a running y, and pops the
 * matrix at the end. The icon helpers build point arrays for Render2D.strokePolyline or use
 * per-corner rounded rectangles, and specimenLine returns the next y so the rulers stack. The
 * colour animation keeps its state in pulse and pulseUp across frames, while the spinner and
 * sliding row take their phase from System.nanoTime.
 */
package dev.anvil.mod.ui.panel;

import dev.anvil.mod.ui.render.AnimatedFloat;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

// Debug screen that exercises every Render2D primitive and every font face at the
// current scale, with a footer showing the scale numbers in use.
public final class UiDebugScreen extends class_437 {
    /**
     * Panel palette as ARGB ints with a full-alpha high byte, shared by the panel, chips, icons
     * and text.
     */
    private static final int PANEL_BG = 0xFF191A1D;
    private static final int INNER_BG = 0xFF111214;
    private static final int MENU_BG = 0xFF212328;
    private static final int TEXT_PRIMARY = 0xFFE7E8EA;
    private static final int TEXT_HEADER = 0xFFF3F4F6;
    private static final int TEXT_MUTED = 0xFF6F727A;
    private static final int HTSL_GREEN = 0xFF65C281;
    private static final int JSON_AMBER = 0xFFEAA950;
    private static final int FOLDER_SLATE = 0xFF7D8DA8;
    private static final int DANGER = 0xFFBD413F;

    // Value bouncing between 0 and 1, used to drive the lerpColor chip.
    private final AnimatedFloat pulse = new AnimatedFloat(0f, 6f);
    /**
     * Target direction for pulse: true heads toward 1 and false toward 0. method_25394 flips it
     * when the value reaches either end.
     */
    private boolean pulseUp = true;

    public UiDebugScreen() {
        super(class_2561.method_43470("Anvil UI Debug"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        class_310 mc = class_310.method_1551();
        // Clamped to at least 1 so the division that produces s can never divide by zero.
        int guiScale = Math.max(1, mc.method_22683().method_4495());
        // At window heights of 1760 and up, use a pixel factor k of 2; s = k / guiScale.
        int k = mc.method_22683().method_4506() >= 1760 ? 2 : 1;
        // Example: with guiScale 3 and a window height of 1800, k is 2 and s is about 0.667, which
        // the footer prints as 0.67.
        float s = (float) k / guiScale;
        float w = 520f;
        float h = 840f;
        // Dividing the screen size fields by s gives the space in scaled drawing units, so the
        // panel is centred after the matrix scale. Example: 640 / 0.667 gives about 960, and ox is
        // (960 - 520) / 2 = 220.
        float ox = (field_22789 / s - w) / 2f;
        float oy = (field_22790 / s - h) / 2f;

        // Everything from here to popMatrix is drawn in scaled units, so the push and pop must
        // stay paired or the scale leaks into later drawing.
        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale(s, s);

        Render2D.softShadow(graphics, ox, oy, w, h, 16f, 0.50f, 44f, 14f);
        Render2D.roundedRectBorder(graphics, ox, oy, w, h, 16f, Render2D.white(0.08f), PANEL_BG);

        float x = ox + 18f;
        float y = oy + 18f;

        // --- header: anvil glyph + "Anvil" ---
        Render2D.roundedRectBorder(graphics, x, y, 38f, 38f, 9f, Render2D.white(0.10f), INNER_BG);
        drawAnvilGlyph(graphics, x + 7f, y + 8f, 1f, TEXT_HEADER);
        Render2D.text(graphics, Face.SANS_SB_19, "Anvil", x + 49f, y + 9f, TEXT_HEADER);
        y += 54f;

        // --- rounded-rect radii row, border, gradient and circles ---
        Render2D.text(graphics, Face.SANS_12, "radii 6 / 9 / 16 · border · vGradient · circle", x, y, TEXT_MUTED);
        y += 20f;
        Render2D.roundedRect(graphics, x, y, 56f, 34f, 6f, Render2D.white(0.06f));
        Render2D.roundedRect(graphics, x + 64f, y, 56f, 34f, 9f, Render2D.white(0.10f));
        Render2D.roundedRect(graphics, x + 128f, y, 56f, 34f, 16f, MENU_BG);
        Render2D.roundedRectBorder(graphics, x + 192f, y, 56f, 34f, 7f, Render2D.white(0.40f), INNER_BG);
        Render2D.roundedRectVGradient(graphics, x + 256f, y, 56f, 34f, 9f, HTSL_GREEN, JSON_AMBER);
        Render2D.circle(graphics, x + 337f, y + 17f, 17f, FOLDER_SLATE);
        Render2D.circle(graphics, x + 380f, y + 17f, 8f, DANGER);
        y += 48f;

        // --- lerpColor: a bookmark pill cycling active <-> inactive ---
        float t = pulse.approach(pulseUp ? 1f : 0f);
        if (t == 1f) {
            pulseUp = false;
        } else if (t == 0f) {
            pulseUp = true;
        }
        // Both colours share the same t, so background and label cross over together. At t = 0 the
        // chip looks inactive, and at t = 1 the light fill carries the dark label.
        int chipBg = Render2D.lerpColor(Render2D.white(0.06f), TEXT_PRIMARY, t);
        int chipFg = Render2D.lerpColor(0xFFC3C5CB, 0xFF16171A, t);
        Render2D.roundedRectBorder(graphics, x, y, 96f, 27f, 7f, Render2D.white(0.08f), chipBg);
        drawCentered(graphics, Face.SANS_MED_13, "Bookmarks", x, y, 96f, 27f, chipFg);
        Render2D.roundedRect(graphics, x + 104f, y, 56f, 27f, 7f, Render2D.white(0.06f));
        drawCentered(graphics, Face.MONO_13, ".htsl", x + 104f, y, 56f, 27f, HTSL_GREEN);
        Render2D.roundedRect(graphics, x + 168f, y, 56f, 27f, 7f, Render2D.white(0.06f));
        drawCentered(graphics, Face.MONO_13, ".json", x + 168f, y, 56f, 27f, JSON_AMBER);
        Render2D.text(graphics, Face.MONO_SB_12, "</>", x + 236f, y + 7f, HTSL_GREEN);
        Render2D.text(graphics, Face.MONO_SB_12, "{}", x + 262f, y + 7f, JSON_AMBER);
        y += 41f;

        // --- strokePolyline vector icons ---
        Render2D.text(graphics, Face.SANS_12, "strokePolyline: trays · magnifier · folder · spinner", x, y, TEXT_MUTED);
        y += 20f;
        drawTrayArrow(graphics, x, y, true, TEXT_PRIMARY);   // inbox
        drawTrayArrow(graphics, x + 30f, y, false, TEXT_PRIMARY);  // outbox
        drawMagnifier(graphics, x + 60f, y, 0xFF6D7079);
        drawFolder(graphics, x + 90f, y, FOLDER_SLATE);
        // Phase is the millisecond clock modulo 600, as a fraction of one turn. Example: at
        // 1,234,450 ms, 450 / 600 gives 0.75 turn.
        drawSpinner(graphics, x + 126f, y + 8f, (System.nanoTime() / 1_000_000L % 600L) / 600f, TEXT_PRIMARY);
        y += 34f;

        // --- scissor: a sliding row clipped to its box ---
        Render2D.text(graphics, Face.SANS_12, "scissor (shapes + text clip at the box edge)", x, y, TEXT_MUTED);
        y += 20f;
        Render2D.roundedRectBorder(graphics, x, y, 484f, 46f, 9f, Render2D.white(0.07f), INNER_BG);
        // The clip is inset by one unit inside the bordered box so the sliding content cannot
        // paint over the border. It must be popped before the matrix is popped.
        Render2D.pushScissor(graphics, x + 1f, y + 1f, 482f, 44f);
        // Three-second cycle mapped onto -60 to 500. At the start, half of the 120-wide row lies
        // left of the clip. Near the end it passes the 482-wide clip on the right, so both edges
        // show clipping.
        float slide = ((System.nanoTime() / 1_000_000L % 3000L) / 3000f) * 560f - 60f;
        Render2D.roundedRect(graphics, x + slide, y + 8f, 120f, 30f, 7f, MENU_BG);
        Render2D.text(graphics, Face.SANS_14, "sliding row — clipped", x + slide + 10f, y + 15f, TEXT_PRIMARY);
        Render2D.popScissor(graphics);
        y += 60f;

        // --- type-scale ruler: every face at its real size, with a baseline rule ---
        Render2D.text(graphics, Face.SANS_12, "type ramp on rulers — check baseline alignment", x, y, TEXT_MUTED);
        y += 18f;
        y = specimenLine(graphics, x, y, Face.SANS_12, "Sans 12 — status bar · 12 files · 3 folders");
        y = specimenLine(graphics, x, y, Face.SANS_13, "Sans 13 — chips, crumbs, coming-soon body");
        y = specimenLine(graphics, x, y, Face.SANS_14, "Sans 14 — buttons, search, menu items");
        y = specimenLine(graphics, x, y, Face.SANS_15, "Sans 15 — file row names (tree)");
        y = specimenLine(graphics, x, y, Face.SANS_MED_14, "Sans Medium 14 — tabs & action buttons");
        y = specimenLine(graphics, x, y, Face.SANS_19, "Sans 19 — Housing Search heading");
        y = specimenLine(graphics, x, y, Face.SANS_SB_19, "Sans SemiBold 19 — Anvil wordmark");
        y = specimenLine(graphics, x, y, Face.MONO_13, "Mono 13 — .htsl  .json  extensions");
        y += 8f;
        // Crispness check at 12px and 10px.
        Render2D.text(graphics, Face.SANS_12, "crisp 12px — the quick brown fox jumps over the lazy dog 0123456789", x, y, TEXT_PRIMARY);
        y += 18f;
        Render2D.text(graphics, Face.SANS_10, "crisp 10px — the quick brown fox jumps over the lazy dog 0123456789", x, y, 0xFFC9CBD0);

        // --- footer: the density numbers ---
        String footer = "G0 specimen · guiScale " + guiScale + " · k=" + k + " · s=" + String.format("%.2f", s)
                + " · win " + mc.method_22683().method_4489() + "x" + mc.method_22683().method_4506();
        // Anchored 30 units above the panel bottom rather than to the running y, so the footer
        // stays put if the sections above change height.
        Render2D.text(graphics, Face.SANS_12, footer, x, oy + h - 30f, TEXT_MUTED);

        graphics.method_51448().popMatrix();
    }

    // One ruler: a one-device-pixel rule under the face's baseline plus the sample text.
    private float specimenLine(class_332 graphics, float x, float y, Face face, String sample) {
        float physicalPx = Render2D.devicePx(graphics);
        Render2D.rect(graphics, x, y + face.baseline() + physicalPx, 484f, physicalPx, Render2D.white(0.10f));
        Render2D.text(graphics, face, sample, x, y, TEXT_PRIMARY);
        return y + face.lineHeight + 9f;
    }

    /**
     * Horizontal centring uses the measured text width, and vertical placement is left to
     * face.centerY. Example: in a 96-wide box with text 60 wide, tx is x + 18.
     */
    private void drawCentered(class_332 graphics, Face face, String text, float x, float y, float w, float h, int color) {
        float tx = x + (w - Render2D.textWidth(graphics, face, text)) / 2f;
        Render2D.text(graphics, face, text, tx, face.centerY(y, h), color);
    }

    // Anvil silhouette as four stroked bars, scaled by s.
    private void drawAnvilGlyph(class_332 graphics, float x, float y, float s, int color) {
        float w = 1.6f * s;
        strokeRect(graphics, x + 2f * s, y, 20f * s, 5f * s, w, color);
        strokeRect(graphics, x + 5f * s, y + 7f * s, 14f * s, 3f * s, w, color);
        strokeRect(graphics, x + 9f * s, y + 10f * s, 6f * s, 6f * s, w, color);
        strokeRect(graphics, x + 4f * s, y + 17f * s, 16f * s, 5f * s, w, color);
    }

    /**
     * The four corners are passed in order with closed set to true, so the polyline draws the
     * fourth edge back to the start.
     */
    private void strokeRect(class_332 graphics, float x, float y, float w, float h, float stroke, int color) {
        Render2D.strokePolyline(graphics, new float[]{x, y, x + w, y, x + w, y + h, x, y + h}, true, stroke, color);
    }

    // A tray with an arrow pointing down into it or up out of it.
    private void drawTrayArrow(class_332 graphics, float x, float y, boolean down, int color) {
        Render2D.strokePolyline(graphics, new float[]{x + 1f, y + 11f, x + 1f, y + 16f, x + 15f, y + 16f, x + 15f, y + 11f}, false, 2f, color);
        if (down) {
            Render2D.strokePolyline(graphics, new float[]{x + 8f, y + 1f, x + 8f, y + 8f}, false, 2f, color);
            Render2D.strokePolyline(graphics, new float[]{x + 4.5f, y + 5.5f, x + 8f, y + 9.5f, x + 11.5f, y + 5.5f}, false, 2f, color);
        } else {
            Render2D.strokePolyline(graphics, new float[]{x + 8f, y + 3f, x + 8f, y + 10f}, false, 2f, color);
            Render2D.strokePolyline(graphics, new float[]{x + 4.5f, y + 6.5f, x + 8f, y + 2.5f, x + 11.5f, y + 6.5f}, false, 2f, color);
        }
    }

    // Magnifying glass: a ring plus a diagonal handle.
    private void drawMagnifier(class_332 graphics, float x, float y, int color) {
        float cx = x + 7f;
        float cy = y + 7f;
        float r = 5.5f;
        int steps = 20;
        float[] ring = new float[steps * 2];
        for (int i = 0; i < steps; i++) {
            double angle = Math.PI * 2.0 * i / steps;
            ring[i * 2] = cx + (float) Math.cos(angle) * r;
            ring[i * 2 + 1] = cy + (float) Math.sin(angle) * r;
        }
        Render2D.strokePolyline(graphics, ring, true, 1.8f, color);
        Render2D.strokePolyline(graphics, new float[]{cx + r * 0.72f, cy + r * 0.72f, cx + r * 1.55f, cy + r * 1.55f}, false, 1.8f, color);
    }

    // Folder: tab + body.
    private void drawFolder(class_332 graphics, float x, float y, int color) {
        Render2D.roundedRectPerCorner(graphics, x, y + 2f, 10f, 5f, 2f, 3f, 0f, 0f, color);
        Render2D.roundedRectPerCorner(graphics, x, y + 6f, 22f, 12f, 1f, 3f, 3f, 3f, color);
    }

    // Spinner: a ~300deg arc rotated by turn.
    private void drawSpinner(class_332 graphics, float cx, float cy, float turn, int color) {
        int steps = 10;
        float[] arc = new float[(steps + 1) * 2];
        for (int i = 0; i <= steps; i++) {
            double angle = Math.PI * 2.0 * (turn + 0.08 + 0.84 * i / steps);
            arc[i * 2] = cx + (float) Math.cos(angle) * 8f;
            arc[i * 2 + 1] = cy + (float) Math.sin(angle) * 8f;
        }
        Render2D.strokePolyline(graphics, arc, false, 2.2f, color);
    }
}
