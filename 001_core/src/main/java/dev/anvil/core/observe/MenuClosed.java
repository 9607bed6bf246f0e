package dev.anvil.core.observe;

/**
 * A container closed — {@code type} {@code "menu_closed"}. {@code reason} is one of
 * {@link #REASON_SERVER} or {@link #REASON_CLIENT}.
 */
public record MenuClosed(long epochMs, int containerId, String reason) implements ObservationEntry {
    public static final String TYPE = "menu_closed";
    /**
     * Reason is a plain string; this record never checks that it is one of these two values.
     */
    public static final String REASON_SERVER = "server";
    public static final String REASON_CLIENT = "client";

    @Override
    public String type() {
        return TYPE;
    }
}
