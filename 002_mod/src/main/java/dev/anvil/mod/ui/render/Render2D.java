package dev.anvil.mod.ui.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.anvil.mod.mixin.GuiGraphicsAccessor;

import java.util.ArrayDeque;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * 2D drawing helpers for the Anvil interface. Shapes are recorded as quads transformed through the
 * current pose and submitted as one {@link class_11244} render state per call.
 *
 * All sizes/positions are in the current GUI pose (vanilla-pixel) space; hairline widths, edge
 * feather and text resolution are compensated to the physical backbuffer resolution.
 */
public final class Render2D {

    private Render2D() {
    }

    // ===================== geometry recorder =====================

    private static final ArrayDeque<class_8030> SCISSORS = new ArrayDeque<>();

    /** Scale factor of the current graphics pose (uniform scale assumed). */
    private static float poseScale(class_332 g) {
        // This is the length of the first column, which rotation leaves unchanged. Under
        // non-uniform scale only x is read.
        Matrix3x2f m = new Matrix3x2f(g.method_51448());
        return (float) Math.hypot(m.m00, m.m01);
    }

    /**
     * Vanilla-pixels-per-device-pixel at the current pose. Hairlines and feather extents are sized in
     * DEVICE pixels against this so a 1.5-device-px stroke reads identically at every GUI scale.
     */
    public static float devicePx(class_332 g) {
        // The GUI scale is treated as at least 1, and a degenerate pose falls back to 1.
        int gui = class_310.method_1551().method_22683().method_4495();
        float s = poseScale(g) * Math.max(1, gui);
        // For example, pose scale 1 and GUI scale 2 give 0.5, so a hairline is 0.75 vanilla px.
        return s <= 0 ? 1.0f : 1.0f / s;
    }

    /** A ~1.5 device-px hairline, in vanilla pixels (resolution-independent edge). */
    public static float hairline(class_332 g) {
        return 1.5f * devicePx(g);
    }

    /**
     * Pushes a scissor rect in vanilla coordinates, transformed through the current pose and
     * intersected with any outer scissor. Recorded geometry is clipped to its bounding box against
     * this same stack at submit.
     */
    public static void pushScissor(class_332 g, float x, float y, float w, float h) {
        Matrix3x2f m = new Matrix3x2f(g.method_51448());
        Vector2f a = m.transformPosition(new Vector2f(x, y));
        Vector2f b = m.transformPosition(new Vector2f(x + w, y + h));
        int x1 = (int) Math.floor(Math.min(a.x, b.x));
        int y1 = (int) Math.floor(Math.min(a.y, b.y));
        int x2 = (int) Math.ceil(Math.max(a.x, b.x));
        int y2 = (int) Math.ceil(Math.max(a.y, b.y));
        class_8030 rect = new class_8030(x1, y1, x2 - x1, y2 - y1);
        // SCISSORS is one static stack shared by every call, so each pushScissor needs a matching
        // popScissor.
        class_8030 parent = SCISSORS.peek();
        if (parent != null) {
            rect = rect.method_49701(parent);
            // An empty overlap still pushes a zero-size rect. Nested content is then fully
            // clipped, and every pop still matches a push.
            if (rect == null) {
                rect = new class_8030(0, 0, 0, 0); // fully clipped
            }
        }
        SCISSORS.push(rect);
        g.method_44379((int) Math.floor(x), (int) Math.floor(y),
                (int) Math.ceil(x + w), (int) Math.ceil(y + h));
    }

    public static void popScissor(class_332 g) {
        // A pop on an empty stack does nothing and leaves the graphics state alone.
        if (!SCISSORS.isEmpty()) {
            SCISSORS.pop();
            g.method_44380();
        }
    }

    /** Replays the recorded quad vertices as a GUI render state. */
    private record QuadsState(float[] positions, int[] colors, class_8030 scissor, class_8030 bounds)
            implements class_11244 {
        @Override
        public void method_70917(class_4588 buffer) {
            // The vertex count comes from colors.length, so positions must hold exactly two floats
            // per color. The positions are already in pose-transformed space, so no transform is
            // applied here.
            for (int i = 0; i < colors.length; i++) {
                buffer.method_22912(positions[i * 2], positions[i * 2 + 1], 0.0f).method_39415(colors[i]);
            }
        }

        @Override
        public RenderPipeline comp_4055() {
            return class_10799.field_56879;
        }

        @Override
        public class_11231 comp_4056() {
            return class_11231.method_70899();
        }

        @Override
        public class_8030 comp_4069() {
            return scissor;
        }

        @Override
        public class_8030 comp_4274() {
            return bounds;
        }
    }

