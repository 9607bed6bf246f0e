/*
 * Checks ItemText's three conversions: legacy ampersand strings to Segment lists and back, legacy
 * to component JSON, and component JSON to legacy settled against a slot colour. Each Segment
 * carries a Style of colour, bold, an Italic setting and three more flags, and toLegacy restates a
 * run's whole style whenever it changes.
 */
package dev.anvil.core.item;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ItemTextTest {

    /**
     * Parses the JSON text first so each case can be written as a string.
     */
    private static String jsonToLegacy(String json, String slotColor) {
        return ItemText.jsonToLegacy(JsonParser.parseString(json), slotColor);
    }

    @Test
    void legacyParsesToStyledRunsAndBack() {
        // Runs keep their full style: &l after &a stays green, so the second segment is green and
        // bold.
        List<ItemText.Segment> segments = ItemText.parseLegacy("&aHi &lthere");
        assertEquals(List.of(
                new ItemText.Segment("Hi ", new ItemText.Style("green", false, ItemText.Italic.OFF, false, false, false)),
                new ItemText.Segment("there", new ItemText.Style("green", true, ItemText.Italic.OFF, false, false, false))),
                segments);
        // toLegacy restates the colour before the format, giving &a&l rather than a bare &l.
        assertEquals("&aHi &a&lthere", ItemText.toLegacy(segments));
        // An unknown code such as &z stays as text, and &r survives the round trip.
        for (String legacy : List.of("&oplain &#FF0000red", "a&zb", "&6&la&r tail")) {
            assertEquals(legacy, ItemText.toLegacy(ItemText.parseLegacy(legacy)));
        }
        // Hex colours come back in upper case.
        assertEquals("&#FF0000x", ItemText.toLegacy(ItemText.parseLegacy("&#ff0000x")));
        // A Style with a null colour has no legacy spelling and throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ItemText.toLegacy(List.of(new ItemText.Segment("x",
                new ItemText.Style(null, false, ItemText.Italic.OFF, false, false, false)))));
    }

    @Test
    void legacyRendersToComponentJson() {
        assertEquals("{\"color\":\"green\",\"italic\":false,\"text\":\"Hi\"}",
                ItemText.legacyToJson("&aHi").toString());
        // Mixed styles go into extra under an empty root; the colourless runs carry no italic key,
        // unlike the green run above.
        assertEquals("{\"text\":\"\",\"extra\":[{\"text\":\"a\"},{\"bold\":true,\"text\":\"b\"}]}",
                ItemText.legacyToJson("a&lb").toString());
        // Empty input still yields a component with empty text.
        assertEquals("{\"text\":\"\"}", ItemText.legacyToJson("").toString());
    }

    @Test
    void componentJsonSettlesAgainstTheSlotColour() {
        // Colourless italic:false takes the slot colour; a named colour with unset italic turns italic.
        assertEquals("&fx&c&oy", jsonToLegacy(
                "{\"text\":\"\",\"extra\":[{\"text\":\"x\",\"italic\":false},{\"color\":\"red\",\"text\":\"y\"}]}",
                "white"));
        // bold:false in the child turns bold off, so b restates gold alone.
        assertEquals("&6&la&6b", jsonToLegacy(
                "{\"color\":\"gold\",\"bold\":true,\"italic\":false,\"text\":\"a\",\"extra\":[{\"text\":\"b\",\"bold\":false}]}",
                "white"));
        // A literal '&' before a code letter is followed by a code restating its run, so it reads back as text.
        String literal = jsonToLegacy("{\"text\":\"R&D \",\"extra\":[{\"color\":\"gold\",\"italic\":false,\"text\":\"R&D\"}]}", "white");
        // Trace: 'R&D ' under the default style becomes R&&rD, the '&' followed by &r, the default
        // run's code; inside gold the same text becomes R&&6D.
        assertEquals("R&&rD &6R&&6D", literal);
        assertEquals(List.of(new ItemText.Segment("R&D ", ItemText.DEFAULT_STYLE),
                new ItemText.Segment("R&D", new ItemText.Style("gold", false, ItemText.Italic.OFF, false, false, false))),
                ItemText.parseLegacy(literal));
        // A clickEvent has no legacy form and is refused, and so is a two-digit hex colour.
        assertThrows(ItemText.ItemTextException.class,
                () -> jsonToLegacy("{\"text\":\"x\",\"clickEvent\":{}}", "white"));
        assertThrows(ItemText.ItemTextException.class, () -> jsonToLegacy("{\"color\":\"#12\",\"text\":\"x\"}", "white"));
        // 'RED' as the slot colour throws IllegalArgumentException, distinct from the
        // ItemTextException raised for unusable JSON.
        assertThrows(IllegalArgumentException.class, () -> jsonToLegacy("{\"text\":\"x\"}", "RED"));
    }
}
