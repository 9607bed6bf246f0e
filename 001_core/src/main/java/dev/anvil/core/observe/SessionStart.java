package dev.anvil.core.observe;

/**
 * The observation session started — {@code type} {@code "session_start"}, with the game version,
 * the mod version and the server.
 */
public record SessionStart(long epochMs, String minecraftVersion, String anvilVersion, String server)
        implements ObservationEntry {
    /**
     * Must stay unique among entry types, since decoding picks the record class by this string.
     */
    public static final String TYPE = "session_start";

    @Override
    public String type() {
        return TYPE;
    }
}
