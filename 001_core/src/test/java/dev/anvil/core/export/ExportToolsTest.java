/*
 * Checks the export helpers that need no knowledge base with fixed inputs. ItemSidecars names
 * files and round-trips SNBT through sidecar content. LocationTokens parses, stores and exports
 * location tokens, including reading them back from displays. CyclicWriter picks the shorter
 * direction through a cycling list.
 */
package dev.anvil.core.export;

import dev.anvil.core.housing.Procedures;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The small export helpers that need no knowledge base: sidecars, location tokens, cyclic writes. */
class ExportToolsTest {

    @Test
    void itemSidecarsNameAndCarryItems() {
        // Space and colon each become '_', while '+' is kept: "Iron Sword: +5" gives
        // "Iron_Sword__+5".
        assertEquals("Iron_Sword__+5", ItemSidecars.sanitizeName("Iron Sword: +5"));
        assertEquals("unnamed_item", ItemSidecars.sanitizeName(""));
        // With "x" and "x_1" taken, the first free numbered suffix is "_2".
        assertEquals("x_2", ItemSidecars.dedupe("x", Set.of("x", "x_1")));
        // content wraps the SNBT, and parseContent returns it unchanged; a wrong format, no snbt
        // or a non-object fails below.
        assertEquals("{id:\"minecraft:stone\"}",
                ItemSidecars.parseContent("s", ItemSidecars.content("{id:\"minecraft:stone\"}")));
        assertThrows(IllegalArgumentException.class,
                () -> ItemSidecars.parseContent("s", "{\"format\":\"other\",\"snbt\":\"{}\"}"));
        assertThrows(IllegalArgumentException.class,
                () -> ItemSidecars.parseContent("s", "{\"format\":\"" + ItemSidecars.FORMAT + "\"}"));
        assertThrows(IllegalArgumentException.class, () -> ItemSidecars.parseContent("s", "[]"));
    }

    @Test
    void locationTokensParseStoreAndExport() {
        // Case is ignored and repeated spaces collapse: "House  Spawn" exports as "house_spawn".
        assertEquals("house_spawn", LocationTokens.parse("House  Spawn").expectedExportToken());
        assertNull(LocationTokens.parse("current_location").expectedExportToken());
        LocationTokens.Parsed custom = LocationTokens.parse("Custom_Coordinates \"1 ~2 ^3\"");
        // The stored form is the lowercase name followed by the unquoted coordinates; the export
        // token quotes both parts.
        assertEquals("custom_coordinates 1 ~2 ^3", custom.stored());
        assertEquals("\"custom_coordinates\" \"1 ~2 ^3\"", LocationTokens.parseStored(custom.stored()).expectedExportToken());
        assertNull(LocationTokens.parse("custom_coordinates"));
        assertNull(LocationTokens.parse("nowhere"));

        Procedures.ReadbackRules rules = new Procedures.ReadbackRules(": ", "Current Value:", "", "gray", "green",
                "", "\u27a0", "- ", "", "Not Set", "Enabled", "Disabled", "", "...", 0, "", List.of(),
                Map.of("House Spawn Location", "house_spawn"), List.of("X: ", "Y: ", "Z: ", ","));
        // A display listed in the rules' name map reads back as its token.
        assertEquals("house_spawn", LocationTokens.fromDisplay("House Spawn Location", rules));
        // A coordinate display "X: 1, Y: 2, Z: 3" reads back as a quoted custom_coordinates token.
        assertEquals("\"custom_coordinates\" \"1 2 3\"", LocationTokens.fromDisplay("X: 1, Y: 2, Z: 3", rules));
    }

    @Test
    void cyclicWriterTakesTheShorterWay() {
        // With 5 options, going from 4 to 1 forward wraps in 2 steps against 3 backward. Going
        // from 1 to 4 is the reverse, so backward wins there.
        assertEquals(CyclicWriter.FORWARD_BUTTON, CyclicWriter.preferredButton(5, 4, 1));
        assertEquals(CyclicWriter.BACKWARD_BUTTON, CyclicWriter.preferredButton(5, 1, 4));
        // From 0 to 2 of 4 both ways take 2 steps, and the tie goes forward.
        assertEquals(CyclicWriter.FORWARD_BUTTON, CyclicWriter.preferredButton(4, 0, 2));
        // Index 3 lies outside 0..2 of a 3-option list.
        assertThrows(IllegalArgumentException.class, () -> CyclicWriter.preferredButton(3, 0, 3));
    }
}
