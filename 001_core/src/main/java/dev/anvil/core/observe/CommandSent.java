package dev.anvil.core.observe;

/**
 * One command the client sent — {@code type} {@code "command_sent"}. {@code argsRedacted} is
 * {@code true} when the command's arguments were redacted before being recorded.
 */
public record CommandSent(long epochMs, String command, boolean argsRedacted) implements ObservationEntry {
    /**
     * Must equal this record's key in ObservationIO's type table, or lines of this type stop
     * decoding.
     */
    public static final String TYPE = "command_sent";

    @Override
    public String type() {
        return TYPE;
    }
}
