package dev.anvil.mod.export;

import dev.anvil.core.export.ReadAction;
import dev.anvil.core.housing.CatalogMenu;
import dev.anvil.core.housing.ContextEntry;
import dev.anvil.core.housing.HousingData;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.MenuView;
import dev.anvil.mod.nav.ClientSession;
import dev.anvil.mod.nav.MenuVerifier;
import dev.anvil.mod.ui.progress.TransferProgress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2805;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * EXPORT ALL, generalised — one parametrised machine drives all five systems (each system is
 * described by a {@link SystemSpec}):
 * <ol>
 *   <li>{@code /wtfmap} once → house folder + the system's item list (a tab-complete reply, or for
 *       menu-backed systems the catalogued {@link CatalogMenu} table). Staged systems (REGIONS)
 *       expand each item into two export units (entry, exit).</li>
 *   <li>per item: open (command, or the selection menu + a verified slot click) → verify the landing
 *       menu and title → hand off to an {@link ExportSession} ({@code exportall} mode) → write
 *       {@code <house folder>/<name>/<name or stage>.htsl} plus any item sidecars. A failed export
 *       never writes a file; its menu closes and the item is retried up to 3 times before it is
 *       skipped with a warning. The menus system instead hands off to a {@link MenuExportSession}
 *       per item.</li>
 * </ol>
 */
public final class AllSystemsExportSession implements ClientSession {
    /**
     * Group 1 is the house name between the parentheses. The match uses find(), so surrounding
     * text is allowed. Example: "You are currently playing on X (My House)" gives "My House".
     */
    private static final Pattern WTFMAP = Pattern.compile("You are currently playing on \\S+ \\((.+)\\)");
    /**
     * A fixed request id. onSuggestions ignores replies carrying any other id, so only this
     * session's tab-complete request is answered.
     */
    private static final int SUGGESTION_ID = 987_654;
    /**
     * Counted per item, not per attempt: nextFunction resets it and beginAttempt does not, so an
     * item gets 3 tries in total.
     */
    private static final int MAX_ATTEMPTS = 3;

    /** The one armed enumeration; tab-complete replies are dispatched to it by id. */
    private static volatile AllSystemsExportSession active;

    /** Tab-complete replies; only the armed enumeration with the matching id reacts. */
    public static void onSuggestions(int id, List<String> texts) {
        AllSystemsExportSession s = active;
        // The ended guard drops a reply that reaches a session which has already finished but was
        // still read from active.
        // Only a session that is actually waiting for the tab-complete reply accepts it.
        if (id == SUGGESTION_ID && s != null && !s.ended && s.phase == Phase.AWAIT_SUGGESTIONS)
            s.suggestionsReceived(texts);
    }

    /**
     * Per-system knobs — everything that differs between the five systems, as data. The orchestration
     * (house resolution, enumeration, retries) is identical; only open → verify → drill varies.
     *
     * @param skipEmpty     an empty action list is skipped, not exported.
     * @param staged        expand each name to (entry, exit) export units, and click the intermediate
     *                      selection-menu slot before the action list.
     * @param intermediateTitleFmt staged only — the selection menu's title ({@code %s} = the name);
     *                      verified through {@link MenuVerifier#titleMatchesTruncated}.
     */
    public record SystemSpec(String label, String suggestCommand, String openCommandFmt, String menuCommand,
                             String selectMenuId, String titlePrefix, String folderSuffix, String headerFmt,
                             boolean skipEmpty, String landingMenuId, boolean menuExport, boolean staged,
                             String intermediateTitleFmt) {
        /**
         * Functions and commands set skipEmpty to false, so an empty action list still produces a
         * header-only file.
         */
        public static final SystemSpec FUNCTIONS = new SystemSpec("functions", "/function edit ",
                "function edit %s", null, null, "Actions: ", " all functions", "goto function \"%s\"", false,
                "edit_actions", false, false, null);
        public static final SystemSpec COMMANDS = new SystemSpec("commands", "/commands actions ",
                "commands actions %s", null, null, "Actions: /", " all commands", "goto command \"%s\"",
                false, "edit_actions", false, false, null);
        /**
         * With no suggest or open command, the names come from the catalogued selection menu and
         * each item is opened through menuCommand plus a slot click.
         */
        public static final SystemSpec EVENTS = new SystemSpec("events", null, null,
                "eventactions", "event_actions", null, " all events", "goto event \"%s\"", true,
                "edit_actions", false, false, null);
        /**
         * Has no headerFmt, so it must keep menuExport true: writeFunction is never reached for
         * it.
         */
        public static final SystemSpec MENUS = new SystemSpec("menus", "/custommenus edit ",
                "custommenu edit %s", null, null, "Edit Menu: ", " all menus", null, true,
                "custommenu_edit", true, false, null);
        /** Staged: each region is exported twice, its entry stage then its exit stage. */
        public static final SystemSpec REGIONS = new SystemSpec("regions", "/region edit ",
                "region edit %s", null, null, null, " all regions", "goto region \"%s\" %s", true,
                "edit_actions", false, true, "Edit %s Region");
    }

