/*
 * Turns one JSON root into an immutable set of automation rules. parse first requires
 * schemaVersion 1, then reads each top-level section (globalRules, conventions, navigation,
 * slotShifts, contextEntries, widgetWrites, itemPipeline, input, readback) into its own record, in
 * that fixed order. It hands them all to the private constructor, which stores unmodifiable copies
 * of the lists and maps. load runs parse on the bundled resource, and the accessors return the
 * stored instances without further copying, so callers share one read-only view.
 */
package dev.anvil.core.housing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.anvil.core.actions.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store of automation procedures, loaded from {@code procedures.json} (schema 1): the global rules
 * (skip / timeout / settle), the slot conventions, the back-navigation rules, the slot shifts, the
 * recorded context-entry routes, per-widget write procedures, the item pipeline, the input mechanisms
 * and the read-back rules.
 */
public final class Procedures {

    private static final String RESOURCE = "/anvil/housing/procedures.json";

    private final GlobalRules globalRules;
    private final Conventions conventions;
    private final NavigationRules navigation;
    /**
     * Slot shifts are kept in the order they appear in the file's slotShifts array.
     */
    private final List<SlotShift> slotShifts;
    /**
     * Keyed by the JSON key of each contextEntries member, in file order; the key is also stored
     * as the entry's id.
     */
    private final Map<String, ContextEntry> contextEntries;
    /**
     * Keyed by the Widget that Widget.fromJson returns for each JSON key. If two keys produce the
     * same Widget, the later write replaces the earlier one but keeps the earlier insertion
     * position, as LinkedHashMap.put does.
     */
    private final Map<Widget, WidgetWrite> widgetWrites;
    private final ItemPipeline itemPipeline;
    private final InputSpec input;
    private final ReadbackRules readback;

    /** How menu state is read back and rendered as text. */
    public record ReadbackRules(
            String propertySeparator,
            String currentValueHeader,
            String alreadySelectedLore,
            String currentValueBaseColor,
            String inlineValueBaseColor,
            String optionsHeader,
            String selectionMarker,
            String listItemPrefix,
            String emptyListValue,
            String notSetValue,
            String enabledValue,
            String disabledValue,
            String invertedMarker,
            String truncationSuffix,
            int truncationMinLength,
            String noActionsPlaceholder,
            List<String> footers,
            Map<String, String> locationValues,
            List<String> customCoordinatesStrip) {
        /**
         * The List.copyOf and Map.copyOf copies reject null lists, null elements, null keys and
         * null values with a NullPointerException. Map.copyOf also has an unspecified iteration
         * order, so the file order of locationValues is not kept.
         */
        public ReadbackRules {
            footers = List.copyOf(footers);
            locationValues = Map.copyOf(locationValues);
            customCoordinatesStrip = List.copyOf(customCoordinatesStrip);
        }
    }

    /**
     * Each field is read from a wrapper object in the file, for example "timeoutTicks": {"value":
     * N}, not from a bare number.
     */
    public record GlobalRules(
            boolean defaultSkip,
            int timeoutTicks,
            int inputTimeoutTicks,
            int settleDelayMs) {}

    /**
     * backSlot, listNextPageSlot and actionsRegionEnd are IntRules, so each may be a fixed slot or
     * a formula. The other slots must be fixed ints.
     */
    public record Conventions(
            IntRule backSlot,
            int addButtonSlot,
            IntRule listNextPageSlot,
            String listNextPageItemName,
            int firstActionSlot,
            IntRule actionsRegionEnd,
            int deleteClickButton,
            int noteSlot) {}

    /**
     * Built from the nested navigation.selectOption object and its pagination child. scanToRule is
     * always parsed as a formula, never as a fixed value.
     */
    public record NavigationRules(
            String returnToEditActionsTitleRegex,
            String returnToActionSettingsTitle,
            String selectOptionMatch,
            IntRule selectOptionScanTo,
            int selectOptionPaginationSlot,
            String selectOptionPaginationItemId,
            String selectOptionOnMiss) {}

