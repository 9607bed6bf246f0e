/*
 * Drives the bundled knowledge base end to end, with HousingData and HtslSyntax loaded once into
 * static fields shared by every test. Scripts go through HtslCompiler and PlanLowering into Plans,
 * which RoutePlanner turns into RouteSteps; lore captured from menus goes through ActionListReader
 * into ReadActions, which HtslEmitter writes back as HTSL. RoundtripGate then compares a Plan with
 * a read list. Lore fixtures are built as TextSpan lists by small helpers, and a registry with
 * params removed checks that drift is refused.
 */
package dev.anvil.core.housing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ActionRegistry;
import dev.anvil.core.actions.LanguageHint;
import dev.anvil.core.apply.Plan;
import dev.anvil.core.apply.RoundtripGate;
import dev.anvil.core.export.ActionListReader;
import dev.anvil.core.export.ActionListReader.SlotEntry;
import dev.anvil.core.export.HtslEmitter;
import dev.anvil.core.export.ReadAction;
import dev.anvil.core.export.RegistryKind;
import dev.anvil.core.export.SettingsSlots;
import dev.anvil.core.export.TextSpan;
import dev.anvil.core.htsl.HtslCompileException;
import dev.anvil.core.htsl.HtslCompiler;
import dev.anvil.core.htsl.HtslSyntax;
import dev.anvil.core.htsl.PlanLowering;
import dev.anvil.core.route.RoutePlanner;
import dev.anvil.core.route.RoutePlanningException;
import dev.anvil.core.route.RouteStep;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The bundled knowledge base, driven through each core job the mod runs on it. */
class KnowledgeBaseTest {
    /**
     * Loaded during class initialisation, so a load failure fails every test in the class.
     */
    private static final HousingData DATA = HousingData.load();
    /**
     * The HTSL syntax table, checked against the registries and used by every compile.
     */
    private static final HtslSyntax SYNTAX = HtslSyntax.load();
    /**
     * Lazy match, so '<a> <b>' yields two tokens instead of one running from the first '<' to the
     * last '>'.
     */
    private static final Pattern TOKEN = Pattern.compile("<(.*?)>");
    /**
     * The closing line of each entry's lore in the fixtures.
     */
    private static final List<TextSpan> FOOTER = List.of(span("Left Click to edit!", "yellow"));
    /** What the emitter writes for the list {@link #readSpawnList} reads. */
    private static final String SPAWN_HTSL = """
            var "kills" += 1 false
            chat "Hello &cWorld"
            kill
            if and (!isSneaking) {
                kill
            } else {

            }""";

    @Test
    void knowledgeBaseLoadsAndAgreesWithItself() {
        // The counts pin the bundled files; adding or removing an entry means updating them.
        assertEquals(43, DATA.actions().size());
        // The registry keeps the file's order: the pickers list entries as the file does.
        assertEquals("CONDITIONAL", DATA.actions().all().iterator().next().id());
        assertEquals(22, DATA.conditions().size());
        assertEquals(13, DATA.menus().all().size());
        assertEquals(9, DATA.procedures().contextEntries().size());
        // The title with its /spawn suffix resolves to the single menu edit_actions.
        assertEquals(List.of("edit_actions"),
                DATA.menusForTitle("Actions: /spawn").stream().map(CatalogMenu::id).toList());
        // Each syntax line names an entry of its registry, takes only that entry's params, and has a
        // language hint under its keyword with the same params in the same order.
        checkSyntax(SYNTAX.actions(), DATA.actions());
        checkSyntax(SYNTAX.conditions(), DATA.conditions());
    }

    /**
     * Checks one syntax table against its registry both ways: every line must resolve to an entry,
     * name only that entry's params and match a hint's template token for token, and every hint
     * keyword must have a line. require throws for an absent type, and orElseThrow fails when no
     * hint shares the keyword.
     */
    private static void checkSyntax(Map<String, HtslSyntax.Entry> table, ActionRegistry registry) {
        for (HtslSyntax.Entry line : table.values()) {
            ActionDefinition entry = registry.require(line.type());
            line.params().forEach(p -> assertTrue(entry.param(p).isPresent(), line.keyword() + " <" + p + ">"));
            LanguageHint hint = entry.languageHints().stream()
                    .filter(h -> h.keyword().equals(line.keyword())).findFirst().orElseThrow();
            // Order matters: a hint naming the same params in another order fails here.
            assertEquals(line.params(), tokens(hint.template()), line.keyword());
        }
        for (ActionDefinition entry : registry.all()) {
            entry.languageHints().forEach(h -> assertTrue(table.containsKey(h.keyword()), h.keyword()));
        }
    }

