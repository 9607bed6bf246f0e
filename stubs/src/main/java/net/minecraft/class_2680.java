// Stand-in for the game's BlockState: a block as placed.
package net.minecraft;

/** A placed block; only its block is read. */
public class class_2680 {

    private final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    /** getBlock */
    public class_2248 method_26204() {
        return block;
    }
}