    private final SystemSpec spec;
    private final HousingData data;
    private final MenuTracker tracker;
    private final ExportService exports;
    private final MenuVerifier verifier;
    private final Consumer<String> feedback;
    private final Runnable onEnd;

    /**
     * AWAIT_SELECT and AWAIT_LIST time out into a retry. AWAIT_HOUSE and AWAIT_SUGGESTIONS time
     * out into a failure of the whole run.
     */
    private enum Phase { AWAIT_HOUSE, AWAIT_SUGGESTIONS, AWAIT_SELECT, AWAIT_LIST, DELEGATE, BETWEEN }

    private Phase phase = Phase.AWAIT_HOUSE;
    private String houseFolder = "?";
    /**
     * When staged this holds the expanded list, each name twice. index addresses it and itemStages
     * together.
     */
    private List<String> functions = List.of();
    /** Staged only, PARALLEL to {@link #functions}: the export-unit stage per expanded item. */
    private List<String> itemStages = List.of();
    /** Staged only: item-sidecar names already written for the CURRENT region — seeded into the
     *  next stage's delegate. */
    private final Set<String> stageSidecarNames = new java.util.HashSet<>();
    /**
     * Null at first, so the first staged item always starts with an empty sidecar-name set.
     */
    private String lastStagedName;
    private int index;
    private int attempts;
    private int exportedCount;
    /** Items that legitimately exported NO file — an empty action list or a menu without elements —
     *  reported in the summary, not as "skipped". */
    private int emptyCount;
    private final List<String> skipped = new ArrayList<>();

    private ExportSession delegate;
    private MenuExportSession menuDelegate;
    // The current item's whole export payload, captured from the delegate's sink — write only on success.
    private boolean collected;
    private List<ReadAction> collectedActions;
    private List<ExportSession.PendingSidecar> collectedSidecars;

    /** How a chained run ended — lets the caller read the outcome. */
    public enum EndState { FINISHED, FAILED, CANCELLED }

    // Housing-card chaining (null/empty = standalone): files go to
    // <house> everything/<label>/… , progress continues on the caller's bar,
    // and the chain callback is notified once when the run ends.
    private String cardTag = "";
    private java.util.function.Consumer<EndState> chainCallback;
    private boolean ownsProgress;

    private boolean ended;
    private boolean expectingClose;
    private int phaseTicks;
    private Runnable pendingRunnable;
    private int pendingDelay;

    public AllSystemsExportSession(SystemSpec spec, HousingData data, MenuTracker tracker,
                                   ExportService exports, Consumer<String> feedback, Runnable onEnd) {
        this.spec = spec;
        this.data = data;
        this.tracker = tracker;
        this.exports = exports;
        this.verifier = new MenuVerifier(data);
        this.feedback = feedback;
        this.onEnd = onEnd;
    }

    @Override
    public void start() {
        active = this;
        // When a bar is already running (for example a chained run), it is reused and finishAll
        // leaves it for its owner to complete.
        ownsProgress = !TransferProgress.active();
        if (ownsProgress) TransferProgress.beginCounted("Exporting", "all " + spec.label() + cardTag, spec.label());
        feedback.accept("[Anvil] export all " + spec.label() + " — asking /wtfmap for the house name…");
        phase = Phase.AWAIT_HOUSE;
        phaseTicks = 0;
        sendCommand("wtfmap");
    }