    @Test
    void scriptCompilesAndLowersToPlans() {
        // The script uses define, an included file, a condition list with an inverted term, else
        // and a loop, so one compile covers each of those lowering paths.
        List<Plan> plans = compile("""
                define greeting "Hello"
                goto function helper as lib.htsl
                goto function main
                var kills += 1
                if (var kills >= 10, !isSneaking) {
                    chat greeting
                } else {
                    kill
                }
                loop 2 i {
                    chat "step i"
                }
                """);
        // One plan per function: the included helper first, then main.
        assertEquals(2, plans.size());
        // The included file becomes the helper function's plan.
        assertEquals(Map.of("name", "helper"), plans.get(0).args());
        // lib.htsl's 'globalvar round = 3' lowers to a variable change with holder Global.
        assertEquals(Map.of("holder", "Global", "variable", "round", "value", "3"),
                plans.get(0).actions().get(0).params());
        Plan main = plans.get(1);
        assertEquals(Map.of("name", "main"), main.args());
        // The loop of 2 unrolls into two SEND_MESSAGE actions, so main has four top-level actions,
        // not three.
        assertEquals(List.of("CHANGE_VARIABLE", "CONDITIONAL", "SEND_MESSAGE", "SEND_MESSAGE"),
                main.actions().stream().map(Plan.PlannedAction::action).toList());
        // '+= 1' lowers to operation INCREMENT, and the map compares exactly, so the plain var
        // form adds no holder key.
        assertEquals(Map.of("variable", "kills", "operation", "INCREMENT", "value", "1"),
                main.actions().get(0).params());
        Plan.PlannedAction conditional = main.actions().get(1);
        List<Plan.PlannedCondition> conditions = conditional.conditions().get("conditions");
        // '>=' becomes the spelled-out comparator the menu shows.
        assertEquals(Map.of("variable", "kills", "comparator", "Greater Than or Equal", "value", "10"),
                conditions.get(0).params());
        assertTrue(conditions.get(1).inverted());
        // The shortcut greeting is replaced by its defined text.
        assertEquals(Map.of("message", "Hello"), conditional.subactions().get("if_actions").get(0).params());
        assertEquals("KILL_PLAYER", conditional.subactions().get("else_actions").get(0).action());
        // Index 3 is the second loop pass and prints 'step 1', so i counts from 0.
        assertEquals(Map.of("message", "step 1"), main.actions().get(3).params());
        // Every widget the plan sets resolves to a slot and a recipe, the inverted flag included.
        assertTrue(RoutePlanner.planApply(DATA, main).steps().contains(new RouteStep.SetParam("condition_settings",
                "conditions", "PLAYER_SNEAKING", "inverted", "toggle", "Enabled", List.of(), Map.of())));
    }

    @Test
    void plannerRoutesGotoAddActionAndWrite() {
        // An event is entered by command, then picked by name in event_actions before its action
        // list opens.
        assertEquals(List.of(new RouteStep.SendCommand("eventactions", null), new RouteStep.AwaitMenu("event_actions"),
                new RouteStep.SelectOptionIn("event_actions", "Player Join"), new RouteStep.AwaitMenu("edit_actions")),
                RoutePlanner.plan(DATA, "event", Map.of("eventName", "Player Join")).steps());
        // The function context's first step is the edit command, carrying the create command as
        // its recovery.
        var enter = (RouteStep.SendCommand) RoutePlanner.plan(DATA, "function", Map.of("name", "spawn")).steps().get(0);
        assertEquals("function edit spawn", enter.command());
        assertEquals("function create spawn", enter.recovery().command());
        // Adding an action clicks slot 50 of edit_actions, picks the action by display name in
        // add_action and waits for the list again; 'kill player' finds 'Kill Player', so the
        // lookup ignores case.
        assertEquals(List.of(new RouteStep.AwaitMenu("edit_actions"), new RouteStep.ClickIn("edit_actions", 50, 0),
                new RouteStep.AwaitMenu("add_action"), new RouteStep.SelectOptionIn("add_action", "Kill Player"),
                new RouteStep.AwaitMenu("edit_actions")), RoutePlanner.planAddAction(DATA, "kill player").steps());

        // The SetParam is the third step from the end, and its value is canonicalised from
        // 'increment' to the option label 'Increment'.
        List<RouteStep> write = RoutePlanner.planWrite(DATA, "spawn", "Change Variable", "operation", "increment").steps();
        var set = (RouteStep.SetParam) write.get(write.size() - 3);
        assertEquals("Increment", set.value());
        // The team widget shows only for the Team holder; without it the later widgets move up one.
        ActionDefinition change = DATA.actions().require("CHANGE_VARIABLE");
        SettingsSlots slots = new SettingsSlots(DATA);
        // The write's shiftParams give slot 12, so they don't select the Team holder.
        assertEquals(12, slots.slotFor(RegistryKind.ACTIONS, change, "operation", set.shiftParams()));
        assertEquals(13, slots.slotFor(RegistryKind.ACTIONS, change, "operation", Map.of("holder", "Team")));
    }

