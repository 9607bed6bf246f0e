package dev.anvil.core.graph;

/**
 * A menu graph handed to {@code GraphIO.fromJson} could not be decoded. Unchecked, and not an
 * {@code IOException}, so a caller can catch it beside one in a single multi-catch.
 */
public class GraphFormatException extends RuntimeException {
    public GraphFormatException(String message) {
        super(message);
    }

    /**
     * Used when a Gson failure lies underneath, kept as the cause.
     */
    public GraphFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