    @Override
    public void onChat(class_2561 message) {
        if (ended) return;
        if (phase == Phase.DELEGATE) {
            if (menuDelegate != null) menuDelegate.onChat(message); else delegate.onChat(message);
            return;
        }
        if (phase != Phase.AWAIT_HOUSE) return;
        String text = message.getString().strip();
        Matcher m = WTFMAP.matcher(text);
        if (!m.find()) return;
        // Chained under the housing card: <house> everything/<label>
        houseFolder = chainCallback != null
                ? folderSafe(m.group(1)) + " everything/" + spec.label()
                : folderSafe(m.group(1)) + spec.folderSuffix();

        // The phase stays AWAIT_HOUSE here, which is why suggestionsReceived also accepts that
        // phase.
        if (spec.suggestCommand() == null) {
            // Menu-backed enumeration: the catalogued selection-menu slots give the names straight away.
            List<String> names = data.menus().require(spec.selectMenuId()).events().stream()
                    .map(CatalogMenu.EventSlot::name).toList();
            feedback.accept("[Anvil] house '" + m.group(1) + "' — " + names.size()
                    + " catalogued " + spec.label() + "…");
            suggestionsReceived(names);
            return;
        }
        feedback.accept("[Anvil] house '" + m.group(1) + "' — asking tab-complete for the "
                + spec.label() + " list…");
        phase = Phase.AWAIT_SUGGESTIONS;
        phaseTicks = 0;
        // The reply returns through onSuggestions, matched by SUGGESTION_ID.
        class_310.method_1551().method_1562().method_52787(new class_2805(SUGGESTION_ID, spec.suggestCommand()));
    }

    private void suggestionsReceived(List<String> texts) {
        // Replies arriving after enumeration has moved on, late or duplicate, are ignored.
        if (phase != Phase.AWAIT_SUGGESTIONS && phase != Phase.AWAIT_HOUSE) return;
        // Blank entries are dropped and duplicates removed, first occurrence kept. This happens
        // before the staged doubling.
        functions = texts.stream().map(String::strip).filter(s -> !s.isEmpty()).distinct().toList();
        // Example: ["A","B"] becomes functions [A,A,B,B] with itemStages [entry,exit,entry,exit].
        // Each region's two stages stay adjacent, which the sidecar sharing relies on.
        if (spec.staged()) {
            // Expand each region into its two export units, entry first then exit.
            List<String> expanded = new ArrayList<>();
            List<String> stages = new ArrayList<>();
            for (String name : functions) {
                expanded.add(name);
                stages.add("entry");
                expanded.add(name);
                stages.add("exit");
            }
            functions = List.copyOf(expanded);
            itemStages = List.copyOf(stages);
        }
        // Nothing to export fails the run instead of finishing it, so the export service is not
        // notified.
        if (functions.isEmpty()) {
            fail("tab-complete returned no " + spec.label() + " — does this house have any?");
            return;
        }
        feedback.accept("[Anvil] exporting " + functions.size() + " " + spec.label() + " to '" + houseFolder + "'…");
        // Grow the progress bar by this system's own share.
        TransferProgress.growTotal(functions.size() * 6.0, functions.size());
        index = 0;
        nextFunction();
    }

    private void nextFunction() {
        attempts = 0;
        // This also runs when index equals the size, so the bar shows all items done before
        // finishAll.
        TransferProgress.setItemProgress(index, functions.size());
        if (index >= functions.size()) {
            finishAll();
            return;
        }
        beginAttempt();
    }

    /** Display label for the current item — staged items carry their stage for the feedback/progress. */
    private String itemDisplay(int i) {
        return functions.get(i) + (spec.staged() ? " (" + itemStages.get(i) + ")" : "");
    }

    private void beginAttempt() {
        String name = functions.get(index);
        phase = Phase.AWAIT_LIST;
        phaseTicks = 0;
        collected = false;
        String display = itemDisplay(index);
        // Display names over 24 characters keep 23 and add "…", for 24 in total. Example: a
        // 30-character name shows its first 23 characters plus "…".
        String shown = display.length() > 24 ? display.substring(0, 23) + "…" : display;
        TransferProgress.setStatus(cap(spec.label()) + " " + (index + 1) + "/" + functions.size() + ": " + shown);
        // The bar + status line carry the normal flow; per-attempt detail only behind the debug toggle.
        if (dev.anvil.mod.config.AnvilSettings.get().debugMode)
            feedback.accept("[Anvil] " + spec.label() + " " + (index + 1) + "/" + functions.size()
                    + ": '" + display + "'" + (attempts > 0 ? " (attempt " + (attempts + 1) + ")" : ""));
        // Staged items and command-opened items both open by command. Only staged ones wait for an
        // intermediate menu; menu-backed items open the selection menu instead.
        if (spec.staged()) {
            // Click the selection-menu slot first; the intermediate title verify gates the drill.
            phase = Phase.AWAIT_SELECT;
            sendCommand(spec.openCommandFmt().formatted(name));
        } else if (spec.openCommandFmt() != null) {
            sendCommand(spec.openCommandFmt().formatted(name));
        } else {
            phase = Phase.AWAIT_SELECT;
            sendCommand(spec.menuCommand());
        }
    }

