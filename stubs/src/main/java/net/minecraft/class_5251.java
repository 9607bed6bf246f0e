// Stand-in for the game's TextColor: an RGB colour that keeps its name when it is a named one.
package net.minecraft;

/** A text colour; {@link #method_27721()} writes the name of a named colour, else {@code #RRGGBB}. */
public final class class_5251 {

    private final int rgb;
    private final String name;

    private class_5251(int rgb, String name) {
        this.rgb = rgb;
        this.name = name;
    }

    static class_5251 of(class_124 formatting) {
        return new class_5251(formatting.rgb, formatting.method_537());
    }

    /** Reads a colour name or {@code #RRGGBB}; null when it is neither. */
    static class_5251 parse(String text) {
        class_124 named = class_124.byName(text);
        if (named != null) return of(named);
        if (!text.matches("#[0-9A-Fa-f]{6}")) return null;
        return new class_5251(Integer.parseInt(text.substring(1), 16), null);
    }

    public String method_27721() {
        return name != null ? name : String.format("#%06X", rgb);
    }
}
