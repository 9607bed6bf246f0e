package dev.anvil.core.observe;

/** A line handed to {@code ObservationIO.fromJsonLine} could not be decoded. */
public class ObservationFormatException extends RuntimeException {
    public ObservationFormatException(String message) {
        super(message);
    }

    /**
     * Used when a parse or Gson failure lies underneath, kept as the cause.
     */
    public ObservationFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
