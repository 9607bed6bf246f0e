package dev.anvil.core.route;

/**
 * Thrown when a route cannot be planned. The message is shown to the player as it is, so it
 * carries no kind prefix; {@link #kind()} says why for code.
 */
public final class RoutePlanningException extends RuntimeException {

    /** Why planning stopped. */
    public enum Kind {
        UNKNOWN_CONTEXT,
        PHYSICAL_CONTEXT_LATER,
        FIRST_CONTACT_NEEDED,
        MISSING_ARG,
        DEPRECATED_ACTION,
        UNKNOWN_ACTION,
        UNKNOWN_EVENT,
        POLICY_FORBIDDEN
    }

    private final Kind kind;

    /**
     * Unchecked, so planner lambdas and methods throw it without a throws clause.
     */
    public RoutePlanningException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }
}
