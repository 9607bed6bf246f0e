/*
 * Turns the lore of observed GUI slots into registry actions or conditions with parameter maps,
 * plus deferred reads and issues. read walks the slots and skips blank and placeholder names.
 * readEntry matches each name to a registry definition and sorts every lore line into footer,
 * italic hint, inverted marker, list item, list header or property line; readValue then converts
 * property values by widget type. Values the lore cannot fully show are stored as PENDING with a
 * DeferredRead whose action index is set only when the entry commits. An entry that raised any
 * issue is dropped.
 */
package dev.anvil.core.export;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ActionRegistry;
import dev.anvil.core.actions.ParamDefinition;
import dev.anvil.core.actions.Widget;
import dev.anvil.core.housing.HousingData;
import dev.anvil.core.housing.Procedures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Parses Housing's lore-based action list back into registry actions. Every unknown is reported
 * as an issue rather than guessed.
 */
public final class ActionListReader {

    /** One GUI slot's observed content: the display name plus its on-wire lore lines. */
    public record SlotEntry(int slot, String namePlain, List<List<TextSpan>> loreLines) {}

    /** Placeholder value pending a DeferredRead resolution. */
    public static final Object PENDING = new Object() {
        // Consumers such as HtslEmitter test for PENDING by identity (==), so this single instance
        // is the marker; toString only gives it a readable form when printed.
        @Override
        public String toString() {
            return "<pending drill-in>";
        }
    };

    /**
     * The three lists are returned side by side; each DeferredRead's actionIndex points into
     * actions.
     */
    public record ReadResult(
            List<ReadAction> actions, List<DeferredRead> deferrals, List<ReadIssue> issues) {}

    private final HousingData data;
    private final RegistryKind kind;
    /**
     * Chosen once from kind, either the action or the condition registry; readEntry matches slot
     * names against it.
     */
    private final ActionRegistry registry;
    /**
     * The lore vocabulary that every parsing step compares against: placeholders, footers,
     * markers, prefixes, separators and value words.
     */
    private final Procedures.ReadbackRules rules;

    public ActionListReader(HousingData data, RegistryKind kind) {
        this.data = data;
        this.kind = kind;
        this.registry = kind == RegistryKind.ACTIONS ? data.actions() : data.conditions();
        this.rules = data.procedures().readback();
    }

    /**
     * Entries are processed in the given order, so actions keep slot order and the indexes
     * recorded in deferrals match positions in the returned list.
     */
    public ReadResult read(List<SlotEntry> entries) {
        List<ReadAction> actions = new ArrayList<>();
        List<DeferredRead> deferrals = new ArrayList<>();
        List<ReadIssue> issues = new ArrayList<>();
        for (SlotEntry entry : entries) {
            // A blank name or the configured no-actions placeholder marks an empty slot, so it
            // yields neither an action nor an issue.
            if (entry.namePlain().isBlank() || entry.namePlain().equals(rules.noActionsPlaceholder())) {
                continue;
            }
            readEntry(entry, actions, deferrals, issues);
        }
        // The results are returned as unmodifiable copies of the working lists.
        return new ReadResult(List.copyOf(actions), List.copyOf(deferrals), List.copyOf(issues));
    }

