package dev.anvil.mod.ui.panel;

import dev.anvil.core.housing.ContextEntry;
import dev.anvil.core.housing.HousingData;
import dev.anvil.mod.apply.ApplyService;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.export.AllSystemsExportSession;
import dev.anvil.mod.export.ExportService;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.MenuView;
import dev.anvil.mod.nav.ClickGuard;
import dev.anvil.mod.nav.MenuVerifier;
import dev.anvil.mod.nav.NavigationService;
import dev.anvil.mod.ui.progress.TransferProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1713;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_634;

/**
 * Runs the {@linkplain QueueState import/export queue} one entry at a time, each through the same
 * apply / export machinery a direct click uses. The runner only adds: sequencing, a 3-attempt
 * ladder per entry (fresh menu round-trip each retry), skip-don't-halt, and the entry currently
 * in flight for the panel's read-out.
 */
public final class QueueRunner {
    /**
     * Counted per entry across the whole run. For a region this covers both stages, and the third
     * failure marks the entry SKIPPED.
     */
    private static final int MAX_ATTEMPTS = 3;

    private final HousingData data;
    private final MenuTracker tracker;
    private final ExportService exports;
    private final NavigationService navigation;
    private final ApplyService applies;
    private final MenuVerifier verifier;

    /**
     * The usual flow is BETWEEN, then WAIT_FREE, then AWAIT_CARD for imports, or AWAIT_MENU (plus
     * AWAIT_LIST for regions) then AWAIT_CARD for exports, then back to BETWEEN.
     */
    private enum Phase { IDLE, WAIT_FREE, AWAIT_MENU, AWAIT_LIST, AWAIT_CARD, BETWEEN }

    private Phase phase = Phase.IDLE;
    private QueueState.Entry current;
    /** Region exports run twice: stage "entry" then stage "exit". */
    private String regionStage;
    /**
     * TransferProgress.serial() is captured just before a run starts. A later different value
     * means a run happened since.
     */
    private int cardSerial;
    /** Whether the current export's transfer card was observed running (Running seen since start). */
    private boolean seenRunning;
    /**
     * This is reset on every phase change. It feeds both timedOut and the 100-tick card limits.
     */
    private int phaseTicks;
    private int betweenTicks;
    private boolean running;
    private final List<String> skippedNotes = new ArrayList<>();

    public QueueRunner(
            HousingData data,
            MenuTracker tracker,
            ExportService exports,
            NavigationService navigation,
            ApplyService applies
    ) {
        this.data = data;
        this.tracker = tracker;
        this.exports = exports;
        this.navigation = navigation;
        this.applies = applies;
        this.verifier = new MenuVerifier(data);
    }

    public boolean running() {
        return running;
    }

    /** The entry currently in flight, or null when not running — drives the per-row read-out. */
    public QueueState.Entry active() {
        return running ? current : null;
    }

    public void run() {
        if (running || QueueState.entries().isEmpty()) {
            return;
        }
        // Statuses are reset only when every entry is settled. A stopped queue resumes at its
        // first QUEUED entry, and DONE, SKIPPED and attempt counts are kept.
        if (QueueState.allSettled()) {
            QueueState.resetStatuses(); // run-again after a completed queue
        }
        skippedNotes.clear();
        running = true;
        current = null;
        // The first entry is not picked here; BETWEEN waits two ticks before nextOrFinish does it.
        phase = Phase.BETWEEN;
        betweenTicks = 2;
        AnvilChat.send("[Anvil] queue started — " + QueueState.entries().size()
                + " entr" + (QueueState.entries().size() == 1 ? "y" : "ies"));
    }

    public void stop(String why) {
        if (!running) {
            return;
        }
        running = false;
        phase = Phase.IDLE;
        // The in-flight entry goes back to QUEUED so a later run() picks it up again. Its attempts
        // are not cleared.
        if (current != null && current.status == QueueState.Status.WORKING) {
            current.status = QueueState.Status.QUEUED;
        }
        current = null;
        AnvilChat.send("[Anvil] ⏹ queue " + why + " — " + QueueState.doneCount() + "/"
                + QueueState.entries().size() + " completed");
    }

    /** Client-tick driver. */
    public void tick() {
        if (!running) {
            return;
        }
        switch (phase) {
            case WAIT_FREE -> {
                // Wait until navigation and any running transfer are idle before starting the entry.
                if (!navigation.isActive() && !TransferProgress.active()) {
                    beginAttempt();
                }
            }
            case AWAIT_MENU -> awaitMenu();
            case AWAIT_LIST -> awaitList();
            case AWAIT_CARD -> awaitCard();
            case BETWEEN -> {
                if (--betweenTicks <= 0) {
                    nextOrFinish();
                }
            }
            default -> {
            }
        }
    }

