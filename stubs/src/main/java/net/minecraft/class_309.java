// Stand-in for the game client's KeyboardHandler: typed characters and an in-memory clipboard.
package net.minecraft;

/** Delivers typed characters to the open screen; the clipboard is a string in memory. */
public class class_309 {

    private final class_310 minecraft;
    private String clipboard = "";

    public class_309(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    public void method_1455(String text) {
        clipboard = text;
    }

    public String method_1460() {
        return clipboard;
    }

    /** Host side: one typed character, through the charTyped path below. */
    public void typeChar(class_11905 event) {
        method_1457(0L, event);
    }

    /** CharTyped: passes the character to the open screen, if any. */
    private void method_1457(long window, class_11905 event) {
        class_437 screen = minecraft.field_1755;
        if (screen != null) screen.method_25400(event);
    }
}