    /**
     * Unlike globalRules and conventions, every field here is read directly from the itemPipeline
     * object with no "value" wrapper.
     */
    public record ItemPipeline(
            String menuId,
            int currentItemSlot,
            int backSlot,
            int playerInventoryWindowStart,
            int playerInventoryWindowEnd,
            int creativeSlotOffset,
            int customItemInventoryIndex,
            int customItemClickWindow,
            int slotRefWindowBase,
            boolean requiresCreative) {}

    /**
     * Flattens four required sub-objects of input (chat, anvil, detection, setting) into one
     * record.
     */
    public record InputSpec(
            String chatPromptId,
            String chatReplyCommand,
            String leadingSlashEscape,
            String emptyValueLiteral,
            int anvilSubmitSlot,
            String anvilStatus,
            String detectionStrategy,
            String settingMenuId,
            String settingItemName,
            int settingSlot,
            List<String> settingOptions) {
        /**
         * Copying keeps the options list immutable and fails on a null list or a null option.
         */
        public InputSpec {
            settingOptions = List.copyOf(settingOptions);
        }
    }

    private Procedures(GlobalRules globalRules, Conventions conventions, NavigationRules navigation,
                       List<SlotShift> slotShifts, Map<String, ContextEntry> contextEntries,
                       Map<Widget, WidgetWrite> widgetWrites, ItemPipeline itemPipeline,
                       InputSpec input, ReadbackRules readback) {
        this.globalRules = globalRules;
        this.conventions = conventions;
        this.navigation = navigation;
        // List.copyOf fails on any null shift. The two maps below are copied into LinkedHashMaps
        // before wrapping, so unlike the readback map they keep file order.
        this.slotShifts = List.copyOf(slotShifts);
        this.contextEntries = Collections.unmodifiableMap(new LinkedHashMap<>(contextEntries));
        this.widgetWrites = Collections.unmodifiableMap(new LinkedHashMap<>(widgetWrites));
        this.itemPipeline = itemPipeline;
        this.input = input;
        this.readback = readback;
    }

    /**
     * Reads the bundled resource and parses it. Every failure surfaces from Json.loadResource or
     * parse, since nothing here catches it.
     */
    public static Procedures load() {
        return parse(Json.loadResource(RESOURCE));
    }

