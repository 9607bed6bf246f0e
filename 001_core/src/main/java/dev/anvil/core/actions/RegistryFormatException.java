package dev.anvil.core.actions;

/**
 * Thrown when a registry resource is missing, malformed, or is the wrong kind.
 */
public class RegistryFormatException extends RuntimeException {
    /**
     * The exception is unchecked, so it passes through the Gson forEach lambdas and callers need
     * no throws clause.
     */
    public RegistryFormatException(String message) {
        super(message);
    }

    public RegistryFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
