/*
 * Exercises the item editor through Play. One test edits the held item's name and lore after key H
 * and reads the saved sidecar JSON. The other writes a sidecar first and opens it from the panel's
 * context menu. A sidecar is a JSON object holding a format tag and the item as an SNBT string.
 */
package dev.anvil.mod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The item editor, opened as a player does: on the held item (key H) and on a sidecar from the panel. */
class ItemEditorJobsTest {

    @TempDir
    Path game;

    @Test
    void theHeldItemsEditedNameAndLoreAreSavedToASidecar() throws Exception {
        // Ctrl+A selects the existing name so that the typed text replaces it.
        Play.play(game, "!key h", "!click 400 89", "!key ctrl+a", "!type &bFrost Blade", // the name field
                "!click 701 148", "!click 400 168", "!type &7Cold to the touch", // + Add line, its field
                "!click 848 30"); // Save item
        JsonObject sidecar = JsonParser.parseString(Files.readString(game.resolve("anvil/imports/Blade.json"))).getAsJsonObject();
        assertEquals("anvil-item-components/1", sidecar.get("format").getAsString());
        // Color codes become color fields, &b as aqua and &7 as gray, italic is switched off, and
        // the item keeps its id and count.
        assertEquals("{id:\"minecraft:diamond_sword\",count:1,components:{\"minecraft:custom_name\":{color:\"aqua\","
                + "italic:0b,text:\"Frost Blade\"},\"minecraft:lore\":[{color:\"gray\",italic:0b,text:\"Cold to the touch\"}]}}",
                sidecar.get("snbt").getAsString());
    }

    @Test
    void aSidecarOpenedFromThePanelShowsItsName() throws Exception {
        Files.createDirectories(game.resolve("anvil/imports"));
        Files.writeString(game.resolve("anvil/imports/Relic.json"), """
                {"format": "anvil-item-components/1",
                 "snbt": "{id:\\"minecraft:emerald\\",count:1,components:{\\"minecraft:custom_name\\":{color:\\"gold\\",italic:0b,text:\\"Old Relic\\"}}}"}
                """);
        List<String> out = Play.play(game, "!key e", "!click 80 181 right", "!release 80 181 right", "!wait 2",
                "!click 127 192", "!release 127 192", "!wait 1"); // Edit item
        assertTrue(out.contains("screen: ItemEditorScreen 'Anvil Item Editor'"));
        // The name is drawn back with its color as a & code: gold shows as &6.
        assertTrue(out.contains("drawn: &6Old Relic"));
    }
}
