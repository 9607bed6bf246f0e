/*
 * Turns a script's compiled contexts, a JSON array of objects with "context", "contextTarget" and
 * "actions", into driver plans. Each context with components, or a GUI/CUSTOMMENU context whose
 * target has an item, gives one plan. mapTarget turns the context name and target into the plan's
 * context string and arguments. lowerComponent walks each action tree against the action
 * definitions in the housing data: condition lists go to lowerCondition, subaction lists recurse,
 * and other parameters go through lowerValue to strings. isDefaultValue drops any parameter equal
 * to its default, so defaults never reach a plan. The only state is the housing data given at
 * construction.
 */
package dev.anvil.core.htsl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ParamDefinition;
import dev.anvil.core.apply.Plan;
import dev.anvil.core.housing.HousingData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Structural lowering of compiler-shape action trees into driver plans:
 * item references resolve to their payloads, toggles serialize to the
 * {@code "true"}/{@code "false"} strings, and enum values have their first
 * underscore replaced by a space.
 */
public final class PlanLowering {

    /**
     * Source of the action and condition definitions, looked up by the component's "type" id; set
     * once and only read.
     */
    private final HousingData data;

    public PlanLowering(HousingData data) {
        this.data = data;
    }

    /**
     * Unchecked error for an unknown context, action, condition or parameter, a missing target
     * name, a bad region trigger, or a script that gives no plan at all.
     */
    public static final class LoweringException extends RuntimeException {
        public LoweringException(String message) {
            super(message);
        }
    }

    /** Compile a script's plan-shape JSON into one {@link Plan} per non-empty
     *  context. Each plan carries its own target. */
    public List<Plan> lower(String scriptName, JsonArray contexts) {
        // With no compiler, no action gets a source line or file.
        return lower(scriptName, contexts, null);
    }

    /** With a compiler supplied, each planned action keeps the source line
     *  and file of its originating component. */
    public List<Plan> lower(String scriptName, JsonArray contexts, HtslCompiler compiler) {
        var plans = new ArrayList<Plan>();
        // Counts every context element, skipped ones too, so a plan's "#index" suffix is its
        // position in the input array.
        int index = 0;
        for (JsonElement el : contexts) {
            JsonObject scriptContext = el.getAsJsonObject();
            JsonArray components = scriptContext.getAsJsonArray("actions");
            String context = scriptContext.get("context").getAsString();
            JsonObject target = scriptContext.getAsJsonObject("contextTarget");
            // A GUI/CUSTOMMENU element with an item but no components still
            // yields a plan.
            boolean tagOnly = (components == null || components.isEmpty())
                    && List.of("GUI", "CUSTOMMENU").contains(context)
                    && target != null && target.has("item")
                    && !target.get("item").isJsonNull();
            if ((components == null || components.isEmpty()) && !tagOnly) {
                index++;
                continue;    // empty element, other than an item tag
            }
            Target mapped = mapTarget(context, target);
            var actions = new ArrayList<Plan.PlannedAction>();
            // Line numbers are looked up by component position; if the map is shorter than the
            // component list, the later actions get no origin.
            var lineMap = compiler == null ? null : compiler.sourceLinesFor(scriptContext);
            var sourceFile = compiler == null ? null : compiler.sourceFileFor(scriptContext);
            // Components can be null here only for an item-tag-only context, which gives a plan
            // with an empty action list.
            if (components != null) {
                for (int k = 0; k < components.size(); k++) {
                    var lowered = lowerComponent(components.get(k).getAsJsonObject());
                    if (lineMap != null && k < lineMap.size()) {
                        lowered = lowered.withOrigin(lineMap.get(k), sourceFile);
                    }
                    actions.add(lowered);
                }
            }
            // Only the first plan made gets the bare script name. Example: contexts [empty, A, B]
            // give plans "script" for A and "script#2" for B.
            String name = plans.isEmpty() ? scriptName : scriptName + "#" + index;
            plans.add(new Plan(name, mapped.context(), mapped.args(), actions));
            index++;
        }
        // Reached when every context was empty and none was an item tag.
        if (plans.isEmpty()) {
            throw new LoweringException("script '" + scriptName
                    + "' compiled to no actions");
        }
        return plans;
    }

    private record Target(String context, Map<String, String> args) {}

