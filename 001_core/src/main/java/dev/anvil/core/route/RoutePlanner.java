package dev.anvil.core.route;

import dev.anvil.core.apply.ItemSource;
import dev.anvil.core.housing.AutomationPolicy;
import dev.anvil.core.housing.CatalogMenu;
import dev.anvil.core.housing.ContextEntry;
import dev.anvil.core.housing.HousingData;
import dev.anvil.core.housing.Prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Compiles {@code goto <context> <args>} into a {@link Route} using the
 * model's {@code procedures} + {@code menus} tables:
 *
 * <ul>
 *   <li>the enter command — the context's literal {@code command} with its
 *       {@code {name}} placeholder substituted — is the first
 *       {@link RouteStep.SendCommand}, carrying the recovery block from the
 *       prompt registry;</li>
 *   <li>each menu-to-menu hop is a {@link RouteStep.AwaitMenu} first in the
 *       route followed by a {@link RouteStep.ClickIn} to the exported slot
 *       when the context carries a {@code click} step;</li>
 *   <li>a menu whose automation policy is not allowed makes the context
 *       unreachable —
 *       {@link RoutePlanningException.Kind#POLICY_FORBIDDEN};</li>
 *   <li>an uncatalogued in-menu step reports
 *       {@link RoutePlanningException.Kind#FIRST_CONTACT_NEEDED}.</li>
 * </ul>
 */
public final class RoutePlanner {
    private RoutePlanner() {
    }

    /** Compiles a context goto into the route the host drives. */
    public static Route plan(HousingData data, String contextId, Map<String, String> args) {
        ContextEntry context = data.procedures().contextEntries().get(contextId);
        if (context == null) {
            throw new RoutePlanningException(
                    RoutePlanningException.Kind.UNKNOWN_CONTEXT,
                    "unknown context '" + contextId + "'");
        }
        // Such contexts are refused before any step is built.
        if (context.physicalOpen()) {
            throw new RoutePlanningException(
                    RoutePlanningException.Kind.PHYSICAL_CONTEXT_LATER,
                    "context '" + contextId + "' needs the container opened physically — "
                            + "these contexts are enabled with the write path, not in navigation v1");
        }
        var steps = new ArrayList<RouteStep>();
        String command = substitute(context.command(), args, contextId);
        steps.add(new RouteStep.SendCommand(stripSlash(command), recoveryFor(data, context, args)));
        for (ContextEntry.Step step : context.steps()) {
            String menuId = step.in();
            // A null in marks a step whose menu is not catalogued.
            if (menuId == null) {
                throw new RoutePlanningException(
                        RoutePlanningException.Kind.FIRST_CONTACT_NEEDED,
                        "context '" + contextId + "' has a step in an uncatalogued menu. Open '"
                                + context.command().replace("{name}", args.getOrDefault("name", "<name>"))
                                + "' once with the recorder on; the capture catalogs the menu and enables this route.");
            }
            // Every hop's menu is policy-checked, and so is the landing menu below, so one
            // forbidden menu anywhere refuses the whole context.
            requireAllowed(data, menuId, contextId);
            // Wait for where the previous action landed instead of predicting it.
            steps.add(new RouteStep.AwaitMenu(menuId));
            switch (step) {
                case ContextEntry.Step.Click click -> steps.add(new RouteStep.ClickIn(menuId, click.slot(), 0));
                case ContextEntry.Step.ClickArg clickArg -> {
                    String raw = require(args, clickArg.arg(), contextId);
                    int slot;
                    try {
                        // The arg must be a decimal int such as "12"; anything else is reported as
                        // MISSING_ARG.
                        slot = Integer.parseInt(raw);
                    } catch (NumberFormatException e) {
                        throw new RoutePlanningException(
                                RoutePlanningException.Kind.MISSING_ARG,
                                "context '" + contextId + "' needs numeric '" + clickArg.arg() + "', got '" + raw + "'");
                    }
                    steps.add(new RouteStep.ClickIn(menuId, slot, 0));
                }
                case ContextEntry.Step.SelectOptionArg select -> {
                    String value = require(args, select.arg(), contextId);
                    // The menu's cataloged event table validates eventName
                    // when the menu has one.
                    validateAgainstEventTable(data, menuId, select.arg(), value);
                    steps.add(new RouteStep.SelectOptionIn(menuId, value));
                }
            }
        }
        requireAllowed(data, context.landsIn(), contextId);
        // The route always ends on this wait, and planApply's custommenu handling looks for it as
        // the last step.
        steps.add(new RouteStep.AwaitMenu(context.landsIn()));
        return new Route(contextId, describe(contextId, args), steps);
    }

    /**
     * The {@code add_action} context: open the action's Edit Actions list,
     * click its "Add Action" slot, pick the action from the picker menu by
     * display name. Every destination is an {@link RouteStep.AwaitMenu}.
     * Deprecated actions are refused. Conditions take the
     * {@code add_condition} branch.
     */
    public static Route planAddAction(HousingData data, String actionNameOrId) {
        var action = resolveAction(data, actionNameOrId);
        // Deprecation is refused before any menu lookup.
        if (action.deprecated()) {
            throw new RoutePlanningException(
                    RoutePlanningException.Kind.DEPRECATED_ACTION,
                    "action '" + action.displayName() + "' is deprecated by Hypixel and cannot be added");
        }
        // All three menus are looked up for every action, including param-less ones that never
        // reach the settings GUI.
        var actionList = data.menus().require("edit_actions");
        var picker = data.menus().require("add_action");
        var settings = data.menus().require("action_settings");
        int addSlot = data.procedures().conventions().addButtonSlot();
        List<RouteStep> steps;
        // The two branches end differently, and callers that slice off the last two steps depend
        // on this. With params, the route ends with ClickBack(settings) and then AwaitMenu(list).
        if (action.params().isEmpty()) {
            // Parameterless action: the picker returns straight to the list.
            steps = List.of(
                    new RouteStep.AwaitMenu(actionList.id()),
                    new RouteStep.ClickIn(actionList.id(), addSlot, 0),
                    new RouteStep.AwaitMenu(picker.id()),
                    new RouteStep.SelectOptionIn(picker.id(), action.displayName()),
                    new RouteStep.AwaitMenu(actionList.id()));
        } else {
            // Params exist and keep their defaults: the add lands in the
            // fresh settings GUI, then back to the list.
            steps = List.of(
                    new RouteStep.AwaitMenu(actionList.id()),
                    new RouteStep.ClickIn(actionList.id(), addSlot, 0),
                    new RouteStep.AwaitMenu(picker.id()),
                    new RouteStep.SelectOptionIn(picker.id(), action.displayName()),
                    new RouteStep.AwaitMenu(settings.id()),
                    new RouteStep.ClickBack(settings.id()),
                    new RouteStep.AwaitMenu(actionList.id()));
        }
        return new Route("add_action", "add '" + action.displayName() + "' (defaults)", steps);
    }

    /**
     * The write verb: open the function and add the action with defaults;
     * when {@code paramId} is given, also set that one parameter on the
     * settings GUI that opens after the add.
     */
    public static Route planWrite(HousingData data, String functionName, String actionNameOrId,
            String paramId, String value) {
        return planWrite(data, functionName, actionNameOrId, paramId, value, ItemSource.NONE);
    }

    /** Write with the item-import source for ITEM params. */
    public static Route planWrite(HousingData data, String functionName, String actionNameOrId,
            String paramId, String value, ItemSource items) {
        // The function is entered through the "function" context, with the function name as its
        // name arg.
        Route gotoRoute = plan(data, "function", Map.of("name", functionName));
        // This is built before the parameter checks, so an unknown or deprecated action is
        // reported before a bad paramId.
        Route addRoute = planAddAction(data, actionNameOrId);
        var steps = new ArrayList<RouteStep>(gotoRoute.steps());
        String describe = "write '" + actionNameOrId + "' to function '" + functionName + "'";
        if (paramId == null) {
            steps.addAll(addRoute.steps());
            return new Route("write", describe, steps);
        }
        var action = resolveAction(data, actionNameOrId);
        var param = action.param(paramId).orElseThrow(() -> new RoutePlanningException(
                RoutePlanningException.Kind.MISSING_ARG,
                "action '" + action.displayName() + "' has no parameter '" + paramId
                        + "' — ids: " + action.params().stream().map(p -> p.id()).toList()));
        if (param.slotHint() == null) {
            throw new RoutePlanningException(RoutePlanningException.Kind.FIRST_CONTACT_NEEDED,
                    "'" + paramId + "' has no slot hint — cannot locate its widget");
        }
        // Only this one param is set, so its shift context is just the action's defaults.
        RouteStep setStep = param.widget() == dev.anvil.core.actions.Widget.ITEM
                ? buildSetItemParam("action_settings", "actions", action, param,
                        value, defaultsOf(action), items)
                : buildSetParam(data, action, param, value);
        // The add route ends with the back click on the settings GUI and the
        // wait for the list: the set step goes just before them, while the
        // settings GUI is open.
        var addSteps = addRoute.steps();
        // The add route for an action with params ends with ClickBack on the settings GUI, then
        // AwaitMenu on the list, so size - 2 splits just before them. A param-less action never
        // gets here, because the param lookup above throws when there is no parameter to match
        // paramId.
        steps.addAll(addSteps.subList(0, addSteps.size() - 2));
        steps.add(setStep);
        steps.addAll(addSteps.subList(addSteps.size() - 2, addSteps.size()));
        return new Route("write", describe + " (" + paramId + "=" + value + ")", steps);
    }

    /**
     * Builds a widget-aware {@code SetParam} step: the value is canonicalized
     * per widget, and a static cycle's option table is attached so the
     * applier can step it.
     */
    private static RouteStep.SetParam buildSetParam(HousingData data,
            dev.anvil.core.actions.ActionDefinition action,
            dev.anvil.core.actions.ParamDefinition param, String value) {
        return buildSetParam(data, action, param, value, defaultsOf(action));
    }

    /**
     * {@code shiftContext} carries the GUI's current parameter values, which
     * the applier needs where a sibling's value shifts the slot layout.
     */
    private static RouteStep.SetParam buildSetParam(HousingData data,
            dev.anvil.core.actions.ActionDefinition action,
            dev.anvil.core.actions.ParamDefinition param, String value,
            Map<String, Object> shiftContext) {
        return new RouteStep.SetParam(
                "action_settings", "actions", action.id(), param.id(),
                param.widget().jsonName(), canonicalValue(data, param, value),
                param.cycleOptions(), shiftContext);
    }

    /**
     * An ITEM param value resolves to one RouteStep: "slot_N" names a hotbar
     * slot, a value starting with "{" is inline SNBT, and anything else is an
     * item name looked up in the item source.
     */
    private static RouteStep.SetItemParam buildSetItemParam(String settingsMenuId, String registryKind,
            dev.anvil.core.actions.ActionDefinition entry,
            dev.anvil.core.actions.ParamDefinition param, String value,
            Map<String, Object> shiftContext, ItemSource items) {
        // matches() needs the whole stripped value. "slot_3" gives hotbar slot 3 with no SNBT,
        // while "my slot_3" falls through to the name lookup.
        var slotRef = java.util.regex.Pattern.compile("slot_(\\d+)").matcher(value.strip());
        if (slotRef.matches()) {
            return new RouteStep.SetItemParam(settingsMenuId, registryKind, entry.id(), param.id(),
                    value.strip(), null, Integer.parseInt(slotRef.group(1)), shiftContext);
        }
        // -1 marks "no hotbar slot" for both the inline and the named forms.
        if (value.strip().startsWith("{")) {
            // An inline SNBT value is passed through as is.
            return new RouteStep.SetItemParam(settingsMenuId, registryKind, entry.id(), param.id(),
                    "(inline item)", value.strip(), -1, shiftContext);
        }
        String snbt;
        try {
            snbt = items.contentSnbt(value.strip()).orElseThrow(() -> new RoutePlanningException(
                    RoutePlanningException.Kind.MISSING_ARG,
                    "unknown item '" + value.strip() + "' — expected anvil/imports/…/"
                            + value.strip() + ".json"));
        } catch (IllegalArgumentException e) {
            throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG, e.getMessage());
        }
        return new RouteStep.SetItemParam(settingsMenuId, registryKind, entry.id(), param.id(),
                value.strip(), snbt, -1, shiftContext);
    }

    /**
     * Converts a widget's {@code value}, per widget, into the canonical form
     * the exporter writes; values the widget cannot take are refused.
     */
    public static String canonicalValue(HousingData data, dev.anvil.core.actions.ParamDefinition param, String value) {
        return switch (param.widget()) {
            case TOGGLE -> {
                String canonical = dev.anvil.core.export.WidgetReadback.normalizeToggle(value, "Enabled", "Disabled");
                if (canonical == null) {
                    throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                            "toggle '" + param.id() + "' wants true/false (or Enabled/Disabled), got '" + value + "'");
                }
                yield canonical;
            }
            case STATIC_OPTION_SELECT, STATIC_LIST_SELECT -> {
                var options = param.cycleOptions();
                String canonical = dev.anvil.core.export.WidgetReadback.canonicalOption(options, value);
                // null means the value matched no entry in the param's cycle options.
                if (canonical == null) {
                    throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                            "'" + param.id() + "' option '" + value + "' unknown — valid: " + options);
                }
                yield canonical;
            }
            case SOUND -> data.sounds().pathFor(value); // sound name to its path
            case CUSTOM_TIME -> {
                String v = value.strip();
                // "200" stays "200", and "Label (1,200)" becomes "1200". Any other text is
                // returned stripped but otherwise unchanged.
                var named = java.util.regex.Pattern.compile(".*\\((\\d[\\d,]*)\\)$").matcher(v);
                if (v.matches("\\d+")) {
                    yield v; // raw ticks
                }
                yield named.matches() ? named.group(1).replace(",", "") : v; // strip label
            }
            case LOCATION -> {
                var parsed = dev.anvil.core.export.LocationTokens.parse(value);
                if (parsed == null) {
                    throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                            "'" + param.id() + "' wants house_spawn, invokers_location, "
                                    + "current_location, or custom_coordinates <x y z> — got '" + value + "'");
                }
                yield parsed.stored();
            }
            case SLOT -> {
                String v = value.strip();
                // Raw index (zero-indexed, -2..39), a %placeholder%, or a slot
                // name. A raw value outside Housing's range is refused.
                if (v.matches("-?\\d+")) {
                    if (dev.anvil.core.export.SlotNames.displayFor(Integer.parseInt(v)) == null) {
                        throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                                "'" + param.id() + "' raw slot " + v + " is outside Housing's range (-2 hand, -1 first "
                                        + "available, 0-8 hotbar, 9-35 inventory, 36-39 armor)");
                    }
                    yield v;
                }
                // Any value containing two '%' characters passes without validation, e.g.
                // "%slot%".
                if (v.matches(".*%.*%.*")) {
                    yield v; // %placeholder% passthrough
                }
                Integer raw = dev.anvil.core.export.SlotNames.rawFor(v);
                if (raw == null) {
                    throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                            "'" + param.id() + "' slot '" + value + "' unknown — use a raw index (-2..39,"
                                    + " zero-indexed), a %placeholder%, or a slot name (Hotbar Slot 1-9,"
                                    + " Inventory Slot 1-27, Helmet/Chestplate/Leggings/Boots,"
                                    + " First Available Slot, Hand Slot)");
                }
                // A slot name is stored as its raw index, so every accepted value that is not a
                // placeholder leaves as digits.
                yield String.valueOf(raw);
            }
            // These values are returned unchanged and unstripped, unlike the other widgets.
            case STRING_INPUT, DYNAMIC_OPTION_SELECT -> value; // freeform text / seeded option name
            // Widgets not listed are refused as scalars. ITEM callers branch to buildSetItemParam
            // before reaching this, and container widgets go through the plan's
            // conditions/subactions maps.
            default -> throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                    "'" + param.id() + "' is " + param.widget()
                            + " — handled structurally, not as a scalar value");
        };
    }

    /**
     * {@code plan.apply}: compile a plan record into the movements the host
     * runs — the named-context route entering the function, an
     * {@link RouteStep.AssertEmptyList} to refuse clobber when there are
     * actions, then one add-action with its param sets per planned action.
     */
    public static Route planApply(HousingData data, dev.anvil.core.apply.Plan plan) {
        return planApply(data, plan, ItemSource.NONE);
    }

    /** The full apply with the item-import source for ITEM leaves. */
    public static Route planApply(HousingData data, dev.anvil.core.apply.Plan plan, ItemSource items) {
        var steps = new ArrayList<RouteStep>();
        // "current" bypasses plan(), so no context lookup, policy check or recovery block applies.
        if ("current".equals(plan.context())) {
            // The caller is already sitting in the target Edit Actions GUI: no
            // entry route — the first AwaitMenu verifies they ARE there; the
            // clobber guard still runs below.
            steps.add(new RouteStep.AwaitMenu("edit_actions"));
        } else {
            steps.addAll(plan(data, plan.context(), plan.args()).steps());
        }
        // A custommenu plan landing in edit_actions: the final wait becomes an
        // element-actions wait for the target slot, carrying the element's
        // item and the plan's menu name.
        if ("custommenu".equals(plan.context())
                && steps.get(steps.size() - 1) instanceof RouteStep.AwaitMenu(String landing)
                && "edit_actions".equals(landing)) {
            String itemArg = plan.args().get("item");
            String snbt = null;
            String display = null;
            // item is optional; without it the element wait carries null display and SNBT.
            if (itemArg != null) {
                String stripped = itemArg.strip();
                if (stripped.startsWith("{")) {
                    snbt = stripped; // inline SNBT
                    display = "(inline item)";
                } else {
                    // Unlike ITEM params, there is no slot_N form here: any non-SNBT text is an
                    // item name.
                    snbt = items.contentSnbt(stripped).orElseThrow(() -> new RoutePlanningException(
                            RoutePlanningException.Kind.MISSING_ARG,
                            "unknown item '" + stripped + "' — expected anvil/imports/…/" + stripped + ".json"));
                    display = stripped;
                }
            }
            steps.set(steps.size() - 1, new RouteStep.AwaitElementActions(
                    plan.args().getOrDefault("name", "?"),
                    Integer.parseInt(require(plan.args(), "targetSlot", plan.context()).strip()),
                    display, snbt));
            // A requested menu size: after the Edit Menu overview is first
            // reached, click its "Change Menu Size" item, pick the row count
            // and return to the overview.
            String menuSize = plan.args().get("menuSize");
            if (menuSize != null) {
                // The size screen's option slot is 9 + rows and its label is pluralized. rows = 1
                // clicks slot 10, "1 Row"; rows = 3 clicks slot 12, "3 Rows".
                int rows = Integer.parseInt(menuSize.strip());
                for (int i = 0; i < steps.size(); i++) {
                    if (steps.get(i) instanceof RouteStep.AwaitMenu(String menuId)
                            && "custommenu_edit".equals(menuId)) {
                        // The steps are inserted right after the first custommenu_edit wait only.
                        // The trailing wait returns to the overview, so the entry route's next
                        // step still starts there. A route with no custommenu_edit wait gets
                        // nothing inserted.
                        steps.addAll(i + 1, List.of(
                                new RouteStep.ClickNamed("custommenu_edit", 13,
                                        "Change Menu Size", 0),
                                new RouteStep.AwaitMenu("custommenu_size"),
                                new RouteStep.ClickNamed("custommenu_size", 9 + rows,
                                        rows == 1 ? "1 Row" : rows + " Rows", 0),
                                new RouteStep.AwaitMenu("custommenu_edit")));
                        break;
                    }
                }
                // Assert the elements screen has the chosen size once it opens.
                for (int i = 0; i < steps.size(); i++) {
                    if (steps.get(i) instanceof RouteStep.AwaitMenu(String menuId)
                            && "custommenu_elements".equals(menuId)) {
                        // The search runs after the insertion above, so the indexes are current.
                        // The expected size is rows * 9 slots, e.g. 3 rows give 27.
                        steps.add(i + 1, new RouteStep.AssertMenuSize("custommenu_elements",
                                plan.args().getOrDefault("name", "?"), rows * 9));
                        break;
                    }
                }
            }
        }
        if (!plan.actions().isEmpty()) {
            // Only plans with actions check that the list is empty before adding; an empty plan
            // just navigates.
            steps.add(new RouteStep.AssertEmptyList("edit_actions")); // no clobber
        }
        // A one-element array lets appendAction and appendCondition, including recursive calls,
        // increment one shared counter. It counts scalar, ITEM and inverted sets, not actions.
        int[] paramCount = {0};
        // route-provenance: one Origin per step, null for shared steps (the
        // function-entry route); per-action steps carry the plan reference's
        // source line.
        var slots = new dev.anvil.core.export.SettingsSlots(data);
        // origins stays index-aligned with steps. Every step already present (entry route,
        // menu-size steps, AssertEmptyList) gets null. For example, 6 shared steps give
        // origins[0..5] = null; if the first action then appends 7 steps, origins[6..12] carry its
        // Origin.
        var origins = new java.util.ArrayList<Route.Origin>(
                java.util.Collections.nCopies(steps.size(), (Route.Origin) null));
        for (var action : plan.actions()) {
            appendAction(data, slots, steps, action, paramCount, items);
            // A sourceLine of 0 or below means there is no source location, so those steps get
            // null.
            var origin = action.sourceLine() > 0
                    ? new Route.Origin(action.sourceFile(), action.sourceLine()) : null;
            // Only the indexes appended by this action are filled. That includes the steps of its
            // nested subactions and conditions, which therefore share the top-level action's
            // Origin.
            while (origins.size() < steps.size()) {
                origins.add(origin);
            }
            // paramCount accumulates inside
        }
        return new Route("apply", "apply plan '" + plan.name() + "' ("
                + plan.actions().size() + " action(s), " + paramCount[0] + " param(s))", steps, origins);
    }

    /**
     * One planned action: add it, set its scalar params on the settings GUI,
     * fill container params (conditions/subactions) through their nested
     * lists, then leave the settings GUI.
     */
    private static void appendAction(HousingData data, dev.anvil.core.export.SettingsSlots slots,
            List<RouteStep> steps, dev.anvil.core.apply.Plan.PlannedAction action,
            int[] paramCount, ItemSource items) {
        var definition = resolveAction(data, action.action());
        // Every plan key must name a real param and its container key must
        // match the param's widget kind: a misspelling or cross-kind key would
        // otherwise be silently dropped (or mis-nested) rather than refused.
        validatePlannedKeys(definition, action);
        List<RouteStep> addSteps = planAddAction(data, definition.id()).steps();
        if (definition.params().isEmpty()) {
            steps.addAll(addSteps); // the add returns to the list by itself
            return;
        }
        // This keeps everything up to the settings GUI wait. The last two steps (ClickBack, then
        // AwaitMenu on the list) are added back after all params and containers. The slicing
        // depends on params being non-empty, which is checked just above.
        steps.addAll(addSteps.subList(0, addSteps.size() - 2));
        // Current GUI values: defaults first, then params as they are set.
        var shiftContext = new java.util.LinkedHashMap<String, Object>(defaultsOf(definition));
        for (var param : definition.params()) {
            String scalar = action.params().get(param.id());
            List<dev.anvil.core.apply.Plan.PlannedCondition> conditions = action.conditions().get(param.id());
            List<dev.anvil.core.apply.Plan.PlannedAction> subactions = action.subactions().get(param.id());
            // A scalar value wins and skips the container branches. validatePlannedKeys ensures a
            // scalar key never names a container widget, and container keys match their widget, so
            // at most one of the three lookups is non-null for a param. Params are emitted in
            // definition order, not plan order.
            if (scalar != null) {
                if (param.slotHint() == null) {
                    throw new RoutePlanningException(RoutePlanningException.Kind.FIRST_CONTACT_NEEDED,
                            "'" + param.id() + "' has no slot hint — cannot locate its widget");
                }
                if (param.widget() == dev.anvil.core.actions.Widget.ITEM) {
                    // ITEM params place an item rather than set a value.
                    steps.add(buildSetItemParam("action_settings", "actions", definition, param,
                            scalar, Map.copyOf(shiftContext), items));
                    paramCount[0]++;
                    continue;
                }
                var step = buildSetParam(data, definition, param, scalar, Map.copyOf(shiftContext));
                steps.add(step);
                // Later params see this param's canonical value when their slot is resolved. Each
                // step got its own Map.copyOf snapshot, so these puts never alter steps already
                // emitted.
                shiftContext.put(param.id(), step.value()); // the new current value
                paramCount[0]++;
                continue;
            }
            if (conditions != null && !conditions.isEmpty()) {
                // The container's slot is resolved against the values set so far, not just the
                // defaults.
                openContainer(data, slots, steps, definition, param.id(), shiftContext, "edit_conditions");
                for (var condition : conditions) {
                    appendCondition(data, steps, condition, paramCount, items);
                }
                // closeContainer ends on action_settings, so the next param is set on the settings
                // GUI again.
                closeContainer(data, steps, "edit_conditions");
            } else if (subactions != null && !subactions.isEmpty()) {
                openContainer(data, slots, steps, definition, param.id(), shiftContext, "edit_actions");
                for (var sub : subactions) {
                    // The nested action's add route begins with AwaitMenu(edit_actions), which is
                    // the nested list openContainer just awaited, and it ends back on that list.
                    appendAction(data, slots, steps, sub, paramCount, items); // recursive
                }
                closeContainer(data, steps, "edit_actions");
            }
            // A param with no value and no container entries keeps its default.
        }
        // Leave the settings GUI: back to edit_actions.
        steps.addAll(addSteps.subList(addSteps.size() - 2, addSteps.size()));
    }

    /**
     * One planned condition: add it from edit_conditions through the
     * add_condition picker, set its params on condition_settings, enable
     * "inverted" when asked, then go back to edit_conditions.
     */
    private static void appendCondition(HousingData data, List<RouteStep> steps,
            dev.anvil.core.apply.Plan.PlannedCondition condition, int[] paramCount,
            ItemSource items) {
        var definition = resolveCondition(data, condition.condition());
        for (String key : condition.params().keySet()) {
            if (definition.param(key).isEmpty()) {
                throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                        "condition '" + definition.displayName() + "' has no parameter '" + key
                                + "' — ids: " + definition.params().stream()
                                        .map(p -> p.id()).toList());
            }
        }
        int addSlot = data.procedures().conventions().addButtonSlot();
        // No wait precedes this click, because the caller has just awaited edit_conditions, either
        // in openContainer or at the end of the previous condition.
        steps.add(new RouteStep.ClickIn("edit_conditions", addSlot, 0));
        steps.add(new RouteStep.AwaitMenu("add_condition"));
        steps.add(new RouteStep.SelectOptionIn("add_condition", definition.displayName()));
        steps.add(new RouteStep.AwaitMenu("condition_settings"));
        var shiftContext = new java.util.LinkedHashMap<String, Object>(defaultsOf(definition));
        for (var param : definition.params()) {
            String value = condition.params().get(param.id());
            if (value == null) {
                continue; // unset params keep their defaults
            }
            if (param.slotHint() == null) {
                throw new RoutePlanningException(RoutePlanningException.Kind.FIRST_CONTACT_NEEDED,
                        "'" + param.id() + "' has no slot hint — cannot locate its widget");
            }
            if (param.widget() == dev.anvil.core.actions.Widget.ITEM) {
                // Same as for actions.
                steps.add(buildSetItemParam("condition_settings", "conditions", definition,
                        param, value, Map.copyOf(shiftContext), items));
                paramCount[0]++;
                continue;
            }
            var step = new RouteStep.SetParam("condition_settings", "conditions",
                    definition.id(), param.id(), param.widget().jsonName(),
                    canonicalValue(data, param, value), param.cycleOptions(), Map.copyOf(shiftContext));
            steps.add(step);
            shiftContext.put(param.id(), step.value());
            paramCount[0]++;
        }
        // inverted is set after all other params, with no cycle options or shift context.
        if (condition.inverted()) {
            // "inverted" is set like a toggle param.
            steps.add(new RouteStep.SetParam("condition_settings", "conditions", definition.id(),
                    "inverted", "toggle", "Enabled", List.of(), Map.of()));
            paramCount[0]++;
        }
        steps.add(new RouteStep.ClickBack("condition_settings"));
        steps.add(new RouteStep.AwaitMenu("edit_conditions"));
    }

    /**
     * Opens a container param's nested list from the action's settings GUI.
     */
    private static void openContainer(HousingData data, dev.anvil.core.export.SettingsSlots slots,
            List<RouteStep> steps, dev.anvil.core.actions.ActionDefinition action, String paramId,
            Map<String, Object> shiftContext, String listMenuId) {
        // The click is checked against the container item's expected name.
        int slot = slots.slotFor(dev.anvil.core.export.RegistryKind.ACTIONS,
                action, paramId, shiftContext);
        steps.add(new RouteStep.ClickNamed("action_settings", slot,
                dev.anvil.core.export.SettingsSlots.expectedItemName(paramId), 0));
        steps.add(new RouteStep.AwaitMenu(listMenuId));
    }

    /**
     * Closes a nested list through its back slot, resolved against the
     * list menu's chest size.
     */
    private static void closeContainer(HousingData data, List<RouteStep> steps, String listMenuId) {
        var list = data.menus().require(listMenuId);
        // The back slot depends on the list's chest size and is resolved per menu.
        int back = data.procedures().conventions().backSlot().resolve(list.chestSize());
        steps.add(new RouteStep.ClickIn(listMenuId, back, 0));
        steps.add(new RouteStep.AwaitMenu("action_settings")); // back on the action's settings GUI
    }

    /**
     * Rejects unknown plan param keys and container-key/widget mismatches
     * before any emission: a key that is not a param, or a container key
     * that names a leaf, would otherwise be skipped or emitted against the
     * wrong menu. Container-ness follows the cataloged widget, not the plan.
     */
    private static void validatePlannedKeys(dev.anvil.core.actions.ActionDefinition action,
            dev.anvil.core.apply.Plan.PlannedAction planned) {
        for (String key : planned.params().keySet()) {
            var param = action.param(key).orElseThrow(() -> new RoutePlanningException(
                    RoutePlanningException.Kind.MISSING_ARG,
                    "plan action '" + action.displayName() + "' has no parameter '" + key
                            + "' — ids: " + action.params().stream()
                                    .map(p -> p.id()).toList()));
            if (param.widget() == dev.anvil.core.actions.Widget.CONDITIONS
                    || param.widget() == dev.anvil.core.actions.Widget.SUBACTIONS) {
                throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                        "'" + key + "' is a container — use the plan's conditions/subactions maps");
            }
        }
        for (String key : planned.conditions().keySet()) {
            // A key that names no param also fails, because orElse(true) treats absence as a
            // mismatch.
            if (action.param(key).map(p -> p.widget() != dev.anvil.core.actions.Widget.CONDITIONS).orElse(true)) {
                throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                        "'" + key + "' is not a conditions parameter of '" + action.displayName() + "'");
            }
        }
        for (String key : planned.subactions().keySet()) {
            if (action.param(key).map(p -> p.widget() != dev.anvil.core.actions.Widget.SUBACTIONS).orElse(true)) {
                throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                        "'" + key + "' is not a subactions parameter of '" + action.displayName() + "'");
            }
        }
    }

    /**
     * The action's default param values: string and number defaults as
     * strings, booleans as booleans; missing or non-primitive defaults are
     * left out.
     */
    private static Map<String, Object> defaultsOf(dev.anvil.core.actions.ActionDefinition action) {
        var defaults = new java.util.LinkedHashMap<String, Object>();
        for (var param : action.params()) {
            var el = param.defaultValue();
            // Only primitive defaults enter the map. A number is stored as its string form, so 5
            // becomes "5", while true stays a Boolean.
            if (el != null && el.isJsonPrimitive()) {
                var prim = el.getAsJsonPrimitive();
                if (prim.isString()) {
                    defaults.put(param.id(), prim.getAsString());
                } else if (prim.isBoolean()) {
                    defaults.put(param.id(), prim.getAsBoolean());
                } else if (prim.isNumber()) {
                    defaults.put(param.id(), prim.getAsString());
                }
            }
        }
        return defaults;
    }

    /** Resolves a condition by id or display name (action resolution's twin). */
    public static dev.anvil.core.actions.ActionDefinition resolveCondition(HousingData data, String nameOrId) {
        // Same lookup order as resolveAction: normalized id first, then the first case-insensitive
        // display-name match.
        var byId = data.conditions().byId(nameOrId.toUpperCase().replace(' ', '_'));
        if (byId.isPresent()) {
            return byId.get();
        }
        return data.conditions().all().stream()
                .filter(c -> c.displayName().equalsIgnoreCase(nameOrId)).findFirst()
                .orElseThrow(() -> new RoutePlanningException(RoutePlanningException.Kind.UNKNOWN_ACTION,
                        "unknown condition '" + nameOrId + "'"));
    }

    /** Resolves an action by id or display name. */
    public static dev.anvil.core.actions.ActionDefinition resolveAction(HousingData data, String nameOrId) {
        // Ids are tried first after uppercasing and turning spaces into underscores, e.g. "change
        // variable" becomes CHANGE_VARIABLE. Otherwise the first case-insensitive display-name
        // match wins.
        var byId = data.actions().byId(nameOrId.toUpperCase().replace(' ', '_'));
        if (byId.isPresent()) {
            return byId.get();
        }
        return data.actions().all().stream()
                .filter(a -> a.displayName().equalsIgnoreCase(nameOrId)).findFirst()
                .orElseThrow(() -> new RoutePlanningException(RoutePlanningException.Kind.UNKNOWN_ACTION,
                        "unknown action '" + nameOrId + "' — use the Housing display name "
                                + "(e.g. 'Conditional') or id (e.g. CHANGE_VARIABLE)"));
    }

    /** The context's recovery block, copied from the prompt registry. */
    private static RouteStep.RecoverySpec recoveryFor(HousingData data, ContextEntry context,
            Map<String, String> args) {
        if (context.recoveryPromptId() == null) {
            return null;
        }
        // A recoveryPromptId missing from the registry throws NoSuchElementException, not a
        // RoutePlanningException.
        Prompt prompt = data.prompts().byId(context.recoveryPromptId()).orElseThrow();
        if (prompt.recoveryCommand() == null) {
            return new RouteStep.RecoverySpec(prompt.id(), prompt.pattern(), null);
        }
        return new RouteStep.RecoverySpec(prompt.id(), prompt.pattern(),
                stripSlash(substitute(prompt.recoveryCommand(), args, context.id())));
    }

    /**
     * Checks an eventName arg against the menu's cataloged event table. Other
     * args pass, and so does any value while the table is not cataloged.
     */
    private static void validateAgainstEventTable(HousingData data, String menuId,
            String argName, String value) {
        // Only eventName is checked; other select args pass without validation.
        if (!argName.equals("eventName")) {
            return;
        }
        var menu = data.menus().require(menuId);
        if (menu.events().isEmpty()) {
            return; // table not cataloged yet — optimistic until first contact
        }
        var known = menu.events().stream().anyMatch(e -> e.name().equals(value));
        if (!known) {
            throw new RoutePlanningException(RoutePlanningException.Kind.UNKNOWN_EVENT,
                    "unknown event '" + value + "'. Known events: "
                            + menu.events().stream().map(CatalogMenu.EventSlot::name).toList());
        }
    }

    private static void requireAllowed(HousingData data, String menuId, String contextId) {
        var menu = data.menus().require(menuId);
        // Every policy other than ALLOWED is refused.
        if (menu.automation() != AutomationPolicy.ALLOWED) {
            throw new RoutePlanningException(RoutePlanningException.Kind.POLICY_FORBIDDEN,
                    "context '" + contextId + "' routes through menu '" + menuId
                            + "' whose automation policy is " + menu.automation());
        }
    }

    private static String substitute(String template, Map<String, String> args, String contextId) {
        String result = template;
        // Only {name} is replaced, and the name arg is required only when the template contains
        // it.
        if (result.contains("{name}")) {
            result = result.replace("{name}", require(args, "name", contextId));
        }
        return result;
    }

    private static String require(Map<String, String> args, String key, String contextId) {
        String value = args.get(key);
        // A blank value counts as missing.
        if (value != null && !value.isBlank()) {
            return value;
        }
        throw new RoutePlanningException(RoutePlanningException.Kind.MISSING_ARG,
                "context '" + contextId + "' needs argument '" + key + "'");
    }

    private static String stripSlash(String command) {
        // Only one leading slash is removed: "/cmd" becomes "cmd".
        return command.startsWith("/") ? command.substring(1) : command;
    }

    private static String describe(String contextId, Map<String, String> args) {
        var description = new StringBuilder("goto ").append(contextId);
        // Only values are appended, in the map's iteration order: {name=Spawn} gives "goto
        // function Spawn".
        for (var arg : args.entrySet()) {
            description.append(' ').append(arg.getValue());
        }
        return description.toString();
    }
}
