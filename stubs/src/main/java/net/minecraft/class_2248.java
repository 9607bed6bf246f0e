// Stand-in for the game's Block: a kind of block, compared by identity.
package net.minecraft;

/** A block kind with its id. */
public class class_2248 {

    public final String id;
    private final class_2680 defaultState = new class_2680(this);

    public class_2248(String id) {
        this.id = id;
    }

    public class_2680 defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return id;
    }
}