    private Target mapTarget(String context, JsonObject target) {
        // A missing key and a JSON null both read as null, for the name and for the trigger.
        String name = target != null && target.has("name") && !target.get("name").isJsonNull()
                ? target.get("name").getAsString() : null;
        String trigger = target != null && target.has("trigger")
                && !target.get("trigger").isJsonNull()
                ? target.get("trigger").getAsString() : null;
        return switch (context) {
            case "FUNCTION" -> new Target("function", Map.of("name", require(name, context)));
            case "EVENT" -> new Target("event", Map.of("eventName", require(name, context)));
            case "COMMAND" -> new Target("command", Map.of("name", require(name, context)));
            case "REGION" -> {
                // The trigger is matched without regard to case, so "Entry" gives "region_entry".
                // A null trigger becomes "" and fails the check.
                String kind = trigger == null ? "" : trigger.toLowerCase(Locale.ROOT);
                if (!kind.equals("entry") && !kind.equals("exit")) {
                    throw new LoweringException("region context needs an entry/exit "
                            + "trigger, got '" + trigger + "'");
                }
                yield new Target("region_" + kind, Map.of("name", require(name, context)));
            }
            // The only context whose name is not required; a missing name or trigger is left out
            // of the arguments instead of being rejected.
            case "NPC" -> new Target("npc", args(name, trigger));
            case "BUTTON" -> new Target("button", Map.of("name", require(name, context)));
            case "PAD" -> new Target("pad", Map.of("name", require(name, context)));
            case "GUI", "CUSTOMMENU" -> {
                // The trigger is the target slot; item and menuSize are passed
                //   on when present.
                Map<String, String> args = new LinkedHashMap<>();
                args.put("name", require(name, context));
                if (trigger != null) {
                    args.put("targetSlot", trigger);
                }
                if (target != null && target.has("item")
                        && !target.get("item").isJsonNull()) {
                    args.put("item", target.get("item").getAsString());
                }
                if (target != null && target.has("menuSize")
                        && !target.get("menuSize").isJsonNull()) {
                    // getAsString gives a numeric menuSize as its text, so 54 becomes "54".
                    args.put("menuSize", target.get("menuSize").getAsString());
                }
                yield new Target("custommenu", args);
            }
            // DEFAULT ignores the target and passes no arguments.
            case "DEFAULT" -> new Target("current", Map.of());
            default -> throw new LoweringException("unknown context '" + context + "'");
        };
    }

    private static Map<String, String> args(String name, String trigger) {
        Map<String, String> out = new LinkedHashMap<>();
        if (name != null) {
            out.put("name", name);
        }
        if (trigger != null) {
            out.put("trigger", trigger);
        }
        return out;
    }

    private static String require(String name, String context) {
        // An empty name is rejected just like a missing one.
        if (name == null || name.isEmpty()) {
            throw new LoweringException(context + " context has no target name");
        }
        return name;
    }

    // --- Components -----------------------------------------------------

    private Plan.PlannedAction lowerComponent(JsonObject component) {
        String type = component.get("type").getAsString();
        var action = data.actions().byId(type).orElseThrow(
                () -> new LoweringException("unknown action type '" + type + "'"));
        // Linked maps keep the parameters, condition lists and subaction lists in the component's
        // JSON field order.
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, List<Plan.PlannedCondition>> conditions = new LinkedHashMap<>();
        Map<String, List<Plan.PlannedAction>> subactions = new LinkedHashMap<>();

        for (var field : component.entrySet()) {
            String key = field.getKey();
            if (key.equals("type")) {
                continue;
            }
            // Every key other than "type" must name a parameter of the action, or lowering stops.
            var param = action.param(key).orElseThrow(() -> new LoweringException(
                    "action '" + action.displayName() + "' has no parameter '" + key + "'"));
            if (isDefaultValue(param, field.getValue())) {
                continue;    // default values are skipped
            }
            switch (param.widget()) {
                case CONDITIONS -> {
                    var arr = field.getValue().getAsJsonArray();
                    // An empty condition or subaction array is left out of the plan instead of
                    // being stored as an empty list.
                    if (!arr.isEmpty()) {
                        var conds = new ArrayList<Plan.PlannedCondition>();
                        for (var c : arr) {
                            conds.add(lowerCondition(c.getAsJsonObject()));
                        }
                        conditions.put(key, conds);
                    }
                }
                case SUBACTIONS -> {
                    var arr = field.getValue().getAsJsonArray();
                    if (!arr.isEmpty()) {
                        var acts = new ArrayList<Plan.PlannedAction>();
                        for (var a : arr) {
                            // Nested actions are lowered by the same method, so the plan keeps the
                            // tree's full depth.
                            acts.add(lowerComponent(a.getAsJsonObject()));
                        }
                        subactions.put(key, acts);
                    }
                }
                default -> {
                    String value = lowerValue(action, param, field.getValue());
                    if (value != null) {
                        params.put(key, value);
                    }
                }
            }
        }
        return new Plan.PlannedAction(action.id(), params, conditions, subactions);
    }

