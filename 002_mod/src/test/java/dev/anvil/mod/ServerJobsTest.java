/*
 * Runs the jobs that work through the house's menus: export, apply, export-all, goto, add, write,
 * the one-session rule and the queue. Each Play call starts a new host on the same game directory,
 * so files written by one call can be read by the next. Waits give the menu work time to finish
 * before !house prints the house as JSON, which actions() reads back.
 */
package dev.anvil.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs that drive the house's menus, played against the game-server stand-in and the sample house. */
class ServerJobsTest {

    @TempDir
    Path game;

    @Test
    void exportedFunctionAppliesIntoAnEmptyFunctionAndExportsBackTheSame() throws Exception {
        Path imports = game.resolve("anvil/imports");
        // /function edit opens the action list that export needs, and the wait lets the export
        // read it.
        Play.play(game, "/function edit welcome", "/anvil export welcome", "!wait 80");
        String exported = Files.readString(imports.resolve("welcome.htsl"));
        // Only the goto header changes, so applying the copy targets a function named copy.
        Files.writeString(imports.resolve("copy.htsl"), exported.replace("goto function \"welcome\"", "goto function \"copy\""));

        // Apply, then export copy under another file name and compare that export with the first
        // one.
        Play.play(game, "/anvil apply copy", "!wait 200", "/function edit copy", "/anvil export copied", "!wait 80");
        // The item comes back as a second sidecar beside the first, with the same content.
        assertEquals(exported.replace("\"welcome\"", "\"copy\""),
                Files.readString(imports.resolve("copied.htsl")).replace("Blade_1", "Blade"));
        // The replace above maps the script's reference to Blade_1 back to Blade, so the two
        // sidecars are compared separately here.
        assertEquals(Files.readString(imports.resolve("Blade.json")), Files.readString(imports.resolve("Blade_1.json")));
    }

    @Test
    void exportAllFunctionsWritesOneFilePerFunction() throws Exception {
        // confirm is part of the command. Output goes to a folder named after the house plus all
        // functions, with one subfolder per function.
        Play.play(game, "/anvil exportall functions confirm", "!wait 150");
        Path all = game.resolve("anvil/imports/Sky Castle all functions");
        assertEquals("goto function \"empty\"\n", Files.readString(all.resolve("empty/empty.htsl")));
        // The header and 46 actions, read over two pages.
        assertEquals(47, Files.readAllLines(all.resolve("ladder/ladder.htsl")).size());
        assertTrue(Files.readString(all.resolve("welcome/welcome.htsl")).startsWith("goto function \"welcome\"\nchat "));
    }

    @Test
    void exportAllMenusWritesEachElementUnderTheQuotedMenuName() throws Exception {
        Path house = game.resolve("house.json");
        // Renames the Shop menu to Shop "A", so that quotes appear inside the name.
        Files.writeString(house, Files.readString(Play.SAMPLE).replace("\"Shop\"", "\"Shop \\\"A\\\"\""));
        Play.play(game, house, Play.NOTHING_ANSWERS, "/anvil exportall menus confirm", "!wait 150");
        // In paths each space and quote becomes an underscore, so Shop "A" gives Shop__A_. Inside
        // the script the name stays quoted with escaped quotes, and the element is referenced by
        // its relative path.
        assertTrue(Files.readString(game.resolve("anvil/imports/Sky Castle all menus/Shop__A_/Shop__A_.htsl"))
                .contains("goto custommenu \"Shop \\\"A\\\"\" 13 \"Sky Castle all menus/Shop__A_/Buy_Sword\"\nchat "));
    }

    @Test
    void gotoFunctionLandsInItsActionList() throws Exception {
        // !screen prints the open screen's title and its slots.
        List<String> out = Play.play(game, "/anvil goto function ladder", "!wait 10", "!screen");
        // startsWith, because the success line goes on after the step count.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Anvil] ✔ goto function ladder — 2 steps")));
        assertTrue(out.contains("screen: class_465 'Actions: ladder'"));
        // Next Page in slot 53 shows that ladder's list spans more than one page.
        assertTrue(out.contains("slot 53: Next Page"));
    }

    @Test
    void gotoAnUnknownFunctionCreatesItThroughTheRecoveryCommand() throws Exception {
        // The server's not-found message leads to the function being created, after which its
        // action list opens.
        List<String> out = Play.play(game, "/anvil goto function fresh", "!wait 10", "!house");
        assertTrue(out.contains("Could not find a function named fresh!"));
        assertTrue(out.contains("screen: class_465 'Actions: fresh'"));
        // A newly created function has no actions, so its array is empty.
        assertEquals(new JsonArray(), actions(out, "fresh"));
    }