    /** Geometry builder that transforms vertices through the pose as they are added. */
    static final class Geometry {
        private final Matrix3x2f m;
        private float[] pos = new float[256];
        private int[] col = new int[128];
        private int count; // vertex count
        private float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        private float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        private final Vector2f scratch = new Vector2f();

        Geometry(class_332 g) {
            this.m = new Matrix3x2f(g.method_51448());
        }

        private void v(float x, float y, int color) {
            // pos holds two floats per vertex and col one int per vertex. Both start in that ratio
            // and double together, so checking pos alone keeps col large enough.
            if ((count * 2 + 2) > pos.length) {
                float[] p = new float[pos.length * 2];
                System.arraycopy(pos, 0, p, 0, count * 2);
                pos = p;
                int[] c = new int[col.length * 2];
                System.arraycopy(col, 0, c, 0, count);
                col = c;
            }
            scratch.set(x, y);
            m.transformPosition(scratch);
            pos[count * 2] = scratch.x;
            pos[count * 2 + 1] = scratch.y;
            col[count] = color;
            count++;
            // The bounds are tracked in transformed space, the same space as the scissor stack
            // they are clipped against.
            minX = Math.min(minX, scratch.x);
            minY = Math.min(minY, scratch.y);
            maxX = Math.max(maxX, scratch.x);
            maxY = Math.max(maxY, scratch.y);
        }

        /** Adds a convex quad, ordering its corners so every quad gets the same winding. */
        void quad(float x1, float y1, int c1, float x2, float y2, int c2,
                  float x3, float y3, int c3, float x4, float y4, int c4) {
            // The sign of the 2D cross product tells the winding of the corners as passed; a zero
            // from the first three corners falls back to the second triangle.
            float cross = (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
            if (cross == 0.0f) cross = (x3 - x1) * (y4 - y1) - (x4 - x1) * (y3 - y1);
            if (cross > 0) {
                // Positive winding: emit reversed.
                v(x4, y4, c4);
                v(x3, y3, c3);
                v(x2, y2, c2);
                v(x1, y1, c1);
            } else {
                v(x1, y1, c1);
                v(x2, y2, c2);
                v(x3, y3, c3);
                v(x4, y4, c4);
            }
        }

        /** Adds a triangle as a quad with a repeated last corner. */
        void tri(float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3) {
            // The repeated corner makes the second triangle degenerate, which keeps every shape at
            // four vertices per quad.
            quad(x1, y1, c1, x2, y2, c2, x3, y3, c3, x3, y3, c3);
        }

        void submit(class_332 g) {
            if (count == 0) return;
            // Flooring the minimum and ceiling the maximum keeps partly covered pixels inside. For
            // example, 10.3..20.2 gives x 10 and width 11.
            int bx = (int) Math.floor(minX), by = (int) Math.floor(minY);
            class_8030 bounds = new class_8030(bx, by,
                    (int) Math.ceil(maxX) - bx, (int) Math.ceil(maxY) - by);
            class_8030 scissor = SCISSORS.peek();
            if (scissor != null) {
                bounds = bounds.method_49701(scissor);
                if (bounds == null) return; // entirely clipped
            }
            // The copies are trimmed to exactly count vertices because the render state replays
            // every entry of its arrays. The larger growth buffers would add stale vertices.
            float[] p = new float[count * 2];
            System.arraycopy(pos, 0, p, 0, count * 2);
            int[] c = new int[count];
            System.arraycopy(col, 0, c, 0, count);
            ((GuiGraphicsAccessor) g).anvil$renderState().method_70919(new QuadsState(p, c, scissor, bounds));
        }
    }

    // ===================== perimeter + fills =====================

