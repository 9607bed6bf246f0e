// Stand-in for the game client's KeyMapping: a named action bound to one key.
package net.minecraft;

/** A binding to a single GLFW key code. */
public class class_304 {

    private final int key;

    public class_304(int key) {
        this.key = key;
    }

    /** Whether the pressed key is this binding's key. */
    public boolean method_1417(class_11908 event) {
        return event.comp_4795() == key;
    }
}