    /**
     * Any section can abort parsing with a HousingDataException, so callers get either a complete
     * Procedures or no instance at all.
     */
    static Procedures parse(JsonObject root) {
        int schemaVersion = Json.requireInt(root, "schemaVersion", "procedures.json");
        // Only version 1 is accepted; any other number fails before any section is read.
        if (schemaVersion != 1) {
            throw new HousingDataException("procedures.json: unsupported schemaVersion " + schemaVersion);
        }

        JsonObject rules = Json.requireObject(root, "globalRules", "procedures");
        // Four wrapper objects are read in sequence. A missing wrapper or a missing "value" inside
        // one stops the whole parse.
        GlobalRules globalRules = new GlobalRules(
                Json.requireBoolean(Json.requireObject(rules, "defaultSkip", "globalRules"), "value", "defaultSkip"),
                Json.requireInt(Json.requireObject(rules, "timeoutTicks", "globalRules"), "value", "timeoutTicks"),
                Json.requireInt(Json.requireObject(rules, "inputTimeoutTicks", "globalRules"), "value",
                        "inputTimeoutTicks"),
                Json.requireInt(Json.requireObject(rules, "settleDelayMs", "globalRules"), "value", "settleDelayMs"));

        JsonObject conventionsObject = Json.requireObject(root, "conventions", "procedures");
        // The listNextPage object is read twice: once by intRule for its slot and once for its
        // itemName, so it must carry both.
        Conventions conventions = new Conventions(
                intRule(Json.requireObject(conventionsObject, "backSlot", "conventions"), "backSlot"),
                Json.requireInt(Json.requireObject(conventionsObject, "addButtonSlot", "conventions"), "value",
                        "addButtonSlot"),
                intRule(Json.requireObject(conventionsObject, "listNextPage", "conventions"), "listNextPage"),
                Json.requireString(Json.requireObject(conventionsObject, "listNextPage", "conventions"),
                        "itemName", "listNextPage"),
                Json.requireInt(Json.requireObject(conventionsObject, "firstActionSlot", "conventions"), "value",
                        "firstActionSlot"),
                intRule(Json.requireObject(conventionsObject, "actionsRegionEnd", "conventions"), "actionsRegionEnd"),
                Json.requireInt(Json.requireObject(conventionsObject, "deleteClickButton", "conventions"),
                        "value", "deleteClickButton"),
                Json.requireInt(Json.requireObject(conventionsObject, "noteSlot", "conventions"), "value",
                        "noteSlot"));

        JsonObject navigationObject = Json.requireObject(root, "navigation", "procedures");
        JsonObject selectOption = Json.requireObject(navigationObject, "selectOption", "navigation");
        JsonObject pagination = Json.requireObject(selectOption, "pagination", "selectOption");
        // returnToEditActions contributes a title regex (untilTitleMatches) and
        // returnToActionSettings an exact title (untilTitleEquals). onMiss is stored as a plain
        // string.
        NavigationRules navigation = new NavigationRules(
                Json.requireString(Json.requireObject(navigationObject, "returnToEditActions", "navigation"),
                        "untilTitleMatches", "returnToEditActions"),
                Json.requireString(Json.requireObject(navigationObject, "returnToActionSettings", "navigation"),
                        "untilTitleEquals", "returnToActionSettings"),
                Json.requireString(selectOption, "match", "selectOption"),
                IntRule.of(Json.requireString(selectOption, "scanToRule", "selectOption")),
                Json.requireInt(pagination, "slot", "selectOption pagination"),
                Json.requireString(pagination, "itemId", "selectOption pagination"),
                Json.requireString(selectOption, "onMiss", "selectOption"));

        List<SlotShift> shifts = new ArrayList<>();
        // Each array element must be a JSON object, since getAsJsonObject is called on it.
        for (JsonElement element : root.getAsJsonArray("slotShifts")) {
            JsonObject shift = element.getAsJsonObject();
            String id = Json.requireString(shift, "id", "slotShift");
            // If appliesTo is absent or not an array, it becomes an empty list rather than an
            // error.
            List<String> appliesTo = shift.get("appliesTo") == null || !shift.get("appliesTo").isJsonArray()
                    ? List.of()
                    : Json.optionalStrings(shift, "appliesTo");
            // when and invert are optional. When either is present, both of its inner fields are
            // required, so whenParam and whenNotEquals are always null together or set together,
            // as the SlotShift constructor demands.
            JsonObject when = shift.has("when") ? shift.getAsJsonObject("when") : null;
            JsonObject invert = shift.has("invert") ? shift.getAsJsonObject("invert") : null;
            // The SlotShift constructor then rejects an unknown registry or a zero shift for this
            // entry.
            shifts.add(new SlotShift(id,
                    Json.requireString(shift, "registry", "slotShift '" + id + "'"),
                    appliesTo,
                    Json.requireInt(shift, "shift", "slotShift '" + id + "'"),
                    when == null ? null : Json.requireString(when, "param", "slotShift when"),
                    when == null ? null : Json.requireString(when, "notEquals", "slotShift when"),
                    Json.optionalString(shift, "afterParam"),
                    invert == null ? null : Json.requireInt(invert, "slot", "slotShift invert"),
                    invert == null ? null : Json.requireString(invert, "itemName", "slotShift invert")));
        }

        Map<String, ContextEntry> contexts = new LinkedHashMap<>();
        JsonObject contextsObject = Json.requireObject(root, "contextEntries", "procedures");
        // Iterates the member names of contextEntries; each value must be a JSON object.
        for (String id : contextsObject.keySet()) {
            JsonObject entry = contextsObject.getAsJsonObject(id);
            List<ContextEntry.Step> steps = new ArrayList<>();
            // A context without steps gets an empty step list.
            if (entry.has("steps")) {
                for (JsonElement s : entry.getAsJsonArray("steps")) {
                    JsonObject step = s.getAsJsonObject();
                    String in = Json.optionalString(step, "in");
                    // The step kind is picked by the first key found, checked in the order click,
                    // clickArg, selectOptionArg. For example, {"clickArg": "name", "in": "menu"}
                    // becomes ClickArg("name", "menu"), while a step holding both click and
                    // clickArg becomes a Click. The optional "in" is passed to every kind.
                    if (step.has("click")) {
                        steps.add(new ContextEntry.Step.Click(step.get("click").getAsInt(), in));
                    } else if (step.has("clickArg")) {
                        steps.add(new ContextEntry.Step.ClickArg(step.get("clickArg").getAsString(), in));
                    } else if (step.has("selectOptionArg")) {
                        steps.add(new ContextEntry.Step.SelectOptionArg(step.get("selectOptionArg").getAsString(), in));
                    } else {
                        // A step with none of the three keys stops the parse and names its
                        // context.
                        throw new HousingDataException("context '" + id + "' has an unrecognized step: " + step);
                    }
                }
            }
            // physicalOpen defaults to false when absent. command and recoveryPromptId may be
            // null, and landsIn is required.
            contexts.put(id, new ContextEntry(
                    id,
                    Json.optionalString(entry, "command"),
                    entry.has("physicalOpen") && entry.get("physicalOpen").getAsBoolean(),
                    Json.optionalString(entry, "recoveryPromptId"),
                    steps,
                    Json.requireString(entry, "landsIn", "context '" + id + "'")));
        }

        Map<Widget, WidgetWrite> writes = new LinkedHashMap<>();
        JsonObject writesObject = Json.requireObject(root, "widgetWrites", "procedures");
        for (String key : writesObject.keySet()) {
            // Each JSON key is converted by Widget.fromJson, and its object goes to
            // WidgetWrite.parse with a path such as "widgetWrites.<key>" for error messages.
            Widget widget = Widget.fromJson(key);
            writes.put(widget, WidgetWrite.parse(writesObject.getAsJsonObject(key), "widgetWrites." + key));
        }

        JsonObject pipelineObject = Json.requireObject(root, "itemPipeline", "procedures");
        // requiresCreative is read as a required boolean; the other nine fields are required ints
        // or strings.
        ItemPipeline pipeline = new ItemPipeline(
                Json.requireString(pipelineObject, "menuId", "itemPipeline"),
                Json.requireInt(pipelineObject, "currentItemSlot", "itemPipeline"),
                Json.requireInt(pipelineObject, "backSlot", "itemPipeline"),
                Json.requireInt(pipelineObject, "playerInventoryWindowStart", "itemPipeline"),
                Json.requireInt(pipelineObject, "playerInventoryWindowEnd", "itemPipeline"),
                Json.requireInt(pipelineObject, "creativeSlotOffset", "itemPipeline"),
                Json.requireInt(pipelineObject, "customItemInventoryIndex", "itemPipeline"),
                Json.requireInt(pipelineObject, "customItemClickWindow", "itemPipeline"),
                Json.requireInt(pipelineObject, "slotRefWindowBase", "itemPipeline"),
                Json.requireBoolean(pipelineObject, "requiresCreative", "itemPipeline"));

        JsonObject inputObject = Json.requireObject(root, "input", "procedures");
        JsonObject chat = Json.requireObject(inputObject, "chat", "input");
        JsonObject anvil = Json.requireObject(inputObject, "anvil", "input");
        JsonObject detection = Json.requireObject(inputObject, "detection", "input");
        JsonObject setting = Json.requireObject(inputObject, "setting", "input");
        // The options list comes from optionalStrings, so a setting without options still builds
        // an InputSpec.
        InputSpec input = new InputSpec(
                Json.requireString(chat, "promptId", "input.chat"),
                Json.requireString(chat, "replyCommand", "input.chat"),
                Json.requireString(chat, "leadingSlashEscape", "input.chat"),
                Json.requireString(chat, "emptyValueLiteral", "input.chat"),
                Json.requireInt(anvil, "submitSlot", "input.anvil"),
                Json.requireString(anvil, "status", "input.anvil"),
                Json.requireString(detection, "strategy", "input.detection"),
                Json.requireString(setting, "menuId", "input.setting"),
                Json.requireString(setting, "itemName", "input.setting"),
                Json.requireInt(setting, "slot", "input.setting"),
                Json.optionalStrings(setting, "options"));

        JsonObject readbackObject = Json.requireObject(root, "readback", "procedures");
        JsonObject truncation = Json.requireObject(readbackObject, "truncation", "readback");
        JsonObject toggleValues = Json.requireObject(readbackObject, "toggleValues", "readback");
        // Each member of locationValues is read with getAsString, so values must be JSON strings
        // or primitives Gson can render as one.
        Map<String, String> locationValues = new LinkedHashMap<>();
        JsonObject locations = Json.requireObject(readbackObject, "locationValues", "readback");
        for (String key : locations.keySet()) {
            locationValues.put(key, locations.get(key).getAsString());
        }
        // The enabled/disabled values come from the toggleValues object and the suffix/minLength
        // pair from truncation, but all sit flat in ReadbackRules.
        ReadbackRules readback = new ReadbackRules(
                Json.requireString(readbackObject, "propertySeparator", "readback"),
                Json.requireString(readbackObject, "currentValueHeader", "readback"),
                Json.requireString(readbackObject, "alreadySelectedLore", "readback"),
                Json.requireString(readbackObject, "currentValueBaseColor", "readback"),
                Json.requireString(readbackObject, "inlineValueBaseColor", "readback"),
                Json.requireString(readbackObject, "optionsHeader", "readback"),
                Json.requireString(readbackObject, "selectionMarker", "readback"),
                Json.requireString(readbackObject, "listItemPrefix", "readback"),
                Json.requireString(readbackObject, "emptyListValue", "readback"),
                Json.requireString(readbackObject, "notSetValue", "readback"),
                Json.requireString(toggleValues, "enabled", "readback toggleValues"),
                Json.requireString(toggleValues, "disabled", "readback toggleValues"),
                Json.requireString(readbackObject, "invertedMarker", "readback"),
                Json.requireString(truncation, "suffix", "readback truncation"),
                Json.requireInt(truncation, "minLength", "readback truncation"),
                Json.requireString(readbackObject, "noActionsPlaceholder", "readback"),
                Json.optionalStrings(readbackObject, "footers"),
                locationValues,
                Json.optionalStrings(readbackObject, "customCoordinatesStrip"));

        return new Procedures(globalRules, conventions, navigation, shifts, contexts, writes, pipeline, input,
                readback);
    }

