package dev.anvil.mod.apply;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ParamDefinition;
import dev.anvil.core.actions.Widget;
import dev.anvil.core.apply.ItemSource;
import dev.anvil.core.apply.Plan;
import dev.anvil.core.apply.RoundtripGate;
import dev.anvil.core.export.ItemSidecars;
import dev.anvil.core.export.ReadAction;
import dev.anvil.core.housing.HousingData;
import dev.anvil.core.htsl.HtslCompileException;
import dev.anvil.core.htsl.HtslCompiler;
import dev.anvil.core.htsl.HtslSyntax;
import dev.anvil.core.htsl.PlanLowering;
import dev.anvil.core.route.Route;
import dev.anvil.core.route.RoutePlanner;
import dev.anvil.core.route.RoutePlanningException;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.export.ExportService;
import dev.anvil.mod.nav.NavigationService;
import dev.anvil.mod.ui.progress.TransferProgress;
import dev.anvil.mod.util.ScriptText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * The import pipeline behind one command: read a plan from {@code <gameDir>/anvil/imports/{name}.json}
 * (or compile {@code {name}.htsl}), validate and route it ({@link RoutePlanner} — an unusable plan
 * fails before a single click), walk the route ({@link NavigationService}), then run the roundtrip
 * gate ({@link RoundtripGate}) over a fresh export of the same list.
 *
 * <p>All feedback goes through a caller-supplied sink.
 */
public final class ApplyService {
    private final HousingData data;
    private final NavigationService navigation;
    private final ExportService exports;

    /** Follow-up steps deferred to the next client tick, outside the apply call stack. */
    private final ArrayDeque<Runnable> nextTick = new ArrayDeque<>();

    /** Fired when a whole import has finished successfully. */
    private Runnable onRunFinished;

    /**
     * Only one hook is kept, and a later call replaces it. Null is allowed, since it is checked
     * before running.
     */
    public void setOnRunFinished(Runnable hook) {
        onRunFinished = hook;
    }

