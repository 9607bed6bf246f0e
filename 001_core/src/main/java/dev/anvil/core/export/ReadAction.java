package dev.anvil.core.export;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One action or condition read back from a list. {@code params} keeps lore order and may hold
 * null ("not set"); values are HTSL tokens, Booleans, {@code List<ReadAction>} for containers, or
 * {@link ActionListReader#PENDING} until a drill-in resolves them.
 */
public record ReadAction(String actionId, Map<String, Object> params) {

    public ReadAction {
        // Map.copyOf would reject the null values and lose the order.
        params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    /** A copy with one param replaced in place, or appended when it is not there yet. */
    public ReadAction withParam(String paramId, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(params);
        copy.put(paramId, value);
        return new ReadAction(actionId, copy);
    }
}
