package dev.anvil.core.observe;

/** The observation session ended — {@code type} {@code "session_end"}. */
public record SessionEnd(long epochMs) implements ObservationEntry {
    /**
     * Carries only the timestamp; the type member alone identifies it on decode.
     */
    public static final String TYPE = "session_end";

    @Override
    public String type() {
        return TYPE;
    }
}
