/*
 * Checks WidgetReadback's helpers for turning text read off a settings widget back into a
 * canonical value: toggles and option names matched without regard to case, numbers compared with
 * their display form, and values pulled from lore lines. Input that matches nothing gives null or
 * -1 rather than an exception.
 */
package dev.anvil.core.export;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WidgetReadbackTest {

    private static final List<String> OPTIONS = List.of("None", "Less Than", "Increment");

    @Test
    void canonicalisesTogglesAndOptionsIgnoringCase() {
        // 'true' maps to the first label passed in.
        assertEquals("Enabled", WidgetReadback.normalizeToggle("true", "Enabled", "Disabled"));
        assertEquals("Disabled", WidgetReadback.normalizeToggle(" DISABLED ", "Enabled", "Disabled"));
        assertNull(WidgetReadback.normalizeToggle("maybe", "Enabled", "Disabled"));
        // LESS_THAN finds 'Less Than', so an underscore reads as a space as well as case being
        // ignored.
        assertEquals("Less Than", WidgetReadback.canonicalOption(OPTIONS, "LESS_THAN"));
        assertEquals("Increment", WidgetReadback.canonicalOption(OPTIONS, "increment"));
        assertNull(WidgetReadback.canonicalOption(OPTIONS, "Greater Than"));
    }

    @Test
    void numericDisplayMatchesGroupedOrNamedTicks() {
        assertTrue(WidgetReadback.numericDisplayMatches("1,200", "1200"));
        // Only the bracketed grouped figure counts: 1,200 matches 1200, and 20 matches nothing
        // here.
        assertTrue(WidgetReadback.numericDisplayMatches("1 Minute (1,200)", "1200"));
        assertFalse(WidgetReadback.numericDisplayMatches("1 Minute (1,200)", "20"));
    }

    @Test
    void readsTheCurrentValueBlockAndTheMarkedOption() {
        List<String> lore = List.of("Sets a thing", "Current Value:", "Hello", "world", "", "Click to edit");
        // The value is the lines after the header up to the first blank line, joined with a space;
        // a header followed straight by a blank gives the empty string, and no header gives null.
        assertEquals("Hello world", WidgetReadback.currentValueToken(lore, "Current Value:"));
        assertEquals("", WidgetReadback.currentValueToken(List.of("Current Value:", ""), "Current Value:"));
        assertNull(WidgetReadback.currentValueToken(List.of("Hello"), "Current Value:"));

        List<String> cycle = List.of("Options:", " None", "\u27a0 Less Than", " Increment");
        assertEquals(1, WidgetReadback.markedIndex(cycle, OPTIONS, "\u27a0"));
        assertEquals(-1, WidgetReadback.markedIndex(List.of(" None"), OPTIONS, "\u27a0"));
        assertEquals(2, WidgetReadback.optionIndex(OPTIONS, "Increment"));
        // optionIndex, unlike canonicalOption, is case-sensitive.
        assertEquals(-1, WidgetReadback.optionIndex(OPTIONS, "increment"));
    }
}
