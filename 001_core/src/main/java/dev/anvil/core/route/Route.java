package dev.anvil.core.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A route to one target context: a non-empty list of {@linkplain RouteStep steps}.
 *
 * <p>{@code contextId} names the destination context; {@code describe} is a description of the
 * route.
 *
 * <p>{@code stepOrigins} optionally gives the {@code (file, line)} each step came from,
 * index-aligned with {@code steps}, or {@code null} when untracked.
 */
public record Route(String contextId, String describe, List<RouteStep> steps,
                    List<Route.Origin> stepOrigins) {
    public record Origin(String file, int line) {}

    /** Canonical form: defensive {@code steps} copy; {@code stepOrigins} null (untracked) passes through. */
    public Route {
        // Null and empty are both rejected, so every route has a step at index 0.
        if (steps == null || steps.isEmpty()) throw new IllegalArgumentException("route has no steps");
        // List.copyOf also rejects null steps.
        steps = List.copyOf(steps);
        if (stepOrigins != null) {
            if (stepOrigins.size() != steps.size()) {
                throw new IllegalArgumentException("stepOrigins size != steps size");
            }
            // An ArrayList copy is used instead of List.copyOf so null origins stay allowed;
            // originAt can return null even for a tracked index.
            stepOrigins = Collections.unmodifiableList(new ArrayList<>(stepOrigins));
        }
    }

    /** Untracked route — {@code stepOrigins} left null. */
    public Route(String contextId, String describe, List<RouteStep> steps) {
        this(contextId, describe, steps, null);
    }

    /** The origin of the step at {@code index}, or null when untracked or out of range. */
    public Origin originAt(int index) {
        // Out-of-range indexes give null rather than throwing, the same answer as an untracked
        // route.
        return (stepOrigins == null || index < 0 || index >= stepOrigins.size())
                ? null : stepOrigins.get(index);
    }
}
