/*
 * Turns ReadAction entries, each an action id plus a parameter map, into HTSL text. emitEntry
 * looks up the definition in the action or condition registry, picks a language hint and replaces
 * each placeholder in its template with substitution's rendering of that parameter. Conditions get
 * an extra inverted placeholder in front. Nested condition and sub-action lists recurse through
 * emitCondition and emit, so a whole tree renders in one call. A parameter still holding PENDING
 * makes emission throw.
 */
package dev.anvil.core.export;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ActionRegistry;
import dev.anvil.core.actions.LanguageHint;
import dev.anvil.core.actions.Widget;
import dev.anvil.core.housing.HousingData;
import dev.anvil.core.housing.HousingDataException;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Renders captured state back to HTSL source from the registry's language hints, substituting
 * each {@code <param>} in a hint's template.
 */
public final class HtslEmitter {

    /**
     * The match is non-greedy, so each placeholder ends at its first '>'; group 1 is the parameter
     * name looked up in params.
     */
    private static final Pattern PARAM = Pattern.compile("<(.*?)>");

    /**
     * Escaping rule: a ( " ) or ( \ ) preceded by a character other than '$' and followed by one
     * other than '^' gets a backslash inserted before it.
     */
    private static final Pattern ESCAPE = Pattern.compile("(?<=[^$])(\"|\\\\)(?=[^^])");

    /** Mode/comparator display values → HTSL symbols. Unknown values pass through unchanged. */
    private static final Map<String, String> REVERSE_MODE = Map.ofEntries(
            Map.entry("Equal", "=="),
            Map.entry("Less Than", "<"),
            Map.entry("Less Than or Equal", "<="),
            Map.entry("Greater Than", ">"),
            Map.entry("Greater Than or Equal", ">="),
            Map.entry("Increment", "+="),
            Map.entry("Decrement", "-="),
            Map.entry("Set", "="),
            Map.entry("Multiply", "*="),
            Map.entry("Divide", "/="),
            Map.entry("Bitwise AND", "&="),
            Map.entry("Bitwise OR", "|="),
            Map.entry("Bitwise XOR", "^="),
            Map.entry("Left Shift", "<<="),
            Map.entry("Arithmetic Right Shift", ">>="),
            Map.entry("Logical Right Shift", ">>>="));

    private final HousingData data;
    /**
     * When false, only bare display words map to symbols, and a quoted word such as "\"Equal\""
     * passes through with its quotes.
     */
    private final boolean symbolicOperators;

    public HtslEmitter(HousingData data) {
        this(data, false);
    }

    /** symbolicOperators — also render quoted mode/comparator/operation operands as HTSL symbols. */
    public HtslEmitter(HousingData data, boolean symbolicOperators) {
        this.data = data;
        this.symbolicOperators = symbolicOperators;
    }

    public String emitAll(List<ReadAction> actions) {
        // Top-level actions are joined one per line, with no trailing newline.
        return actions.stream().map(this::emit).collect(Collectors.joining("\n"));
    }

    public String emit(ReadAction action) {
        return emitEntry(RegistryKind.ACTIONS, action);
    }

    /** Condition heads carry the inverted prefix; captured {@code inverted: false} is the same as
     *  an absent prefix. */
    public String emitCondition(ReadAction condition) {
        return emitEntry(RegistryKind.CONDITIONS, condition);
    }

    private String emitEntry(RegistryKind kind, ReadAction entry) {
        // An unknown id throws HousingDataException instead of being skipped, so one bad entry
        // stops the whole emission.
        ActionRegistry registry = kind == RegistryKind.ACTIONS ? data.actions() : data.conditions();
        ActionDefinition definition = registry.byId(entry.actionId())
                .orElseThrow(() -> new HousingDataException(
                        "no registry entry for " + entry.actionId()));
        LanguageHint hint = chooseHint(kind, definition, entry);
        // Only conditions get the inverted placeholder, so action templates never render a '!'.
        String template = kind == RegistryKind.CONDITIONS ? "<inverted>" + hint.template() : hint.template();
        StringBuilder out = new StringBuilder();
        Matcher matcher = PARAM.matcher(template);
        int consumed = 0;
        // Literal text between placeholders is copied unchanged: a template such as "var <name>
        // <mode> <value>" with name x, mode Increment and value 5 gives "var x += 5".
        while (matcher.find()) {
            out.append(template, consumed, matcher.start());
            out.append(substitution(definition, matcher.group(1), entry.params()));
            consumed = matcher.end();
        }
        // Appends whatever text follows the last placeholder.
        out.append(template.substring(consumed));
        return out.toString();
    }

