// Stand-in for the game's CreativeModeTab: a tab of the Creative inventory.
package net.minecraft;

/** A tab and its type; the one tab here is {@link #SEARCH}. */
public class class_1761 {

    public static final class_1761 SEARCH = new class_1761(class_7916.field_41055);

    private final class_7916 type;

    public class_1761(class_7916 type) {
        this.type = type;
    }

    /** getType */
    public class_7916 method_47312() {
        return type;
    }

    /** The tab types; SEARCH keeps its intermediary name. */
    public enum class_7916 {
        field_41055
    }
}
