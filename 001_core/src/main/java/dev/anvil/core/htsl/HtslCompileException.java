package dev.anvil.core.htsl;

/** Thrown when HTSL source cannot be compiled. */
public final class HtslCompileException extends RuntimeException {
    /**
     * Unchecked, so compile paths need not declare it.
     */
    public HtslCompileException(String message) {
        super(message);
    }
}
