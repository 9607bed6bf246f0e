package dev.anvil.core.housing;

/**
 * Thrown for missing files, malformed JSON, schema-version mismatches, and
 * validation failures.
 */
public class HousingDataException extends RuntimeException {
    /**
     * Unchecked, so record constructors and loaders throw it without a throws clause.
     */
    public HousingDataException(String message) {
        super(message);
    }

    public HousingDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
