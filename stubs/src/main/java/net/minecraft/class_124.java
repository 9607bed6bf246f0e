// Stand-in for the game's ChatFormatting: the sixteen named text colours.
package net.minecraft;

/** A named colour; {@link #method_537()} is its lower-case name as text components write it. */
public enum class_124 {
    BLACK("black", 0x000000),
    DARK_BLUE("dark_blue", 0x0000AA),
    DARK_GREEN("dark_green", 0x00AA00),
    DARK_AQUA("dark_aqua", 0x00AAAA),
    DARK_RED("dark_red", 0xAA0000),
    DARK_PURPLE("dark_purple", 0xAA00AA),
    GOLD("gold", 0xFFAA00),
    GRAY("gray", 0xAAAAAA),
    DARK_GRAY("dark_gray", 0x555555),
    BLUE("blue", 0x5555FF),
    /** GREEN */
    field_1060("green", 0x55FF55),
    AQUA("aqua", 0x55FFFF),
    /** RED */
    field_1061("red", 0xFF5555),
    LIGHT_PURPLE("light_purple", 0xFF55FF),
    YELLOW("yellow", 0xFFFF55),
    WHITE("white", 0xFFFFFF);

    private final String name;
    final int rgb;

    class_124(String name, int rgb) {
        this.name = name;
        this.rgb = rgb;
    }

    public String method_537() {
        return name;
    }

    /** The colour with this lower-case name, or null. */
    static class_124 byName(String name) {
        for (class_124 f : values()) if (f.name.equals(name)) return f;
        return null;
    }
}