    /** For variable actions/conditions the holder picks the hint keyword
     *  (Player→"var", Global→"globalvar", Team→"teamvar"). */
    private LanguageHint chooseHint(
            RegistryKind kind, ActionDefinition definition, ReadAction entry) {
        List<LanguageHint> hints = definition.languageHints();
        if (hints.isEmpty()) {
            throw new HousingDataException(definition.id() + " has no language hints");
        }
        // Only these two ids choose their hint by holder; every other definition uses its first
        // hint.
        boolean holderVariant = (kind == RegistryKind.ACTIONS
                        && definition.id().equals("CHANGE_VARIABLE"))
                || (kind == RegistryKind.CONDITIONS
                        && definition.id().equals("VARIABLE_REQUIREMENT"));
        if (!holderVariant) {
            return hints.get(0);
        }
        Object holder = entry.params().get("holder");
        String keyword = switch (holder == null ? "" : holder.toString()) {
            case "Player" -> "var";
            case "Global" -> "globalvar";
            case "Team" -> "teamvar";
            default -> null;
        };
        // A null or unrecognised holder falls back to the first hint instead of failing.
        if (keyword == null) {
            return hints.get(0);
        }
        // A known holder whose keyword has no matching hint is a data error and throws.
        return hints.stream()
                .filter(h -> h.keyword().equals(keyword))
                .findFirst()
                .orElseThrow(() -> new HousingDataException(
                        definition.id() + " has no '" + keyword + "' hint"));
    }

    private String substitution(
            ActionDefinition definition, String paramName, Map<String, Object> params) {
        Object value = params.get(paramName);
        // PENDING is checked by identity before any special case, so even an unresolved inverted
        // or mode parameter throws.
        if (value == ActionListReader.PENDING) {
            throw new HousingDataException("param '" + paramName
                    + "' is pending drill-in resolution — the session must resolve it before emission");
        }
        // A missing or false inverted renders as nothing and true renders as '!'.
        if (paramName.equals("inverted")) {
            return Boolean.TRUE.equals(value) ? "!" : "";
        }
        if (paramName.equals("match_any_condition")) {
            // true gives "or"; false or missing gives "and".
            return Boolean.TRUE.equals(value) ? "or" : "and";
        }
        if (paramName.equals("mode") || paramName.equals("comparator") || paramName.equals("operation")) {
            // A missing operand renders as the text null.
            String raw = value == null ? "null" : String.valueOf(value);
            // With symbolic operators, strip the quotes around a quoted display word before
            // mapping it to its symbol.
            if (symbolicOperators && raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
                String symbol = REVERSE_MODE.get(raw.substring(1, raw.length() - 1));
                if (symbol != null) {
                    return symbol;
                }
            }
            // Bare display words map to their symbols, so "Less Than" gives "<"; unknown text
            // comes back unchanged.
            return REVERSE_MODE.getOrDefault(raw, raw);
        }
        // Lists come from resolved containers; each element is cast to ReadAction, and the
        // parameter's widget sets the layout.
        if (value instanceof List<?> list) {
            Widget widget = definition.param(paramName).map(p -> p.widget()).orElse(null);
            if (widget == Widget.CONDITIONS) {
                // Conditions render inline, separated by a comma and a space.
                return list.stream()
                        .map(element -> emitCondition((ReadAction) element))
                        .collect(Collectors.joining(", "));
            }
            if (widget == Widget.SUBACTIONS) {
                // Sub-actions render one per line, each prefixed with four spaces.
                return list.stream()
                        .map(element -> "    " + emit((ReadAction) element))
                        .collect(Collectors.joining("\n"));
            }
            throw new HousingDataException(
                    "param '" + paramName + "' holds a list but is " + widget);
        }
        // Locations and items are emitted verbatim; a complete NBT body ({..}) is quoted.
        Widget paramWidget = definition.param(paramName).map(p -> p.widget()).orElse(null);
        // Location and item values are written without escaping; only an item value starting with
        // '{' is wrapped in quotes, so {a:"b"} becomes "{a:\"b\"}".
        if ((paramWidget == Widget.LOCATION || paramWidget == Widget.ITEM) && value != null) {
            String raw = String.valueOf(value);
            if (paramWidget == Widget.ITEM && raw.startsWith("{")) {
                // Quote the NBT body, escaping " and \.
                return "\"" + raw.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
            return raw;
        }
        // For other widgets a null, such as a not-set value, renders as the text null.
        if (value == null) {
            return "null";
        }
        if (value instanceof Boolean bool) {
            return bool ? "true" : "false";
        }
        // Captured free text may carry §-codes: emit HTSL's & aliases.
        String text = String.valueOf(value);
        // Quotes and backslashes are escaped per ESCAPE, then every § becomes &, so §aa"b becomes
        // &aa\"b.
        return ESCAPE.matcher(text).replaceAll("\\\\$1").replace('§', '&');
    }
}