    /** The next QUEUED entry, or finishes the run. */
    private void nextOrFinish() {
        // This scans in list order on every pick, so entries added or removed mid-run are
        // honoured.
        current = QueueState.entries().stream()
                .filter(e -> e.status == QueueState.Status.QUEUED)
                .findFirst()
                .orElse(null);
        if (current == null) {
            running = false;
            phase = Phase.IDLE;
            AnvilChat.send("[Anvil] ✔ queue done — " + QueueState.doneCount() + "/"
                    + QueueState.entries().size() + " completed"
                    + (skippedNotes.isEmpty() ? "" : ", " + skippedNotes.size() + " skipped"));
            for (String note : skippedNotes) {
                AnvilChat.send("[Anvil]   ⚠ " + note);
            }
            return;
        }
        current.status = QueueState.Status.WORKING;
        regionStage = current.kind == QueueState.Kind.REGION ? "entry" : null;
        phase = Phase.WAIT_FREE;
        phaseTicks = 0;
    }

    /** Start (or retry) the current entry — from the free slot. */
    private void beginAttempt() {
        phaseTicks = 0;
        if (current.dir == QueueState.Dir.IMPORT) {
            // The serial is captured before apply, so a card started by apply moves the serial
            // past this value.
            cardSerial = TransferProgress.serial();
            seenRunning = false;
            // A present value is apply's refusal reason and counts as a failed attempt.
            Optional<String> blocked = applies.apply(current.ref, AnvilChat::send);
            if (blocked.isPresent()) {
                attemptFailed(blocked.get());
            } else {
                phase = Phase.AWAIT_CARD;
                phaseTicks = 0;
            }
            return;
        }
        // Exports open the system's menu via its open command; awaitMenu then confirms the title.
        String cmd = switch (current.kind) {
            case FUNCTION -> AllSystemsExportSession.SystemSpec.FUNCTIONS.openCommandFmt().formatted(current.ref);
            case COMMAND -> AllSystemsExportSession.SystemSpec.COMMANDS.openCommandFmt().formatted(current.ref);
            case MENU -> AllSystemsExportSession.SystemSpec.MENUS.openCommandFmt().formatted(current.ref);
            case REGION -> AllSystemsExportSession.SystemSpec.REGIONS.openCommandFmt().formatted(current.ref);
            // SCRIPT has no open command, so an export entry of that kind fails every attempt and
            // ends SKIPPED.
            case SCRIPT -> null;
        };
        if (cmd == null) {
            attemptFailed("not an export kind");
            return;
        }
        class_634 conn = class_310.method_1551().method_1562();
        if (conn == null) {
            attemptFailed("no connection");
            return;
        }
        conn.method_45730(cmd);
        phase = Phase.AWAIT_MENU;
    }

    /** Wait for the action menu matching the current entry (system menu, or the region's list). */
    private void awaitMenu() {
        if (timedOut("timed out waiting for the menu")) {
            return;
        }
        // A menu that is not fully synced is ignored, so the wait continues until it syncs or
        // times out.
        MenuView v = tracker.current().filter(MenuView::fullySynced).orElse(null);
        if (v == null) {
            return;
        }
        switch (current.kind) {
            case FUNCTION, COMMAND -> {
                String prefix = current.kind == QueueState.Kind.FUNCTION
                        ? AllSystemsExportSession.SystemSpec.FUNCTIONS.titlePrefix()
                        : AllSystemsExportSession.SystemSpec.COMMANDS.titlePrefix();
                // Both the menu type and the title built from prefix plus ref must match. Any
                // other menu just keeps the wait going.
                if (verifier.matches(v, "edit_actions")
                        && MenuVerifier.titleMatchesTruncated(prefix + current.ref, v.titlePlain())) {
                    startExport(current.ref);
                }
            }
            case MENU -> {
                if (verifier.matches(v, "custommenu_edit")
                        && MenuVerifier.titleMatchesTruncated(
                        AllSystemsExportSession.SystemSpec.MENUS.titlePrefix() + current.ref, v.titlePlain())) {
                    startExport(current.ref);
                }
            }
            case REGION -> {
                // Region manage menu → click the slot for the current stage's actions;
                // the resulting action list is then confirmed in awaitList.
                String want = AllSystemsExportSession.SystemSpec.REGIONS.intermediateTitleFmt()
                        .formatted(current.ref);
                if (!MenuVerifier.titleMatchesTruncated(want, v.titlePlain())) {
                    return;
                }
                // The slot comes from the first step of "region_entry" or "region_exit", chosen by
                // regionStage.
                ContextEntry.Step.Click step = (ContextEntry.Step.Click) data.procedures().contextEntries()
                        .get("region_" + regionStage).steps().get(0);
                // The click is registered with ClickGuard before it is sent.
                ClickGuard.expectOnce(v.containerId(), step.slot(), 0);
                class_310 mc = class_310.method_1551();
                mc.field_1761.method_2906(v.containerId(), step.slot(), 0, class_1713.field_7790, mc.field_1724);
                phase = Phase.AWAIT_LIST;
                phaseTicks = 0;
            }
            default -> {
            }
        }
    }