    private void readEntry(
            SlotEntry entry,
            List<ReadAction> actions,
            List<DeferredRead> deferrals,
            List<ReadIssue> issues) {
        // Lookup is by exact display name, and the first matching definition wins if two share a
        // name.
        Optional<ActionDefinition> definition = registry.all().stream()
                .filter(a -> a.displayName().equals(entry.namePlain()))
                .findFirst();
        if (definition.isEmpty()) {
            // An unknown name records one issue and stops: its lore is not read, because there are
            // no parameter definitions to check it against.
            issues.add(new ReadIssue(entry.slot(), entry.namePlain(),
                    "unrecognized " + (kind == RegistryKind.ACTIONS ? "action" : "condition")
                            + " name — new Housing content or a non-list item"));
            return;
        }
        ActionDefinition action = definition.get();
        Map<String, Object> params = new LinkedHashMap<>();
        // Deferrals are gathered per entry with actionIndex -1 and copied to the shared list only
        // when the entry commits, so a dropped entry leaves no deferral behind.
        List<DeferredRead> entryDeferrals = new ArrayList<>();
        // Comparing the issue count with this value at the end tells whether this entry raised any
        // issue.
        int issuesBefore = issues.size();
        boolean inverted = false;
        // Parameter id of the list header currently being counted, or null when no list is open;
        // item lines after the header raise openContainerCount.
        String openContainer = null;
        int openContainerCount = 0;

        for (List<TextSpan> line : entry.loreLines()) {
            String plain = LegacyText.plain(line);
            // Blank lines and configured footer lines carry no parameter data.
            if (plain.isBlank() || rules.footers().contains(plain)) {
                continue;
            }
            // A line counts as italic only if it has at least one span and every span is italic,
            // so an empty span list is never italic.
            boolean allItalic = !line.isEmpty() && line.stream().allMatch(TextSpan::italic);
            // Fully italic lines are hint text and skipped, except the inverted marker in
            // condition lore, which must reach the next check.
            if (allItalic && !(kind == RegistryKind.CONDITIONS && plain.equals(rules.invertedMarker()))) {
                continue;
            }
            if (kind == RegistryKind.CONDITIONS && plain.equals(rules.invertedMarker())) {
                inverted = true;
                continue;
            }
            // Item lines count only toward an open header, and an item equal to the empty-list
            // value is not counted, so a list showing only that value finishes with count 0. Items
            // with no open header are ignored.
            if (plain.startsWith(rules.listItemPrefix())) {
                if (openContainer != null) {
                    String item = plain.substring(rules.listItemPrefix().length());
                    if (!item.equals(rules.emptyListValue())) openContainerCount++;
                }
                continue;
            }
            // Any line that is not an item closes the open list, so the count covers only the
            // items directly under the header.
            if (openContainer != null) {
                finishContainer(entry, openContainer, openContainerCount, params, entryDeferrals);
                openContainer = null;
                openContainerCount = 0;
            }
            // A header ends in a colon and holds no colon-space: "Conditions:" qualifies, while
            // "Amount: 5" fails the second test and is read as a property.
            if (plain.endsWith(":") && !plain.contains(": ")) {
                // A list-container header.
                String paramId = paramId(plain.substring(0, plain.length() - 1));
                Optional<ParamDefinition> param = action.param(paramId);
                if (param.isEmpty()) {
                    issues.add(new ReadIssue(entry.slot(), action.displayName(),
                            "unknown list header '" + plain + "'"));
                    continue;
                }
                // Only condition and sub-action parameters can be list containers; a header naming
                // any other widget is an issue.
                if (param.get().widget() == Widget.CONDITIONS
                        || param.get().widget() == Widget.SUBACTIONS) {
                    openContainer = paramId;
                } else {
                    issues.add(new ReadIssue(entry.slot(), action.displayName(),
                            "'" + plain + "' looks like a list but '" + paramId + "' is "
                                    + param.get().widget()));
                }
                continue;
            }
            // "Property: value" line.
            int separator = plain.indexOf(rules.propertySeparator());
            // separator <= 0 rejects both a missing separator (-1) and a line that starts with it
            // (0), which would give an empty property name.
            if (separator <= 0) {
                issues.add(new ReadIssue(entry.slot(), action.displayName(),
                        "unparseable lore line " + quoted(plain)));
                continue;
            }
            // The name ends at the first separator, so a value that itself contains the separator
            // stays whole.
            String displayedName = plain.substring(0, separator);
            String paramId = paramId(displayedName);
            Optional<ParamDefinition> param = action.param(paramId);
            if (param.isEmpty()) {
                issues.add(new ReadIssue(entry.slot(), action.displayName(),
                        "unknown property '" + displayedName + "' — possible new Housing parameter"));
                continue;
            }
            // valueSpans cuts off the name and ": " but keeps span styling, which readValue needs
            // for truncation checks and colour serialization.
            readValue(entry, action, param.get(), valueSpans(line, displayedName), params,
                    entryDeferrals, issues);
        }
        // A list header on the last lore line is closed here, since no later line closes it.
        if (openContainer != null) {
            finishContainer(entry, openContainer, openContainerCount, params, entryDeferrals);
        }
        // Commit the entry only when it read cleanly — an entry with issues is skipped outright.
        if (issues.size() == issuesBefore) {
            // inverted is stored only after a clean read and only when the marker was seen; a
            // missing key means not inverted.
            if (inverted) {
                params.put("inverted", Boolean.TRUE);
            }
            // The index this action will have in the returned list, stamped onto each of its
            // deferrals in place of -1.
            int actionIndex = actions.size();
            actions.add(new ReadAction(action.id(), params));
            for (DeferredRead deferral : entryDeferrals) {
                deferrals.add(new DeferredRead(deferral.slot(), actionIndex, deferral.paramId(),
                        deferral.kind(), deferral.listCount()));
            }
        }
    }

