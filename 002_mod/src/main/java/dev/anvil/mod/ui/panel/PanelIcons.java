/*
 * Draws the panel's vector icons from Render2D primitives: stroked polylines, filled triangles and
 * quads, circles, rounded rects and text. Each method takes its top-left corner, except refresh,
 * which takes a centre. Coordinates are offsets from that corner in panel units. Most icons fit a
 * 16-unit box. layers, terminal, squareFunction, layoutGrid and users use about 26 units, and
 * anvil uses a 24-by-22 grid scaled by s. Circles are built as closed polylines of points sampled
 * with cos and sin.
 */
package dev.anvil.mod.ui.panel;

import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;

import net.minecraft.class_332;

public final class PanelIcons {
    private PanelIcons() {}

    /**
     * Four outlined slabs stacked top to bottom: face 20x5 at y 0, waist 14x3 at y 7, neck 6x6 at
     * y 10, base 16x5 at y 17. Every value is multiplied by s, so with s=2 the face spans x+4 to
     * x+44. sw is the stroke width and is not scaled.
     */
    public static void anvil(class_332 g, float x, float y, float s, float sw, int color) {
        strokeRect(g, x + 2 * s, y, 20 * s, 5 * s, sw, color);
        strokeRect(g, x + 5 * s, y + 7 * s, 14 * s, 3 * s, sw, color);
        strokeRect(g, x + 9 * s, y + 10 * s, 6 * s, 6 * s, sw, color);
        strokeRect(g, x + 4 * s, y + 17 * s, 16 * s, 5 * s, sw, color);
    }

    /**
     * A closed polyline through the four corners, starting at the top-left and going clockwise.
     */
    private static void strokeRect(class_332 g, float x, float y, float w, float h, float sw, int color) {
        Render2D.strokePolyline(g, new float[] {x, y, x + w, y, x + w, y + h, x, y + h}, true, sw, color);
    }

    /**
     * The open tray runs from y 11 down to 15. The down arrow's shaft spans y 1 to 8, with its
     * head tipping at 9.5 toward the tray. The up arrow's shaft spans 3 to 10, with its head
     * tipping at 2.5.
     */
    public static void trayArrow(class_332 g, float x, float y, boolean down, int color) {
        Render2D.strokePolyline(g, new float[] {
                x + 1, y + 11, x + 1, y + 15, x + 15, y + 15, x + 15, y + 11
        }, false, 2f, color);
        if (down) {
            Render2D.strokePolyline(g, new float[] {x + 8, y + 1, x + 8, y + 8}, false, 2f, color);
            Render2D.strokePolyline(g, new float[] {x + 4.5f, y + 5.5f, x + 8, y + 9.5f, x + 11.5f, y + 5.5f}, false, 2f, color);
        } else {
            Render2D.strokePolyline(g, new float[] {x + 8, y + 3, x + 8, y + 10}, false, 2f, color);
            Render2D.strokePolyline(g, new float[] {x + 4.5f, y + 6.5f, x + 8, y + 2.5f, x + 11.5f, y + 6.5f}, false, 2f, color);
        }
    }

    public static void magnifier(class_332 g, float x, float y, int color) {
        // With r 5 centred at 6.5, the ring spans from 1.5 to 11.5.
        float cx = x + 6.5f, cy = y + 6.5f, r = 5f;
        int segs = 20;
        float[] ring = new float[segs * 2];
        for (int i = 0; i < segs; i++) {
            double ang = Math.PI * 2 * i / segs;
            ring[i * 2] = cx + (float) Math.cos(ang) * r;
            ring[i * 2 + 1] = cy + (float) Math.sin(ang) * r;
        }
        Render2D.strokePolyline(g, ring, true, 1.8f, color);
        // The handle runs along the 45° diagonal. 0.72r on each axis is about 1.02r from the
        // centre, so the handle starts just outside the ring and ends near 2.26r.
        Render2D.strokePolyline(g, new float[] {
                cx + r * 0.72f, cy + r * 0.72f, cx + r * 1.6f, cy + r * 1.6f
        }, false, 1.8f, color);
    }

    public static void folder(class_332 g, float x, float y, int color) {
        Render2D.roundedRectPerCorner(g, x, y, 8.36f, 5.1f, 2f, 3f, 0, 0, color);
        // The body begins 3.9 below the top and the tab is 5.1 tall, so the tab overlaps the body
        // by 1.2 units and the two read as one shape.
        Render2D.roundedRectPerCorner(g, x, y + 3.9f, 19f, 11.1f, 1f, 3f, 3f, 3f, color);
    }

    public static void pennant(class_332 g, float x, float y, int color) {
        float w = 10f;
        float h = 13f;
        // 0.82 × 13 = 10.66. The centre bottom rises above the outer bottom corners at 13, which
        // cuts a V notch into the base.
        float notch = h * 0.82f;
        Render2D.fillQuad(g, x, y, x + w / 2f, y, x + w / 2f, y + notch, x, y + h, color);
        Render2D.fillQuad(g, x + w / 2f, y, x + w, y, x + w, y + h, x + w / 2f, y + notch, color);
    }

