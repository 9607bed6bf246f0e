// Stand-in for the game's Style: colour, the five format flags and click/hover events of a text run.
package net.minecraft;

/**
 * An immutable text style. Each field may be unset (null); an unset field takes its value from the
 * enclosing text (see {@link #applyTo}), and the flag getters read unset as false.
 */
public final class class_2583 {

    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null);

    final class_5251 color;
    final Boolean bold;
    final Boolean italic;
    final Boolean underlined;
    final Boolean strikethrough;
    final Boolean obfuscated;
    final class_2558 clickEvent;
    final class_2568 hoverEvent;

    class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
               Boolean obfuscated, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** The colour, or null when unset. */
    public class_5251 method_10973() { return color; }
    public boolean method_10984() { return Boolean.TRUE.equals(bold); }
    public boolean method_10966() { return Boolean.TRUE.equals(italic); }
    public boolean method_10965() { return Boolean.TRUE.equals(underlined); }
    public boolean method_10986() { return Boolean.TRUE.equals(strikethrough); }
    public boolean method_10987() { return Boolean.TRUE.equals(obfuscated); }

    public class_2583 method_10977(class_124 color) {
        return new class_2583(class_5251.of(color), bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** This style with its unset fields taken from {@code parent}. */
    class_2583 applyTo(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    boolean isEmpty() {
        return color == null && bold == null && italic == null && underlined == null && strikethrough == null
                && obfuscated == null && clickEvent == null && hoverEvent == null;
    }
}
