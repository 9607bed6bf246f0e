package dev.anvil.mod.util;

import dev.anvil.mod.ui.render.Render2D;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Copy/paste helpers shared by the panel's search fields.
 *
 * <p>The modifier check treats either Ctrl key or either Super (Command) key as "ctrl", so copy/paste also works with Command on macOS.
 */
public final class SearchClipboard {
    private SearchClipboard() {}

    /** Is a ctrl-family modifier held — either side of ctrl, or either side of Super/Command? */
    public static boolean ctrlDown() {
        class_1041 window = class_310.method_1551().method_22683();
        // Any one of the four keys counts as held.
        return class_3675.method_15987(window, GLFW.GLFW_KEY_LEFT_CONTROL)
                || class_3675.method_15987(window, GLFW.GLFW_KEY_RIGHT_CONTROL)
                || class_3675.method_15987(window, GLFW.GLFW_KEY_LEFT_SUPER)
                || class_3675.method_15987(window, GLFW.GLFW_KEY_RIGHT_SUPER);
    }

    /** Write {@code text} to the game (system) clipboard; {@code null} copies empty. */
    public static void copy(String text) {
        // A null argument copies an empty string rather than being passed on.
        class_310.method_1551().field_1774.method_1455(text == null ? "" : text);
    }

    /**
     * The text to show after a paste. Line breaks in the clipboard flatten to spaces and the result is stripped. An empty or missing clipboard leaves {@code current} untouched.
     *
     * @param replace the paste replaces the field wholesale instead of appending
     */
    public static String pasteInto(String current, boolean replace) {
        String pasted = class_310.method_1551().field_1774.method_1460();
        if (pasted == null || pasted.isEmpty()) return current;
        // "\r\n" is replaced first so a Windows line break becomes one space, not two: "a\r\nb"
        // gives "a b". A clipboard holding only whitespace strips to "", which with replace clears
        // the field.
        pasted = pasted.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').strip();
        // Appending adds no separator: "foo" and "bar" give "foobar".
        return replace ? pasted : current + pasted;
    }

    /** Translucent selection highlight colour shared by the panel's text inputs. */
    public static final int HIGHLIGHT = Render2D.alpha(0x3D6EB4, 0.55f);
}
