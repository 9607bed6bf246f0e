package dev.anvil.core.observe;

/**
 * A system chat message — {@code type} {@code "system_chat"}, as plain text and as JSON.
 */
public record SystemChat(long epochMs, String messagePlain, String messageJson) implements ObservationEntry {
    /**
     * Same key as in ObservationIO's table; both must change together.
     */
    public static final String TYPE = "system_chat";

    @Override
    public String type() {
        return TYPE;
    }
}