    @Test
    void readerReadsLoreAndEmitterWritesItBack() {
        // The read list comes back exactly as SPAWN_HTSL, including the empty else block and
        // 'false' for the disabled automatic unset.
        assertEquals(SPAWN_HTSL, new HtslEmitter(DATA, true).emitAll(readSpawnList()));
    }

    @Test
    void commasAndDoubledQuotesInAMessageAreReadAndWrittenBack() {
        // The message holds a comma and two double quotes; the emitter escapes each quote with a
        // backslash and keeps the comma inside the quoted string.
        List<ReadAction> read = new ActionListReader(DATA, RegistryKind.ACTIONS).read(List.of(new SlotEntry(0,
                "Send a Chat Message", List.of(prop("Message", "Say \"\", ok"), FOOTER)))).actions();
        assertEquals("chat \"Say \\\"\\\", ok\"", new HtslEmitter(DATA, true).emitAll(read));
    }

    @Test
    void codeAfterAOneLineCommentCompilesAndASpelledOutLocationLowersToItsId() {
        List<Plan> plans = compile("/* teleports */\ngoto function f\ntp \"Current Location\"");
        assertEquals(Map.of("location", "current_location"), plans.get(0).actions().get(0).params());
    }

    @Test
    void gatePassesTheSameListAndFailsAChangedOne() {
        // SPAWN_HTSL compiled is the expected plan, and the read list the exported one.
        Plan plan = compile("goto function spawn\n" + SPAWN_HTSL).get(0);
        RoundtripGate gate = new RoundtripGate(DATA);
        List<ReadAction> exported = new ArrayList<>(readSpawnList());
        assertTrue(gate.compare(plan, exported).pass());
        // Changing only the first action's value from 1 to 2 gives one MISMATCH and a failing
        // report.
        exported.set(0, exported.get(0).withParam("value", "2"));
        RoundtripGate.Report changed = gate.compare(plan, exported);
        assertFalse(changed.pass());
        assertEquals(1, changed.count(RoundtripGate.Level.MISMATCH));
    }