    /** A rule field is either {@code value} (a fixed slot) or {@code rule} / {@code slotRule} (a formula). */
    private static IntRule intRule(JsonObject object, String context) {
        // value is checked before rule, so an object holding both becomes fixed: {"value": 3,
        // "rule": "x"} yields IntRule.fixed(3). The formula is looked up under "rule" first and
        // then "slotRule".
        Integer value = Json.optionalInt(object, "value");
        String rule = Json.optionalString(object, "rule");
        if (rule == null) {
            rule = Json.optionalString(object, "slotRule");
        }
        if (value != null) {
            return IntRule.fixed(value);
        }
        if (rule != null) {
            return IntRule.of(rule);
        }
        // Neither key present: the error is tagged with the caller's context, such as "backSlot".
        throw new HousingDataException(context + ": needs 'value' or 'rule'");
    }

    public GlobalRules globalRules() {
        return globalRules;
    }

    public Conventions conventions() {
        return conventions;
    }

    public NavigationRules navigation() {
        return navigation;
    }

    /**
     * The collection accessors return unmodifiable views, so callers cannot change the loaded
     * rules.
     */
    public List<SlotShift> slotShifts() {
        return slotShifts;
    }

    public Map<String, ContextEntry> contextEntries() {
        return contextEntries;
    }

    public Map<Widget, WidgetWrite> widgetWrites() {
        return widgetWrites;
    }

    public ItemPipeline itemPipeline() {
        return itemPipeline;
    }

    public InputSpec input() {
        return input;
    }

    public ReadbackRules readback() {
        return readback;
    }
}