    @Override
    public void onMenuSynced(MenuView view) {
        if (ended) return;
        switch (phase) {
            case AWAIT_SELECT -> {
                if (spec.staged()) {
                    // Staged: verify the INTERMEDIATE menu (truncation-aware title) then click the
                    // catalogued step slot for this stage.
                    String name = functions.get(index);
                    // The first step of the catalogued "region_entry" or "region_exit" entry is
                    // taken as the slot click.
                    ContextEntry.Step.Click stepClick = (ContextEntry.Step.Click) data.procedures()
                            .contextEntries().get("region_" + itemStages.get(index)).steps().get(0);
                    // A menu with another title is not a failure; the session waits and the
                    // AWAIT_SELECT timeout retries the attempt.
                    if (!MenuVerifier.titleMatchesTruncated(spec.intermediateTitleFmt().formatted(name), view.titlePlain())) return;
                    phase = Phase.AWAIT_LIST;
                    phaseTicks = 0;
                    clickSlot(view, stepClick.slot());
                    return;
                }
                // The same applies here: a different menu is ignored until the timeout.
                if (!verifier.matches(view, spec.selectMenuId())) return;
                // Look up the item's CATALOGUED slot and verify the name actually shown there before
                // clicking; no catalogued slot or a different name counts as a failed attempt.
                String name = functions.get(index);
                CatalogMenu.EventSlot entry = data.menus().require(spec.selectMenuId()).events().stream()
                        .filter(e -> e.name().equals(name)).findFirst().orElse(null);
                if (entry == null) {
                    attemptFailed("'" + name + "' is not in the catalogued table");
                    return;
                }
                // The slot's displayed name must equal the item name exactly. A mismatch retries
                // instead of clicking into the wrong entry.
                String at = MenuVerifier.nameAt(view, entry.slot());
                if (!name.equals(at)) {
                    attemptFailed("expected '" + name + "' at slot " + entry.slot()
                            + " but found '" + at + "' — layout drift");
                    return;
                }
                // The phase moves before the click so the next synced menu is judged as the
                // landing menu.
                phase = Phase.AWAIT_LIST;
                phaseTicks = 0;
                clickSlot(view, entry.slot());
            }
            case AWAIT_LIST -> {
                // The landing title is validated truncation-aware, so a long name can't stall the carousel.
                boolean nameOk = spec.titlePrefix() == null
                        || MenuVerifier.titleMatchesTruncated(spec.titlePrefix() + functions.get(index), view.titlePlain());
                // A sync that matches neither check is ignored, and the AWAIT_LIST timeout
                // eventually retries.
                if (verifier.matches(view, spec.landingMenuId()) && nameOk) {
                    if (spec.menuExport()) startMenuDelegate();
                    else startDelegate();
                }
            }
            case DELEGATE -> {
                if (menuDelegate != null) menuDelegate.onMenuSynced(view); else delegate.onMenuSynced(view);
            }
            default -> { }
        }
    }

    /** MENUS system only: hand off to a full MenuExportSession for the selected menu. */
    private void startMenuDelegate() {
        // chained(houseFolder) makes the menu export write under this run's house folder.
        menuDelegate = new MenuExportSession(data, tracker, exports, functions.get(index), feedback,
                this::menuDelegateEnded).chained(houseFolder);
        phase = Phase.DELEGATE;
        menuDelegate.start();
    }

