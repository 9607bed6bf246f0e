// Stand-in for the game client's EditBox: a one-line text value that tells its responder of changes.
package net.minecraft;

import java.util.function.Consumer;

/** A text field; typing appends, backspace removes the last character. */
public class class_342 {

    private String value;
    private Consumer<String> responder;

    public class_342(String value) {
        this.value = value;
    }

    public String method_1882() {
        return value;
    }

    /** Sets the value and passes it to the responder, if one is set. */
    public void method_1852(String value) {
        this.value = value;
        if (responder != null) responder.accept(value);
    }

    /** Sets the responder; null disarms it. */
    public void method_1863(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Host side: a typed character appended at the end. */
    public void charTyped(String chars) {
        method_1852(value + chars);
    }

    /** Host side: backspace removes the last character. */
    public void backspace() {
        if (!value.isEmpty()) method_1852(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
    }
}
