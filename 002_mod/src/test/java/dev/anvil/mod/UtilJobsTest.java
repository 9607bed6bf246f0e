/*
 * Plays three util features through Play. A CRLF script opened and saved in the editor must keep
 * its exact bytes. The rename probe must see its text on an anvil output. The About page's update
 * check must report a newer release, an up-to-date one, and an address that does not answer.
 */
package dev.anvil.mod;

import com.google.gson.JsonParser;

import dev.anvil.stubs.ReleaseServerStandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The util jobs a player meets: CRLF scripts in the editor, the rename probe, the About page's update check. */
class UtilJobsTest {

    @TempDir
    Path game;

    @Test
    void aCrlfScriptOpenedAndSavedWithoutEditsIsUnchanged() throws Exception {
        Path script = game.resolve("anvil/imports/crlf.htsl");
        Files.createDirectories(script.getParent());
        // Every line ends in CRLF, including the last one. Saving without edits must write back
        // these same bytes.
        byte[] crlf = "goto function \"a\"\r\nchat \"hi\"\r\n".getBytes();
        Files.write(script, crlf);
        List<String> out = Play.play(game, "/anvil editor", "!click 853 73", "!type crlf", "!key enter", // + → open
                "!key ctrl+s");
        assertTrue(out.contains("drawn: All changes saved"));
        assertArrayEquals(crlf, Files.readAllBytes(script));
    }

    @Test
    void theRenameProbeSeesItsTextEchoedOnTheAnvilOutput() throws Exception {
        Path house = game.resolve("house.json");
        // Switching inputType to Anvil makes the Message setting ask for its text through an
        // anvil, which is what the probe watches.
        Files.writeString(house, Files.readString(Play.SAMPLE).replace("\"inputType\": \"Chat\"", "\"inputType\": \"Anvil\""));
        // renametest arms the probe before any anvil opens. The expected line shows three attempts
        // allowed and success on the first.
        List<String> out = Play.play(game, house, Play.NOTHING_ANSWERS, "/anvil renametest Hello x",
                "/function edit welcome", "!wait 2", "!slot 0", "!wait 2", "!slot 10", "!wait 5"); // Message → anvil
        assertTrue(out.contains("[Anvil] ✔ rename probe: the output echoed 'Hello x' (attempt 1/3)"));
    }

    @Test
    void theAboutPageReportsANewerReleaseUpToDateOrNoAnswer() throws Exception {
        // The current version is read from the built fabric.mod.json, so the up-to-date case
        // matches whatever version is being built.
        String current = JsonParser.parseString(Files.readString(Path.of("target/classes/fabric.mod.json")))
                .getAsJsonObject().get("version").getAsString();
        try (ReleaseServerStandIn newer = new ReleaseServerStandIn("99.0.0", "https://releases.invalid/99.0.0");
             ReleaseServerStandIn same = new ReleaseServerStandIn(current, "https://releases.invalid/" + current)) {
            // 99.0.0 compares higher than the current version, so it is reported as newer.
            assertTrue(check(newer.url()).contains("drawn: Anvil 99.0.0 is available."));
            assertTrue(check(same.url()).contains("drawn: Up to date — " + current + " is the newest release."));
        }
        // The address that does not answer gives an error whose text follows Could not check:, so
        // only that prefix is checked.
        assertTrue(check(Play.NOTHING_ANSWERS).stream().anyMatch(l -> l.startsWith("drawn: Could not check: ")));
    }

    private List<String> check(String updateUrl) throws Exception {
        // Opens the settings, the About tab, then Check for updates. The wait gives the
        // asynchronous check time to finish and be drawn.
        return Play.play(game, Play.SAMPLE, updateUrl, "/anvil config", "!click 179 283", // About
                "!click 566 289", "!wait 10"); // Check for updates
    }
}