    /** Region: once the action list is open, export it into "<region>/entry" or "<region>/exit". */
    private void awaitList() {
        if (timedOut("timed out opening the region's " + regionStage + " actions")) {
            return;
        }
        MenuView v = tracker.current().filter(MenuView::fullySynced).orElse(null);
        if (v == null || !verifier.matches(v, "edit_actions")) {
            return; // still syncing
        }
        // The region name is made folder-safe and the stage appended, e.g. "a/b" exports to
        // "a_b/entry".
        startExport(folderSafe(current.ref) + "/" + regionStage);
    }

    private void startExport(String filename) {
        cardSerial = TransferProgress.serial();
        seenRunning = false;
        ExportService.Outcome outcome = exports.exportSmart(filename, navigation);
        if (!outcome.success()) {
            attemptFailed(String.join("; ", outcome.lines()));
            return;
        }
        phase = Phase.AWAIT_CARD;
        phaseTicks = 0;
        // No transfer is active right after a successful export, so the stage is finished without
        // waiting on the card.
        if (!TransferProgress.active()) {
            entryStageDone(); // instant finish, card already gone
        }
    }

    /** Await the current run's (transfer or export) card via the live state + serial. */
    private void awaitCard() {
        // phaseTicks resets while a transfer runs, so only idle waiting counts toward the limit
        // and long transfers never time out.
        if (TransferProgress.active()) {
            seenRunning = true;
            phaseTicks = 0;
            return;
        }
        // Not seen running and the serial hasn't moved past the captured value: this run's card
        // hasn't started yet. A moved serial means the run already happened and its state is final.
        if (!seenRunning && TransferProgress.serial() == cardSerial) {
            if (++phaseTicks > 100) {
                attemptFailed("the transfer never started");
            }
            return;
        }
        switch (TransferProgress.state()) {
            case SUCCESS -> entryStageDone();
            case FAILED -> attemptFailed("see above");
            // A cancelled card stops the whole queue rather than skipping the entry.
            case CANCELLED -> stop("cancelled");
            default -> {
                // Any other final state also counts toward the 100-tick limit.
                if (++phaseTicks > 100) {
                    attemptFailed("the transfer never started");
                }
            }
        }
    }

    /** One entry stage complete: a region's entry → do the exit stage; anything else → done. */
    private void entryStageDone() {
        // After a region's entry stage, the same entry goes through WAIT_FREE again for its exit
        // stage. Attempts are kept.
        if (current.dir == QueueState.Dir.EXPORT && current.kind == QueueState.Kind.REGION
                && "entry".equals(regionStage)) {
            regionStage = "exit";
            phase = Phase.WAIT_FREE;
            phaseTicks = 0;
            closeMenu();
            return;
        }
        current.status = QueueState.Status.DONE;
        current.reason = null;
        phase = Phase.BETWEEN;
        betweenTicks = 10;
        closeMenu();
    }

    /** A failed attempt: retry the entry from the start, or SKIP it after the 3rd failure. */
    private void attemptFailed(String reason) {
        // Attempts add up over the run. After 0, the 1st and 2nd failures retry and the 3rd skips.
        current.attempts++;
        if (current.attempts >= MAX_ATTEMPTS) {
            current.status = QueueState.Status.SKIPPED;
            current.reason = reason;
            skippedNotes.add("'" + current.display + "' skipped after " + MAX_ATTEMPTS
                    + " attempt(s) — " + reason);
            AnvilChat.send("[Anvil] ⚠ queue: skipping '" + current.display + "' after "
                    + MAX_ATTEMPTS + " attempt(s) — " + reason);
            phase = Phase.BETWEEN;
            betweenTicks = 10;
        } else {
            // Retries are announced only in debug mode; skips are always announced.
            if (AnvilSettings.get().debugMode) {
                AnvilChat.send("[Anvil] queue: retrying '" + current.display + "' (attempt "
                        + (current.attempts + 1) + "/" + MAX_ATTEMPTS + ") — " + reason);
            }
            // A retried region restarts at "entry", so a finished entry stage is exported again.
            regionStage = current.kind == QueueState.Kind.REGION ? "entry" : regionStage;
            phase = Phase.WAIT_FREE;
            phaseTicks = 0;
        }
        // The menu is closed after every failure so the retry starts from a fresh menu round-trip.
        closeMenu();
    }

    private boolean timedOut(String reason) {
        // The counter is incremented before the check, so failure comes on the call after
        // timeoutTicks is reached.
        if (++phaseTicks > data.procedures().globalRules().timeoutTicks()) {
            attemptFailed(reason);
            return true;
        }
        return false;
    }

    /** Best-effort: close the inventory the queue left open. */
    private void closeMenu() {
        class_310 mc = class_310.method_1551();
        // This closes only when a player exists and the open screen is a class_465.
        if (mc.field_1724 != null && mc.field_1755 instanceof class_465<?>) {
            mc.field_1724.method_7346();
        }
    }

    private static String folderSafe(String name) {
        // Each of / \ : * ? " < > | becomes "_", then surrounding whitespace is stripped, e.g. "
        // A:B " gives "A_B".
        return name.replaceAll("[/\\\\:*?\"<>|]", "_").strip();
    }
}
