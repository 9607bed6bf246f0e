// Stand-in for the game's ButtonBlock: any button.
package net.minecraft;

/** A button block. */
public class class_2269 extends class_2248 {

    public class_2269(String id) {
        super(id);
    }
}