    public static void triangleDown(class_332 g, float x, float y, int color) {
        // 8 units wide, with the tip pointing down at (4, 7). triangleRight is the same shape
        // turned, tipping at (7, 4).
        Render2D.fillTri(g, x, y + 1.5f, x + 8, y + 1.5f, x + 4, y + 7, color);
    }

    public static void triangleRight(class_332 g, float x, float y, int color) {
        Render2D.fillTri(g, x + 1.5f, y, x + 7, y + 4, x + 1.5f, y + 8, color);
    }

    public static void chevronDown(class_332 g, float x, float y, int color) {
        Render2D.strokePolyline(g, new float[] {x, y, x + 3.5f, y + 3.5f, x + 7, y}, false, 1.6f, color);
    }

    public static void gear(class_332 g, float x, float y, int color) {
        // 16 ring points of radius 4 form the hub outline around a filled dot of radius 1.4.
        float cx = x + 8f, cy = y + 8f, r = 4f;
        int ring = 16;
        float[] pts = new float[ring * 2];
        for (int i = 0; i < ring; i++) {
            double a = Math.PI * 2 * i / ring;
            pts[i * 2] = cx + (float) Math.cos(a) * r;
            pts[i * 2 + 1] = cy + (float) Math.sin(a) * r;
        }
        Render2D.strokePolyline(g, pts, true, 1.6f, color);
        for (int i = 0; i < 8; i++) {
            // Eight teeth, rotated 22.5° off the axes. Each runs radially from r+0.8 to r+2.6, so
            // its outer end is 6.6 from the centre and stays inside the 16-unit box.
            double a = Math.PI * 2 * i / 8 + Math.PI / 8;
            float ix = cx + (float) Math.cos(a) * (r + 0.8f), iy = cy + (float) Math.sin(a) * (r + 0.8f);
            float ox = cx + (float) Math.cos(a) * (r + 2.6f), oy = cy + (float) Math.sin(a) * (r + 2.6f);
            Render2D.strokePolyline(g, new float[] {ix, iy, ox, oy}, false, 1.7f, color);
        }
        Render2D.circle(g, cx, cy, 1.4f, color);
    }

    public static void updown(class_332 g, float x, float y, int color) {
        // The left arrow points up and the right one points down. Each shaft ends where its head's
        // tip lies.
        Render2D.strokePolyline(g, new float[] {x + 5, y + 13.5f, x + 5, y + 3.5f}, false, 1.7f, color);
        Render2D.strokePolyline(g, new float[] {x + 2.2f, y + 6.4f, x + 5, y + 3, x + 7.8f, y + 6.4f}, false, 1.7f, color);
        Render2D.strokePolyline(g, new float[] {x + 11, y + 2.5f, x + 11, y + 12.5f}, false, 1.7f, color);
        Render2D.strokePolyline(g, new float[] {x + 8.2f, y + 9.6f, x + 11, y + 13, x + 13.8f, y + 9.6f}, false, 1.7f, color);
    }

    public static void house(class_332 g, float x, float y, int color) {
        // The roof apex is at (8, 2). The walls below are left open at the top, so the roof line
        // closes the outline.
        Render2D.strokePolyline(g, new float[] {x + 2, y + 7.5f, x + 8, y + 2, x + 14, y + 7.5f}, false, 1.7f, color);
        Render2D.strokePolyline(g, new float[] {
                x + 3.6f, y + 7.5f, x + 3.6f, y + 14, x + 12.4f, y + 14, x + 12.4f, y + 7.5f
        }, false, 1.7f, color);
    }

    public static void menuLines(class_332 g, float x, float y, int color) {
        for (int i = 0; i < 3; i++) {
            // Lines at y+4, y+8 and y+12.
            float ly = y + 4 + i * 4;
            Render2D.strokePolyline(g, new float[] {x + 2, ly, x + 14, ly}, false, 1.7f, color);
        }
    }

    public static void keycap(class_332 g, float x, float y, int color) {
        // A 12 by 8.5 outline, with three dots 3 apart at y+7 and a space bar at y+9.8.
        Render2D.strokePolyline(g, new float[] {
            x + 2, y + 4, x + 14, y + 4, x + 14, y + 12.5f, x + 2, y + 12.5f
        }, true, 1.6f, color);
        Render2D.strokePolyline(g, new float[] {x + 5, y + 9.8f, x + 11, y + 9.8f}, false, 1.6f, color);
        Render2D.circle(g, x + 5, y + 7, 0.9f, color);
        Render2D.circle(g, x + 8, y + 7, 0.9f, color);
        Render2D.circle(g, x + 11, y + 7, 0.9f, color);
    }

    public static void pencil(class_332 g, float x, float y, int color) {
        Render2D.strokePolyline(g, new float[] {x + 3, y + 13, x + 11.5f, y + 4.5f}, false, 1.8f, color);
        Render2D.strokePolyline(g, new float[] {x + 12.6f, y + 3.4f, x + 13.6f, y + 4.4f}, false, 1.8f, color);
        Render2D.fillTri(g, x + 2.2f, y + 14.6f, x + 3.2f, y + 11.9f, x + 5, y + 13.7f, color);
    }