    @Test
    void gotoAnUnknownCommandFailsAtOnceSayingTheTargetDoesNotExist() throws Exception {
        // Unlike a function, a missing command is not created. The failure comes at once and
        // quotes the server's message.
        List<String> out = Play.play(game, "/anvil goto command nosuch", "!wait 10");
        assertTrue(out.contains("[Anvil] ✖ goto command nosuch failed: the target does not exist — Housing said: "
                + "\"Could not find a command named nosuch!\". It cannot be created automatically; create it in-game first"));
    }

    @Test
    void addPutsTheActionWithItsDefaultsInTheOpenList() throws Exception {
        List<String> out = Play.play(game, "/function edit empty", "/anvil add Change Variable", "!wait 20", "!house");
        // Adding by display name stores the enum name with empty params, meaning the action's
        // defaults.
        assertEquals(JsonParser.parseString("[{\"action\":\"CHANGE_VARIABLE\",\"params\":{}}]"), actions(out, "empty"));
    }

    @Test
    void writeAddsTheActionWithItsParameterToTheFunction() throws Exception {
        // write targets the function by name with no open list. Everything after the parameter
        // name is one value, spaces included.
        List<String> out = Play.play(game, "/anvil write empty SEND_MESSAGE message &dHi there", "!wait 40", "!house");
        assertEquals(JsonParser.parseString("[{\"action\":\"SEND_MESSAGE\",\"params\":{\"message\":\"&dHi there\"}}]"),
                actions(out, "empty"));
    }

    @Test
    void exportAndAddNeedAnOpenActionList() throws Exception {
        List<String> out = Play.play(game, "/anvil export x", "/anvil add Kill Player");
        // Both commands print the same refusal, so exactly two copies are counted.
        assertEquals(2, out.stream().filter("[Anvil] open an action list first — e.g. /anvil goto function <name>"::equals).count());
    }

    @Test
    void aSecondSessionIsRefusedWhileOneRuns() throws Exception {
        // The goto arrives while write is still running, so it is refused, and the refusal names
        // the running session.
        List<String> out = Play.play(game, "/anvil write empty KILL_PLAYER", "/anvil goto function welcome", "!wait 20");
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Anvil] a session is already running (write 'KILL_PLAYER'")
                && line.endsWith(" — /anvil cancel first")));
    }

    @Test
    void theQueueRunsAnImportThenAnExport() throws Exception {
        // The script exists before the host starts, so the panel lists it.
        Path imports = game.resolve("anvil/imports");
        Files.createDirectories(imports);
        Files.writeString(imports.resolve("qa.htsl"), "goto function \"qa\"\nchat \"hi\"\n");
        // The queue window opens right of the creative inventory; its rows and buttons move as it grows.
        List<String> out = Play.play(game, "!key e", "!click 345 512", "!release 345 512", // Queue
                "!click 70 181", "!release 70 181", // the qa.htsl row → an import entry
                "!click 728 184", "!release 728 184", "!wait 10", // Export: the function names load
                "!click 680 308", "!release 680 308", // + Add to queue: welcome
                "!click 666 405", "!release 666 405", "!wait 150", "!house"); // Run queue
        // Both entries must count as completed: the import first, then the export.
        assertTrue(out.contains("[Anvil] ✔ queue done — 2/2 completed"));
        // The import turned the script's one chat line into a SEND_MESSAGE with message hi.
        assertEquals(JsonParser.parseString("[{\"action\":\"SEND_MESSAGE\",\"params\":{\"message\":\"hi\"}}]"), actions(out, "qa"));
        assertTrue(Files.readString(imports.resolve("welcome.htsl")).startsWith("goto function \"welcome\"\nchat "));
    }

    /** The actions of a function in the house the host printed with {@code !house}. */
    private static JsonArray actions(List<String> out, String function) {
        // The first printed line starting with { is taken as the house JSON, and orElseThrow fails
        // the test when none was printed.
        JsonObject house = JsonParser.parseString(out.stream().filter(line -> line.startsWith("{")).findFirst().orElseThrow())
                .getAsJsonObject();
        for (JsonElement f : house.getAsJsonArray("functions")) {
            if (f.getAsJsonObject().get("name").getAsString().equals(function)) return f.getAsJsonObject().getAsJsonArray("actions");
        }
        // A missing function fails the test instead of returning null.
        throw new AssertionError("no function " + function);
    }
}