    @Test
    void unknownNamesMissingArgumentsAndRegistryDriftAreRefused() {
        // planningFailure returns just the Kind, so each case checks which refusal fired rather
        // than its message.
        assertEquals(RoutePlanningException.Kind.UNKNOWN_ACTION, planningFailure(
                () -> RoutePlanner.planAddAction(DATA, "Fly Away")));
        assertEquals(RoutePlanningException.Kind.DEPRECATED_ACTION, planningFailure(
                () -> RoutePlanner.planAddAction(DATA, "Go to House Spawn")));
        assertEquals(RoutePlanningException.Kind.UNKNOWN_CONTEXT, planningFailure(
                () -> RoutePlanner.plan(DATA, "lobby", Map.of())));
        // npc is refused as PHYSICAL_CONTEXT_LATER, a separate kind from the UNKNOWN_CONTEXT given
        // for lobby.
        assertEquals(RoutePlanningException.Kind.PHYSICAL_CONTEXT_LATER, planningFailure(
                () -> RoutePlanner.plan(DATA, "npc", Map.of())));
        assertEquals(RoutePlanningException.Kind.MISSING_ARG, planningFailure(
                () -> RoutePlanner.plan(DATA, "function", Map.of())));
        // An event name the knowledge base lacks is UNKNOWN_EVENT, apart from an unknown context.
        assertEquals(RoutePlanningException.Kind.UNKNOWN_EVENT, planningFailure(
                () -> RoutePlanner.plan(DATA, "event", Map.of("eventName", "Player Jump"))));
        assertEquals("Unknown action fly on line 2", assertThrows(HtslCompileException.class,
                () -> compile("goto function spawn\nfly high")).getMessage());

        // A registry that lost params its syntax lines and slot shifts still name.
        JsonObject root = JsonParser.parseReader(new InputStreamReader(
                KnowledgeBaseTest.class.getResourceAsStream("/anvil/registry/actions.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The raw JSON is edited before parsing, so the drifted registry gets through
        // ActionRegistry.parse and only cross-validation or compiling catches it.
        for (JsonElement entry : root.getAsJsonArray("entries")) {
            if (List.of("SEND_MESSAGE", "CHANGE_VARIABLE").contains(entry.getAsJsonObject().get("id").getAsString())) {
                entry.getAsJsonObject().remove("params");
            }
        }
        // The drifted actions are paired with the bundled remaining parts, so the failure points
        // at the actions registry.
        HousingData drifted = HousingData.forValidation(ActionRegistry.parse(ActionRegistry.Kind.ACTIONS, root),
                DATA.conditions(), DATA.menus(), DATA.procedures(), DATA.prompts(), DATA.denylist());
        assertEquals("slot shift 'team_widget' condition references param 'holder' missing on 'CHANGE_VARIABLE'",
                assertThrows(HousingDataException.class, drifted::crossValidate).getMessage());
        HtslCompiler compiler = new HtslCompiler(drifted, SYNTAX,
                f -> Optional.of("chat \"hi\""), (p, n) -> Optional.empty());
        assertEquals("registry drift: 'SEND_MESSAGE' has no parameter 'message' (line 1)",
                assertThrows(HtslCompileException.class, () -> compiler.compile("x.htsl")).getMessage());
    }

    /** A function's list as the menu shows it, read and with its two nested lists drilled into. */
    private static List<ReadAction> readSpawnList() {
        // Each SlotEntry gives an action's slot, display name and lore lines; the Message line is
        // split into three spans, and the red 'World' span comes back as &c in the emitted chat
        // text.
        ActionListReader.ReadResult list = new ActionListReader(DATA, RegistryKind.ACTIONS).read(List.of(
                new SlotEntry(0, "Change Variable", List.of(prop("Holder", "Player"), prop("Variable", "kills"),
                        prop("Operation", "Increment"), prop("Value", "1"), prop("Automatic Unset", "Disabled"),
                        List.of(), FOOTER)),
                new SlotEntry(1, "Send a Chat Message", List.of(List.of(span("Message: ", "gray"),
                        span("Hello ", null), span("World", "red")), FOOTER)),
                new SlotEntry(2, "Kill Player", List.of(FOOTER)),
                new SlotEntry(3, "Conditional", List.of(line("Conditions:"), line("- Player Sneaking"),
                        prop("Match Any Condition", "Disabled"), line("If Actions:"), line("- Kill Player"),
                        line("Else Actions:"), line("- None"), FOOTER))));
        // Reading finishes with no issues but two deferrals, one for each nested list this method
        // drills into below.
        assertEquals(List.of(), list.issues());
        assertEquals(2, list.deferrals().size());
        List<ReadAction> conditions = new ActionListReader(DATA, RegistryKind.CONDITIONS).read(List.of(
                new SlotEntry(0, "Player Sneaking", List.of(List.of(span("Inverted", "red")), FOOTER)))).actions();
        List<ReadAction> ifActions = new ActionListReader(DATA, RegistryKind.ACTIONS).read(List.of(
                new SlotEntry(0, "Kill Player", List.of(FOOTER)))).actions();
        List<ReadAction> actions = new ArrayList<>(list.actions());
        // Index 3 is the Conditional; its nested lists are filled with what the separate reads
        // returned.
        actions.set(3, actions.get(3).withParam("conditions", conditions).withParam("if_actions", ifActions));
        return actions;
    }

    private static List<Plan> compile(String script) {
        // Every compile sees main.htsl plus a lib.htsl holding one global variable line; any other
        // name reads as absent.
        Map<String, String> files = Map.of("main.htsl", script, "lib.htsl", "globalvar round = 3\n");
        HtslCompiler compiler = new HtslCompiler(DATA, SYNTAX,
                f -> Optional.ofNullable(files.get(f)), (p, n) -> Optional.empty());
        return new PlanLowering(DATA).lower("main", compiler.compile("main.htsl"), compiler);
    }

    private static RoutePlanningException.Kind planningFailure(Runnable planning) {
        // Returns only the Kind of the expected exception; the test fails if none is thrown.
        return assertThrows(RoutePlanningException.class, planning::run).kind();
    }

    private static List<String> tokens(String template) {
        List<String> out = new ArrayList<>();
        // Collects each name between angle brackets in a hint template, in order and without the
        // brackets.
        for (Matcher m = TOKEN.matcher(template); m.find(); ) {
            out.add(m.group(1));
        }
        return out;
    }

    private static List<TextSpan> prop(String name, String value) {
        // A property line as the lore shows it: a gray 'Name: ' label followed by an uncoloured
        // value span.
        return List.of(span(name + ": ", "gray"), span(value, null));
    }

    private static List<TextSpan> line(String text) {
        return List.of(span(text, "gray"));
    }

    private static TextSpan span(String text, String color) {
        return new TextSpan(text, color, false, false, false, false, false);
    }
}
