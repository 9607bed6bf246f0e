/*
 * Checks SlotNames, which maps raw slot numbers from -2 to 39 to display names and back: -2 and -1
 * are special slots, 0 to 8 the hotbar, 9 to 35 the inventory and 36 to 39 armour from boots up to
 * helmet.
 */
package dev.anvil.core.export;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SlotNamesTest {

    @Test
    void namesHousingSlotsBothWays() {
        assertEquals("Hand Slot", SlotNames.displayFor(-2));
        assertEquals("First Available Slot", SlotNames.displayFor(-1));
        assertEquals("Hotbar Slot 1", SlotNames.displayFor(0));
        assertEquals("Hotbar Slot 9", SlotNames.displayFor(8));
        assertEquals("Inventory Slot 1", SlotNames.displayFor(9));
        // Inventory numbering starts at raw 9, so raw 35 is 35 - 9 + 1 = 27.
        assertEquals("Inventory Slot 27", SlotNames.displayFor(35));
        assertEquals("Boots", SlotNames.displayFor(36));
        assertEquals("Helmet", SlotNames.displayFor(39));
        assertNull(SlotNames.displayFor(40));
        assertNull(SlotNames.displayFor(-3));
        for (int raw = -2; raw <= 39; raw++) {
            assertEquals(raw, SlotNames.rawFor(SlotNames.displayFor(raw)));
        }
        // rawFor trims and ignores case, so ' hotbar slot 9 ' still gives 8.
        assertEquals(8, SlotNames.rawFor(" hotbar slot 9 "));
        assertNull(SlotNames.rawFor("Offhand"));
    }
}
