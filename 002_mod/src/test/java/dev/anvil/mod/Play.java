package dev.anvil.mod;

import java.io.BufferedReader;
import java.io.Writer;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Plays the mod as a player does: the host example ({@code dev.anvil.stubs.Host}) runs as a child JVM
 * on the test class path (Mixin starts once per JVM; surefire's manifest-only jar, as the class path,
 * names every entry), launches the mod through the loader stand-in in a game directory, joins a
 * house, takes the lines as typed, then {@code !quit}; what it printed comes back, one line each.
 */
final class Play {

    /** The sample house. */
    static final Path SAMPLE = Path.of("../stubs/house.json");
    /** An update-check address where nothing answers (the discard port on loopback). */
    static final String NOTHING_ANSWERS = "http://127.0.0.1:9/latest.json";

    private Play() {
    }

    /** The lines played in {@code gameDir} on the sample house. */
    static List<String> play(Path gameDir, String... lines) throws Exception {
        return play(gameDir, SAMPLE, NOTHING_ANSWERS, lines);
    }

    /** The lines played in {@code gameDir} on {@code house}, the update check asking {@code updateUrl}. */
    static List<String> play(Path gameDir, Path house, String updateUrl, String... lines) throws Exception {
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Danvil.updateUrl=" + updateUrl, "-cp", System.getProperty("java.class.path"),
                "dev.anvil.stubs.Host", "--game-dir", gameDir.toString(), "--house", house.toString())
                .redirectError(Redirect.INHERIT).start();
        try (Writer in = host.outputWriter(UTF_8)) {
            for (String line : lines) in.write(line + "\n");
            in.write("!quit\n");
        }
        try (BufferedReader out = host.inputReader(UTF_8)) {
            List<String> printed = out.lines().toList();
            host.waitFor();
            return printed;
        }
    }
}
