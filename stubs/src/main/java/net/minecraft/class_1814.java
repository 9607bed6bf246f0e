// Stand-in for the game's Rarity: an item's rarity and the colour its name is drawn in.
package net.minecraft;

/** Item rarity. */
public enum class_1814 {
    COMMON(class_124.WHITE),
    UNCOMMON(class_124.YELLOW);

    private final class_124 color;

    class_1814(class_124 color) {
        this.color = color;
    }

    public class_124 method_58413() {
        return color;
    }
}