    public static void info(class_332 g, float x, float y, int color) {
        // An 18-point ring of radius 6.2. Below it, the dot sits 3 above the centre and the stem
        // runs from 0.6 above to 3.6 below.
        float cx = x + 8f, cy = y + 8f, r = 6.2f;
        int segs = 18;
        float[] ring = new float[segs * 2];
        for (int i = 0; i < segs; i++) {
            double ang = Math.PI * 2 * i / segs;
            ring[i * 2] = cx + (float) Math.cos(ang) * r;
            ring[i * 2 + 1] = cy + (float) Math.sin(ang) * r;
        }
        Render2D.strokePolyline(g, ring, true, 1.5f, color);
        Render2D.circle(g, cx, cy - 3f, 1.1f, color);
        Render2D.strokePolyline(g, new float[] {cx, cy - 0.6f, cx, cy + 3.6f}, false, 1.7f, color);
    }

    public static void layers(class_332 g, float x, float y, int color) {
        // A closed diamond as the top sheet, then two open chevrons 6 units apart as the lower
        // sheets.
        Render2D.strokePolyline(g, new float[] {
                x + 13, y + 1, x + 24, y + 6.5f, x + 13, y + 12, x + 2, y + 6.5f
        }, true, 2f, color);
        Render2D.strokePolyline(g, new float[] {
                x + 2, y + 13, x + 13, y + 18.5f, x + 24, y + 13
        }, false, 2f, color);
        Render2D.strokePolyline(g, new float[] {
                x + 2, y + 19, x + 13, y + 24.5f, x + 24, y + 19
        }, false, 2f, color);
    }

    public static void terminal(class_332 g, float x, float y, int color) {
        Render2D.strokePolyline(g, new float[] {x + 5, y + 7, x + 12, y + 13, x + 5, y + 19}, false, 2f, color);
        // A caret with its point at (12, 13), followed by an 8 by 2 bar as the cursor.
        Render2D.rect(g, x + 14f, y + 17.5f, 8, 2f, color);
    }

    public static void squareFunction(class_332 g, float x, float y, int color) {
        strokeRect(g, x + 1, y + 1, 24, 24, 2f, color);
        // Centres "fx" on x+13, the middle of the 24-unit square at x+1, by subtracting half its
        // measured width. centerY does the same over the 24-unit height.
        Render2D.text(g, Face.MONO_13, "fx", x + 13 - Render2D.textWidth(g, Face.MONO_13, "fx") / 2f,
                Face.MONO_13.centerY(y + 1, 24), color);
    }

    public static void layoutGrid(class_332 g, float x, float y, int color) {
        // Four 9.5 squares with a 3-unit gap between them: the first ends at 11.5 and the next
        // starts at 14.5.
        strokeRect(g, x + 2, y + 2, 9.5f, 9.5f, 2f, color);
        strokeRect(g, x + 14.5f, y + 2, 9.5f, 9.5f, 2f, color);
        strokeRect(g, x + 2, y + 14.5f, 9.5f, 9.5f, 2f, color);
        strokeRect(g, x + 14.5f, y + 14.5f, 9.5f, 9.5f, 2f, color);
    }

    public static void users(class_332 g, float x, float y, int color) {
        // The back figure is drawn first. The front figure's body spans x 2 to 16 and the back
        // body starts at 14, so the front figure paints over that overlap.
        Render2D.circle(g, x + 18.5f, y + 9f, 3.5f, color);
        Render2D.roundedRect(g, x + 14f, y + 15.5f, 10f, 8.5f, 3.5f, color);

        Render2D.circle(g, x + 9f, y + 7.5f, 4.5f, color);
        Render2D.roundedRect(g, x + 2f, y + 14.5f, 14f, 10f, 4.5f, color);
    }

    /**
     * rotation and span are in turns, since both are multiplied by 2π. The arc covers 0.84 turn
     * (about 302°) starting 0.08 turn behind rotation, using 13 points for 12 segments. Example:
     * rotation 0.25 draws from 0.17 to 1.01 turns.
     */
    public static void refresh(class_332 g, float cx, float cy, float r, float rotation, int color) {
        int segs = 12;
        float start = rotation - 0.08f;
        float span = 0.84f;
        float[] arc = new float[(segs + 1) * 2];
        for (int i = 0; i <= segs; i++) {
            double a = Math.PI * 2 * (start + span * i / segs);
            arc[i * 2] = cx + (float) Math.cos(a) * r;
            arc[i * 2 + 1] = cy + (float) Math.sin(a) * r;
        }
        Render2D.strokePolyline(g, arc, false, 2.2f, color);

        double ha = Math.PI * 2 * start;
        float hx = cx + (float) Math.cos(ha) * r;
        float hy = cy + (float) Math.sin(ha) * r;
        // The arrowhead sits at the arc's starting point, at angle start.
        Render2D.fillTri(g, hx - 3.4f, hy - 1.2f, hx + 3, hy - 2f, hx - 0.4f, hy + 4.4f, color);
    }
}
