/*
 * Registers the client-side /anvil command tree and turns each subcommand into a call on the
 * injected services, reporting results back to the caller as chat feedback or errors. Navigation
 * commands share one path: arguments are parsed by hand, RoutePlanner builds a Route from the
 * HousingData knowledge base, and NavigationService.start runs it, with planning or start errors
 * relayed as text. Apply, gate and export go through ApplyService and ExportService, while screen
 * commands hand a lambda to the client's method_63588. Handlers return 1 on success and 0 on
 * failure, which becomes the command's result.
 */
package dev.anvil.mod.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.anvil.core.housing.HousingData;
import dev.anvil.core.route.Route;
import dev.anvil.core.route.RoutePlanner;
import dev.anvil.core.route.RoutePlanningException;
import dev.anvil.mod.apply.ApplyService;
import dev.anvil.mod.discovery.MenuDumps;
import dev.anvil.mod.discovery.MenuMatchReport;
import dev.anvil.mod.discovery.ObservationRecorder;
import dev.anvil.mod.export.AllSystemsExportSession;
import dev.anvil.mod.export.ExportService;
import dev.anvil.mod.hypixel.HypixelSession;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.MenuView;
import dev.anvil.mod.nav.NavigationMode;
import dev.anvil.mod.nav.NavigationService;
import dev.anvil.mod.ui.panel.AnvilConfigScreen;
import dev.anvil.mod.ui.panel.PanelOverlay;
import dev.anvil.mod.ui.panel.UiDebugScreen;
import dev.anvil.mod.util.RenameProbe;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * The {@code /anvil} client commands: panels, plan apply, exports, navigation control and
 * a hidden debug surface that hands named locations to the route planner.
 */
public final class AnvilCommands {

	/**
	 * Collaborators supplied once through the constructor and shared by every handler; none of
	 * them is replaced after construction.
	 */
	private final MenuTracker tracker;
	private final ObservationRecorder recorder;
	private final HypixelSession hypixel;
	private final HousingData data;
	private final NavigationService navigation;
	private final ExportService exports;
	private final ApplyService applies;
	private final PanelOverlay panelOverlay;

	public AnvilCommands(MenuTracker tracker, ObservationRecorder recorder, HypixelSession hypixel, HousingData data, NavigationService navigation, ExportService exports, ApplyService applies, PanelOverlay panelOverlay) {
		this.panelOverlay = panelOverlay;
		this.tracker = tracker;
		this.recorder = recorder;
		this.hypixel = hypixel;
		this.data = data;
		this.navigation = navigation;
		this.exports = exports;
		this.applies = applies;
	}