    private void menuDelegateEnded() {
        if (ended) return;
        MenuExportSession d = menuDelegate;
        menuDelegate = null;
        // Checked before succeeded: an empty menu counts as empty, never as failed or exported.
        if (d.succeededEmpty) {
            // No elements → nothing was written; skip the item (no dead folder).
            emptyCount++;
            if (dev.anvil.mod.config.AnvilSettings.get().debugMode)
                feedback.accept("[Anvil] '" + functions.get(index) + "' has no elements — no folder written");
            index++;
            closeMenuThen(this::nextFunction);
            return;
        }
        if (!d.succeeded) {
            attemptFailed("menu export failed — see above");
            return;
        }
        exportedCount++;
        // Only real exports advance the bar; empty and skipped items do not.
        TransferProgress.advance(2.0, 1);
        index++;
        closeMenuThen(this::nextFunction);
    }

    /** Hand off to an {@link ExportSession} (exportall mode); capture its payload. */
    private void startDelegate() {
        // The sink sets collected only when the delegate delivers a payload. delegateEnded treats
        // its absence as a failed attempt, and nothing is written.
        collected = false;
        delegate = new ExportSession(data, tracker, exports, "exportall", feedback, this::delegateEnded,
                (actions, sidecars) -> {
                    collectedActions = actions;
                    collectedSidecars = sidecars;
                    collected = true;
                });
        // Entry and exit of one region run back to back. The exit delegate is seeded with the
        // entry's sidecar names, and a new region name clears the set first.
        if (spec.staged()) {
            // Same-name stages share the sidecar names already written; a new name starts afresh.
            String name = functions.get(index);
            if (!name.equals(lastStagedName)) { stageSidecarNames.clear(); lastStagedName = name; }
            delegate.seedSidecarNames(stageSidecarNames);
        }
        phase = Phase.DELEGATE;
        delegate.start();
    }

    private void delegateEnded() {
        if (ended) return;
        delegate = null;
        if (!collected) {
            attemptFailed("export failed — see above");
            return;
        }
        String name = functions.get(index);
        // Only specs with skipEmpty skip here; the others fall through and write a header-only
        // file.
        if (spec.skipEmpty() && collectedActions.isEmpty()) {
            // An unconfigured item (e.g. a never-set-up event) is legitimate — skip empty files.
            emptyCount++;
            if (dev.anvil.mod.config.AnvilSettings.get().debugMode)
                feedback.accept("[Anvil] '" + itemDisplay(index) + "' is empty — no file written");
            index++;
            closeMenuThen(this::nextFunction);
            return;
        }
        try {
            // A write error retries the whole item, reopening and re-reading it.
            writeFunction(name, collectedActions, collectedSidecars);
        } catch (IOException e) {
            attemptFailed("write failed: " + e.getMessage());
            return;
        }
        // Names are recorded only after a successful write, so a failed stage never seeds the next
        // one.
        if (spec.staged()) {
            // Record this pass's sidecar names — the next stage seeds from them (see startDelegate).
            for (ExportSession.PendingSidecar sc : collectedSidecars) stageSidecarNames.add(sc.name());
        }
        exportedCount++;
        TransferProgress.advance(2.0, 1);
        if (dev.anvil.mod.config.AnvilSettings.get().debugMode)
            feedback.accept("[Anvil] exported '" + name + "' (" + (index + 1) + "/" + functions.size() + ")");
        index++;
        closeMenuThen(this::nextFunction);
    }

    /**
     * Write {@code <house folder>/<name>/<name or stage>.htsl} plus one {@code <sidecar>.json}
     * per captured SNBT — complete captures only (the caller guards).
     */
    private void writeFunction(String name, List<ReadAction> actions, List<ExportSession.PendingSidecar> sidecars) throws IOException {
        // Both stages of a region resolve to the same folder and differ only by file name,
        // entry.htsl or exit.htsl.
        Path dir = ExportService.exportsDir().resolve(houseFolder).resolve(folderSafe(name));
        Files.createDirectories(dir);
        for (ExportSession.PendingSidecar sidecar : sidecars)
            Files.writeString(dir.resolve(sidecar.name() + ".json"), dev.anvil.core.export.ItemSidecars.content(sidecar.snbt()), StandardCharsets.UTF_8);
        // An item with no actions still gets a header-only file.
        String header, fileBase;
        if (spec.staged()) {
            String stage = itemStages.get(index);
            // Example: headerFmt "goto region \"%s\" %s" with Spawn and exit gives: goto region
            // "Spawn" exit.
            header = spec.headerFmt().formatted(name, stage);
            fileBase = stage;
        } else {
            header = spec.headerFmt().formatted(name);
            fileBase = folderSafe(name);
        }
        // With no actions the file holds the header and one newline.
        String body = actions.isEmpty() ? ""
                : new dev.anvil.core.export.HtslEmitter(data, dev.anvil.mod.config.AnvilSettings.get().exportSymbolicOperators).emitAll(actions) + "\n";
        Files.writeString(dir.resolve(fileBase + ".htsl"),
                header + "\n" + body, StandardCharsets.UTF_8);
    }

