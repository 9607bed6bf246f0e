/*
 * Compares a parsed Plan with the actions read back from an export and collects one Verdict per
 * field into a Report. compare starts judgeActions on the top-level lists; judgeActions needs
 * equal counts, then pairs actions by position, resolves each planned action through RoutePlanner,
 * checks its id, judges each planned param with judge, descends into condition lists through
 * judgeConditions and into subaction lists by calling itself, and marks exported params the plan
 * never mentions as DEFAULT. judge canonicalises the planned value and picks a comparison per
 * widget type, falling back to exact text in bytes. The only state is the HousingData used for
 * resolving, canonicalising and sound names.
 */
package dev.anvil.core.apply;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ParamDefinition;
import dev.anvil.core.actions.Widget;
import dev.anvil.core.export.ActionListReader;
import dev.anvil.core.export.LegacyText;
import dev.anvil.core.export.LocationTokens;
import dev.anvil.core.export.ReadAction;
import dev.anvil.core.export.SlotNames;
import dev.anvil.core.export.WidgetReadback;
import dev.anvil.core.housing.HousingData;
import dev.anvil.core.route.RoutePlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plan vs one {@link ReadAction} export, per field, with a confidence label. Planned values are
 * canonicalised through {@link RoutePlanner} before they are compared with the export.
 *
 * <p>A {@link Level#MISMATCH} means written and read back disagree, whatever the cause.
 */
public final class RoundtripGate {

    /**
     * Only MISMATCH makes Report.pass return false; UNVERIFIED and DEFAULT verdicts are reported
     * but never fail a report.
     */
    public enum Level {
        EXACT,        // export matches the canonical planned value
        SEMANTIC,     // differs on the wire but confirms the planned value through the rendered text
        UNVERIFIED,   // display encoding not yet calibrated
        DEFAULT,      // present in the export, the plan never sets it
        MISMATCH      // wire disproves the planned value
    }

    /** {@code actionIndex} {@code -1} marks a list-level check; {@code actionId}/{@code paramId}
     *  are null when they do not apply. */
    public record Verdict(
        int actionIndex, String actionId, String paramId,
        String planned, String exported, Level level, String note) {}

    /**
     * The verdict list is copied into an unmodifiable list, so a Report does not change after
     * compare returns.
     */
    public record Report(List<Verdict> verdicts) {
        public Report {
            verdicts = List.copyOf(verdicts);
        }

        /** True when no field contradicts the plan. Uncalibrated display fields may still hide
         *  differences. */
        public boolean pass() {
            // A report with no verdicts passes, as does one made only of EXACT, SEMANTIC,
            // UNVERIFIED and DEFAULT verdicts.
            return verdicts.stream().noneMatch(v -> v.level() == Level.MISMATCH);
        }

        /**
         * Tallies verdicts of one level, e.g. count(Level.UNVERIFIED) gives how many fields still
         * need an in-game check.
         */
        public long count(Level level) {
            return verdicts.stream().filter(v -> v.level() == level).count();
        }
    }

    /**
     * Supplies the action and condition definitions, canonical values and sound display names used
     * during comparison.
     */
    private final HousingData data;

    public RoundtripGate(HousingData data) {
        this.data = data;
    }

    /** {@code exported} is the target's actions, in the same order as the plan. */
    public Report compare(Plan plan, List<ReadAction> exported) {
        // One list is shared through the whole recursive walk, so verdicts appear in walk order:
        // each action's params, then its conditions, then its subactions, then its unplanned
        // exported params.
        List<Verdict> verdicts = new ArrayList<>();
        judgeActions("", plan.actions(), exported, verdicts);
        return new Report(verdicts);
    }

    /**
     * path is "" at the top level and "param[i]" below it; on a count difference one list-level
     * verdict with actionIndex -1 is recorded and no action in that list is judged, e.g. 3 planned
     * against 2 exported gives "3 action(s)" versus "2 action(s)".
     */
    private void judgeActions(String path, List<Plan.PlannedAction> planned,
            List<ReadAction> exported, List<Verdict> verdicts) {
        if (planned.size() != exported.size()) {
            verdicts.add(new Verdict(-1, null, path.isEmpty() ? null : path,
                planned.size() + " action(s)", exported.size() + " action(s)", Level.MISMATCH,
                "action count differs"));
            return;
        }
        for (int i = 0; i < planned.size(); i++) {
            Plan.PlannedAction plannedAction = planned.get(i);
            ReadAction read = exported.get(i);
            // The planned name is resolved to a definition so that its id, not the text written in
            // the plan, is compared with the exported actionId.
            ActionDefinition action = RoutePlanner.resolveAction(data, plannedAction.action());
            // Prefix for param paths: empty at the top level, otherwise the list path plus a dot,
            // e.g. "then[0].".
            String label = path.isEmpty() ? "" : path + ".";

            // When the ids differ, none of this action's params are judged, since they would be
            // read against the wrong definition.
            if (!action.id().equals(read.actionId())) {
                verdicts.add(new Verdict(i, action.id(), path.isEmpty() ? null : path,
                    action.id(), read.actionId(), Level.MISMATCH, "action order differs"));
                continue;
            }

            for (var entry : plannedAction.params().entrySet()) {
                // A planned param the definition does not know makes orElseThrow throw instead of
                // adding a verdict; the export is looked up under the definition's id.
                ParamDefinition param = action.param(entry.getKey()).orElseThrow();
                verdicts.add(judge(i, action, label + param.id(), param, entry.getValue(),
                    read.params().get(param.id())));
            }
            for (var entry : plannedAction.conditions().entrySet()) {
                // A condition param must hold a list in the export; a missing or non-list value
                // gives a MISMATCH showing String.valueOf of it, e.g. "null".
                Object value = read.params().get(entry.getKey());
                if (!(value instanceof List<?> list)) {
                    verdicts.add(new Verdict(i, action.id(), label + entry.getKey(),
                        entry.getValue().size() + " condition(s)", String.valueOf(value),
                        Level.MISMATCH, "export has no condition list here"));
                    continue;
                }
                //noinspection unchecked
                judgeConditions(label + entry.getKey(), i, action, entry.getValue(),
                    (List<ReadAction>) list, verdicts);
            }
            for (var entry : plannedAction.subactions().entrySet()) {
                Object value = read.params().get(entry.getKey());
                if (!(value instanceof List<?> list)) {
                    verdicts.add(new Verdict(i, action.id(), label + entry.getKey(),
                        entry.getValue().size() + " action(s)", String.valueOf(value),
                        Level.MISMATCH, "export has no action list here"));
                    continue;
                }
                //noinspection unchecked
                judgeActions(label + entry.getKey() + "[" + i + "]", entry.getValue(),
                    (List<ReadAction>) list, verdicts);
            }
            // Every exported key not named in the plan's params, conditions or subactions becomes
            // a DEFAULT verdict, which never fails the report.
            for (var entry : read.params().entrySet()) {
                if (plannedAction.params().containsKey(entry.getKey())
                    || plannedAction.conditions().containsKey(entry.getKey())
                    || plannedAction.subactions().containsKey(entry.getKey())) {
                    continue;
                }
                verdicts.add(new Verdict(i, action.id(), label + entry.getKey(), null,
                    String.valueOf(entry.getValue()), Level.DEFAULT, "not set by the plan"));
            }
        }
    }

    /** Conditions share an action's wire shape plus the {@code inverted} flag. */
    private void judgeConditions(String path, int actionIndex, ActionDefinition parent,
            List<Plan.PlannedCondition> planned, List<ReadAction> exported, List<Verdict> verdicts) {
        // A count difference gives one verdict under the parent action's index and the condition
        // path, and stops judging this list.
        if (planned.size() != exported.size()) {
            verdicts.add(new Verdict(actionIndex, parent.id(), path,
                planned.size() + " condition(s)", exported.size() + " condition(s)",
                Level.MISMATCH, "condition count differs"));
            return;
        }
        for (int i = 0; i < planned.size(); i++) {
            Plan.PlannedCondition plannedCondition = planned.get(i);
            ReadAction read = exported.get(i);
            // Condition verdicts carry the parent action's index together with the condition's own
            // id.
            ActionDefinition condition = RoutePlanner.resolveCondition(data, plannedCondition.condition());
            String label = path + "[" + i + "].";

            if (!condition.id().equals(read.actionId())) {
                verdicts.add(new Verdict(actionIndex, condition.id(), path + "[" + i + "]",
                    condition.id(), read.actionId(), Level.MISMATCH, "condition order differs"));
                continue;
            }

            for (var entry : plannedCondition.params().entrySet()) {
                ParamDefinition param = condition.param(entry.getKey()).orElseThrow();
                verdicts.add(judge(actionIndex, condition, label + param.id(), param, entry.getValue(),
                    read.params().get(param.id())));
            }
            // Only a Boolean TRUE reads as inverted, so a missing key or any other value counts as
            // false; a verdict for inverted is always recorded, even when the plan leaves it at
            // its default false.
            boolean exportedInverted = Boolean.TRUE.equals(read.params().get("inverted"));
            verdicts.add(new Verdict(actionIndex, condition.id(), label + "inverted",
                String.valueOf(plannedCondition.inverted()), String.valueOf(exportedInverted),
                plannedCondition.inverted() == exportedInverted ? Level.EXACT : Level.MISMATCH,
                plannedCondition.inverted() == exportedInverted ? null : "invert flag differs"));

            // inverted is skipped here because it has already been judged above.
            for (var entry : read.params().entrySet()) {
                if (plannedCondition.params().containsKey(entry.getKey())
                    || entry.getKey().equals("inverted")) {
                    continue;
                }
                verdicts.add(new Verdict(actionIndex, condition.id(), label + entry.getKey(), null,
                    String.valueOf(entry.getValue()), Level.DEFAULT, "not set by the plan"));
            }
        }
    }

    /** Compares one planned value with its exported counterpart, per widget type. */
    private Verdict judge(int actionIndex, ActionDefinition action, String paramPath,
            ParamDefinition param, String plannedRaw, Object exportedRaw) {
        // Item params are never EXACT: a present export value gives SEMANTIC and a missing one
        // MISMATCH; values starting with "{" are shown as "(inline item)" instead of their full
        // text, other values as written.
        if (param.widget() == Widget.ITEM) {
            // Item content is diffed elsewhere; here only its presence in the export is checked.
            String plannedShown = plannedRaw != null && plannedRaw.startsWith("{") ? "(inline item)" : plannedRaw;
            String exportedShown = exportedRaw instanceof String s && s.startsWith("{")
                ? "(inline item)" : String.valueOf(exportedRaw);
            return new Verdict(actionIndex, action.id(), paramPath, plannedShown, exportedShown,
                exportedRaw == null ? Level.MISMATCH : Level.SEMANTIC,
                exportedRaw == null ? "export has no item here"
                    : "item content diffed mod-side (see the lines below)");
        }

        // Computed after the item branch so every other widget compares against the canonical
        // form; a missing export value is a MISMATCH whatever the widget.
        String canonical = RoutePlanner.canonicalValue(data, param, plannedRaw);
        String plannedShown = plannedRaw;
        if (exportedRaw == null) {
            return new Verdict(actionIndex, action.id(), paramPath, plannedShown, "Not Set / missing",
                Level.MISMATCH, "export has no value for a planned parameter");
        }

        switch (param.widget()) {
            case TOGGLE -> {
                // A canonical "Enabled" means true and any other canonical value means false; the
                // export must be a Boolean with that value, so a string "true" mismatches.
                boolean expected = "Enabled".equals(canonical);
                return exportedRaw instanceof Boolean actual && actual == expected
                    ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.EXACT, null)
                    : verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw,
                        Level.MISMATCH, "expected " + expected);
            }
            case LOCATION -> {
                // A stored location with no export token can only be UNVERIFIED; otherwise the
                // export must equal the token exactly.
                String token = LocationTokens.parseStored(canonical).expectedExportToken();
                return token == null
                    ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.UNVERIFIED,
                        "current_location has no export token — confirm in-game")
                    : token.equals(exportedRaw)
                        ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.EXACT, null)
                        : verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw,
                            Level.MISMATCH, "expected " + token);
            }
            case SOUND -> {
                // An exact quoted match is EXACT; otherwise the quoted display name from the sound
                // table, when one exists, can confirm the same sound as SEMANTIC.
                String expected = ActionListReader.quoteLikeBhtsl(canonical);
                if (expected.equals(exportedRaw)) {
                    return verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.EXACT, null);
                }
                String display = data.sounds().displayFor(canonical);
                return display != null && ActionListReader.quoteLikeBhtsl(display).equals(exportedRaw)
                    ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.SEMANTIC,
                        "display name for the same sound (" + canonical + ")")
                    : verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw,
                        Level.MISMATCH, "expected " + expected);
            }
            case CUSTOM_TIME -> {
                // A canonical value of digits only is a tick count; anything else is a named time,
                // which gives EXACT on equal text and UNVERIFIED otherwise, never MISMATCH.
                String stripped = stripQuotes(String.valueOf(exportedRaw));
                if (!canonical.matches("\\d+")) {
                    // Named times are only confirmed when the export shows the same text.
                    return stripped.equals(canonical)
                        ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.EXACT, null)
                        : verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw,
                            Level.UNVERIFIED, "named-time display is uncalibrated");
                }
                // Commas are dropped before the exact check, e.g. an export "\"1,200\"" strips to
                // "1,200", becomes "1200" and matches canonical "1200" as EXACT.
                return stripped.replace(",", "").equals(canonical)
                    ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.EXACT, null)
                    : WidgetReadback.numericDisplayMatches(stripped, canonical)
                        ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.SEMANTIC,
                            "named-time display confirms " + canonical + " ticks")
                        : verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw,
                            Level.MISMATCH, "display does not encode " + canonical);
            }
            case SLOT -> {
                // The pattern allows a leading minus; non-numeric canonical values give EXACT on
                // equal text and UNVERIFIED otherwise.
                if (!canonical.matches("-?\\d+")) {
                    // Placeholders and variables: a differing display lands on UNVERIFIED.
                    return stripQuotes(String.valueOf(exportedRaw)).equals(canonical)
                        ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.EXACT, null)
                        : verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw,
                            Level.UNVERIFIED, "placeholder display is uncalibrated");
                }
                String stripped = stripQuotes(String.valueOf(exportedRaw));
                if (stripped.equals(canonical)) {
                    return verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.EXACT, null);
                }
                // Legacy slots may read back as display names.
                String display = SlotNames.displayFor(Integer.parseInt(canonical));
                return display != null && stripped.equals(display)
                    ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.SEMANTIC,
                        "legacy slot-name encoding for raw " + canonical)
                    : verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw,
                        Level.MISMATCH, "expected " + canonical);
            }
            case STRING_INPUT -> {
                // An exact quoted match is EXACT; otherwise the unquoted export is compared with
                // the text normalised by LegacyText with "white" and with "green", and either
                // match gives SEMANTIC.
                String expected = ActionListReader.quoteLikeBhtsl(canonical);
                if (expected.equals(exportedRaw)) {
                    return verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.EXACT, null);
                }
                // Redundant legacy codes merge in modern components, so compare against the
                // normalized text as well.
                String stripped = stripQuotes(String.valueOf(exportedRaw));
                return stripped.equals(LegacyText.normalize(canonical, "white"))
                    || stripped.equals(LegacyText.normalize(canonical, "green"))
                    ? verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw, Level.SEMANTIC,
                        "redundant legacy codes merge in modern components")
                    : verdict(actionIndex, action.id(), paramPath, plannedShown, exportedRaw,
                        Level.MISMATCH, "expected " + expected);
            }
            default -> {
                // Every other widget needs the export to equal the quoted canonical text exactly.
                return bytes(actionIndex, action.id(), paramPath, plannedShown, exportedRaw,
                    ActionListReader.quoteLikeBhtsl(canonical));
            }
        }
    }

    private Verdict bytes(int actionIndex, String actionId, String paramPath, String planned,
            Object exported, String expected) {
        // equals on an Object, so a non-String export such as a Boolean or number never matches
        // and gives MISMATCH.
        return expected.equals(exported)
            ? verdict(actionIndex, actionId, paramPath, planned, exported, Level.EXACT, null)
            : verdict(actionIndex, actionId, paramPath, planned, exported, Level.MISMATCH,
                "expected " + expected);
    }

    private Verdict verdict(int actionIndex, String actionId, String paramPath, String planned,
            Object exported, Level level, String note) {
        // String.valueOf turns the exported value into text, so a null export shows as "null".
        return new Verdict(actionIndex, actionId, paramPath, planned, String.valueOf(exported), level, note);
    }

    /**
     * Removes one pair of surrounding double quotes only when both ends carry one; a single "\""
     * has length 1 and is returned unchanged, and inner quotes are untouched.
     */
    private static String stripQuotes(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
            ? value.substring(1, value.length() - 1) : value;
    }
}
