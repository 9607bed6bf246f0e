// Stand-in for Fabric API's ScreenKeyboardEvents: the per-screen allow-key-press event.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_11908;
import net.minecraft.class_437;

/** Keyboard events of one screen; false swallows the key. */
public final class ScreenKeyboardEvents {

    private ScreenKeyboardEvents() {
    }

    public static Event<AllowKeyPress> allowKeyPress(class_437 screen) {
        return screen.fabricEvent("allowKeyPress", AllowKeyPress.class, listeners -> (s, key) -> {
            for (AllowKeyPress listener : listeners) {
                if (!listener.allowKeyPress(s, key)) return false;
            }
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(class_437 screen, class_11908 key);
    }
}
