package dev.anvil.mod.ui.progress;

import dev.anvil.mod.ui.render.AnimatedFloat;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The floating progress card: rounded dark body, hammer tile, title and file name, a whole-job bar, a detail line and (while running) a cancel button.
 *
 * <p>Input coordinates are native GUI-px (mouse events / screen size); drawing happens inside a {@code scale(s)} normalized to a 1080-unit height. {@link #cancelHit} tests in native space against the rect {@link #render} published.
 */
public final class ProgressCard {

    // Ink palette; only the state colors (green/red) carry hue.
    private static final int BG = 0xEB16171B;
    private static final int GREEN_STATUS = 0xFF72CF8E, GREEN_BAR = 0xFF5EBC7B;
    private static final int RED_STATUS = 0xFFF2716A, RED_BAR = 0xFFC65954, RED_HOVER = 0xD9BD413F;
    private static final int GRAY = 0xFF8F9299, DIVIDER = 0xFF4B4E56;

    /**
     * Fixed card height (rows lay out inside it whether or not one of them -- the file name -- is present), in backplate units.
     */
    private static final float CARD_H = 69f;

    private static final AnimatedFloat shownFrac = new AnimatedFloat(0, 14);
    private static final AnimatedFloat cancelHover = new AnimatedFloat(0, 18);
    private static int seenSerial = -1;

    /**
     * {x,y,w,h} of the cancel button in native GUI-px from the last render, or null when not cancellable.
     */
    private static float[] cancelRectGui;

    private ProgressCard() {
    }

    /**
     * True when the native click point lands on the cancel button (last-rendered rect only, so it never blocks vanilla input when there's no button).
     */
    public static boolean cancelHit(double guiX, double guiY) {
        float[] r = cancelRectGui;
        return r != null && TransferProgress.active() && TransferProgress.shouldRender()
                && guiX >= r[0] && guiX <= r[0] + r[2] && guiY >= r[1] && guiY <= r[1] + r[3];
    }

    public static void render(class_332 g, double mouseGuiX, double mouseGuiY, boolean allowHover) {
        class_1041 win = class_310.method_1551().method_22683();
        float guiW = win.method_4486(), guiH = win.method_4502();
        // Scale that maps 1080 card units onto the screen height: guiH 540 gives s = 0.5, so the
        // 69-unit card draws 34.5 GUI px tall.
        float s = guiH / 1080f;

        // A new serial means a new job; without the reset the bar would start where the previous
        // job's bar ended.
        if (TransferProgress.serial() != seenSerial) {
            seenSerial = TransferProgress.serial();
            shownFrac.snap(0); // new transfer glides up from 0, never inherits the last one
        }
        // Taking the max with the current value keeps the shown fraction from moving backwards
        // within one job, even when growTotal lowers the real fraction.
        float frac = shownFrac.approach(Math.max(shownFrac.value(), TransferProgress.fraction()));

        // Screen width in card units: guiW 960 at s = 0.5 gives W = 1920, so w = 560 and x = 680.
        float W = guiW / s;
        // On narrow screens the card shrinks to leave 20 units on each side.
        float w = Math.min(560, W - 40), h = CARD_H;
        float x = (W - w) / 2f, y = 16f;
        TransferProgress.State st = TransferProgress.state();
        int bar = switch (st) {
            case SUCCESS -> GREEN_BAR;
            case FAILED, CANCELLED -> RED_BAR;
            default -> 0xFFE7E8EA;
        };
        int status = switch (st) {
            case SUCCESS -> GREEN_STATUS;
            case FAILED, CANCELLED -> RED_STATUS;
            default -> GRAY;
        };

        g.method_51448().pushMatrix();
        g.method_51448().scale(s, s);
        // All corners rounded.
        Render2D.softShadow(g, x, y, w, h, 12, 0.5f, 30, 10);
        Render2D.roundedRectBorder(g, x, y, w, h, 12, Render2D.white(0.10f), BG);

        // Hammer tile: fixed 26x26 at the card's left (same y for every state), hammer inside.
        float tx = x + 14, ty = y + 21.5f;
        Render2D.roundedRectBorder(g, tx, ty, 26, 26, 7, Render2D.white(0.12f), 0xFF111214);
        float hx = tx + 5, hy = ty + 5.5f;
        strokeBox(g, hx + 1, hy, 14, 3, true); // hammer head
        strokeBox(g, hx + 3, hy + 4, 10, 2.5f, false);
        strokeBox(g, hx + 6, hy + 6, 4, 5, false); // handle
        strokeBox(g, hx + 2, hy + 11, 12, 3, true); // anvil base

        float right = x + w - 12, cancelW = 28, cancelX = right - cancelW;
        boolean cancellable = st == TransferProgress.State.RUNNING;
        // Content stops 14 units short of the cancel button while running, or of the right padding
        // otherwise.
        float contentRight = (cancellable ? cancelX : right) - 14;
        float contentX = tx + 26 + 14;

        // Row 1: title . filename .. percent.
        float r1h = 16, r1y = y + 10;
        String title = TransferProgress.title();
        Render2D.text(g, Face.SANS_SB_13, title, contentX, Face.SANS_SB_13.centerY(r1y, r1h), 0xFFF2F3F5);
        // Computed from the eased frac, so the percent and the bar always agree.
        String pct = Math.round(frac * 100) + "%";
        float pw = Render2D.textWidth(g, Face.MONO_SB_12, pct);
        Render2D.text(g, Face.MONO_SB_12, pct, contentRight - pw, Face.MONO_SB_12.centerY(r1y, r1h), 0xFFE7E8EA);
        String file = TransferProgress.fileName();
        if (!file.isEmpty()) {
            float fx = contentX + Render2D.textWidth(g, Face.SANS_SB_13, title) + 8;
            // The file name fills only the gap between the title and the percent, keeping 10 units
            // clear of the percent, and is trimmed to fit.
            String shown = Render2D.trim(g, Face.MONO_12, file, contentRight - pw - 10 - fx);
            Render2D.text(g, Face.MONO_12, shown, fx, Face.MONO_12.centerY(r1y, r1h), GRAY);
        }

        // Progress bar: track, plus a fill at least 6 units wide once anything is done.
        float by = r1y + r1h + 6, bw = contentRight - contentX, bh = 6;
        Render2D.roundedRect(g, contentX, by, bw, bh, 3, Render2D.white(0.10f));
        // Any progress above zero draws at least 6 units, the full width of the radius-3 rounded
        // ends. frac 0.001 on a 400-unit bar would be 0.4, so it draws 6.
        float fillW = frac <= 0 ? 0 : Math.max(6, bw * Math.min(1f, frac));
        if (fillW > 0) Render2D.roundedRect(g, contentX, by, fillW, bh, 3, bar);

        // Row 2 (gray): step count | ETA, status right-aligned. Items-mode swaps the step count for the live n/m item count and drops the ETA.
        float r2y = by + bh + 6, r2h = 15;
        float tx2 = contentX;
        boolean counted = TransferProgress.countMode();
        String mid = counted
                ? TransferProgress.itemsDone() + " / " + TransferProgress.itemsTotal() + " " + TransferProgress.itemLabel()
                : TransferProgress.stepsDone() + " / " + TransferProgress.stepsTotal() + " steps";
        Render2D.text(g, Face.MONO_11_5, mid, tx2, Face.MONO_11_5.centerY(r2y, r2h), GRAY);
        tx2 += Render2D.textWidth(g, Face.MONO_11_5, mid) + 10;
        if (!counted) {
            Render2D.text(g, Face.MONO_11_5, "|", tx2, Face.MONO_11_5.centerY(r2y, r2h), DIVIDER);
            tx2 += Render2D.textWidth(g, Face.MONO_11_5, "|") + 10;
            String eta = timeLeft(st);
            Render2D.text(g, Face.MONO_11_5, eta, tx2, Face.MONO_11_5.centerY(r2y, r2h), GRAY);
            tx2 += Render2D.textWidth(g, Face.MONO_11_5, eta) + 10;
        }
        // Right-aligned status (plus an optional gray "| Nms ping" segment when measurable and the row has room).
        String statusText = TransferProgress.statusText();
        float sw = Render2D.textWidth(g, Face.MONO_11_5, statusText);
        float statusX = contentRight - sw;
        int ping = currentPingMs();
        if (ping >= 0) {
            String pingText = ping + "ms ping";
            float pw2 = Render2D.textWidth(g, Face.MONO_11_5, pingText);
            float sepW = Render2D.textWidth(g, Face.MONO_11_5, "|");
            // The ping segment appears only if it fits with a 10-unit gap before the status.
            // Otherwise it is left out, and the status is never moved.
            if (tx2 + sepW + 10 + pw2 < statusX - 10) {
                Render2D.text(g, Face.MONO_11_5, "|", tx2, Face.MONO_11_5.centerY(r2y, r2h), DIVIDER);
                tx2 += sepW + 10;
                Render2D.text(g, Face.MONO_11_5, pingText, tx2, Face.MONO_11_5.centerY(r2y, r2h), GRAY);
            }
        }
        Render2D.text(g, Face.MONO_11_5, statusText, statusX, Face.MONO_11_5.centerY(r2y, r2h), status);

        // Cancel button (running only): a faint square with an X that eases to red on hover.
        if (cancellable) {
            float cy = y + 20.5f, cs = 28;
            // Hover is tested in card units by dividing the native mouse position by s. The
            // published rect below goes the other way.
            boolean hot = allowHover && mouseGuiX / s >= cancelX && mouseGuiX / s <= cancelX + cs
                    && mouseGuiY / s >= cy && mouseGuiY / s <= cy + cs;
            float hv = cancelHover.approach(hot ? 1f : 0f);
            Render2D.roundedRectBorder(g, cancelX, cy, cs, cs, 8,
                    Render2D.white(0.10f * (1 - hv)), Render2D.lerpColor(Render2D.white(0.05f), RED_HOVER, hv));
            float cxm = cancelX + cs / 2f, cym = cy + cs / 2f, d = 4;
            int xc = Render2D.lerpColor(0xFFC7C9CF, 0xFFFFFFFF, hv);
            Render2D.strokePolyline(g, new float[]{cxm - d, cym - d, cxm + d, cym + d}, false, 1.6f, xc);
            Render2D.strokePolyline(g, new float[]{cxm + d, cym - d, cxm - d, cym + d}, false, 1.6f, xc);
            // Multiplied back by s so that cancelHit can compare raw native GUI coordinates. For
            // example, cancelX 1500 at s = 0.5 becomes 750.
            cancelRectGui = new float[]{cancelX * s, cy * s, cs * s, cs * s};
        } else {
            // Cleared when not running, so clicks on the old button area are not consumed.
            cancelRectGui = null;
        }
        g.method_51448().popMatrix();
    }

    /**
     * The latest ping in ms, or {@code -1} while nothing is known.
     */
    private static int currentPingMs() {
        return PingMeter.pingMs();
    }

    /**
     * Relative countdown for the displayed ETA; terminal states say so instead of counting down, and anything under a second reads {@code <1s left}.
     */
    private static String timeLeft(TransferProgress.State st) {
        return switch (st) {
            case SUCCESS -> "0s left";
            case FAILED -> "failed";
            case CANCELLED -> "stopped";
            default -> {
                long ms = TransferProgress.displayEtaMs();
                // This also covers 0, which is the floor of the displayed countdown.
                if (ms < 1000) yield "<1s left";
                // Rounds up, so 1001 ms reads "2s left" and 61000 ms reads "1m 1s left".
                long sec = (ms + 999) / 1000;
                yield sec < 60 ? sec + "s left" : (sec / 60) + "m " + (sec % 60) + "s left";
            }
        };
    }

    /**
     * One outlined box of the hammer glyph (1.3-unit stroke); the top edge is optional.
     */
    private static void strokeBox(class_332 g, float bx, float by, float bw, float bh, boolean top) {
        float stroke = 1.3f;
        int c = 0xFFF4F5F7;
        if (top) Render2D.rect(g, bx, by, bw, stroke, c);           // top
        Render2D.rect(g, bx, by + bh - stroke, bw, stroke, c); // bottom
        Render2D.rect(g, bx, by, stroke, bh, c);                // left
        Render2D.rect(g, bx + bw - stroke, by, stroke, bh, c);  // right
    }
}