    public ApplyService(HousingData data, NavigationService navigation, ExportService exports) {
        this.data = data;
        this.navigation = navigation;
        this.exports = exports;
        // Drains until empty, so a step queued by a running step also runs in this same tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (!nextTick.isEmpty()) {
                nextTick.poll().run();
            }
        });
    }

    /** {@code <gameDir>/anvil/imports/} — where JSON plans are read from. */
    public static Path plansDir() {
        return FabricLoader.getInstance().getGameDir().resolve("anvil").resolve("imports");
    }

    /**
     * The import folder — same location as {@link #plansDir()} (JSON plans, scripts and the
     * item sidecars they reference live side by side).
     */
    public static Path importsDir() {
        // Resolves the same folder as plansDir().
        return FabricLoader.getInstance().getGameDir().resolve("anvil").resolve("imports");
    }

    /** The names of all JSON plans in the plans folder, sorted. */
    public List<String> listPlans() {
        Path dir = plansDir();
        // A missing folder and a listing failure both give an empty list, not an error.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> stream = Files.list(dir)) {
            // For example, "spawn.json" is listed as "spawn".
            return stream.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - ".json".length()))
                    .sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Run the full pipeline for the named plan: walk the route, then gate against a fresh export.
     * Returns {@link Optional#empty()} once the walk has started — the gate runs only after the
     * walk succeeds — or {@code Optional.of(error)} for everything decided up front: unreadable or
     * invalid input, or a [CURRENT]-context plan outside the action list.
     */
    public Optional<String> apply(String planName, Consumer<String> feedback) {
        List<Plan> plans;
        List<Route> routes;
        try {
            // When both spawn.json and spawn.htsl exist, the JSON plan wins.
            Path planFile = plansDir().resolve(planName + ".json");
            Path htslFile = importsDir().resolve(planName + ".htsl");
            if (Files.isRegularFile(planFile)) {
                plans = List.of(Plan.parse(planName, Files.readString(planFile, StandardCharsets.UTF_8)));
            } else if (Files.isRegularFile(htslFile)) {
                // HTSL: compile and lower every target to a plan, imported as one successive run.
                plans = compileHtsl(planName, feedback);
            } else {
                // Name what this folder actually holds.
                List<String> available = new java.util.ArrayList<>(listPlans());
                available.addAll(listScripts());
                return Optional.of("no plan or script named '" + planName + "' — looked for " + planFile
                        + " and " + htslFile
                        + (available.isEmpty() ? "" : "; available: " + available));
            }
            // Every part is routed before any walking starts. One unplannable part rejects the
            // whole import before a single click.
            routes = new java.util.ArrayList<>();
            for (Plan plan : plans) routes.add(RoutePlanner.planApply(data, plan, itemSource()));
        } catch (IOException e) {
            return Optional.of("cannot read the input: " + e.getMessage());
        } catch (Plan.PlanException | RoutePlanningException | dev.anvil.core.htsl.HtslCompileException
                | dev.anvil.core.htsl.PlanLowering.LoweringException e) {
            return Optional.of(e.getMessage());
        }
        // Checked once, up front, for all parts. A later [CURRENT] part still needs an action list
        // open now.
        if (plans.stream().anyMatch(p -> "current".equals(p.context())) && !exports.inActionList()) {
            return Optional.of("this script has no goto header, so it imports into the OPEN action list"
                    + " — open an Edit Actions menu first, then import");
        }
        // Skip the goto when the open action list already is the first plan's target.
        String openTitle = AnvilSettings.get().skipGotoWhenInside
                ? exports.currentActionListTitle().orElse(null) : null;
        // Only the first plan is considered. For example, a function plan named "Spawn" matches an
        // open list titled "Actions: Spawn".
        if (openTitle != null && !plans.isEmpty()
                && openTitle.equals(expectedListTitle(plans.get(0)))) {
            // Same name and actions, but the context becomes "current" with no args. That turns it
            // into an in-place import that needs no route.
            Plan inPlace = new Plan(plans.get(0).name(), "current", Map.of(), plans.get(0).actions());
            // Copied before set(), because a JSON import holds an immutable List.of.
            plans = new java.util.ArrayList<>(plans);
            plans.set(0, inPlace);
            routes = new java.util.ArrayList<>(routes);
            routes.set(0, RoutePlanner.planApply(data, inPlace, itemSource()));
            feedback.accept("[Anvil] already in '" + openTitle + "' — skipping the goto");
        }
        // One progress session for the whole import.
        double totalWeight = 0;
        int totalSteps = 0;
        for (Route route : routes) {
            totalWeight += dev.anvil.mod.ui.progress.TransferProgress.weightOf(route);
            totalSteps += route.steps().size();
        }
        if (AnvilSettings.get().runRoundtripGate) {
            totalWeight += 5.0 * plans.size(); // the gate's export-back
            totalSteps += 2 * plans.size();
        }
        dev.anvil.mod.ui.progress.TransferProgress.begin("Importing", planName + ".htsl",
                totalWeight, totalSteps, true);
        // Only an error from the first part arrives here, and it discards the session. Later parts
        // call fail() instead.
        Optional<String> error = applyPart(plans, routes, 0, feedback);
        if (error.isPresent()) dev.anvil.mod.ui.progress.TransferProgress.discard();
        return error;
    }

    /**
     * Walk and gate one part of a (possibly multi-part) import, then chain the next part from
     * the next client tick. The first part's errors are returned; later parts report theirs
     * through the feedback sink.
     */
    private Optional<String> applyPart(List<Plan> plans, List<Route> routes, int index,
                                       Consumer<String> feedback) {
        Plan plan = plans.get(index);
        dev.anvil.mod.ui.progress.TransferProgress.setStatus(
                plans.size() > 1 ? "Part " + (index + 1) + "/" + plans.size() : "Importing");
        if (plans.size() > 1) {
            feedback.accept("[Anvil] part " + (index + 1) + "/" + plans.size() + ": "
                    + plan.context() + " " + plan.args());
        }
        // Chain: a successful walk runs the gate, and the gate's after-report step either finishes
        // the run or queues the next part.
        return navigation.startSession(onEnd ->
                navigation.session(routes.get(index), onEnd).withOnSuccess(() -> runGate(plan, feedback, () -> {
                    // The last part completes progress and fires the finished hook. Nothing
                    // further is queued.
                    if (index + 1 >= plans.size()) {
                        if (plans.size() > 1) {
                            feedback.accept("[Anvil] ✔ all " + plans.size() + " parts applied and gated");
                        }
                        dev.anvil.mod.ui.progress.TransferProgress.complete();
                        if (onRunFinished != null) onRunFinished.run();
                        return;
                    }
                    // Deferred to the next tick, so the next session starts outside the current
                    // session's success callback.
                    nextTick.add(() -> {
                        // Close any open container screen so it doesn't swallow the next walk's clicks.
                        class_310 minecraft = class_310.method_1551();
                        // Skipped when there is no player to close the screen with.
                        if (minecraft.field_1724 != null && minecraft.field_1755 instanceof class_465) {
                            minecraft.field_1724.method_7346();
                        }
                        // Errors of later parts are reported here and fail the shared progress
                        // session. This call has no caller left to return them to.
                        applyPart(plans, routes, index + 1, feedback).ifPresent(error -> {
                            feedback.accept("[Anvil] ✖ multi-part apply stopped: " + error);
                            dev.anvil.mod.ui.progress.TransferProgress.fail();
                        });
                    });
                })));
    }

    /** The action-list title a plan's context yields; null when no title comparison is possible. */
    private static String expectedListTitle(Plan plan) {
        // Other contexts return null, so the goto is never skipped for them.
        return switch (plan.context()) {
            case "function" -> "Actions: " + plan.args().get("name");
            case "command" -> "Actions: /" + plan.args().get("name");
            default -> null;
        };
    }

    /** Compile {@code name.htsl} (+ its file libs from the import folder) into plans. */
    private List<Plan> compileHtsl(String scriptName, Consumer<String> feedback) {
        dev.anvil.core.htsl.HtslCompiler compiler = new dev.anvil.core.htsl.HtslCompiler(
                data, dev.anvil.core.htsl.HtslSyntax.load(),
                libName -> {
                    // A missing or unreadable library yields empty rather than an exception.
                    Path libFile = importsDir().resolve(libName + ".htsl");
                    try {
                        return Files.isRegularFile(libFile)
                                ? Optional.of(dev.anvil.mod.util.ScriptText.normalize(
                                        Files.readString(libFile, StandardCharsets.UTF_8)))
                                : Optional.empty();
                    } catch (IOException e) {
                        return Optional.empty();
                    }
                },
                (pathPrefix, itemName) -> {
                    // The marker records the reference the item sidecar was resolved through.
                    Path file = importsDir().resolve(pathPrefix).resolve(itemName + ".json");
                    try {
                        // A missing sidecar yields empty.
                        if (!Files.isRegularFile(file)) return Optional.empty();
                        JsonObject content = JsonParser.parseString(
                                        Files.readString(file, StandardCharsets.UTF_8))
                                .getAsJsonObject();
                        // For example, prefix "kit/" and item "sword" give the marker "kit/sword".
                        // The prefix is concatenated as given.
                        content.addProperty("__anvilItemRef",
                                (pathPrefix.isEmpty() ? "" : pathPrefix) + itemName);
                        return Optional.of(content);
                    } catch (IOException | RuntimeException e) {
                        return Optional.empty();
                    }
                });
        List<Plan> plans = new dev.anvil.core.htsl.PlanLowering(data)
                .lower(scriptName, compiler.compile(scriptName), compiler);
        // Counts only each plan's top-level actions.
        int actions = plans.stream().mapToInt(p -> p.actions().size()).sum();
        feedback.accept("[Anvil] compiled " + scriptName + ".htsl — " + actions + " action(s) across "
                + plans.size() + " target(s)");
        return plans;
    }

    /** Item references resolve against the same folder the imports live in. */
    public ItemSource itemSource() {
        // A missing sidecar is empty. A read failure becomes an IllegalArgumentException naming
        // the item.
        return name -> {
            Path file = importsDir().resolve(name + ".json");
            if (!Files.isRegularFile(file)) return Optional.empty();
            try {
                return Optional.of(ItemSidecars.parseContent(name,
                        Files.readString(file, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalArgumentException("item '" + name + "': " + e.getMessage());
            }
        };
    }

    /** The folder's .htsl scripts, as file names, sorted. */
    private List<String> listScripts() {
        Path dir = importsDir();
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".htsl"))
                    .map(n -> n.substring(0, n.length() - ".htsl".length()) + ".htsl")
                    .sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Gate one plan part: route (or use the open list for a [CURRENT] plan), walk, then gate —
     * multi-part chains advance to the next part from the next client tick.
     */
    private Optional<String> gatePart(List<Plan> plans, int index, Consumer<String> feedback) {
        Plan plan = plans.get(index);
        // Null for the last part, so its gate ends the chain without queuing anything.
        Runnable next = index + 1 >= plans.size() ? null
                : () -> nextTick.add(() -> gatePart(plans, index + 1, feedback).ifPresent(error -> {
                    feedback.accept("[Anvil] ✖ multi-part gate stopped: " + error);
                    dev.anvil.mod.ui.progress.TransferProgress.fail();
                }));
        if (plans.size() > 1) {
            feedback.accept("[Anvil] gating part " + (index + 1) + "/" + plans.size() + ": "
                    + plan.context() + " " + plan.args());
        }
        // [CURRENT] plans are not routed: the gate exports whatever list is open.
        if ("current".equals(plan.context())) {
            if (!exports.inActionList()) {
                return Optional.of("this plan targets the OPEN list — open the actions container first, then gate");
            }
            runGate(plan, feedback, next);
            return Optional.empty();
        }
        Route route;
        try {
            // Plans navigation only, with no actions replayed, unlike planApply.
            route = RoutePlanner.plan(data, plan.context(), plan.args());
        } catch (RoutePlanningException e) {
            return Optional.of(e.getMessage());
        }
        return navigation.startSession(onEnd ->
                navigation.session(route, onEnd).withOnSuccess(() -> runGate(plan, feedback, next)));
    }

    /**
     * Run only the verification gate for the named plan — no re-apply. Same report as apply's
     * tail; same empty/error contract as {@link #apply}.
     */
    public Optional<String> gate(String planName, Consumer<String> feedback) {
        List<Plan> plans;
        try {
            Path planFile = plansDir().resolve(planName + ".json");
            Path htslFile = importsDir().resolve(planName + ".htsl");
            if (Files.isRegularFile(planFile)) {
                plans = List.of(Plan.parse(planName, Files.readString(planFile, StandardCharsets.UTF_8)));
            } else if (Files.isRegularFile(htslFile)) {
                plans = compileHtsl(planName, feedback);
            } else {
                return Optional.of("no plan or script named '" + planName + "'");
            }
        } catch (IOException e) {
            return Optional.of("cannot read the input: " + e.getMessage());
        } catch (Plan.PlanException | RoutePlanningException | dev.anvil.core.htsl.HtslCompileException
                | dev.anvil.core.htsl.PlanLowering.LoweringException e) {
            return Optional.of(e.getMessage());
        }
        // Starts at the first part. Later parts follow from the next tick, one after each report.
        return gatePart(plans, 0, feedback);
    }

    private void runGate(Plan plan, Consumer<String> feedback) {
        runGate(plan, feedback, null);
    }

    /**
     * The gate's export-back: parts without actions (item-only builds) skip it; otherwise the
     * open list is exported and diffed against the plan, and afterReport runs once the report is out.
     */
    private void runGate(Plan plan, Consumer<String> feedback, Runnable afterReport) {
        // Item-only parts have nothing to diff. afterReport still runs, so a chain moves on.
        if (plan.actions().isEmpty()) {
            if (AnvilSettings.get().debugMode) {
                feedback.accept("[Anvil] roundtrip gate skipped — item-only part");
            }
            if (afterReport != null) afterReport.run();
            return;
        }
        // The chain still advances when the gate is turned off.
        if (!AnvilSettings.get().runRoundtripGate) {
            feedback.accept("[Anvil] apply complete — roundtrip gate disabled (settings), skipping verification");
            if (afterReport != null) afterReport.run();
            return;
        }
        feedback.accept("[Anvil] apply complete — exporting for the roundtrip gate…");
        dev.anvil.mod.ui.progress.TransferProgress.setStatus("Verifying");
        // Armed before the export starts, so the export's actions reach this hook.
        exports.onNextExportActions(actions -> {
            report(plan, actions, feedback);
            // The gate file is a check, not an artifact — keep the export folder clean.
            // The removal is deferred to the client thread.
            if (AnvilSettings.get().deleteRoundtripFile) {
                Path file = exports.exportFile(plan.name() + "-roundtrip");
                class_310.method_1551().method_63588(() -> {
                    try {
                        if (Files.deleteIfExists(file)) {
                            feedback.accept("[Anvil] roundtrip file deleted (settings)");
                        }
                    } catch (IOException e) {
                        feedback.accept("[Anvil] ⚠ could not delete the roundtrip file: "
                                + e.getMessage());
                    }
                });
            }
            // Runs after the report and after the deletion is scheduled, so the next part starts
            // only once this part's report is out.
            if (afterReport != null) afterReport.run();
        });
        ExportService.Outcome outcome = exports.exportSmart(plan.name() + "-roundtrip", navigation);
        // On failure afterReport never runs, so the chain stops here and the progress session is
        // failed.
        if (!outcome.success()) {
            // Release the hook armed just above, or a later unrelated export would be
            // gated by this dead expectation.
            exports.clearActionsHook();
            // The outcome carries the failure reason — pass it on.
            List<String> lines = outcome.lines();
            for (int i = 0; i < lines.size(); i++) {
                feedback.accept("[Anvil] " + (i == 0 ? "✖ gate export failed: " : "  ") + lines.get(i));
            }
            if (afterReport != null) {
                feedback.accept("[Anvil] ✖ multi-part apply stopped: the gate export failed");
            }
            dev.anvil.mod.ui.progress.TransferProgress.fail();
        }
    }

    private void report(Plan plan, List<ReadAction> actions, Consumer<String> feedback) {
        // For example, a 3-action plan exported as 5 actions compares only the last 3 and reports
        // 2 pre-existing. A shorter export is compared as is.
        if (actions.size() > plan.actions().size()) {
            // The list held more than the plan built — compare only the last planned-many
            // and say so: the leading actions were there before.
            int preExisting = actions.size() - plan.actions().size();
            // Rebinds the local only. The item diffs below then pair against the same trimmed
            // view.
            actions = actions.subList(preExisting, actions.size());
            feedback.accept("[Anvil] roundtrip gate compares the last " + plan.actions().size()
                    + " action(s) — " + preExisting + " pre-existing action(s) left as-is");
        }
        RoundtripGate.Report report = new RoundtripGate(data).compare(plan, actions);
        List<String> lines = new java.util.ArrayList<>();
        if (!report.pass()) {
            dev.anvil.mod.ui.progress.TransferProgress.markGateFailed();
        }
        lines.add(String.format("[Anvil] roundtrip gate %s — %d exact, %d semantic, %d unverified, %d defaults, %d mismatch",
                report.pass() ? "✔ PASS" : "✖ FAIL",
                report.count(RoundtripGate.Level.EXACT), report.count(RoundtripGate.Level.SEMANTIC),
                report.count(RoundtripGate.Level.UNVERIFIED),
                report.count(RoundtripGate.Level.DEFAULT), report.count(RoundtripGate.Level.MISMATCH)));
        for (RoundtripGate.Verdict v : report.verdicts()) {
            // EXACT and DEFAULT verdicts are counted in the summary but not listed.
            if (v.level() == RoundtripGate.Level.EXACT || v.level() == RoundtripGate.Level.DEFAULT) continue;
            lines.add("[Anvil]   " + v.level() + " #" + v.actionIndex() + " " + v.actionId()
                    + (v.paramId() != null ? "." + v.paramId() : "")
                    + ": planned '" + v.planned() + "' exported '" + v.exported() + "'"
                    + (v.note() != null ? " — " + v.note() : ""));
        }
        appendItemContentDiffs(plan, actions, lines);
        lines.forEach(feedback);
    }

    /**
     * For every item parameter, compare the planned item's content with the exported one's —
     * pairwise by position, through conditions and subactions. Inline {@code {...}} values are
     * compared as given.
     */
    private void appendItemContentDiffs(Plan plan, List<ReadAction> actions, List<String> lines) {
        // Pairs by position and stops at the shorter list.
        for (int i = 0; i < plan.actions().size() && i < actions.size(); i++) {
            diffItems(plan.actions().get(i), actions.get(i), lines);
        }
    }

    private void diffItems(Plan.PlannedAction planned, ReadAction actual, List<String> lines) {
        ActionDefinition definition = data.actions().byId(actual.actionId()).orElse(null);
        if (definition == null) return;
        for (Map.Entry<String, String> values : planned.params().entrySet()) {
            ParamDefinition param = definition.param(values.getKey()).orElse(null);
            if (param != null && param.widget() == Widget.ITEM
                    && !values.getValue().matches("slot_\\d+")) {
                Object exported = actual.params().get(values.getKey());
                lines.add("[Anvil]   item " + actual.actionId() + "." + values.getKey()
                        + ": '" + shortItemRef(values.getValue()) + "' vs exported '"
                        + shortItemRef(String.valueOf(exported)) + "' — "
                        + compareItemContent(values.getValue(), String.valueOf(exported)));
            }
        }
        for (Map.Entry<String, List<Plan.PlannedCondition>> block :
                planned.conditions().entrySet()) {
            Object exported = actual.params().get(block.getKey());
            // A param that did not export as a list is skipped. Its elements are cast to
            // ReadAction.
            if (!(exported instanceof List<?> list)) continue;
            for (int i = 0; i < block.getValue().size() && i < list.size(); i++) {
                diffConditionItems(block.getValue().get(i), (ReadAction) list.get(i), lines);
            }
        }
        for (Map.Entry<String, List<Plan.PlannedAction>> block :
                planned.subactions().entrySet()) {
            Object exported = actual.params().get(block.getKey());
            if (!(exported instanceof List<?> list)) continue;
            for (int i = 0; i < block.getValue().size() && i < list.size(); i++) {
                // Recurses, so item params nested at any depth of subactions are compared.
                diffItems(block.getValue().get(i), (ReadAction) list.get(i), lines);
            }
        }
    }

    private void diffConditionItems(
            Plan.PlannedCondition planned, ReadAction actual, List<String> lines) {
        // Looked up among conditions, not actions. An unknown id produces no lines.
        ActionDefinition definition = data.conditions().byId(actual.actionId()).orElse(null);
        if (definition == null) return;
        for (Map.Entry<String, String> values : planned.params().entrySet()) {
            ParamDefinition param = definition.param(values.getKey()).orElse(null);
            if (param != null && param.widget() == Widget.ITEM
                    && !values.getValue().matches("slot_\\d+")) {
                Object exported = actual.params().get(values.getKey());
                lines.add("[Anvil]   item " + actual.actionId() + "." + values.getKey()
                        + ": '" + shortItemRef(values.getValue()) + "' vs exported '"
                        + shortItemRef(String.valueOf(exported)) + "' — "
                        + compareItemContent(values.getValue(), String.valueOf(exported)));
            }
        }
    }

    private String compareItemContent(String plannedName, String exportedName) {
        try {
            // An inline value is used verbatim. A name is resolved to its sidecar's SNBT in the
            // imports folder.
            String plannedSnbt = plannedName.startsWith("{") ? plannedName
                    : itemSource().contentSnbt(plannedName).orElse(null);
            String exportedSnbt;
            if (exportedName.startsWith("{")) {
                exportedSnbt = exportedName;
            } else {
                // A named exported item is read from its sidecar in the exports folder.
                Path exported = ExportService.exportsDir().resolve(exportedName + ".json");
                exportedSnbt = Files.isRegularFile(exported)
                        ? dev.anvil.core.export.ItemSidecars.parseContent(exportedName,
                                Files.readString(exported, java.nio.charset.StandardCharsets.UTF_8))
                        : null;
            }
            // A missing sidecar on either side is reported as unverified, not as a difference.
            if (plannedSnbt == null || exportedSnbt == null) return "UNVERIFIED (sidecar missing)";
            // Plain string equality first. Otherwise both are parsed by class_2522.method_67315
            // and the results compared with equals, so differently written SNBT can still match.
            if (plannedSnbt.equals(exportedSnbt)) return "EXACT (identical SNBT)";
            class_2487 cx = class_2522.method_67315(plannedSnbt);
            class_2487 cy = class_2522.method_67315(exportedSnbt);
            return cx.equals(cy) ? "EQUIVALENT (equal components, different SNBT bytes)"
                    : plannedName.startsWith("{") || exportedName.startsWith("{")
                            ? "DIFFERS — item content is not equal"
                            : "DIFFERS — compare the two sidecars";
        } catch (Exception e) {
            return "UNVERIFIED (" + e.getMessage() + ")";
        }
    }

    private static String shortItemRef(String value) {
        // Null passes through. A 240-character inline value prints as "(inline, 240 chars)".
        return value != null && value.startsWith("{")
                ? "(inline, " + value.length() + " chars)" : value;
    }
}
