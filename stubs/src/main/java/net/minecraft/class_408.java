// Stand-in for the game client's ChatScreen: a chat line being typed; Enter sends it.
package net.minecraft;

/** The chat input, started with some text. Enter sends it as a command (leading '/') or a chat message. */
public class class_408 extends class_437 {

    private final class_342 input;

    public class_408(String initial, boolean isDraft) {
        super(class_2561.method_43470("Chat"));
        this.input = new class_342(initial);
    }

    @Override
    public boolean method_25400(class_11905 character) {
        input.charTyped(character.method_74226());
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        int code = key.comp_4795();
        if (code == 259) {
            input.backspace();
            return true;
        }
        if (code == 257 || code == 335) {
            String text = input.method_1882().strip();
            class_634 connection = field_22787.method_1562();
            if (!text.isEmpty() && connection != null) {
                if (text.startsWith("/")) connection.method_45730(text.substring(1));
                else connection.sendChat(text);
            }
            // Closed after sending, so a screen a command opens at once is closed with it; the
            // commands defer their screens through the task queue.
            field_22787.method_1507(null);
            return true;
        }
        return super.method_25404(key);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
