/*
 * Drives client-side features end to end through Play. Play runs the host in a child JVM on a
 * temporary game directory, feeds it commands and !-prefixed input lines, and returns what the
 * host printed. Assertions read either the printed lines, including drawn text, or the files the
 * mod wrote under anvil/ in that directory. Clicks are screen positions tied to the layout
 * described above, so moving a widget breaks every click that aims at it.
 */
package dev.anvil.mod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client-side jobs, played through the launch and the host example against the sample house.
 * Clicks are at the 960×540 GUI: the settings and editor sheets are drawn at scale 0.69 with their
 * design origin at (135.65, 31.3); the panel's rows start at y 181 beside the creative inventory.
 */
class ClientJobsTest {

    /**
     * JUnit gives each test a new empty directory, so settings and imports written by one test do
     * not reach another.
     */
    @TempDir
    Path game;

    @Test
    void infoReportsTheKnowledgeBaseServerRecorderNavigationAndMenu() throws Exception {
        // Only the first five printed lines are compared, so whatever is printed after the info
        // block does not affect the result.
        assertEquals(List.of(
                "[Anvil] knowledge base: 43 actions, 22 conditions, 13 menus",
                "[Anvil] server: mc.hypixel.net (Hypixel)",
                "[Anvil] recorder: OFF (idle)",
                "[Anvil] navigation: idle (mode AUTO)",
                "[Anvil] menu: none open"), Play.play(game, "/anvil info").subList(0, 5));
    }

    @Test
    void aMistypedWordGetsTheUsageLine() throws Exception {
        // contains rather than equality, because the usage line is only one of the lines printed.
        assertTrue(Play.play(game, "/anvil confg").contains(
                "[Anvil] unknown subcommand — try config, editor, apply, export, exportall, cancel, mode"));
    }

    @Test
    void aSettingsToggleIsWrittenToSettingsJson() throws Exception {
        // The file is read after the host has exited, so the toggle must be saved by then.
        Play.play(game, "/anvil config", "!click 828 272"); // General → Debug mode
        assertTrue(Files.readString(game.resolve("anvil/settings.json")).contains("\"debugMode\": true"));
    }

    @Test
    void theMenuDebounceSliderDraggedIsWrittenToSettingsJson() throws Exception {
        // Selects the Menu tab, then presses at x 698 and releases at x 735 on one row, so the
        // saved value is where the drag ends.
        Play.play(game, "/anvil config", "!click 179 172", "!click 698 484", "!release 735 484"); // Menu → its knob at 80 ms
        assertTrue(Files.readString(game.resolve("anvil/settings.json")).contains("\"menuDebounceMs\": 199"));
    }

    @Test
    void theEditorSavesATypedScriptWithCtrlS() throws Exception {
        // Enter becomes one LF, and no trailing newline is added on save.
        List<String> out = Play.play(game, "/anvil editor", "!click 480 329", // New file
                "!type goto function \"x\"", "!key enter", "!type chat \"hi\"", "!key ctrl+s");
        assertEquals("goto function \"x\"\nchat \"hi\"", Files.readString(game.resolve("anvil/imports/untitled-1.htsl")));
        // Lines starting with drawn: come from the text-drawing hook, so this checks the status
        // shown on screen.
        assertTrue(out.contains("drawn: Saved untitled-1.htsl"));
    }

    @Test
    void typingAfterShiftRightAtTheEndOfTheTextKeepsEveryCharacter() throws Exception {
        // Shift+right at the end of the text has nothing to extend over, and the typed ab must
        // still append in full.
        Play.play(game, "/anvil editor", "!click 480 329", // New file
                "!type chat \"hi\"", "!key shift+right", "!type ab", "!key ctrl+s");
        assertEquals("chat \"hi\"ab", Files.readString(game.resolve("anvil/imports/untitled-1.htsl")));
    }

    @Test
    void aPanelRowIsRenamedInPlace() throws Exception {
        Files.createDirectories(game.resolve("anvil/imports"));
        Files.writeString(game.resolve("anvil/imports/a.htsl"), "goto function \"a\"\n");
        // E opens the inventory panel, and the right press and release on the row open its context
        // menu; the wait lets the menu appear before Rename is clicked.
        Play.play(game, "!key e", "!click 80 181 right", "!release 80 181 right", "!wait 2",
                "!click 124 211", "!release 124 211", // Rename
                "!key backspace", "!type tower", "!key enter");
        // The content must carry over unchanged and the old file must be gone, so a rename is a
        // move, not a copy.
        assertEquals("goto function \"a\"\n", Files.readString(game.resolve("anvil/imports/tower.htsl")));
        assertTrue(Files.notExists(game.resolve("anvil/imports/a.htsl")));
    }

    @Test
    void aBrokenItemFileDoubleClickedSaysSoAndPlayGoesOn() throws Exception {
        Files.createDirectories(game.resolve("anvil/imports"));
        // The JSON is well formed and carries the expected format tag, but it names an item that
        // does not exist, so only the item lookup fails.
        Files.writeString(game.resolve("anvil/imports/broken.json"),
                "{\"format\":\"anvil-item-components/1\",\"snbt\":\"{id:\\\"minecraft:no_such_item\\\",count:1}\"}");
        List<String> out = Play.play(game, "!key e", "!click 59 181", "!release 59 181", "!wait 2", // the row's {} icon, twice
                "!click 59 181", "!release 59 181", "/anvil info");
        assertTrue(out.contains("[Anvil] ✖ item json holds no item"));
        // The info command sent afterwards still answers, which shows that the failure did not
        // stop play.
        assertTrue(out.contains("[Anvil] knowledge base: 43 actions, 22 conditions, 13 menus"));
    }

    @Test
    void antiChestBreakRefusesTheHousesChestUnlessTheKeyIsHeld() throws Exception {
        // Turns the Utility toggle on, then attacks the chest without and with shift held, and
        // finally a stone block.
        List<String> out = Play.play(game, "/anvil config", "!click 179 200", "!click 828 112", "!esc", // Utility → on
                "!attack 0 64 2", "!key shift down", "!attack 0 64 2", "!key shift up", "!attack 0 63 0");
        // Only lines mentioning breaking are kept, in order. The stone, attacked after shift is
        // released, is broken, so the guard covers only the chest.
        assertEquals(List.of("not breaking minecraft:chest at 0 64 2", "breaking minecraft:chest at 0 64 2",
                "breaking minecraft:stone at 0 63 0"), out.stream().filter(l -> l.contains("breaking")).toList());
    }
}