    /**
     * Records a list header with its item count as a deferred container; its real contents come
     * from reading the drilled-in list screen. An empty list needs no drill-in.
     */
    private void finishContainer(
            SlotEntry entry,
            String paramId,
            int entryCount,
            Map<String, Object> params,
            List<DeferredRead> entryDeferrals) {
        // A header followed by three counted items gives PENDING and a CONTAINER deferral with
        // listCount 3; with zero items the parameter becomes an empty list at once.
        if (entryCount > 0) {
            params.put(paramId, PENDING);
            entryDeferrals.add(new DeferredRead(entry.slot(), -1, paramId,
                    DeferredRead.Kind.CONTAINER, entryCount));
        } else {
            params.put(paramId, List.of());
        }
    }

    private void readValue(
            SlotEntry entry,
            ActionDefinition action,
            ParamDefinition param,
            List<TextSpan> valueSpans,
            Map<String, Object> params,
            List<DeferredRead> entryDeferrals,
            List<ReadIssue> issues) {
        // Plain text is used for word comparisons; the styled spans stay available for truncation
        // checks and serialization.
        String plainValue = LegacyText.plain(valueSpans);
        // The not-set word stores null under the parameter's key, so the key is still present.
        if (plainValue.equals(rules.notSetValue())) {
            params.put(param.id(), null);
            return;
        }
        switch (param.widget()) {
            case TOGGLE -> {
                if (plainValue.equals(rules.enabledValue())) {
                    params.put(param.id(), Boolean.TRUE);
                } else if (plainValue.equals(rules.disabledValue())) {
                    params.put(param.id(), Boolean.FALSE);
                } else {
                    // Any toggle text besides the enabled and disabled words is an issue, which
                    // drops the whole entry.
                    issues.add(new ReadIssue(entry.slot(), action.displayName(),
                            "toggle '" + param.id() + "' shows " + quoted(plainValue)));
                }
            }
            // Item values are never read from lore; every item parameter becomes a deferred
            // drill-in.
            case ITEM -> {
                params.put(param.id(), PENDING);
                entryDeferrals.add(new DeferredRead(
                        entry.slot(), -1, param.id(), DeferredRead.Kind.ITEM));
            }
            // Containers must arrive as list headers; seeing one as a "Name: value" line is an
            // issue.
            case CONDITIONS, SUBACTIONS -> issues.add(new ReadIssue(entry.slot(), action.displayName(),
                    "container '" + param.id() + "' appeared as an inline property"));
            case SLOT -> {
                // A truncated value is deferred before mapping, so a partial name is never looked
                // up.
                if (isTruncated(valueSpans)) {
                    params.put(param.id(), PENDING);
                    entryDeferrals.add(new DeferredRead(
                            entry.slot(), -1, param.id(), DeferredRead.Kind.TRUNCATED));
                    return;
                }
                params.put(param.id(), mapSlot(plainValue));
            }
            case LOCATION -> {
                if (isTruncated(valueSpans)) {
                    params.put(param.id(), PENDING);
                    entryDeferrals.add(new DeferredRead(
                            entry.slot(), -1, param.id(), DeferredRead.Kind.TRUNCATED));
                    return;
                }
                params.put(param.id(), mapLocation(plainValue));
            }
            default -> {
                if (isTruncated(valueSpans)) {
                    params.put(param.id(), PENDING);
                    entryDeferrals.add(new DeferredRead(
                            entry.slot(), -1, param.id(), DeferredRead.Kind.TRUNCATED));
                    return;
                }
                String raw;
                try {
                    // Serializes the colour codes relative to the configured inline base colour;
                    // formatting it cannot express throws IllegalArgumentException, which becomes
                    // an issue carrying the message.
                    raw = LegacyText.serializeValue(valueSpans, rules.inlineValueBaseColor());
                } catch (IllegalArgumentException formatting) {
                    issues.add(new ReadIssue(entry.slot(), action.displayName(),
                            "'" + param.id() + "' has a " + formatting.getMessage()
                                    + " — needs investigation"));
                    return;
                }
                params.put(param.id(), quoteLikeBhtsl(raw));
            }
        }
    }