    /**
     * Builds a closed convex perimeter as points with outward normals, supporting per-corner radii
     * (TL, TR, BR, BL). Arcs are subdivided according to their size in device pixels.
     */
    private static float[] perimeter(class_332 g, float x, float y, float w, float h,
                                     float rTL, float rTR, float rBR, float rBL) {
        // Radii are scaled down together so the two arcs along any side never overlap. A zero radius
        // collapses its corner to one repeated point whose normals still sweep 90°, so the feather
        // fans around a sharp corner.
        float k = Math.min(1f, Math.min(
                Math.min(w / Math.max(1e-4f, rTL + rTR), w / Math.max(1e-4f, rBL + rBR)),
                Math.min(h / Math.max(1e-4f, rTL + rBL), h / Math.max(1e-4f, rTR + rBR))));
        rTL *= k;
        rTR *= k;
        rBR *= k;
        rBL *= k;
        float maxR = Math.max(Math.max(rTL, rTR), Math.max(rBR, rBL));
        // Segments per arc grow with the largest corner radius in device pixels, clamped to 4..28.
        float dpx = devicePx(g);
        // For example, maxR 10 at devicePx 0.5 is 20 device px, and ceil(20 × 0.6) = 12 segments
        // per arc.
        int segs = (int) Math.ceil((maxR / dpx) * 0.6f);
        segs = Math.max(4, Math.min(28, segs));

        // Corners run TL, BL, BR, TR with decreasing angles. In y-down space each arc runs
        // top→left, left→bottom, bottom→right and right→top, and the last point of one corner
        // meets the first of the next through a straight edge.
        float[] cornerR = {rTL, rBL, rBR, rTR};
        float[] cornerX = {x + rTL, x + rBL, x + w - rBR, x + w - rTR};
        float[] cornerY = {y + rTL, y + h - rBL, y + h - rBR, y + rTR};
        float[] startAng = {3f * (float) Math.PI / 2f, (float) Math.PI, (float) Math.PI / 2f, 2f * (float) Math.PI};

        // Each corner keeps both of its arc endpoints, so it has segs+1 points of four floats
        // each.
        float[] pts = new float[(segs + 1) * 4 * 4]; // x, y, outwardNx, outwardNy
        int n = 0;
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i <= segs; i++) {
                double a = startAng[c] - (Math.PI / 2.0) * i / segs;
                float nx = (float) Math.cos(a), ny = (float) Math.sin(a);
                pts[n++] = cornerX[c] + nx * cornerR[c];
                pts[n++] = cornerY[c] + ny * cornerR[c];
                pts[n++] = nx;
                pts[n++] = ny; // outward normal = (nx, ny) (corner center + r*n -> point)
            }
        }
        return pts;
    }

    private static int withAlpha(int argb, float a) {
        // This scales the existing alpha instead of replacing it. Alpha 0x80 with a = 0.5 gives
        // 0x40, and a is clamped to 0..1.
        int alpha = (int) (((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, a)));
        return (alpha << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Fills a convex perimeter with per-vertex color and an antialiased edge: a solid core fan plus
     * a feather band extended outward by one device pixel fading to zero alpha.
     */
    private static void fillShape(class_332 g, float[] pts, ColorAt col) {
        Geometry geo = new Geometry(g);
        float f = devicePx(g);
        int n = pts.length / 4;
        // The fan center is the mean of the perimeter points. That point lies inside any convex
        // shape, which is all the fan needs. n is never zero, since perimeter returns at least 20
        // points.
        float cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            cx += pts[i * 4];
            cy += pts[i * 4 + 1];
        }
        cx /= n;
        cy /= n;
        int cc = col.at(cx, cy);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float x0 = pts[i * 4], y0 = pts[i * 4 + 1], nx0 = pts[i * 4 + 2], ny0 = pts[i * 4 + 3];
            float x1 = pts[j * 4], y1 = pts[j * 4 + 1], nx1 = pts[j * 4 + 2], ny1 = pts[j * 4 + 3];
            int c0 = col.at(x0, y0), c1 = col.at(x1, y1);
            // core fan triangle to the center
            geo.quad(cx, cy, cc, x0, y0, c0, x1, y1, c1, cx, cy, cc);
            // feather band outward, fading to zero alpha
            geo.quad(x0, y0, c0, x0 + nx0 * f, y0 + ny0 * f, withAlpha(c0, 0f),
                    x1 + nx1 * f, y1 + ny1 * f, withAlpha(c1, 0f), x1, y1, c1);
        }
        geo.submit(g);
    }

    /** Draws layered rings outward from a convex perimeter, with alpha taken from the falloff curve. */
    private static void ringFalloff(class_332 g, float[] pts, int color, float wMax, int layers,
                                    float dirBias, FalloffCurve curve) {
        Geometry geo = new Geometry(g);
        int n = pts.length / 4;
        for (int l = 0; l < layers; l++) {
            // The 1.4 exponent packs layers close to the shape, where alpha changes fastest. With
            // 6 layers, the first ring ends at about 0.081 of wMax.
            float t0 = (float) Math.pow((float) l / layers, 1.4);
            float t1 = (float) Math.pow((float) (l + 1) / layers, 1.4);
            float r0 = wMax * t0, r1 = wMax * t1;
            float a0 = curve.alpha(t0), a1 = curve.alpha(t1);
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float x0 = pts[i * 4], y0 = pts[i * 4 + 1], nx0 = pts[i * 4 + 2], ny0 = pts[i * 4 + 3];
                float x1 = pts[j * 4], y1 = pts[j * 4 + 1], nx1 = pts[j * 4 + 2], ny1 = pts[j * 4 + 3];
                // directional bias: (1+ny)-style weighting toward/away from a direction (y-down)
                float b0 = Math.max(0f, 1f + ny0 * dirBias);
                float b1 = Math.max(0f, 1f + ny1 * dirBias);
                geo.quad(x0 + nx0 * r0, y0 + ny0 * r0, withAlpha(color, a0 * b0),
                        x0 + nx0 * r1, y0 + ny0 * r1, withAlpha(color, a1 * b0),
                        x1 + nx1 * r1, y1 + ny1 * r1, withAlpha(color, a1 * b1),
                        x1 + nx1 * r0, y1 + ny1 * r0, withAlpha(color, a0 * b1));
            }
        }
        geo.submit(g);
    }

    private interface FalloffCurve {
        float alpha(float t);
    }

    /** Per-location color sampler for gradient shapes. */
    public interface ColorAt {
        int at(float x, float y);
    }

    // ===================== public primitives =====================

    /** Axis-aligned solid rectangle. */
    public static void rect(class_332 g, float x, float y, float w, float h, int color) {
        Geometry geo = new Geometry(g);
        geo.quad(x, y, color, x, y + h, color, x + w, y + h, color, x + w, y, color);
        geo.submit(g);
    }

    /** Horizontal two-stop gradient rectangle. */
    public static void rectHGradient(class_332 g, float x, float y, float w, float h, int left, int right) {
        Geometry geo = new Geometry(g);
        geo.quad(x, y, left, x, y + h, left, x + w, y + h, right, x + w, y, right);
        geo.submit(g);
    }

    /** Filled rounded rectangle (AA by edge feather). */
    public static void roundedRect(class_332 g, float x, float y, float w, float h, float radius, int color) {
        float[] pts = perimeter(g, x, y, w, h, radius, radius, radius, radius);
        fillShape(g, pts, (px, py) -> color);
    }

    /** Rounded rectangle with independent corner radii. */
    public static void roundedRectPerCorner(class_332 g, float x, float y, float w, float h,
                                            float rTL, float rTR, float rBR, float rBL, int color) {
        float[] pts = perimeter(g, x, y, w, h, rTL, rTR, rBR, rBL);
        fillShape(g, pts, (px, py) -> color);
    }

    /** Rounded rectangle with a vertical two-stop gradient (top -> bottom). */
    public static void roundedRectVGradient(class_332 g, float x, float y, float w, float h, float radius,
                                            int top, int bottom) {
        float[] pts = perimeter(g, x, y, w, h, radius, radius, radius, radius);
        fillShape(g, pts, (px, py) -> lerpColor(top, bottom, h <= 0 ? 0f : (py - y) / h));
    }

    /** Rounded rectangle with a horizontal two-stop gradient (left -> right). */
    public static void roundedRectHGradient(class_332 g, float x, float y, float w, float h, float radius,
                                            int left, int right) {
        roundedRectHStops(g, x, y, w, h, radius, new float[]{0f, 1f}, new int[]{left, right});
    }

    /**
     * Rounded rectangle whose fill follows multiple linear horizontal stops (fractions ascending,
     * 0..1). Each rounded end is filled with one color sampled at its middle; the straight middle
     * section is drawn as gradient quads, one per stop interval.
     */
    public static void roundedRectHStops(class_332 g, float x, float y, float w, float h, float radius,
                                         float[] fracs, int[] colors) {
        // Each rounded end is r wide and filled with one color sampled halfway into it. With w 100
        // and r 10, the samples are at 0.05 and 0.95, and the middle spans 0.1..0.9.
        float r = Math.min(radius, Math.min(w, h) / 2f);
        if (w <= 0 || h <= 0) return;
        // Rounded ends, each a solid color sampled from the stops.
        roundedRectPerCorner(g, x, y, r, h, r, 0, 0, r,
                sampleStops(fracs, colors, (r * 0.5f) / w));
        roundedRectPerCorner(g, x + w - r, y, r, h, 0, r, r, 0,
                sampleStops(fracs, colors, 1f - (r * 0.5f) / w));
        // Gradient quads across the straight middle, clipped to [tA, tB], per stop interval.
        float tA = r / w, tB = 1f - r / w;
        Geometry geo = new Geometry(g);
        float prevT = 0f;
        int prevC = colors[0];
        // The loop runs one pass past the last stop, so the interval from the last fraction to 1
        // is drawn in the last color. The interval from 0 uses colors[0] at both ends. colors
        // needs at least fracs.length entries, and neither array may be empty.
        for (int i = 0; i <= fracs.length; i++) {
            float t1 = i < fracs.length ? fracs[i] : 1f;
            int c1 = i < fracs.length ? colors[i] : colors[colors.length - 1];
            float bs = Math.max(prevT, tA), be = Math.min(t1, tB);
            if (be > bs) {
                // The span floor avoids dividing by zero when two stops share a fraction.
                float span = Math.max(1e-4f, t1 - prevT);
                int ca = lerpColor(prevC, c1, (bs - prevT) / span);
                int cb = lerpColor(prevC, c1, (be - prevT) / span);
                float px0 = x + bs * w, px1 = x + be * w;
                geo.quad(px0, y, ca, px0, y + h, ca, px1, y + h, cb, px1, y, cb);
            }
            prevT = t1;
            prevC = c1;
        }
        geo.submit(g);
    }
    private static int sampleStops(float[] fracs, int[] colors, float t) {
        // A t before the first stop gets the first color, and a t past the last stop gets the last
        // color.
        if (t <= fracs[0]) return colors[0];
        for (int i = 0; i < fracs.length - 1; i++) {
            if (t <= fracs[i + 1]) {
                float span = Math.max(1e-4f, fracs[i + 1] - fracs[i]);
                return lerpColor(colors[i], colors[i + 1], (t - fracs[i]) / span);
            }
        }
        return colors[colors.length - 1];
    }

    /** Rounded rectangle with a filled center and a full perimeter border ring. */
    public static void roundedRectBorder(class_332 g, float x, float y, float w, float h, float radius,
                                         int borderColor, int fillColor) {
        float[] pts = perimeter(g, x, y, w, h, radius, radius, radius, radius);
        fillShape(g, pts, (px, py) -> fillColor);
        // The ring is drawn after the fill so it covers the fill's outer edge.
        borderRing(g, x, y, w, h, radius, borderColor);
    }

    /** A full-perimeter crisp+feathered border ring (the rounded-stroke building block). */
    public static void borderRing(class_332 g, float x, float y, float w, float h, float radius, int color) {
        float[] pts = perimeter(g, x, y, w, h, radius, radius, radius, radius);
        Geometry geo = new Geometry(g);
        float f = devicePx(g);
        float t = hairline(g); // ring width
        int tr = withAlpha(color, 0f);
        int n = pts.length / 4;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float x0 = pts[i * 4], y0 = pts[i * 4 + 1], nx0 = pts[i * 4 + 2], ny0 = pts[i * 4 + 3];
            float x1 = pts[j * 4], y1 = pts[j * 4 + 1], nx1 = pts[j * 4 + 2], ny1 = pts[j * 4 + 3];
            // three bands: solid body inside the edge, outward feather, inward feather
            geo.quad(x0 - nx0 * t, y0 - ny0 * t, color,
                    x0, y0, color, x1, y1, color,
                    x1 - nx1 * t, y1 - ny1 * t, color);
            geo.quad(x0, y0, color, x0 + nx0 * f, y0 + ny0 * f, tr,
                    x1 + nx1 * f, y1 + ny1 * f, tr, x1, y1, color);
            geo.quad(x0 - nx0 * (t + f), y0 - ny0 * (t + f), tr,
                    x0 - nx0 * t, y0 - ny0 * t, color,
                    x1 - nx1 * t, y1 - ny1 * t, color,
                    x1 - nx1 * (t + f), y1 - ny1 * (t + f), tr);
        }
        geo.submit(g);
    }

    /** A filled circle (AA). Center/radius in vanilla pixels. */
    public static void circle(class_332 g, float cx, float cy, float radius, int color) {
        // The radius equals half the side, so the four arcs meet into a full circle.
        roundedRect(g, cx - radius, cy - radius, radius * 2f, radius * 2f, radius, color);
    }

    /**
     * Drop shadow behind a rounded rect: layered rings fading outward over {@code spread}, weighted
     * toward the bottom according to {@code offsetY}.
     */
    public static void softShadow(class_332 g, float x, float y, float w, float h, float radius,
                                  float strength, float spread, float offsetY) {
        // The bias is capped at 0.7 so the top edge keeps at least 30% of the shadow. For example,
        // offsetY 4 with spread 16 gives 0.5.
        float biasY = Math.max(0f, Math.min(0.7f, offsetY / spread * 2f));
        float[] pts = perimeter(g, x, y, w, h, radius, radius, radius, radius);
        // Alpha equals strength at the shape edge and falls to zero at spread along (1 − t)^2.4.
        ringFalloff(g, pts, 0xFF000000, spread, 6, biasY, t -> strength * (float) Math.pow(Math.max(0f, 1f - t), 2.4));
    }

    /** Strokes a polyline with round joins, round caps (when open) and a feathered edge. */
    public static void strokePolyline(class_332 g, float[] xy, boolean closed, float thickness, int color) {
        int n = xy.length / 2;
        if (n < 2) return;
        Geometry geo = new Geometry(g);
        float f = devicePx(g);
        // Solid core with a feather band outward and inward; strokes thinner than the minimum
        // core fade via alpha instead.
        float coreHalf = thickness / 2f - f * 0.5f;
        // Below a thickness of 2f, the core is held one device pixel wide and the color's alpha is
        // scaled by thickness/(2f), never below 0.15. Thickness 0.5 with f 0.5 gives half alpha.
        if (coreHalf < f * 0.5f) {
            color = withAlpha(color, Math.max(0.15f, thickness / (f * 2f)));
            coreHalf = f * 0.5f;
        }
        int tr = withAlpha(color, 0f);
        // Solid core quads per segment.
        int segs = closed ? n : n - 1;
        for (int i = 0; i < segs; i++) {
            int j = (i + 1) % n;
            float ax = xy[i * 2], ay = xy[i * 2 + 1], bx = xy[j * 2], by = xy[j * 2 + 1];
            float dx = bx - ax, dy = by - ay;
            float len = (float) Math.hypot(dx, dy);
            // A zero-length segment has no direction, so it is skipped rather than dividing by
            // zero.
            if (len < 1e-4f) continue;
            float nx = -dy / len, ny = dx / len;
            geo.quad(ax + nx * coreHalf, ay + ny * coreHalf, color, bx + nx * coreHalf, by + ny * coreHalf, color,
                    bx - nx * coreHalf, by - ny * coreHalf, color, ax - nx * coreHalf, ay - ny * coreHalf, color);
            // outside feather (zero alpha) and inside feather (zero alpha)
            geo.quad(ax + nx * coreHalf, ay + ny * coreHalf, color, bx + nx * coreHalf, by + ny * coreHalf, color,
                    bx + nx * (coreHalf + f), by + ny * (coreHalf + f), tr, ax + nx * (coreHalf + f), ay + ny * (coreHalf + f), tr);
            geo.quad(ax - nx * coreHalf, ay - ny * coreHalf, color, bx - nx * coreHalf, by - ny * coreHalf, color,
                    bx - nx * (coreHalf + f), by - ny * (coreHalf + f), tr, ax - nx * (coreHalf + f), ay - ny * (coreHalf + f), tr);
        }
        // Round joins as fans.
        int joinStart = closed ? 0 : 1, joinEnd = closed ? n : n - 1;
        for (int v = joinStart; v < joinEnd; v++) {
            int prev = (v - 1 + n) % n, nxt = (v + 1) % n;
            float px = xy[v * 2], py = xy[v * 2 + 1];
            double angIn = Math.atan2(py - xy[prev * 2 + 1], px - xy[prev * 2]);
            double angOut = Math.atan2(xy[nxt * 2 + 1] - py, xy[nxt * 2] - px);
            joinFan(geo, px, py, angIn, angOut, coreHalf, f, color, tr);
        }
        if (!closed) {
            // Round caps: half-disks beyond each endpoint.
            double angStart = Math.atan2(xy[3] - xy[1], xy[2] - xy[0]);
            double angEnd = Math.atan2(xy[(n - 1) * 2 + 1] - xy[(n - 2) * 2 + 1], xy[(n - 1) * 2] - xy[(n - 2) * 2]);
            capFan(geo, xy[0], xy[1], angStart + Math.PI, coreHalf, f, color, tr);
            capFan(geo, xy[(n - 1) * 2], xy[(n - 1) * 2 + 1], angEnd, coreHalf, f, color, tr);
        }
        geo.submit(g);
    }

    private static void joinFan(Geometry geo, float cx, float cy, double angIn, double angOut,
                                float coreHalf, float f, int color, int tr) {
        // d is the turn angle wrapped into (-π, π]. Nearly straight vertices, under 1e-3 rad, need
        // no fan because the segment quads already meet.
        double d = angOut - angIn;
        while (d <= -Math.PI) d += 2 * Math.PI;
        while (d > Math.PI) d -= 2 * Math.PI;
        if (Math.abs(d) < 1e-3) return;
        // The fan goes on the side away from the turn, where the offset segment quads leave a
        // wedge-shaped gap.
        double offset = d > 0 ? -Math.PI / 2 : Math.PI / 2; // outward side
        double aStart = angIn + offset, aEnd = angOut + offset;
        double sweep = aEnd - aStart;
        while (sweep <= -Math.PI) sweep += 2 * Math.PI;
        while (sweep > Math.PI) sweep -= 2 * Math.PI;
        // Each slice spans at most 0.5 rad, with at least 2 slices. A 90° turn gives ceil(1.571 /
        // 0.5) = 4 slices.
        int fan = Math.max(2, (int) Math.ceil(Math.abs(sweep) / 0.5));
        for (int k = 0; k < fan; k++) {
            double a0 = aStart + sweep * k / fan, a1 = aStart + sweep * (k + 1) / fan;
            float x0 = cx + (float) Math.cos(a0) * coreHalf, y0 = cy + (float) Math.sin(a0) * coreHalf;
            float x1 = cx + (float) Math.cos(a1) * coreHalf, y1 = cy + (float) Math.sin(a1) * coreHalf;
            geo.tri(cx, cy, color, x0, y0, color, x1, y1, color);
            geo.quad(x0, y0, color, x1, y1, color,
                    cx + (float) Math.cos(a1) * (coreHalf + f), cy + (float) Math.sin(a1) * (coreHalf + f), tr,
                    cx + (float) Math.cos(a0) * (coreHalf + f), cy + (float) Math.sin(a0) * (coreHalf + f), tr);
        }
    }

    private static void capFan(Geometry geo, float ex, float ey, double dir, float coreHalf, float f, int color, int tr) {
        // The half-disk sweeps π from one side of the direction to the other, in six 30° slices.
        double aStart = dir - Math.PI / 2;
        int fan = 6;
        for (int k = 0; k < fan; k++) {
            double a0 = aStart + Math.PI * k / fan, a1 = aStart + Math.PI * (k + 1) / fan;
            float x0 = ex + (float) Math.cos(a0) * coreHalf, y0 = ey + (float) Math.sin(a0) * coreHalf;
            float x1 = ex + (float) Math.cos(a1) * coreHalf, y1 = ey + (float) Math.sin(a1) * coreHalf;
            geo.tri(ex, ey, color, x0, y0, color, x1, y1, color);
            geo.quad(x0, y0, color, x1, y1, color,
                    ex + (float) Math.cos(a1) * (coreHalf + f), ey + (float) Math.sin(a1) * (coreHalf + f), tr,
                    ex + (float) Math.cos(a0) * (coreHalf + f), ey + (float) Math.sin(a0) * (coreHalf + f), tr);
        }
    }

    /** A flat filled triangle. */
    public static void fillTri(class_332 g, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        Geometry geo = new Geometry(g);
        geo.tri(x1, y1, color, x2, y2, color, x3, y3, color);
        geo.submit(g);
    }

    /** A flat filled convex quad with explicit corners (clockwise or counter-clockwise). */
    public static void fillQuad(class_332 g, float x1, float y1, float x2, float y2, float x3, float y3,
                                float x4, float y4, int color) {
        Geometry geo = new Geometry(g);
        geo.quad(x1, y1, color, x2, y2, color, x3, y3, color, x4, y4, color);
        geo.submit(g);
    }

    // ===================== text =====================

    /** Integer GUI scale, at least 1. */
    private static int fontGuiScale() {
        return Math.max(1, class_310.method_1551().method_22683().method_4495());
    }

    /** Total vanilla-px to physical-px factor of the current pose, at least 0.1. */
    private static float physicalScale(class_332 g) {
        // The 0.1 floor keeps the division in textWidth finite.
        return Math.max(0.1f, poseScale(g) * fontGuiScale());
    }

    /**
     * Draws text with (x, y) at the top-left of its line. The glyphs are rasterized at physical
     * resolution and drawn at 1/guiScale with the baseline snapped to a physical pixel row.
     */
    public static void text(class_332 g, Face face, String s, float x, float y, int color) {
        if (s == null || s.isEmpty()) return;
        int gs = fontGuiScale();
        // The raster size is at least 4 physical px. For example, size 9 at physical scale 2 gives
        // 18.
        int pxPhys = Math.max(4, Math.round(face.size * physicalScale(g)));
        TextRaster.Entry e = TextRaster.get(face, pxPhys, s);
        // Snap the baseline to a physical pixel row.
        Matrix3x2f m = new Matrix3x2f(g.method_51448());
        // The baseline sits 0.875·size below the line top. The raster's baseline row is then
        // placed on the rounded physical row, and x is set one physical pixel left of its rounded
        // column.
        Vector2f ink = m.transformPosition(new Vector2f(x, y + face.size * 0.875f));
        float inkX = (Math.round(ink.x * gs) - 1.0f) / gs;
        float inkY = (Math.round(ink.y * gs) - e.baseline) / gs;
        g.method_51448().pushMatrix();
        // translation() replaces the pose instead of composing with it. The ink point was already
        // pushed through the pose above, so the texture lands 1:1 on physical pixels at 1/gs
        // scale. The push/pop pair restores the original pose afterwards.
        g.method_51448().translation(inkX, inkY);
        g.method_51448().scale(1f / gs, 1f / gs);
        g.method_25291(class_10799.field_56883, e.id, 0, 0, 0f, 0f,
                e.texW, e.texH, e.texW, e.texH, color);
        g.method_51448().popMatrix();
    }

    /** Advance width of the text, in vanilla pixels. */
    public static float textWidth(class_332 g, Face face, String s) {
        if (s == null || s.isEmpty()) return 0f;
        float ps = physicalScale(g);
        int pxPhys = Math.max(4, Math.round(face.size * ps));
        // For example, an advance of 60 physical px at scale 2 is 30 vanilla px.
        return TextRaster.advance(face, pxPhys, s) / ps;
    }

    /** Truncates {@code s} with an ellipsis so it fits {@code maxWidth} vanilla pixels. */
    public static String trim(class_332 g, Face face, String s, float maxWidth) {
        if (textWidth(g, face, s) <= maxWidth) return s;
        String ell = "…";
        // Each candidate prefix is measured as a whole. If not even one character fits, the result
        // is the ellipsis alone.
        float avail = maxWidth - textWidth(g, face, ell);
        StringBuilder out = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (textWidth(g, face, out.toString() + ch) > avail) break;
            out.append(ch);
        }
        return out + ell;
    }

    // ===================== color helpers =====================

    /** Linear per-channel interpolation between two ARGB colors. */
    public static int lerpColor(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // The unsigned shift already yields 0..255 for alpha, so no mask is needed. Every channel
        // truncates toward zero.
        int aa = (int) ((a >>> 24) + (((b >>> 24) - (a >>> 24)) * t));
        int ra = (int) (((a >>> 16) & 0xFF) + ((((b >>> 16) & 0xFF) - ((a >>> 16) & 0xFF)) * t));
        int ga = (int) (((a >>> 8) & 0xFF) + ((((b >>> 8) & 0xFF) - ((a >>> 8) & 0xFF)) * t));
        int ba = (int) ((a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * t));
        return (aa << 24) | (ra << 16) | (ga << 8) | ba;
    }

    /** White with a 0..1 alpha. */
    public static int white(float alpha) {
        return withAlpha(0xFFFFFFFF, alpha);
    }

    /** Sets the alpha of an RGB color from a 0..1 value. */
    public static int alpha(int argb, float a) {
        // Alpha is forced to 0xFF first, so the result's alpha is 255·a whatever the input alpha
        // was.
        return withAlpha(0xFF000000 | (argb & 0xFFFFFF), a);
    }
}