	public void register() {
		// The whole tree hangs off one "anvil" literal and is registered each time the callback
		// fires. Named literals are declared before the greedy "args" argument, so an input such
		// as "info" reaches its own handler and only other words fall through to hidden().
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(ClientCommandManager.literal("anvil")
			.then(ClientCommandManager.literal("info").executes(ctx -> info(ctx.getSource())))
			.then(ClientCommandManager.literal("config").executes(ctx -> config(ctx.getSource())))
			.then(ClientCommandManager.literal("editor").executes(ctx -> editor(ctx.getSource())))
			.then(ClientCommandManager.literal("apply")
				.then(ClientCommandManager.argument("plan", StringArgumentType.word())
					.executes(ctx -> applyPlan(ctx.getSource(), StringArgumentType.getString(ctx, "plan")))))
			.then(ClientCommandManager.literal("export")
				.then(ClientCommandManager.argument("filename", StringArgumentType.word())
					.executes(ctx -> exportActions(ctx.getSource(), StringArgumentType.getString(ctx, "filename")))))
			.then(ClientCommandManager.literal("exportall")
				.then(exportAllBranch("functions", AllSystemsExportSession.SystemSpec.FUNCTIONS))
				.then(exportAllBranch("commands", AllSystemsExportSession.SystemSpec.COMMANDS))
				.then(exportAllBranch("events", AllSystemsExportSession.SystemSpec.EVENTS))
				.then(exportAllBranch("menus", AllSystemsExportSession.SystemSpec.MENUS))
				.then(exportAllBranch("regions", AllSystemsExportSession.SystemSpec.REGIONS))
				.then(ClientCommandManager.literal("everything").executes(ctx -> exportEverythingWarn(ctx.getSource()))
					.then(ClientCommandManager.literal("confirm").executes(ctx -> exportEverything(ctx.getSource()))))
				.then(ClientCommandManager.literal("dismiss").executes(ctx -> {
					// Target of the clickable Cancel button built by both export warnings; it
					// starts nothing and only acknowledges the click.
					ctx.getSource().sendFeedback(class_2561.method_43470("§7[Anvil] §fexport all cancelled — nothing started."));
					return 1;
				})))
			.then(ClientCommandManager.literal("cancel").executes(ctx -> cancelNavigation(ctx.getSource())))
			.then(ClientCommandManager.literal("mode")
				.then(ClientCommandManager.literal("auto").executes(ctx -> setNavigationMode(ctx.getSource(), NavigationMode.AUTO)))
				.then(ClientCommandManager.literal("assisted").executes(ctx -> setNavigationMode(ctx.getSource(), NavigationMode.ASSISTED))))
			// Hidden debug surface, parsed by hand so unknown subcommands get a usage
			// message instead of brigadier's "invalid argument" error.
			.then(ClientCommandManager.argument("args", StringArgumentType.greedyString())
				.executes(ctx -> hidden(ctx.getSource(), StringArgumentType.getString(ctx, "args"))))));
	}

	/**
	 * Dispatches the unregistered debug subcommands by their first word, re-splitting the greedy
	 * string itself. An empty or blank input yields [""], caught by the isEmpty check before the
	 * switch.
	 */
	private int hidden(FabricClientCommandSource source, String raw) {
		String[] parts = raw.strip().split("\\s+");
		if (parts.length == 0 || parts[0].isEmpty()) return usageError(source);
		// Text after the first word with its spacing kept, e.g. "add   Change Variable" gives
		// "Change Variable", so multi-word action names and rename text survive.
		String rest = raw.strip().substring(parts[0].length()).strip();
		return switch (parts[0]) {
			case "dump" -> dump(source);
			case "match" -> match(source);
			case "uidebug" -> uiDebug(source);
			case "panel" -> panelPreview(source);
			// Only the second word is used as the plan name; further words are ignored.
			case "gate" -> parts.length >= 2 ? gatePlan(source, parts[1]) : usageError(source);
			case "add" -> rest.isEmpty() ? usageError(source) : addAction(source, rest);
			case "write" -> hiddenWrite(source, parts);
			case "goto" -> hiddenGoto(source, parts);
			// A missing second word defaults to "status", and any unrecognised word also falls to
			// the default branch, so "record" and "record xyz" both just print the recorder
			// status.
			case "record" -> switch (parts.length >= 2 ? parts[1] : "status") {
				case "on" -> setRecorderMode(source, ObservationRecorder.Mode.ON);
				case "off" -> setRecorderMode(source, ObservationRecorder.Mode.OFF);
				case "auto" -> setRecorderMode(source, ObservationRecorder.Mode.AUTO);
				default -> recordStatus(source);
			};
			case "renametest" -> {
				if (rest.isEmpty()) {
					source.sendError(class_2561.method_43470("[Anvil] usage: /anvil renametest <text> — then open the anvil input"));
					yield 0;
				}
				// Arms the probe with the raw text; the result is seen later, when the anvil input
				// is opened, not in this call.
				RenameProbe.arm(rest, 3);
				yield 1;
			}
			default -> usageError(source);
		};
	}

	/**
	 * Maps "goto <family> <name...>" onto a planner context id and its argument map, then
	 * delegates to goTo.
	 */
	private int hiddenGoto(FabricClientCommandSource source, String[] parts) {
		// parts: ["goto", family, ...] — region takes "entry|exit <name>".
		if (parts.length < 3) return usageError(source);
		// Joins every word from index 2 on, so "goto function my func" plans for "my func". The
		// region and custommenu branches ignore this and rebuild the name from index 3.
		String name = String.join(" ", Arrays.copyOfRange(parts, 2, parts.length));
		return switch (parts[1]) {
			case "function" -> goTo(source, "function", Map.of("name", name));
			case "command" -> goTo(source, "command", Map.of("name", name));
			case "event" -> goTo(source, "event", Map.of("eventName", name));
			// Example: "goto region exit Spawn Area" gives context "region_exit" with name "Spawn
			// Area"; any word other than entry or exit, or no name after it, yields the usage
			// error.
			case "region" -> parts.length >= 4 && (parts[2].equals("entry") || parts[2].equals("exit"))
				? goTo(source, "region_" + parts[2], Map.of("name", String.join(" ",
				Arrays.copyOfRange(parts, 3, parts.length))))
				: usageError(source);
			case "custommenu" -> {
				// goto custommenu <targetSlot> <name> — name may contain spaces.
				if (parts.length < 4) yield usageError(source);
				try {
					// The slot must parse as an int; it is then turned back into a string because
					// the planner's argument map holds only strings, and a non-numeric slot such
					// as "x" ends in the usage error.
					int slot = Integer.parseInt(parts[2]);
					yield goTo(source, "custommenu", Map.of(
						"name", String.join(" ", Arrays.copyOfRange(parts, 3, parts.length)),
						"targetSlot", String.valueOf(slot)));
				} catch (NumberFormatException ignored) {
					yield usageError(source);
				}
			}
			default -> usageError(source);
		};
	}

	/**
	 * Exactly three words plan a write with no parameter; five or more pass param and value, with
	 * the value rejoined from index 4, e.g. "write f set amount 5 10" gives param "amount" and
	 * value "5 10". Four words, a param without a value, is rejected.
	 */
	private int hiddenWrite(FabricClientCommandSource source, String[] parts) {
		// parts: ["write", function, action] | ["write", function, action, param, value...]
		if (parts.length == 3) return write(source, parts[1], parts[2], null, null);
		if (parts.length >= 5) {
			return write(source, parts[1], parts[2], parts[3],
				String.join(" ", Arrays.copyOfRange(parts, 4, parts.length)));
		}
		return usageError(source);
	}

	/**
	 * Shared fallback for every malformed hidden command; returning 0 marks the command as failed.
	 */
	private int usageError(FabricClientCommandSource source) {
		source.sendError(class_2561.method_43470("[Anvil] unknown subcommand — try config, editor, apply, export, exportall, cancel, mode"));
		return 0;
	}

	/**
	 * Two separate failure points: the planner throws when the context or arguments cannot be
	 * resolved against the knowledge base, and navigation.start reports a refusal as a present
	 * Optional. Both are shown with the "[Anvil]" prefix and return 0.
	 */
	private int goTo(FabricClientCommandSource source, String contextId, Map<String, String> args) {
		Route route;
		try {
			route = RoutePlanner.plan(data, contextId, args);
		} catch (RoutePlanningException e) {
			source.sendError(class_2561.method_43470("[Anvil] " + e.getMessage()));
			return 0;
		}
		Optional<String> error = navigation.start(route);
		if (error.isPresent()) {
			source.sendError(class_2561.method_43470("[Anvil] " + error.get()));
			return 0;
		}
		return 1;
	}

	/** Only works while the player has a synced action list open; plans the add-action
	 * route from there and starts it. */
	private int addAction(FabricClientCommandSource source, String actionName) {
		// True only when a menu is tracked, its contents are fully synced, and at least one known
		// menu whose title matches has id "edit_actions". No open menu, an unsynced one, or no
		// match all give false.
		boolean inActionList = tracker.current()
			.filter(MenuView::fullySynced)
			.map(view -> data.menus().matchingTitle(view.titlePlain()).stream()
				.anyMatch(menu -> menu.id().equals("edit_actions")))
			.orElse(false);
		if (!inActionList) {
			source.sendError(class_2561.method_43470("[Anvil] open an action list first — e.g. /anvil goto function <name>"));
			return 0;
		}
		Route route;
		try {
			// Planning starts from the already open action list, which is why the check above must
			// pass first.
			route = RoutePlanner.planAddAction(data, actionName);
		} catch (RoutePlanningException e) {
			source.sendError(class_2561.method_43470("[Anvil] " + e.getMessage()));
			return 0;
		}
		Optional<String> error = navigation.start(route);
		if (error.isPresent()) {
			source.sendError(class_2561.method_43470("[Anvil] " + error.get()));
			return 0;
		}
		return 1;
	}

	private int exportActions(FabricClientCommandSource source, String filename) {
		// A successful outcome prints every line as normal feedback; a failed one prints every
		// line as an error, so the colour tells the user which happened.
		ExportService.Outcome outcome = exports.exportSmart(filename, navigation);
		for (String line : outcome.lines()) {
			if (outcome.success()) {
				source.sendFeedback(class_2561.method_43470("[Anvil] " + line));
			} else {
				source.sendError(class_2561.method_43470("[Anvil] " + line));
			}
		}
		return outcome.success() ? 1 : 0;
	}

	private int write(FabricClientCommandSource source, String function, String action, String param, String value) {
		Route route;
		try {
			// param and value are null for the three-word form, and the planner also receives the
			// apply service's item source.
			route = RoutePlanner.planWrite(data, function, action, param, value, applies.itemSource());
		} catch (RoutePlanningException e) {
			source.sendError(class_2561.method_43470("[Anvil] " + e.getMessage()));
			return 0;
		}
		Optional<String> error = navigation.start(route);
		if (error.isPresent()) {
			source.sendError(class_2561.method_43470("[Anvil] " + error.get()));
			return 0;
		}
		return 1;
	}

	private int applyPlan(FabricClientCommandSource source, String planName) {
		// Progress messages from the apply run are forwarded to chat unprefixed; only the final
		// error string gets "[Anvil]".
		Optional<String> error = applies.apply(planName, message -> source.sendFeedback(class_2561.method_43470(message)));
		if (error.isPresent()) {
			source.sendError(class_2561.method_43470("[Anvil] " + error.get()));
			return 0;
		}
		return 1;
	}

	private int gatePlan(FabricClientCommandSource source, String planName) {
		// Same reporting shape as applyPlan, but calls the service's gate operation instead of
		// apply.
		Optional<String> error = applies.gate(planName, message -> source.sendFeedback(class_2561.method_43470(message)));
		if (error.isPresent()) {
			source.sendError(class_2561.method_43470("[Anvil] " + error.get()));
			return 0;
		}
		return 1;
	}

	private int cancelNavigation(FabricClientCommandSource source) {
		// cancel() returning false is reported as no running session and gives 0.
		if (!navigation.cancel()) {
			source.sendError(class_2561.method_43470("[Anvil] no session is running."));
			return 0;
		}
		return 1;
	}

	private int setNavigationMode(FabricClientCommandSource source, NavigationMode mode) {
		navigation.setMode(mode);
		// Sets the mode first, then echoes it with a hint: ASSISTED gets the "you click" text and
		// every other mode the "engine clicks" text.
		source.sendFeedback(class_2561.method_43470("[Anvil] navigation mode: " + mode
			+ (mode == NavigationMode.ASSISTED ? " (engine highlights, you click)" : " (engine clicks, verified)")));
		return 1;
	}

	private int info(FabricClientCommandSource source) {
		// Counts come straight from the loaded knowledge base: actions, conditions and all known
		// menus.
		source.sendFeedback(class_2561.method_43470("[Anvil] knowledge base: " + data.actions().size() + " actions, "
			+ data.conditions().size() + " conditions, " + data.menus().all().size() + " menus"));
		source.sendFeedback(class_2561.method_43470("[Anvil] server: " + hypixel.serverAddress().orElse("none")
			+ (hypixel.isOnHypixel() ? " (Hypixel)" : "")));
		source.sendFeedback(class_2561.method_43470("[Anvil] recorder: " + describeRecorder()));
		source.sendFeedback(class_2561.method_43470("[Anvil] navigation: " + navigation.status()));
		// Falls back to "none open" when no menu is tracked; otherwise shows the title, type id,
		// container id and whether contents have synced.
		source.sendFeedback(class_2561.method_43470("[Anvil] menu: " + tracker.current()
			.map(view -> "'" + view.titlePlain() + "' (" + view.menuTypeId() + ", container "
				+ view.containerId() + (view.fullySynced() ? ", synced)" : ", awaiting content)"))
			.orElse("none open")));
		return 1;
	}

	/** One {@code exportall <system>} entry per system, with a {@code confirm} child that starts it. */
	private LiteralArgumentBuilder<FabricClientCommandSource> exportAllBranch(
			String label, AllSystemsExportSession.SystemSpec spec) {
		// <system> alone = warning + clickable start button.
		return ClientCommandManager.literal(label)
			.executes(ctx -> exportAllWarn(ctx.getSource(), label))
			.then(ClientCommandManager.literal("confirm")
				.executes(ctx -> exportAll(ctx.getSource(), spec)));
	}

	/** The "can take several HOURS" warning with clickable start and dismiss buttons. */
	private int exportAllWarn(FabricClientCommandSource source, String label) {
		source.sendFeedback(class_2561.method_43470("§7[Anvil] §e⚠ Export all " + label
			+ ": depending on house size this can take several HOURS."));
		source.sendFeedback(class_2561.method_43470("§7[Anvil] §e⚠ Recommended first: clear your inventory completely "
			+ "and rejoin Hypixel — a fresh connection makes a disconnect less likely."));
		// The button carries a click event that runs "/anvil exportall <label> confirm", so the
		// export only starts through the confirm child built in exportAllBranch.
		class_5250 start = class_2561.method_43470("[▶ Start export]")
			.method_27694(style -> style.method_10977(class_124.field_1060).method_10982(true)
				.method_10958(new class_2558.class_10609("/anvil exportall " + label + " confirm"))
				.method_10949(new class_2568.class_10613(class_2561.method_43470("Start exporting all " + label))));
		class_5250 cancel = class_2561.method_43470("[✕ Cancel]")
			.method_27694(style -> style.method_10977(class_124.field_1061)
				.method_10958(new class_2558.class_10609("/anvil exportall dismiss"))
				.method_10949(new class_2568.class_10613(class_2561.method_43470("Do nothing"))));
		// Both buttons are appended into one line after the prefix, separated by three spaces.
		source.sendFeedback(class_2561.method_43470("§7[Anvil] §f").method_10852(start).method_10852(class_2561.method_43470("   ")).method_10852(cancel));
		return 1;
	}

	/** Export everything warning — chains all five systems, warns it can take over a day, suggests rejoining first. */
	private int exportEverythingWarn(FabricClientCommandSource source) {
		source.sendFeedback(class_2561.method_43470("§7[Anvil] §c⚠ Export EVERYTHING chains all five systems: regions, events, commands, functions, menus."));
		source.sendFeedback(class_2561.method_43470("§7[Anvil] §c⚠ On a big house this can take OVER A DAY. Cancelling is safe at any time — every finished file is already on disk."));
		source.sendFeedback(class_2561.method_43470("§7[Anvil] §e⚠ Strongly recommended: clear your inventory completely and rejoin Hypixel right before starting, to make a disconnect less likely."));
		// Clicking runs "/anvil exportall everything confirm", which reaches exportEverything;
		// plain "everything" only shows this warning.
		class_5250 start = class_2561.method_43470("[▶ Start everything]")
			.method_27694(style -> style.method_10977(class_124.field_1060).method_10982(true)
				.method_10958(new class_2558.class_10609("/anvil exportall everything confirm"))
				.method_10949(new class_2568.class_10613(class_2561.method_43470("Start exporting every system"))));
		class_5250 cancel = class_2561.method_43470("[✕ Cancel]")
			.method_27694(style -> style.method_10977(class_124.field_1061)
				.method_10958(new class_2558.class_10609("/anvil exportall dismiss"))
				.method_10949(new class_2568.class_10613(class_2561.method_43470("Do nothing"))));
		source.sendFeedback(class_2561.method_43470("§7[Anvil] §f").method_10852(start).method_10852(class_2561.method_43470("   ")).method_10852(cancel));
		return 1;
	}

	private int exportEverything(FabricClientCommandSource source) {
		class_310 client = class_310.method_1551();
		// The export runs inside the callback passed to method_63588, so this handler returns 1
		// whatever the outcome; failures appear only as feedback lines marked with ✖.
		client.method_63588(() -> {
			ExportService.Outcome outcome = exports.exportEverything(navigation);
			for (String line : outcome.lines()) {
				source.sendFeedback(class_2561.method_43470("[Anvil] " + (outcome.success() ? "" : "✖ ") + line));
			}
		});
		return 1;
	}

	/**
	 * Same shape as exportEverything but limited to one system spec chosen by the branch label.
	 */
	private int exportAll(FabricClientCommandSource source, AllSystemsExportSession.SystemSpec spec) {
		class_310 client = class_310.method_1551();
		client.method_63588(() -> {
			ExportService.Outcome outcome = exports.exportAll(spec, navigation);
			for (String line : outcome.lines()) {
				source.sendFeedback(class_2561.method_43470("[Anvil] " + (outcome.success() ? "" : "✖ ") + line));
			}
		});
		return 1;
	}

	/**
	 * Needs a tracked menu; a write failure from MenuDumps is caught and reported with its message
	 * instead of propagating.
	 */
	private int dump(FabricClientCommandSource source) {
		Optional<MenuView> current = tracker.current();
		if (current.isEmpty()) {
			source.sendError(class_2561.method_43470("[Anvil] no container menu is open."));
			return 0;
		}
		try {
			MenuDumps.Result result =
				MenuDumps.dump(current.get());
			source.sendFeedback(class_2561.method_43470("[Anvil] dumped '" + current.get().titlePlain()
				+ "' (" + result.itemCount() + " items) to " + result.file()));
			return 1;
		} catch (IOException e) {
			source.sendError(class_2561.method_43470("[Anvil] dump failed: " + e.getMessage()));
			return 0;
		}
	}

	private int editor(FabricClientCommandSource source) {
		class_310 client = source.getClient();
		client.method_63588(() -> {
			var editor = panelOverlay.editorScreen();
			// The editor opened from the command is told not to return to a menu.
			editor.setReturnToMenu(false);
			client.method_1507(editor);
		});
		return 1;
	}

	private int config(FabricClientCommandSource source) {
		class_310 client = source.getClient();
		client.method_63588(() -> client.method_1507(new AnvilConfigScreen()));
		return 1;
	}

	private int panelPreview(FabricClientCommandSource source) {
		class_310 client = source.getClient();
		client.method_63588(() -> client.method_1507(panelOverlay.previewScreen()));
		return 1;
	}

	/** UI debug screen — /anvil uidebug. */
	private int uiDebug(FabricClientCommandSource source) {
		class_310 client = source.getClient();
		client.method_63588(() -> client.method_1507(new UiDebugScreen()));
		return 1;
	}

	/** /anvil match: prints the menu match report; lines starting with '!' are errors. */
	private int match(FabricClientCommandSource source) {
		// Any line starting with "!" is sent as an error with that marker removed, and one such
		// line is enough to make the whole command return 0.
		boolean anyError = false;
		for (String line : MenuMatchReport.run(tracker)) {
			if (line.startsWith("!")) {
				anyError = true;
				source.sendError(class_2561.method_43470("[Anvil] " + line.substring(1)));
			} else {
				source.sendFeedback(class_2561.method_43470("[Anvil] " + line));
			}
		}
		return anyError ? 0 : 1;
	}

	private int recordStatus(FabricClientCommandSource source) {
		source.sendFeedback(class_2561.method_43470("[Anvil] recorder: " + describeRecorder()));
		return 1;
	}

	private int setRecorderMode(FabricClientCommandSource source, ObservationRecorder.Mode mode) {
		recorder.setMode(mode);
		source.sendFeedback(class_2561.method_43470("[Anvil] recorder mode set to " + mode + " — " + describeRecorder()));
		return 1;
	}

	private String describeRecorder() {
		// Combines the mode with whether recording is active, and appends the current file name
		// only when the recorder has one.
		String state = recorder.mode() + (recorder.enabled() ? " (recording)" : " (idle)");
		return recorder.currentFile()
			.map(file -> state + " → " + file.getFileName())
			.orElse(state);
	}
}
