package dev.anvil.core.export;

import dev.anvil.core.item.ItemText;

import java.util.ArrayList;
import java.util.List;

/**
 * Housing values as legacy {@code &}-code strings, relative to the base colour the value is shown
 * in: text in the base colour with no formats needs no code. Codes are spelled as
 * {@link ItemText} spells them ({@code &0-9a-f}, {@code &#RRGGBB}, {@code &r}, then the formats in
 * the order {@code &k &l &m &n &o}), and a colour code clears the formats as in the game.
 */
public final class LegacyText {

    /** Vanilla colour names in code order: a name's index is its code's index in CODES. */
    private static final List<String> COLOR_NAMES = List.of(
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold",
            "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white");
    private static final String CODES = "0123456789abcdef";

    private LegacyText() {
    }

    /** The text of the spans, without styling. */
    public static String plain(List<TextSpan> spans) {
        StringBuilder out = new StringBuilder();
        for (TextSpan span : spans) {
            out.append(span.text());
        }
        return out.toString();
    }

    /**
     * The spans as the raw {@code &}-coded value. A span without a colour is in
     * {@code baseColor}. A code is written only where the style changes: formats that are only
     * added are appended, anything else restates the colour first.
     *
     * @throws IllegalArgumentException for a colour with no code (named as "non-legacy colour 'x'")
     */
    public static String serializeValue(List<TextSpan> spans, String baseColor) {
        StringBuilder out = new StringBuilder();
        TextSpan current = new TextSpan("", baseColor, false, false, false, false, false);
        for (TextSpan span : spans) {
            if (span.text().isEmpty()) {
                continue;
            }
            String color = span.color() == null ? baseColor : span.color();
            // A format that turns off can only be cleared by a colour code or &r.
            boolean reset = current.bold() && !span.bold() || current.italic() && !span.italic()
                    || current.underlined() && !span.underlined()
                    || current.strikethrough() && !span.strikethrough()
                    || current.obfuscated() && !span.obfuscated();
            if (reset || !color.equals(current.color())) {
                if (color.startsWith("#")) {
                    // A hex code keeps the formats, so a reset needs &r (back to base) first.
                    out.append(reset ? "&r&#" : "&#").append(color.substring(1));
                } else {
                    int index = COLOR_NAMES.indexOf(color);
                    if (index < 0) {
                        throw new IllegalArgumentException("non-legacy colour '" + color + "'");
                    }
                    out.append('&').append(CODES.charAt(index));
                    reset = true;
                }
            }
            if (span.obfuscated() && (reset || !current.obfuscated())) out.append("&k");
            if (span.bold() && (reset || !current.bold())) out.append("&l");
            if (span.strikethrough() && (reset || !current.strikethrough())) out.append("&m");
            if (span.underlined() && (reset || !current.underlined())) out.append("&n");
            if (span.italic() && (reset || !current.italic())) out.append("&o");
            out.append(span.text());
            current = new TextSpan("", color, span.bold(), span.italic(), span.underlined(),
                    span.strikethrough(), span.obfuscated());
        }
        return out.toString();
    }

    /**
     * {@code legacy} as Housing shows it over {@code baseColor}, serialized back: redundant codes
     * drop out, so the result equals {@link #serializeValue} of the rendered value.
     */
    public static String normalize(String legacy, String baseColor) {
        List<TextSpan> spans = new ArrayList<>();
        for (ItemText.Segment segment : ItemText.parseLegacy(legacy)) {
            ItemText.Style style = segment.style();
            spans.add(new TextSpan(segment.text(), style.color(), style.bold(),
                    style.italic() == ItemText.Italic.ON, style.underlined(), style.strikethrough(),
                    style.obfuscated()));
        }
        return serializeValue(spans, baseColor);
    }
}
