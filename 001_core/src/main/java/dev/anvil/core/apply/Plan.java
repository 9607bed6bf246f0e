/*
 * Parses an anvil-plan/1 JSON document into an immutable tree: a Plan holding the target context,
 * its string args and a list of PlannedAction, each of which may carry per-param condition lists
 * and nested action lists. parse checks the root object and format first, then the target, then
 * the actions array, and hands each action object to parseAction, which calls itself for
 * subactions. requireString, requireObject, parseParams, asString and parseInverted turn JSON
 * values into strings or booleans. Every failure raises PlanException with a dotted path such as
 * "p.actions[2].conditions.x[0]" so the message points at the offending element.
 */
package dev.anvil.core.apply;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parse of {@code anvil-plan/1}: missing fields and values of the wrong shape reject here.
 * Conditions have their own uniform shape:
 * {@code {"condition","params","inverted"?}}.
 */
public record Plan(
    String name,
    String context,
    // Insertion-ordered.
    Map<String, String> args,
    List<PlannedAction> actions) {

    /**
     * Compared with equals, so any other text in the root "format" field is rejected, including
     * the same text in a different case.
     */
    public static final String FORMAT = "anvil-plan/1";

    /** {@code sourceLine}/{@code sourceFile} record where the action came from; 0/null when unknown. */
    public record PlannedAction(
        String action,
        Map<String, String> params,
        Map<String, List<PlannedCondition>> conditions,
        Map<String, List<PlannedAction>> subactions,
        int sourceLine,
        String sourceFile) {

        /**
         * Each map is copied into a LinkedHashMap before it is wrapped, so the JSON insertion
         * order survives and later changes to the caller's map do not show through; the lists held
         * as values are stored as passed.
         */
        public PlannedAction {
            params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            conditions = Collections.unmodifiableMap(new LinkedHashMap<>(conditions));
            subactions = Collections.unmodifiableMap(new LinkedHashMap<>(subactions));
        }

        /**
         * parseAction builds actions through this constructor, so a freshly parsed action has
         * sourceLine 0 and sourceFile null until withOrigin is applied.
         */
        public PlannedAction(String action, Map<String, String> params,
                Map<String, List<PlannedCondition>> conditions, Map<String, List<PlannedAction>> subactions) {
            this(action, params, conditions, subactions, 0, null);
        }

        /**
         * For leaf actions that have neither conditions nor subactions.
         */
        public PlannedAction(String action, Map<String, String> params) {
            this(action, params, Map.of(), Map.of());
        }

        /**
         * Returns a new record rather than changing this one; the canonical constructor copies the
         * three maps again.
         */
        public PlannedAction withOrigin(int line, String file) {
            return new PlannedAction(action, params, conditions, subactions, line, file);
        }
    }

    public record PlannedCondition(
        String condition, Map<String, String> params, boolean inverted) {

        /**
         * Same copy-then-wrap rule as PlannedAction, keeping the order in which params were
         * written.
         */
        public PlannedCondition {
            params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }
    }

    /** Thrown for every structural problem in a plan; the message names the offending plan and path. */
    public static final class PlanException extends RuntimeException {
        public PlanException(String message) {
            super(message);
        }
    }

    /**
     * List.copyOf gives an unmodifiable list and throws on null elements; args keeps its insertion
     * order through the LinkedHashMap copy.
     */
    public Plan {
        args = Collections.unmodifiableMap(new LinkedHashMap<>(args));
        actions = List.copyOf(actions);
    }

    /**
     * Parses a plan file. {@code planName} labels every error ("plan 'x': ...") and becomes the
     * parsed plan's {@code name}.
     */
    public static Plan parse(String planName, String json) {
        // root is assigned once inside the try; the "not a JSON object" PlanException is not a
        // JsonSyntaxException, so it leaves the catch unchanged, while malformed text such as "{"
        // is rewrapped with the parser's message.
        final JsonObject root;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                throw new PlanException("plan '" + planName + "': not a JSON object");
            }
            root = element.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw new PlanException("plan '" + planName + "': invalid JSON — " + e.getMessage());
        }

        // The format is checked before any other field, so a plan in another format fails on its
        // version rather than on a later missing field.
        String format = requireString(root, "format", planName);
        if (!FORMAT.equals(format)) {
            throw new PlanException(
                "plan '" + planName + "': format '" + format + "' unsupported (expected " + FORMAT + ")");
        }

        // target and target.args are both required, even when args is empty ("args": {}); each arg
        // value must be a primitive, so {"slot": 3} stores "3".
        JsonObject target = requireObject(root, "target", planName);
        String context = requireString(target, "context", planName + ".target");
        Map<String, String> args = new LinkedHashMap<>();
        JsonObject argsObject = requireObject(target, "args", planName + ".target");
        for (Map.Entry<String, JsonElement> entry : argsObject.entrySet()) {
            args.put(entry.getKey(), asString(entry.getValue(), planName + ".target.args." + entry.getKey()));
        }

        // Checked by hand instead of through requireObject because the value must be an array, not
        // an object.
        JsonElement actionsElement = root.get("actions");
        if (actionsElement == null || !actionsElement.isJsonArray()) {
            throw new PlanException("plan '" + planName + "': missing 'actions' array");
        }
        List<PlannedAction> actions = new ArrayList<>();
        int index = 0;
        for (JsonElement element : actionsElement.getAsJsonArray()) {
            // Error path for this element, e.g. plan "p" at index 2 gives "p.actions[2]"; index
            // only advances after a successful parse, which is enough because every failure
            // throws.
            String at = planName + ".actions[" + index + "]";
            if (!element.isJsonObject()) {
                throw new PlanException("plan '" + at + "': not an object");
            }
            actions.add(parseAction(element.getAsJsonObject(), at));
            index++;
        }
        // An empty array passes the type check above but is refused here, so parse never returns a
        // plan without actions.
        if (actions.isEmpty()) {
            throw new PlanException("plan '" + planName + "': no actions");
        }
        return new Plan(planName, context, args, actions);
    }

    /**
     * at is the dotted path of this action object and is extended for every nested error; "action"
     * is required, while params, conditions and subactions are optional and become empty maps when
     * absent.
     */
    private static PlannedAction parseAction(JsonObject actionObject, String at) {
        String action = requireString(actionObject, "action", at);
        Map<String, String> params = parseParams(actionObject.get("params"), at);

        Map<String, List<PlannedCondition>> conditions = new LinkedHashMap<>();
        JsonElement conditionsElement = actionObject.get("conditions");
        // An absent "conditions" key means no conditions; a present value must be an object whose
        // values are arrays of condition objects.
        if (conditionsElement != null) {
            if (!conditionsElement.isJsonObject()) {
                throw new PlanException("plan '" + at + "': 'conditions' must map param id → condition list");
            }
            for (Map.Entry<String, JsonElement> entry : conditionsElement.getAsJsonObject().entrySet()) {
                String paramAt = at + ".conditions." + entry.getKey();
                if (!entry.getValue().isJsonArray()) {
                    throw new PlanException("plan '" + paramAt + "': must be an array");
                }
                List<PlannedCondition> list = new ArrayList<>();
                int c = 0;
                for (JsonElement conditionElement : entry.getValue().getAsJsonArray()) {
                    // The post-increment inside the string numbers the elements from 0, e.g.
                    // "p.actions[0].conditions.x[1]" for the second condition.
                    String conditionAt = paramAt + "[" + c++ + "]";
                    if (!conditionElement.isJsonObject()) {
                        throw new PlanException("plan '" + conditionAt + "': not an object");
                    }
                    JsonObject object = conditionElement.getAsJsonObject();
                    // inverted defaults to false when the key is absent; the has() check
                    // short-circuits, so parseInverted only runs on a present value.
                    list.add(new PlannedCondition(
                        requireString(object, "condition", conditionAt),
                        parseParams(object.get("params"), conditionAt),
                        object.has("inverted") && parseInverted(object.get("inverted"), conditionAt + ".inverted")));
                }
                conditions.put(entry.getKey(), list);
            }
        }

        Map<String, List<PlannedAction>> subactions = new LinkedHashMap<>();
        JsonElement subactionsElement = actionObject.get("subactions");
        if (subactionsElement != null) {
            if (!subactionsElement.isJsonObject()) {
                throw new PlanException("plan '" + at + "': 'subactions' must map param id → action list");
            }
            for (Map.Entry<String, JsonElement> entry : subactionsElement.getAsJsonObject().entrySet()) {
                String paramAt = at + ".subactions." + entry.getKey();
                if (!entry.getValue().isJsonArray()) {
                    throw new PlanException("plan '" + paramAt + "': must be an array");
                }
                List<PlannedAction> list = new ArrayList<>();
                int c = 0;
                for (JsonElement nested : entry.getValue().getAsJsonArray()) {
                    String nestedAt = paramAt + "[" + c++ + "]";
                    if (!nested.isJsonObject()) {
                        throw new PlanException("plan '" + nestedAt + "': not an object");
                    }
                    // Nested actions go through the same rules, with the path extended, e.g.
                    // "p.actions[0].subactions.then[1]".
                    list.add(parseAction(nested.getAsJsonObject(), nestedAt));
                }
                subactions.put(entry.getKey(), list);
            }
        }

        return new PlannedAction(action, params, conditions, subactions);
    }

    /**
     * A missing "params" key yields an empty map; every value is turned into text through
     * asString.
     */
    private static Map<String, String> parseParams(JsonElement paramsElement, String at) {
        Map<String, String> params = new LinkedHashMap<>();
        if (paramsElement == null) {
            return params;
        }
        if (!paramsElement.isJsonObject()) {
            throw new PlanException("plan '" + at + "': 'params' must be an object");
        }
        for (Map.Entry<String, JsonElement> entry : paramsElement.getAsJsonObject().entrySet()) {
            params.put(entry.getKey(), asString(entry.getValue(), at + ".params." + entry.getKey()));
        }
        return params;
    }

    /**
     * Accepts JSON true/false and the strings "true"/"false" in any case, e.g. "TRUE" gives true;
     * numbers such as 1 and any other string are rejected.
     */
    private static boolean parseInverted(JsonElement element, String at) {
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                String text = primitive.getAsString();
                if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                    return Boolean.parseBoolean(text);
                }
            }
        }
        throw new PlanException("plan '" + at + "': must be a boolean");
    }

    private static JsonObject requireObject(JsonObject parent, String key, String at) {
        JsonElement element = parent.get(key);
        if (element == null || !element.isJsonObject()) {
            throw new PlanException("plan '" + at + "': missing object '" + key + "'");
        }
        return element.getAsJsonObject();
    }

    /**
     * A key present with JSON null is not Java null here; it reaches asString and is rejected
     * there as a non-primitive.
     */
    private static String requireString(JsonObject parent, String key, String at) {
        JsonElement element = parent.get(key);
        if (element == null) {
            throw new PlanException("plan '" + at + "': missing '" + key + "'");
        }
        return asString(element, at + "." + key);
    }

    /** Values arrive as JSON strings, numbers, or booleans. */
    private static String asString(JsonElement element, String at) {
        // Objects, arrays and JSON null are rejected.
        if (!element.isJsonPrimitive()) {
            throw new PlanException("plan '" + at + "': must be a string, number, or boolean");
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        // Numbers and booleans become their text, e.g. 3 gives "3" and true gives "true", so every
        // param value is held as a String.
        return primitive.getAsString();
    }
}
