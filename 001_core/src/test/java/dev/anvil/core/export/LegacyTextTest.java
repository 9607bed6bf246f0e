/*
 * Checks LegacyText's conversion between styled TextSpan lists and ampersand-coded strings,
 * measured against a base colour. serializeValue writes codes only where a span departs from the
 * running style, and plain drops all styling. normalize re-spells a coded string in that same
 * minimal form, and the second test ties it to ItemText's canonical spelling.
 */
package dev.anvil.core.export;

import dev.anvil.core.item.ItemText;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LegacyTextTest {

    /**
     * Builds a span with only colour and bold set; the four remaining style flags are false.
     */
    private static TextSpan span(String text, String color, boolean bold) {
        return new TextSpan(text, color, bold, false, false, false, false);
    }

    @Test
    void serializesRelativeToTheBaseColour() {
        List<TextSpan> spans = List.of(span("Hi ", null, false), span("there", "green", true),
                span("!", "green", true), span(" you", "gray", false), span(" X", "gray", true));
        assertEquals("Hi there! you X", LegacyText.plain(spans));
        // Trace: 'Hi ' has no colour, so it stays on base gray with no code; 'there' switches to
        // green bold (&a&l); '!' keeps that style and gets nothing; ' you' goes back to gray, and
        // &7 alone clears bold; ' X' only adds &l.
        assertEquals("Hi &a&lthere!&7 you&l X", LegacyText.serializeValue(spans, "gray"));
        // With white as the base, a gray first span needs its &7 written up front.
        assertEquals("&7Hi", LegacyText.serializeValue(List.of(span("Hi", "gray", false)), "white"));
        // A hex colour keeps the formats, so dropping bold on the way to one needs &r.
        assertEquals("&c&la&r&#12AB34x", LegacyText.serializeValue(
                List.of(span("a", "red", true), span("x", "#12AB34", false)), "gray"));
        // A colour name outside the legacy set is refused, not written.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> LegacyText.serializeValue(List.of(span("x", "mauve", false)), "gray"));
        assertEquals("non-legacy colour 'mauve'", e.getMessage());
    }

    @Test
    void normalizeMergesRedundantCodesAndKeepsItemTextSpelling() {
        assertEquals("Hello", LegacyText.normalize("&7Hello", "gray"));
        // The repeated &l and &a collapse to one each, and the leading &7 vanishes because gray is
        // already the base.
        assertEquals("&lAB&aC D", LegacyText.normalize("&7&lA&lB&a&aC&a D", "gray"));
        assertEquals("&aA&fB", LegacyText.normalize("&aA&rB", "white"));
        // Text that ItemText spells canonically, starting off the base colour, comes back as it is.
        for (String legacy : List.of("&aHi &c&lthere &9&oend", "&aA&#12AB34B", "&e&k&l&m&n&ox")) {
            assertEquals(legacy, ItemText.toLegacy(ItemText.parseLegacy(legacy)));
            assertEquals(legacy, LegacyText.normalize(legacy, "gray"));
        }
    }
}
