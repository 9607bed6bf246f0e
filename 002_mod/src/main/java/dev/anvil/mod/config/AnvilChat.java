package dev.anvil.mod.config;

import dev.anvil.mod.ui.panel.PanelOverlay;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Sends Anvil's chat lines to the player. When Debug Mode is off, status
 * narration is filtered out; lines carrying a result marker
 * ({@code ✔}/{@code ✖}/{@code ⚠}) always show.
 */
public final class AnvilChat {

    /** Success/status prefixes that Debug Mode hides when it's off. */
    private static final List<String> NOISE_PREFIXES = List.of(
            "selecting '", "toggling '", "cycling '", "setting '", "setting item '",
            "selecting the injected item", "injecting '",
            "chat prompt — replying", "input prompt seen", "anvil input —",
            "committing the anvil output", "no transition after the wait",
            "target missing — sending fallback", "apply complete — exporting for the roundtrip gate",
            "apply complete — roundtrip gate disabled", "gating part ", "captured item '",
            "drill-in export started", "exporting for the roundtrip gate",
            "header inferred from title:");

    private AnvilChat() {
    }

    /**
     * Send a line; noise drops when Debug Mode is off.
     *
     * <p>Each line gets one muted {@code [Anvil]} tag and is colored by its tone:
     * {@code ✖} red, {@code ⚠} yellow, a {@code ✔} marker green, otherwise neutral.
     */
    public static void send(String line) {
        // Null and empty lines are dropped before any settings or player lookup.
        if (line == null || line.isEmpty()) {
            return;
        }
        // Debug Mode is read on every send, so toggling it affects the next line at once.
        if (!AnvilSettings.get().debugMode && isNoise(line)) {
            return;
        }
        class_746 player = class_310.method_1551().field_1724;
        // With no player the line is dropped, not queued.
        if (player != null) {
            player.method_7353(class_2561.method_43470(colorize(line)), false);
        }
    }

    /** True for narration the user can do without; false for anything they must see. */
    private static boolean isNoise(String line) {
        // A line with a result marker is never noise.
        if (line.contains("✔") || line.contains("✖") || line.contains("⚠")) {
            // Markers are checked before the prefix list, so a line like "selecting 'x' ✔" still
            // shows.
            return false;
        }
        // Prefixes match the body after any "[Anvil]" tag is removed, so tagged and untagged lines
        // filter alike. Matching is case-sensitive.
        String body = stripPrefix(line);
        for (String prefix : NOISE_PREFIXES) {
            if (body.startsWith(prefix)) {
                return true;
            }
        }
        // Catches narration of the form "'name' … already …" that the fixed list misses. Both
        // conditions must hold.
        return body.startsWith("'") && body.contains("already");
    }

    /** Drops a leading {@code [Anvil]} so the one we add isn't doubled. */
    private static String stripPrefix(String line) {
        String body = line.strip();
        if (body.startsWith("[Anvil]")) {
            body = body.substring("[Anvil]".length()).strip();
        }
        return body;
    }

    /**
     * Color by tone: errors red, warnings yellow, and for success only the
     * {@code ✔} marker itself turns green.
     */
    private static String colorize(String line) {
        String body = stripPrefix(line);
        String white = "§7[Anvil]§f ";
        // The order sets precedence ✖, then ⚠, then ✔, so a line with several markers takes the
        // most severe color.
        if (body.contains("✖")) {
            return white + "§c" + body;
        }
        if (body.contains("⚠")) {
            return white + "§e" + body;
        }
        if (body.contains("✔")) {
            // Only the first ✔ is recolored, and "§f" after it resets the rest to white. For
            // example, "done ✔ ok" becomes "§7[Anvil]§f done §a✔§f ok".
            int at = body.indexOf('✔');
            // at + 1 skips exactly the marker because ✔ is a single UTF-16 char.
            return white + body.substring(0, at) + "§a✔§f" + body.substring(at + 1);
        }
        return white + body;
    }

    /** Game-dir-relative path string, falling back to the path itself when it can't be relativized. */
    public static String relative(Path path) {
        try {
            // A path outside the game dir still relativizes, into a "../" form. Only paths that
            // can't be related, such as relative against absolute, throw.
            return FabricLoader.getInstance().getGameDir().relativize(path).toString();
        } catch (IllegalArgumentException e) {
            return path.toString();
        }
    }

    /**
     * Whether a server chat line should be hidden: during an active panel session
     * the server's prompt and echo lines are swallowed, unless Debug Mode is on.
     * Outside a session nothing is touched.
     */
    public static boolean suppressServerLine(String plain) {
        // With Debug Mode on, every server line shows, whether or not a session is active.
        if (AnvilSettings.get().debugMode) {
            return false;
        }
        if (!PanelOverlay.sessionActive()) {
            return false;
        }
        // plain must be non-null. "wish to set" matches anywhere in the line; the other phrases
        // match only at its start.
        String stripped = plain.strip();
        return stripped.contains("wish to set")
                || stripped.startsWith("Added action") || stripped.startsWith("Added condition")
                || stripped.startsWith("Please enter coordinates")
                || stripped.startsWith("Please provide a sound namespace key");
    }
}