    private void attemptFailed(String reason) {
        attempts++;
        String name = itemDisplay(index);
        // After the third failure the item is recorded as skipped and the run continues with the
        // next item, without failing.
        if (attempts >= MAX_ATTEMPTS) {
            skipped.add(name + " — " + reason);
            feedback.accept("[Anvil] ⚠ skipping '" + name + "' after " + MAX_ATTEMPTS + " attempt(s) — " + reason);
            index++;
            closeMenuThen(this::nextFunction);
        } else {
            if (dev.anvil.mod.config.AnvilSettings.get().debugMode)
                feedback.accept("[Anvil] retrying '" + name + "' (attempt " + (attempts + 1) + "/" + MAX_ATTEMPTS + ") — " + reason);
            closeMenuThen(this::beginAttempt);
        }
    }

    /** Close the current menu then run {@code next} after 2 ticks. */
    private void closeMenuThen(Runnable next) {
        // Before closing the screen, expectingClose is set so onUserClosedMenu can tell this close
        // from the user cancelling. With no such screen open, only the delay applies.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1755 instanceof class_465) {
            expectingClose = true;
            mc.field_1724.method_7346();
        }
        phase = Phase.BETWEEN;
        pendingRunnable = next;
        // Example: 2 means next runs on the second onTick after this call.
        pendingDelay = 2;
    }

    private void finishAll() {
        emitSummary("✔ export all done");
        ended = true;
        active = null;
        if (ownsProgress) TransferProgress.complete();
        onEnd.run();
        // Only a finished run notifies the export service — a cancelled/failed one is partial coverage.
        exports.notifyExportFinished();
        notifyChain(EndState.FINISHED);
    }

    private void emitSummary(String headline) {
        feedback.accept("[Anvil] " + headline + " — " + exportedCount + " " + spec.label() + " exported to '"
                + houseFolder + "'" + (emptyCount > 0 ? ", " + emptyCount + " empty (no files)" : "")
                + (skipped.isEmpty() ? "" : ", " + skipped.size() + " skipped"));
        for (String s : skipped) feedback.accept("[Anvil]   ⚠ " + s);
    }

    private void fail(String reason) {
        emitSummary("✖ export all stopped: " + reason);
        ended = true;
        active = null;
        TransferProgress.fail();
        onEnd.run();
        notifyChain(EndState.FAILED);
    }

    private void cancel(String reason) {
        emitSummary("⏹ export all cancelled: " + reason);
        ended = true;
        active = null;
        TransferProgress.cancelled();
        onEnd.run();
        notifyChain(EndState.CANCELLED);
    }

    /** Chain under a housing card: files go under {@code <house> everything/<label>},
     *  progress continues on the caller's bar, and {@code cb} fires once when the run ends.
     *  Must be called BEFORE {@link #start()}. */
    public void chainInto(String tag, java.util.function.Consumer<EndState> cb) {
        this.cardTag = tag;
        this.chainCallback = cb;
    }

    /** Items written (complete captures only). */
    public int exportedCount() { return exportedCount; }

    /** Items given up on (3 attempts each). */
    public int skippedCount() { return skipped.size(); }

    private void notifyChain(EndState state) {
        if (chainCallback != null) {
            // The callback is cleared before it is invoked, so it fires at most once even if the
            // end paths run again.
            java.util.function.Consumer<EndState> cb = chainCallback;
            chainCallback = null;
            cb.accept(state);
        }
    }

    private void clickSlot(MenuView view, int slot) {
        class_310 mc = class_310.method_1551();
        dev.anvil.mod.nav.ClickGuard.expectOnce(view.containerId(), slot, 0);
        mc.field_1761.method_2906(view.containerId(), slot, 0, class_1713.field_7790, mc.field_1724);
        // AWAIT_SELECT and AWAIT_LIST timeouts count from the click, not from when the phase
        // began.
        phaseTicks = 0;
    }

    private void sendCommand(String command) {
        class_310.method_1551().method_1562().method_45730(command);
    }

    /** "functions" → "Function": capitalised, last letter dropped. */
    private static String cap(String s) {
        // Needs at least one character. Example: "regions" becomes "Region".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1, s.length() - 1);
    }

    private static String folderSafe(String name) {
        // The characters / \ : * ? " < > | become "_" and the result is stripped. Example: "a/b: c
        // " becomes "a_b_ c".
        return name.replaceAll("[/\\\\:*?\"<>|]", "_").strip();
    }

    // ---- ClientSession wiring — mostly delegation; own policy only for cancel and timeouts -----

    @Override
    public void onMenuUpdated(MenuView view, int changedSlot) {
        if (!ended && phase == Phase.DELEGATE) {
            if (menuDelegate != null) menuDelegate.onMenuUpdated(view, changedSlot);
            else delegate.onMenuUpdated(view, changedSlot);
        }
    }

    @Override
    public void onMenuSlotRaw(int containerId, int slot, class_1799 stack) {
        if (!ended && phase == Phase.DELEGATE) {
            if (menuDelegate != null) menuDelegate.onMenuSlotRaw(containerId, slot, stack);
            else delegate.onMenuSlotRaw(containerId, slot, stack);
        }
    }

    @Override
    public void onObservedClick(int containerId, int slot, int button) {
        // Observed clicks are not used by this session.
    }

    @Override
    public void onUserClosedMenu() {
        if (ended) return;
        // One expected close is consumed per closeMenuThen; the next unexpected close is treated
        // as the user's.
        if (expectingClose) {
            expectingClose = false;
            return;
        }
        if (phase == Phase.DELEGATE) {
            if (menuDelegate != null) menuDelegate.onUserClosedMenu();
            else delegate.onUserClosedMenu();
        } else {
            // Outside a delegate, any close by the user cancels the whole run, not just the
            // current item.
            cancel("menu closed by user");
        }
    }

    @Override
    public void onTick() {
        if (ended) return;
        if (phase == Phase.DELEGATE) {
            if (menuDelegate != null) menuDelegate.onTick();
            else delegate.onTick();
            return;
        }
        if (phase == Phase.BETWEEN) {
            // Decrements only while positive, and the runnable runs on the tick the count reaches
            // zero.
            if (pendingDelay > 0 && --pendingDelay == 0 && pendingRunnable != null) {
                Runnable r = pendingRunnable;
                pendingRunnable = null;
                r.run();
            }
            return;
        }
        phaseTicks++;
        switch (phase) {
            // These fixed 100-tick timeouts fail the run; the catalogued timeoutTicks below only
            // fail the current attempt.
            case AWAIT_HOUSE -> { if (phaseTicks > 100) fail("no /wtfmap reply — are you in a Housing lobby?"); }
            case AWAIT_SUGGESTIONS -> { if (phaseTicks > 100) fail("no tab-complete reply for " + spec.suggestCommand().strip()); }
            case AWAIT_SELECT -> {
                if (phaseTicks > data.procedures().globalRules().timeoutTicks())
                    attemptFailed("timed out waiting for the selection screen");
            }
            case AWAIT_LIST -> {
                if (phaseTicks > data.procedures().globalRules().timeoutTicks())
                    attemptFailed("timed out opening the action list");
            }
            default -> { }
        }
    }

    @Override
    public void cancelExternally(String reason) {
        if (ended) return;
        // ended is set before the inner delegate is cancelled, so its end callback returns at the
        // ended guard instead of retrying or advancing.
        if (phase == Phase.DELEGATE && (delegate != null || menuDelegate != null)) {
            // Stop the inner delegate AND emit this run's summary.
            ClientSession inner = menuDelegate != null ? menuDelegate : delegate;
            emitSummary("⏹ export all cancelled: " + reason);
            ended = true;
            active = null;
            TransferProgress.cancelled();
            inner.cancelExternally(reason);
            onEnd.run();
            notifyChain(EndState.CANCELLED);
        } else {
            cancel(reason);
        }
    }

    @Override
    public String status() {
        return "export all " + spec.label() + " (" + (index + 1) + "/" + functions.size() + ", " + phase
                + ", " + exportedCount + " done, " + skipped.size() + " skipped)";
    }
}