    /** Display name → raw slot index, or the quoted display name when it has none. */
    public String mapSlot(String plainValue) {
        // A name SlotNames knows becomes its index as a bare number; any other name is quoted like
        // a string.
        Integer raw = SlotNames.rawFor(plainValue);
        return raw != null ? String.valueOf(raw) : quoteLikeBhtsl(plainValue);
    }

    /** Display name → the stored location token. */
    public String mapLocation(String plainValue) {
        return LocationTokens.fromDisplay(plainValue, rules);
    }

    private boolean isTruncated(List<TextSpan> valueSpans) {
        if (valueSpans.isEmpty()) {
            return false;
        }
        TextSpan last = valueSpans.get(valueSpans.size() - 1);
        // Truncation needs both the configured suffix text and gray colour on the last span; the
        // same text in another colour counts as part of the value.
        return last.text().equals(rules.truncationSuffix()) && "gray".equals(last.color());
    }

    /** Strings quote; numerics and config-bare keywords stay bare. */
    public static String quoteLikeBhtsl(String value) {
        // A value that is already fully quoted passes through unchanged.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            return value;
        }
        // Numerics display with comma grouping ("9,999") but are bare in BHTSL — lose the commas.
        String cleaned = value.replace(",", "");
        boolean numeric;
        try {
            Double.parseDouble(cleaned.trim());
            numeric = !cleaned.trim().isEmpty();
        } catch (NumberFormatException notNumeric) {
            numeric = false;
        }
        // "9,999" comes back bare as 9999 and "Global" stays bare, while "hello" becomes
        // "\"hello\"". Anything Double.parseDouble accepts, such as "1e3", counts as numeric. The
        // keyword match is case-sensitive, and quoted non-numeric values keep their commas.
        if (!cleaned.trim().isEmpty()
                && (numeric || List.of("Player", "Global", "Team").contains(cleaned))) {
            return cleaned;
        }
        return "\"" + value + "\"";
    }

    /** The value side of a "Property: value" lore line, keeping each span's styling. */
    private static List<TextSpan> valueSpans(List<TextSpan> line, String displayedName) {
        // The prefix is skipped by character count across spans: spans wholly inside it are
        // dropped and the span crossing its end is cut but keeps its styling. Spans "Amount: " and
        // "5" give ["5"], and so does a single span "Amount: 5".
        String prefix = displayedName + ": ";
        List<TextSpan> value = new ArrayList<>();
        int consumed = 0;
        for (TextSpan span : line) {
            if (consumed < prefix.length()) {
                int remaining = prefix.length() - consumed;
                if (span.text().length() <= remaining) {
                    consumed += span.text().length();
                    continue;
                }
                value.add(new TextSpan(
                        span.text().substring(remaining), span.color(), span.bold(), span.italic(),
                        span.underlined(), span.strikethrough(), span.obfuscated()));
                consumed = prefix.length();
            } else {
                value.add(span);
            }
        }
        return value;
    }

    /** "ActionDB ID" → "actiondb_id". */
    private static String paramId(String displayedName) {
        return displayedName.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private static String quoted(String value) {
        // Issue messages cap values at 60 characters: anything longer is cut to 57 characters plus
        // "...".
        return "\"" + (value.length() > 60 ? value.substring(0, 57) + "..." : value) + "\"";
    }
}
