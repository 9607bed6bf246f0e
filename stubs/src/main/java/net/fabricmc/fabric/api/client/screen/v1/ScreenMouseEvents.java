// Stand-in for Fabric API's ScreenMouseEvents: per-screen allow events; false swallows the input.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_11909;
import net.minecraft.class_437;

/** Mouse events of one screen, asked by class_310 before the screen gets the input. */
public final class ScreenMouseEvents {

    private ScreenMouseEvents() {
    }

    /**
     * Only the three allow events exist in this stub; the Fabric API class also has before and
     * after events for mouse clicks, releases and scrolls.
     */
    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return screen.fabricEvent("allowMouseClick", AllowMouseClick.class, listeners -> (s, click) -> {
            for (AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(s, click)) return false;
            }
            return true;
        });
    }

    public static Event<AllowMouseRelease> allowMouseRelease(class_437 screen) {
        return screen.fabricEvent("allowMouseRelease", AllowMouseRelease.class, listeners -> (s, click) -> {
            for (AllowMouseRelease listener : listeners) {
                if (!listener.allowMouseRelease(s, click)) return false;
            }
            return true;
        });
    }

    public static Event<AllowMouseScroll> allowMouseScroll(class_437 screen) {
        return screen.fabricEvent("allowMouseScroll", AllowMouseScroll.class, listeners -> (s, x, y, h, v) -> {
            for (AllowMouseScroll listener : listeners) {
                if (!listener.allowMouseScroll(s, x, y, h, v)) return false;
            }
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, class_11909 click);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(class_437 screen, class_11909 click);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(class_437 screen, double mouseX, double mouseY,
                double horizontalAmount, double verticalAmount);
    }
}
