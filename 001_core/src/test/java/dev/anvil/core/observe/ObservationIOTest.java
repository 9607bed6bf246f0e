/*
 * Checks that observation entries survive ObservationIO both ways: a record written as one JSON
 * line and read back equal, and pretty JSON read by the same line parser. Malformed or untypeable
 * input must raise ObservationFormatException.
 */
package dev.anvil.core.observe;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ObservationIOTest {

    @Test
    void entriesRoundTripThroughTypedJsonLines() {
        MenuClicked clicked = new MenuClicked(17L, 3, 12, 1, "PICKUP");
        String line = ObservationIO.toJsonLine(clicked);
        // The record's fields come first, in component order, and the type tag comes last.
        assertEquals("{\"epochMs\":17,\"containerId\":3,\"slot\":12,\"button\":1,\"clickType\":\"PICKUP\","
                + "\"type\":\"menu_clicked\"}", line);
        assertEquals(clicked, ObservationIO.fromJsonLine(line));
        // The name full of markup characters checks that anything the JSON writer escapes still
        // reads back equal.
        SessionStart start = new SessionStart(1L, "1.21", "1.0.0", "<b>&</b>");
        assertEquals(start, ObservationIO.fromJsonLine(ObservationIO.toPrettyJson(start)));
    }

    @Test
    void refusesLinesItCannotType() {
        // Each case fails for a different reason: not an object, unparseable, no type, an unknown
        // type, and a known type whose field has the wrong kind.
        for (String bad : new String[] {"[1]", "{oops", "{\"epochMs\":1}", "{\"type\":\"nope\"}",
                "{\"type\":\"menu_clicked\",\"slot\":\"x\"}"}) {
            assertThrows(ObservationFormatException.class, () -> ObservationIO.fromJsonLine(bad), bad);
        }
    }
}