    private Plan.PlannedCondition lowerCondition(JsonObject component) {
        String type = component.get("type").getAsString();
        var condition = data.conditions().byId(type).orElseThrow(
                () -> new LoweringException("unknown condition type '" + type + "'"));
        Map<String, String> params = new LinkedHashMap<>();
        // A condition is not inverted unless its component says so; "inverted" is a plain flag,
        // not a parameter of the definition.
        boolean inverted = false;
        for (var field : component.entrySet()) {
            String key = field.getKey();
            if (key.equals("type")) {
                continue;
            }
            if (key.equals("inverted")) {
                inverted = field.getValue().getAsBoolean();
                continue;
            }
            var param = condition.param(key).orElseThrow(() -> new LoweringException(
                    "condition '" + condition.displayName() + "' has no parameter '"
                            + key + "'"));
            if (isDefaultValue(param, field.getValue())) {
                continue;
            }
            String value = lowerValue(condition, param, field.getValue());
            if (value != null) {
                params.put(key, value);
            }
        }
        return new Plan.PlannedCondition(condition.id(), params, inverted);
    }

    /** A value equal to the parameter's default is not emitted. */
    private static boolean isDefaultValue(ParamDefinition param, JsonElement value) {
        var defaultValue = param.defaultValue();
        // A parameter with no default is always emitted.
        if (defaultValue == null) {
            return false;
        }
        // For option widgets, compares the lower-cased JSON text, with the value's first
        //   underscore read as a space, or else the JSON values directly.
        boolean option = switch (param.widget()) {
            case STATIC_OPTION_SELECT, STATIC_LIST_SELECT, DYNAMIC_OPTION_SELECT -> true;
            default -> false;
        };
        // toString gives JSON text, quotes included. Example: default "all players" against value
        // "ALL_PLAYERS": the value's first underscore becomes a space and both lower-case to
        // "\"all players\"", so the value is skipped. Only the first underscore changes, so
        // "A_B_C" compares as "a b_c".
        String d = defaultValue.toString().toLowerCase(Locale.ROOT);
        String v = value.toString().replaceFirst("_", " ").toLowerCase(Locale.ROOT);
        // For any other widget only exact JSON equality counts, e.g. a default of true against a
        // value of true.
        return (option && d.equals(v)) || defaultValue.equals(value);
    }

    // --- Values ----------------------------------------------------------

    private String lowerValue(
            ActionDefinition action,
            ParamDefinition param,
            JsonElement value
    ) {
        // Prefix for error messages, giving the definition's display name and the parameter id.
        String where = action.displayName() + "." + param.id();
        return switch (param.widget()) {
            case CONDITIONS, SUBACTIONS -> throw new LoweringException(
                    where + ": containers are lowered structurally, not as values");
            case STRING_INPUT -> value.getAsString();
            case TOGGLE -> value.getAsBoolean() ? "true" : "false";
            case STATIC_OPTION_SELECT, STATIC_LIST_SELECT, DYNAMIC_OPTION_SELECT ->
                    value.getAsString().replaceFirst("_", " ");
            case LOCATION -> {
                var loc = value.getAsJsonObject();
                String type = loc.get("type").getAsString();
                // Only custom coordinates carry a position, joined after a space:
                // {"type":"custom_coordinates","coords":"1 2 3"} gives "custom_coordinates 1 2 3".
                // Any other type gives the type alone.
                yield type.equals("custom_coordinates")
                        ? "custom_coordinates " + loc.get("coords").getAsString()
                        : type;
            }
            case SOUND, CUSTOM_TIME, SLOT -> value.getAsString();
            case ITEM -> {
                var item = value.getAsJsonObject();
                // The keys are checked in a fixed order, and the first one present wins. A slot of
                // 3 gives "slot_3" even when a reference key is present too.
                if (item.has("slot")) {
                    yield "slot_" + item.get("slot").getAsInt();
                }
                if (item.has("__anvilInlineSnbt")) {
                    yield item.get("__anvilInlineSnbt").getAsString();
                }
                if (item.has("__anvilItemRef")) {
                    yield item.get("__anvilItemRef").getAsString();
                }
                if (item.has("__stubItem")) {
                    yield item.get("__stubItem").getAsString();
                }
                throw new LoweringException(where + ": item reference name lost in compilation");
            }
            // Any widget not listed above has no string form and stops lowering.
            default -> throw new LoweringException(
                    where + ": no lowering for widget " + param.widget().jsonName());
        };
    }
}
