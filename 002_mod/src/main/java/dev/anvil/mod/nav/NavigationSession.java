/*
 * Runs a scripted route of menu steps on the client, one step at a time, in response to menu
 * syncs, slot updates, chat lines, observed clicks and ticks. advance() works through the step
 * list until a step has to wait for an event. A parameter write or an item write hands control to
 * a state machine, tracked in paramState with paramStep or itemStep, and onMenuSynced routes syncs
 * to it. That machine calls completeParam, or stepDone plus advance, when it finishes. Each write
 * reads the widget back and either completes or records a rejection in valueIssues and carries on.
 * onTick enforces timeouts, retries a lost fixed click or anvil rename, and releases clicks held
 * by the guiDelayMs gate; succeed, fail and cancel each set ended and run onEnd.
 */
package dev.anvil.mod.nav;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ActionRegistry;
import dev.anvil.core.actions.Widget;
import dev.anvil.core.export.ActionListReader;
import dev.anvil.core.export.CurrentValueReader;
import dev.anvil.core.export.CyclicWriter;
import dev.anvil.core.export.LegacyText;
import dev.anvil.core.export.LocationTokens;
import dev.anvil.core.export.RegistryKind;
import dev.anvil.core.export.SettingsSlots;
import dev.anvil.core.export.SlotNames;
import dev.anvil.core.export.WidgetReadback;
import dev.anvil.core.housing.HousingData;
import dev.anvil.core.housing.Procedures;
import dev.anvil.core.housing.SlotShift;
import dev.anvil.core.housing.WidgetWrite;
import dev.anvil.core.route.ChatInputRules;
import dev.anvil.core.route.Route;
import dev.anvil.core.route.RouteStep;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.discovery.MenuDumps;
import dev.anvil.mod.menu.LoreSpans;
import dev.anvil.mod.menu.MenuSnapshots;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.MenuView;
import dev.anvil.mod.mixin.AnvilScreenAccessor;
import dev.anvil.mod.ui.SlotHighlight;
import dev.anvil.mod.ui.progress.TransferProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2855;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A running {@link Route}: advances one {@link RouteStep} at a time as menus open, in
 * {@code AUTO} (synthetic clicks) or {@code ASSISTED} (highlight the slot and wait
 * for the player's click) mode.
 *
 * <p>Event-driven through the {@link ClientSession} callbacks. Every action runs
 * against a menu checked by the {@link MenuVerifier}: a menu that doesn't match the
 * step's identity aborts the route.
 */
public final class NavigationSession implements ClientSession {

    /**
     * Used only to log an IOException thrown while writing the failure dump in fail.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Anvil/Nav");

    /** Pagination loops are bounded. */
    private static final int MAX_OPTION_PAGES = 50;

    /**
     * Dataset behind every lookup here: procedures, prompts, denylist, action and condition
     * registries, and sound display names.
     */
    private final HousingData data;
    /**
     * Built from the same dataset in the constructor; every menu identity check goes through it,
     * directly or via identityMatches.
     */
    private final MenuVerifier verifier;
    /**
     * Supplies the current MenuView; currentSyncedView narrows it to menus that report
     * fullySynced.
     */
    private final MenuTracker tracker;
    private final Route route;
    private final NavigationMode mode;
    /**
     * Receives every user-facing status line, including the final summary or failure report.
     */
    private final Consumer<String> feedback;
    /**
     * Run once by whichever of succeed, fail or cancel ends the session first, because each sets
     * ended and the event handlers return early once ended is true.
     */
    private final Runnable onEnd;

    /**
     * Turns inputText into the command sent as the reply to a chat prompt (see sendChatReply).
     */
    private final ChatInputRules chatInput;
    /**
     * Computes the expected absolute slot of a parameter widget from the action or condition
     * definition and its shift parameters.
     */
    private final SettingsSlots settingsSlots;
    /**
     * Extracts the raw current value from a widget's lore, using the dataset's header line and
     * base color.
     */
    private final CurrentValueReader currentValue;
    /**
     * Compiled from the prompt whose id is configured as the chat prompt; the constructor throws
     * if the dataset lacks it.
     */
    private final Pattern promptPattern;
    /**
     * Optional second prompt pattern; null when the dataset has no coordinates prompt, so
     * isInputPrompt checks for null before using it.
     */
    private final Pattern coordsPromptPattern;
    /** Run after a successful end, following {@code onEnd}. */
    private Runnable onSuccess;

    /**
     * Step log in order. fail prints only its last entry, as the last completed step.
     */
    private final List<String> trace = new ArrayList<>();
    /**
     * Start time, subtracted in succeed to report the run's duration.
     */
    private final long startedMs = System.currentTimeMillis();

    /**
     * Index of the step now running or awaited. Only stepDone increments it, so after the last
     * step it equals the step count.
     */
    private int stepIndex = 0;
    /**
     * Reset by progressTick and stepDone and incremented by onTick; the watchdog fires once it
     * exceeds the timeout.
     */
    private int ticksSinceProgress = 0;
    /**
     * Container of the anvil being driven. In ANVIL_AWAIT_OUTPUT, a sync from an anvil with
     * another id means the anvil was replaced.
     */
    private int anvilInputContainerId = -1;
    /**
     * Resends made for the current anvil input, 0 to 2. Reset when an anvil first opens in
     * STRING_AWAIT_PROMPT, so a write gets three rename attempts in total.
     */
    private int anvilInputResends;
    /**
     * Enough to repeat a fixed click identically if the next menu never shows up.
     */
    private record FixedClick(String menuId, int slot, int button) {}
    private FixedClick lastFixedClick;
    /**
     * Reset on each new fixed click and on each AwaitMenu, so tryWatchdogClickRetry repeats a
     * click at most once.
     */
    private int fixedClickRetries;
    /**
     * Recovery spec of the last SendCommand. Compared against incoming chat until the awaited menu
     * arrives, which clears it.
     */
    private RouteStep.RecoverySpec pendingRecovery;
    /**
     * Makes a recovery fire at most once per SendCommand; re-armed to false when the next command
     * is sent.
     */
    private boolean recoveryUsed;
    /**
     * Assisted-mode click the player is expected to make; null when nothing is awaited.
     */
    private PendingClick pendingClick;
    /**
     * Page-arrow clicks made by attemptSelect; the next page turn fails once it would exceed
     * MAX_OPTION_PAGES.
     */
    private int pagesVisited = 0;
    /**
     * Set by succeed, fail and cancel; every event handler returns early once it is true.
     */
    private boolean ended = false;
    /** Observed/attempted value mismatches, reported in the final summary. */
    private final List<String> valueIssues = new ArrayList<>();
    /** A skip reason set by {@link #scanOptionSubmenu} when the picker lacks the option. */
    private String paramAbandonReason;

    // --- SetParam state machine ---
    private int staleMenuContainerId = -1;
    /**
     * Non-null while a SetParam write runs; onMenuSynced then sends syncs to handleParamSync
     * instead of advance.
     */
    private RouteStep.SetParam paramStep;
    /** The item write's step while its state machine runs. */
    private RouteStep.SetItemParam itemStep;
    /** Main-inventory slot this item write injected into, or -1. */
    private int injectedInventoryIndex = -1;
    /**
     * Current phase of the param or item write; null when no write is running.
     */
    private ParamState paramState;
    /**
     * Container of the settings menu the write is verified in. onMenuUpdated ignores slot updates
     * from any other container.
     */
    private int settingsContainerId = -1;
    /**
     * Widget slot in the settings menu; onMenuUpdated reacts only to updates of this slot.
     */
    private int paramSlot = -1;
    /**
     * Container the last widget click went to. A settings sync with the same id means that click
     * is still pending, so no re-click is sent.
     */
    private int paramClickContainerId = -1;
    /**
     * Re-clicks sent because the settings menu re-opened; capped at 3 per write, and reset on
     * every first widget click.
     */
    private int paramRedispatches;
    /**
     * Text typed for the current write: the string value, the coordinates part of a location, or
     * the sound, time or slot value.
     */
    private String inputText;
    /**
     * Reset in beginParam; scanOptionSubmenu increments it only when it turns a page.
     */
    private int optionPagesVisited;
    /**
     * Cyclic write state: the target option index, the last index read, the mouse button to click
     * with, and the clicks left before failing.
     */
    private int cyclicTarget, cyclicLastIndex, cyclicButton, cyclicBudget;

    // --- Timing gate: clicks wait guiDelayMs after a menu becomes ready ---
    /** System-clock instant when the current menu reached {@code fullySynced}. */
    private long menuReadyAtMs;
    /** True from {@code AwaitMenu} until the delay has elapsed for that menu. */
    private boolean delayArmed;
    /** True while a click is withheld on the delay countdown. */
    private boolean delayWaiting;

    /**
     * Element edit phase for the {@code AwaitElementActions} step:
     * 0 = no item placed yet, 1 = item injected and selected in the item pipeline menu,
     * 2 = re-entry click on the element slot sent.
     */
    private int elementPhase;

    /**
     * Builds per-session helpers from the dataset. Both prompt patterns use DOTALL so that "."
     * also matches across line breaks in a multi-line chat message.
     */
    NavigationSession(HousingData data, MenuTracker tracker, Route route, NavigationMode mode,
                      Consumer<String> feedback, Runnable onEnd) {
        this.data = data;
        this.verifier = new MenuVerifier(data);
        this.tracker = tracker;
        this.route = route;
        this.mode = mode;
        this.feedback = feedback;
        this.onEnd = onEnd;
        this.chatInput = new ChatInputRules(data.procedures().input());
        this.settingsSlots = new SettingsSlots(data);
        this.currentValue = new CurrentValueReader(
                data.procedures().readback().currentValueHeader(),
                data.procedures().readback().currentValueBaseColor());
        // orElseThrow makes a dataset without the configured chat prompt fail at construction,
        // before any step has run.
        this.promptPattern = Pattern.compile(
                data.prompts().byId(data.procedures().input().chatPromptId()).orElseThrow().pattern(),
                Pattern.DOTALL);
        this.coordsPromptPattern = data.prompts().byId("coordinates_input_prompt")
                .map(p -> Pattern.compile(p.pattern(), Pattern.DOTALL))
                .orElse(null);
    }

    @Override
    public void start() {
        // Announces the route, then advance runs the leading steps at once; for example, a first
        // SendCommand goes out before any event arrives.
        feedback.accept("[Anvil] " + route.describe() + " — " + route.steps().size()
                + " steps, mode " + mode);
        TransferProgress.sessionStarted(route);
        advance();
    }

    @Override
    public String status() {
        // One-based for the user: with stepIndex 2 on a 10-step route, this reads "step 3/10".
        return route.describe() + " (step " + (stepIndex + 1) + "/"
                + route.steps().size() + ", " + mode + ")";
    }

    // =====================================================================
    // Events
    // =====================================================================

    @Override
    public void onMenuSynced(MenuView view) {
        // A menu sync either feeds the running write's state machine or lets advance check whether
        // the awaited step can now proceed.
        if (ended) return;
        // The item write is checked before the param write; the write that is running consumes the
        // sync and advance is not called.
        if (itemStep != null) { handleItemSync(view); return; }
        if (paramStep != null) { handleParamSync(view); return; }
        advance();
    }

    @Override
    public void onMenuUpdated(MenuView view, int slot) {
        // Single-slot updates matter only to a running param write, and only on its widget slot in
        // its settings container.
        if (ended || paramStep == null) return;
        if (view.containerId() != settingsContainerId) return;
        if (slot != paramSlot) return;
        // A toggle completes as soon as the slot update shows the wanted value, without waiting
        // for a full re-sync of the menu.
        if (paramState == ParamState.TOGGLE_AWAIT_RESULT) {
            String cv = WidgetReadback.currentValueToken(plainLore(view, paramSlot),
                    data.procedures().readback().currentValueHeader());
            if (paramStep.value().equals(cv)) verifyParamAndContinue(view);
        } else if (paramState == ParamState.CYCLIC) {
            // false: a slot update whose index has not changed only keeps waiting, and is never
            // taken as a stuck widget.
            reevaluateCyclic(view, false);
        }
    }

    /**
     * After a timeout on a fixed click that produced no transition, repeats the
     * identical click once. AUTO only — assisted never clicks speculatively.
     */
    private boolean tryWatchdogClickRetry() {
        // Retries only in AUTO mode, outside a param write, at most once, and only while the
        // current step is an AwaitMenu right after a ClickIn or ClickNamed. The stepIndex == 0
        // check keeps the get(stepIndex - 1) lookup in range.
        if (lastFixedClick == null || mode != NavigationMode.AUTO || paramStep != null
                || fixedClickRetries >= 1 || stepIndex == 0 || stepIndex >= route.steps().size()
                || !(route.steps().get(stepIndex) instanceof RouteStep.AwaitMenu)
                || !(route.steps().get(stepIndex - 1) instanceof RouteStep.ClickIn
                        || route.steps().get(stepIndex - 1) instanceof RouteStep.ClickNamed)) {
            return false;
        }
        MenuView cur = currentSyncedView();
        // The menu the click was made in must still be open; anything else means the click did
        // lead somewhere, so nothing is repeated.
        if (cur == null || !identityMatches(cur, lastFixedClick.menuId())) return false;
        fixedClickRetries++;
        feedback.accept("[Anvil] no transition after the wait — re-clicking slot "
                + lastFixedClick.slot() + " once");
        // Goes through dispatchClick, so the repeat is registered with ClickGuard like the first
        // click.
        dispatchClick(cur.containerId(), lastFixedClick.slot(), lastFixedClick.button());
        // true makes onTick reset the tick counter, which gives the retried click a full timeout.
        return true;
    }

    @Override
    public void onObservedClick(int containerId, int slot, int button) {
        // Only an awaited assisted click counts; with no pendingClick the observed click is
        // ignored.
        if (ended || pendingClick == null) return;
        // A click on any other slot or container leaves the highlight and the expectation in
        // place.
        if (pendingClick.containerId() != containerId || pendingClick.slot() != slot) return;
        ClickPurpose purpose = pendingClick.purpose();
        pendingClick = null;
        SlotHighlight.clear();
        ClickGuard.clearExpect();
        // A PAGE click leaves stepIndex unchanged, so the SelectOptionIn step scans the next page;
        // OPTION and FIXED clicks complete the step.
        if (purpose == ClickPurpose.PAGE) progressTick(); else stepDone("clicked slot " + slot);
        advance();
    }

    @Override
    public void onChat(class_2561 message) {
        if (ended) return;
        // Patterns below are matched against the stripped text, so a trailing space on the chat
        // line does not stop a full match.
        String line = message.getString().strip();

        // Only a line with the [CANCEL] marker is answered, because an anvil input can show a
        // similar text line and replying to that would send the value twice.
        if (paramStep != null && paramState == ParamState.STRING_AWAIT_PROMPT) {
            if (hasPromptButtons(line)) {
                sendChatReply();
                return;
            }
            if (isInputPrompt(line)) {
                // A prompt-like line without the [CANCEL] button is not the chat prompt.
                trace.add("prompt-like line without a [CANCEL] affordance — anvil hint, not replying: " + line);
            }
        }

        // Pattern.matches needs the whole line to match the recovery pattern, not a part of it.
        if (pendingRecovery != null && !recoveryUsed
                && Pattern.matches(pendingRecovery.promptPattern(), line)) {
            recoveryUsed = true;
            // A recovery without a command means the target cannot be created by command, so the
            // route ends with no dump.
            if (pendingRecovery.command() == null) {
                fail("the target does not exist — Housing said: \"" + line
                        + "\". It cannot be created automatically; create it in-game first", false);
                return;
            }
            feedback.accept("[Anvil] target missing — sending fallback: /" + pendingRecovery.command());
            // The fallback command goes out while the AwaitMenu step is still waiting;
            // progressTick gives it a fresh timeout to bring up the menu.
            sendCommand(pendingRecovery.command());
            progressTick();
        }
    }

    /** Send the chat-mode answer and wait for the readback. */
    private void sendChatReply() {
        // paramState changes before the command is sent, so the settings menu's re-sync is handled
        // as a readback, not as a new prompt wait.
        String reply = chatInput.replyCommand(inputText);
        paramState = ParamState.STRING_AWAIT_READBACK;
        feedback.accept("[Anvil] chat prompt — replying /" + reply);
        sendCommand(reply);
        progressTick();
    }

    // The Housing chat prompt carries a [CANCEL] button; an anvil hint does not.
    private static boolean hasPromptButtons(String stripped) { return stripped.contains("[CANCEL]"); }

    @Override
    public void onMenuSlotRaw(int containerId, int slot, class_1799 stack) {
        // The raw slot hook matters only while an anvil rename waits for its output.
        if (ended || paramStep == null || paramState != ParamState.ANVIL_AWAIT_OUTPUT) return;
        // Slot 2 is the slot tryClickAnvilOutput reads and clicks to commit; updates of other
        // slots, and empty stacks, are ignored.
        if (slot != 2 || stack == null || stack.method_7960()) return;
        MenuView view = tracker.current().orElse(null);
        // The update must belong to the open, tracked view, and that view must be an anvil.
        if (view == null || view.containerId() != containerId) return;
        if (!"minecraft:anvil".equals(view.menuTypeId())) return;
        tryClickAnvilOutput(view);
    }

    @Override
    public void onUserClosedMenu() {
        // A player-closed menu counts as a cancel, which skips the failure dump and the
        // script-line report.
        if (!ended) cancel("menu closed by user");
    }

    @Override
    public void onTick() {
        // Once ended, ticks do nothing; this also stops the timeout after a success or failure.
        if (ended) return;
        // Re-check a withheld click on each tick.
        if (delayWaiting) {
            advance();
            if (ended) return;
        }
        // Counted only after the delay re-check, so time spent waiting on guiDelayMs counts toward
        // the timeout as well.
        ticksSinceProgress++;
        // 2s without an anvil output echo: commit anyway, the readback verifies the value.
        if (paramState == ParamState.ANVIL_AWAIT_OUTPUT && ticksSinceProgress >= 40) {
            MenuView open = currentSyncedView();
            if (open != null && "minecraft:anvil".equals(open.menuTypeId())) {
                feedback.accept("[Anvil] no output echo after 2s — committing the anvil anyway "
                        + "(the readback verifies the value)");
                paramState = ParamState.STRING_AWAIT_READBACK;
                dispatchClick(open.containerId(), 2, 0);
                progressTick();
                return;
            }
        }
        // Writes use the dataset's input timeout in ticks; other steps use the GUI timeout, so 10
        // seconds gives 200 ticks.
        int timeout = paramStep != null || itemStep != null
                ? data.procedures().globalRules().inputTimeoutTicks() : AnvilSettings.get().guiTimeoutSeconds * 20;
        // Strictly greater than, so a 200-tick timeout fires on the 201st tick without progress.
        if (ticksSinceProgress > timeout) {
            // The anvil resend is tried first, then the click retry; if neither applies, the route
            // fails and a menu dump is written.
            if (tryWatchdogAnvilResend()) { ticksSinceProgress = 0; return; }
            if (tryWatchdogClickRetry()) { ticksSinceProgress = 0; return; }
            fail("timed out at step " + (stepIndex + 1) + "/" + route.steps().size()
                    + " (" + describeCurrentStep() + ")", true);
        }
    }

    /**
     * Does nothing once the session has ended, so a late external cancel cannot report a second
     * end.
     */
    @Override
    public void cancelExternally(String reason) { if (!ended) cancel(reason); }

    // =====================================================================
    // The step machine
    // =====================================================================

    /**
     * Returns {@code true} when the caller must stop advancing because the current
     * menu became ready less than {@code guiDelayMs} ago; {@link #onTick} re-enters
     * {@link #advance} while {@code delayWaiting} is set. Once the delay has elapsed
     * the gate disarms for that menu.
     */
    private boolean delayGate() {
        // With guiDelayMs 250 and a menu ready at time T, a click step at T+100 sets delayWaiting
        // and returns true; at T+260 the gate disarms and the click proceeds. A value of 0
        // disables the gate.
        int afterMs = AnvilSettings.get().guiDelayMs;
        if (afterMs > 0 && delayArmed) {
            if (System.currentTimeMillis() - menuReadyAtMs < afterMs) { delayWaiting = true; return true; }
            // Disarming means later click steps in the same menu are not held again; only
            // AwaitMenu, or reaching the element's action list, re-arms the gate.
            delayArmed = false;
        }
        // Cleared on every pass that lets a click through, so onTick stops re-entering advance.
        delayWaiting = false;
        return false;
    }

    private static boolean stepClicks(RouteStep step) {
        // Commands, menu waits and the two assertions do not click and skip the delay. Every other
        // step kind, including writes and AwaitElementActions, waits for the gate.
        return !(step instanceof RouteStep.SendCommand) && !(step instanceof RouteStep.AwaitMenu)
                && !(step instanceof RouteStep.AssertEmptyList)
                && !(step instanceof RouteStep.AssertMenuSize);
    }

    private void advance() {
        // Runs steps synchronously; a case either completes its step with stepDone and loops to
        // the next, or returns to wait for the next event.
        while (!ended && stepIndex < route.steps().size()) {
            RouteStep step = route.steps().get(stepIndex);
            if (stepClicks(step) && delayGate()) return;
            switch (step) {
                case RouteStep.SendCommand send -> {
                    // Records the menu open before the command so that the following AwaitMenu
                    // does not accept this same container.
                    staleMenuContainerId = tracker.current().map(MenuView::containerId).orElse(-1);
                    sendCommand(send.command());
                    // Set after sending, since the server's chat reply can only arrive later,
                    // through onChat.
                    pendingRecovery = send.recovery();
                    recoveryUsed = false;
                    stepDone("sent /" + send.command());
                }
                case RouteStep.AwaitMenu await -> {
                    MenuView view = currentSyncedView();
                    // Wrong or unsynced menu: the step waits silently, and the tick watchdog
                    // decides when to give up.
                    if (view == null || !identityMatches(view, await.menuId())) return;
                    if (view.containerId() == staleMenuContainerId) return;
                    staleMenuContainerId = -1;
                    // Reaching the awaited menu ends the recovery window and the click-retry
                    // bookkeeping for the previous click.
                    pendingRecovery = null;
                    lastFixedClick = null;
                    fixedClickRetries = 0;
                    // Arm the per-menu delay countdown (consumed by delayGate).
                    menuReadyAtMs = System.currentTimeMillis();
                    delayArmed = true;
                    stepDone("in '" + view.titlePlain() + "' (" + await.menuId() + ")");
                }
                case RouteStep.ClickIn click -> {
                    MenuView view = requireMenuForAction(click.menuId());
                    if (view == null) return;
                    String name = nameAt(view, click.slot());
                    // Runs before the click: a slot whose name is on the destructive denylist
                    // fails the route with a dump instead.
                    if (data.denylist().isDestructiveName(name)) {
                        fail("refusing to click slot " + click.slot() + " ('" + name
                                + "') — destructive denylist match", true);
                        return;
                    }
                    // Recorded so that tryWatchdogClickRetry can repeat exactly this click if the
                    // next AwaitMenu never matches.
                    lastFixedClick = new FixedClick(click.menuId(), click.slot(), click.button());
                    fixedClickRetries = 0;
                    // In AUTO mode performClick has already completed the step and the loop
                    // continues; in ASSISTED mode it waits for onObservedClick.
                    if (!performClick(view, click.slot(), click.button(), ClickPurpose.FIXED)) return;
                }
                case RouteStep.SelectOptionIn select -> {
                    MenuView view = requireMenuForAction(select.menuId());
                    if (view == null) return;
                    // false means a page turn or an assisted click is pending, or the step failed;
                    // either way the loop stops here.
                    if (!attemptSelect(view, select)) return;
                }
                // Writes drive their own state machine. completeParam, or handleItemSync on
                // success, calls advance again later.
                case RouteStep.SetParam set -> { beginParam(set); return; }
                case RouteStep.SetItemParam set -> { beginItemParam(set); return; }
                case RouteStep.ClickBack back -> {
                    MenuView view = requireMenuForAction(back.menuId());
                    if (view == null) return;
                    // The back slot depends on the chest size, because the dataset's convention
                    // resolves it per menu size.
                    int backSlot = data.procedures().conventions().backSlot().resolve(view.chestSize());
                    String name = nameAt(view, backSlot);
                    // Only an item literally named "Go Back" is clicked; any other label fails the
                    // route with a dump.
                    if (!"Go Back".equals(name)) {
                        fail("expected 'Go Back' at slot " + backSlot + " (chestSize "
                                + view.chestSize() + ") but found '" + name + "' — refusing to click", true);
                        return;
                    }
                    lastFixedClick = new FixedClick(back.menuId(), backSlot, 0);
                    fixedClickRetries = 0;
                    if (!performClick(view, backSlot, 0, ClickPurpose.FIXED)) return;
                }
                case RouteStep.ClickNamed click -> {
                    MenuView view = requireMenuForAction(click.menuId());
                    if (view == null) return;
                    String name = nameAt(view, click.slot());
                    if (!click.expectedName().equals(name)) {
                        fail("expected '" + click.expectedName() + "' at slot " + click.slot()
                                + " but found '" + name + "' — layout drift, refusing to click", true);
                        return;
                    }
                    lastFixedClick = new FixedClick(click.menuId(), click.slot(), click.button());
                    fixedClickRetries = 0;
                    if (!performClick(view, click.slot(), click.button(), ClickPurpose.FIXED)) return;
                }
                case RouteStep.AssertEmptyList assertEmpty -> {
                    MenuView view = requireMenuForAction(assertEmpty.menuId());
                    if (view == null) return;
                    // With stacked imports allowed, existing actions stay in place and new ones
                    // are added after them, so the emptiness check is skipped.
                    if (AnvilSettings.get().allowStackedImports) {
                        stepDone("importing after the list's existing actions");
                    } else {
                        if (!assertListEmpty(view)) return;
                        stepDone("action list is empty");
                    }
                }
                case RouteStep.AssertMenuSize sized -> {
                    MenuView view = requireMenuForAction(sized.menuId());
                    if (view == null) return;
                    // Sizes are slot counts and nine slots make a row, so an expected 54 against
                    // an actual 27 is reported as still 3 rows after selecting 6.
                    if (view.chestSize() != sized.expectedChestSize()) {
                        fail("menu '" + sized.menuName() + "' is still "
                                + view.chestSize() / 9 + " row(s) after selecting "
                                + sized.expectedChestSize() / 9 + " — Housing did not apply the resize", true);
                        return;
                    }
                    stepDone("menu size verified (" + sized.expectedChestSize() / 9 + " rows)");
                }
                case RouteStep.AwaitElementActions element -> {
                    // Unlike the other steps, this one does not fail on an unexpected menu; it
                    // acts on whichever of the three known menus is open and otherwise keeps
                    // waiting.
                    MenuView view = tracker.current().filter(MenuView::fullySynced).orElse(null);
                    if (view == null) return;
                    Procedures.ItemPipeline ip = data.procedures().itemPipeline();
                    if (verifier.matches(view, "edit_actions")) {
                        // Phase 1 or 2 means an item was injected for placement; it is removed
                        // from the inventory once the action list opens.
                        if (elementPhase >= 1) {
                            clearInjectedItem();
                            trace.add("element item placed; actions list open");
                        } else if (element.contentSnbt() != null) {
                            trace.add("element slot " + element.elementSlot()
                                    + " already holds an item — placement skipped");
                        }
                        // Reset for the next element step, and the delay is re-armed because this
                        // menu is new to the route.
                        elementPhase = 0;
                        menuReadyAtMs = System.currentTimeMillis();
                        delayArmed = true;
                        stepDone("in the element's action list ('" + view.titlePlain() + "')");
                        // continue goes on to the next step within the same advance call.
                        continue;
                    }
                    // The item pipeline menu means the element slot was empty, so the stored item
                    // has to be placed before its actions can be edited.
                    if (verifier.matches(view, ip.menuId())) {
                        if (element.contentSnbt() == null) {
                            fail("element slot " + element.elementSlot() + " of '" + element.menuName()
                                    + "' has no item — nothing to attach actions to. Give it one: goto "
                                    + "custommenu \"" + element.menuName() + "\" " + element.elementSlot()
                                    + " <item>", true);
                            return;
                        }
                        // The item is already on its way; this only waits for the elements menu to
                        // come back.
                        if (elementPhase >= 1) return;
                        class_310 mc = class_310.method_1551();
                        // Checked only when the pipeline requires creative mode; a missing player
                        // also fails here.
                        if (ip.requiresCreative() && (mc.field_1724 == null || !mc.field_1724.method_31549().field_7477)) {
                            fail("placing the element item needs Creative mode — switch gamemode and "
                                    + "re-run; Anvil never switches it for you", false);
                            return;
                        }
                        class_1799 stack = MenuSnapshots.stackFromSnbt(element.contentSnbt(), MenuSnapshots.registries());
                        if (stack == null || stack.method_7960()) {
                            fail("could not deserialize element item '" + element.itemName() + "'", false);
                            return;
                        }
                        injectedInventoryIndex = ip.customItemInventoryIndex();
                        feedback.accept("[Anvil] placing '" + element.itemName() + "' into element slot "
                                + element.elementSlot() + "…");
                        // The stack is put into the configured inventory slot first; the window
                        // click that follows selects it in the pipeline menu.
                        mc.field_1761.method_2909(stack, injectedInventoryIndex);
                        dispatchClick(view.containerId(), ip.customItemClickWindow(), 0);
                        elementPhase = 1;
                        progressTick();
                        return;
                    }
                    // After the placement the elements menu re-opens; clicking the element slot
                    // again opens its action list, which the first branch handles.
                    if (elementPhase >= 1 && verifier.matches(view, "custommenu_elements")) {
                        clearInjectedItem();
                        trace.add("item placed; re-entering element slot " + element.elementSlot());
                        dispatchClick(view.containerId(), element.elementSlot(), 0);
                        elementPhase = 2;
                        progressTick();
                        return;
                    }
                    // Any other menu, or the elements menu before anything was placed, just waits.
                    return;
                }
            }
        }
        // Reached only when the loop ran out of steps without ending the session.
        if (!ended && stepIndex >= route.steps().size()) succeed();
    }

    private boolean assertListEmpty(MenuView view) {
        List<class_1799> stacks = view.chestStacks();
        int nextPageSlot = data.procedures().conventions().listNextPageSlot().resolve(view.chestSize());
        String nextPageName = data.procedures().conventions().listNextPageItemName();
        // A next-page item with the configured name means more actions exist beyond this page, so
        // the route fails with no dump before the page is parsed.
        if (nextPageSlot < stacks.size() && !stacks.get(nextPageSlot).method_7960()
                && stacks.get(nextPageSlot).method_7964().getString().equals(nextPageName)) {
            fail("this list has more pages — apply requires an empty function "
                    + "(clearing existing actions is destructive; do it in-game first)", false);
            return false;
        }
        int regionEnd = data.procedures().conventions().actionsRegionEnd().resolve(view.chestSize());
        List<ActionListReader.SlotEntry> entries = new ArrayList<>();
        // Capped by the stack count: a region end of 44 in a 27-slot view stops at slot 26.
        for (int slot = 0; slot <= Math.min(regionEnd, stacks.size() - 1); slot++) {
            class_1799 stack = stacks.get(slot);
            if (stack != null && !stack.method_7960()) {
                entries.add(new ActionListReader.SlotEntry(
                        slot, stack.method_7964().getString(), LoreSpans.of(stack)));
            }
        }
        // Parsing through ActionListReader means that non-action items in the region, such as
        // controls, do not count; only parsed actions make the list non-empty.
        ActionListReader.ReadResult list = new ActionListReader(data, RegistryKind.ACTIONS).read(entries);
        if (!list.actions().isEmpty()) {
            fail("this function already has " + list.actions().size()
                    + " action(s) — apply requires an empty function (clearing them is destructive; do it in-game first)", false);
            return false;
        }
        return true;
    }

    // =====================================================================
    // Parameter writes
    // =====================================================================

    private void beginParam(RouteStep.SetParam step) {
        // Writes need synthetic clicks and typed input that an assisted player cannot replay step
        // by step, so the route fails with no dump.
        if (mode == NavigationMode.ASSISTED) {
            fail("parameter writes need auto mode (/anvil mode auto)", false);
            return;
        }
        MenuView view = requireMenuForAction(step.settingsMenuId());
        if (view == null) return;
        // A null slot means the route has already failed, or the step was rejected as absent and
        // completed, which already advanced the route.
        Integer slot = paramWidgetSlot(view, step);
        if (slot == null) return;
        paramStep = step;
        settingsContainerId = view.containerId();
        paramSlot = slot;
        // The option picker's page count starts again for each write.
        optionPagesVisited = 0;

        switch (step.widget()) {
            case "string_input" -> {
                // Current value already equal: complete without clicking.
                var sv = currentValue.readRaw(LoreSpans.of(MenuVerifier.stackAt(view, slot)));
                if (sv.isPresent() && stringMatchesExpected(sv.get(), step)) {
                    completeParam("already '" + sv.get() + "'");
                    return;
                }
                inputText = step.value();
                paramState = ParamState.STRING_AWAIT_PROMPT;
                // Records the container clicked and resets the re-dispatch count; every first
                // widget click below does the same.
                toggleClickContainerId(view);
                feedback.accept("[Anvil] setting '" + step.paramId()
                        + "' — waiting for the chat prompt (up to "
                        + data.procedures().globalRules().inputTimeoutTicks() / 20 + "s)…");
                dispatchClick(view.containerId(), slot, 0);
            }
            case "toggle" -> {
                // Current value already equal: complete without clicking.
                String cur = WidgetReadback.currentValueToken(plainLore(view, slot),
                        data.procedures().readback().currentValueHeader());
                if (step.value().equals(cur)) { completeParam("already " + cur); return; }
                paramState = ParamState.TOGGLE_AWAIT_RESULT;
                toggleClickContainerId(view);
                feedback.accept("[Anvil] toggling '" + step.paramId() + "' → " + step.value() + "…");
                dispatchClick(view.containerId(), slot, 0);
            }
            case "static_option_select", "dynamic_option_select" -> {
                String cur = WidgetReadback.currentValueToken(plainLore(view, slot),
                        data.procedures().readback().currentValueHeader());
                if (step.value().equals(cur)) { completeParam("already " + cur); return; }
                paramState = ParamState.SELECT_AWAIT_SUBMENU;
                toggleClickContainerId(view);
                feedback.accept("[Anvil] selecting '" + step.value() + "' for '" + step.paramId() + "'…");
                dispatchClick(view.containerId(), slot, 0);
            }
            // beginCyclic does its own click and setup, and it sets paramState only when a click
            // is needed.
            case "static_list_select" -> beginCyclic(view, slot, step);
            case "location", "sound", "custom_time", "slot" -> {
                // Completes through completeParam when the observed value already matches, so
                // nothing below runs.
                if (paramAlreadySet(view, slot, step)) return;
                // Numeric times and numeric or placeholder slots are typed in a submenu;
                // named times and other slots go through the option scanner.
                boolean namedTime = step.widget().equals("custom_time")
                        && !step.value().matches("\\d+");
                boolean manualSlot = step.widget().equals("slot")
                        && Pattern.compile("(%.*%)|(\\d+)")
                                .matcher(step.value()).find();
                // The custom_time value "300" is typed (SUBMENU_AWAIT), a named time is picked
                // (SELECT_AWAIT_SUBMENU), and a slot value containing any digit or a %…% pair is
                // typed. Other slot values are picked; location and sound always go to
                // SUBMENU_AWAIT.
                paramState = namedTime || step.widget().equals("slot")
                        ? (manualSlot ? ParamState.SUBMENU_AWAIT : ParamState.SELECT_AWAIT_SUBMENU)
                        : ParamState.SUBMENU_AWAIT;
                toggleClickContainerId(view);
                feedback.accept("[Anvil] setting '" + step.paramId() + "' → " + step.value() + "…");
                dispatchClick(view.containerId(), slot, 0);
            }
            // An unsupported widget fails with no dump, because the menu is in the expected state.
            default -> fail("widget '" + step.widget() + "' is not writable yet", false);
        }
        // Runs after every branch that clicked, so the write gets a full input timeout.
        progressTick();
    }

    /**
     * Starts an item write: clicks the item widget; {@link #handleItemSync} then
     * either clicks the referenced slot's window or injects the stack through the
     * creative inventory and selects it. Creative mode is checked when the item
     * pipeline requires it.
     */
    private void beginItemParam(RouteStep.SetItemParam step) {
        // Same restriction as parameter writes: assisted mode cannot carry out the inventory
        // injection.
        if (mode == NavigationMode.ASSISTED) {
            fail("item writes need auto mode (/anvil mode auto)", false); return;
        }
        class_310 mc = class_310.method_1551();
        // The creative check comes before any click, so a wrong game mode fails while the settings
        // menu is unchanged.
        if (data.procedures().itemPipeline().requiresCreative()
                && (mc.field_1724 == null || !mc.field_1724.method_31549().field_7477)) {
            fail("item writes need Creative mode (the stack is injected via the creative "
                    + "inventory) — switch gamemode and re-run; Anvil never switches it for you", false);
            return;
        }
        MenuView view = requireMenuForAction(step.settingsMenuId());
        if (view == null) return;
        // Unlike a SetParam, an absent item widget fails the whole route with a dump; it is not
        // recorded as a rejection.
        Integer slot = settingsSlotFor(view, step.registryKind(), step.entryId(), step.paramId(), step.shiftParams());
        if (slot == null) return;
        if (WIDGET_ABSENT.equals(slot)) {
            fail("the item widget is not present in this menu configuration — refusing", true); return;
        }
        itemStep = step;
        // From here on onMenuSynced sends syncs to handleItemSync until itemStep is cleared.
        paramState = ParamState.ITEM_AWAIT_SELECT;
        toggleClickContainerId(view);
        feedback.accept("[Anvil] setting item '" + step.paramId() + "' → " + step.itemName() + "…");
        dispatchClick(view.containerId(), slot, 0);
        progressTick();
    }

    private void handleItemSync(MenuView view) {
        Procedures.ItemPipeline ip = data.procedures().itemPipeline();
        // First phase: the widget was clicked and either the pipeline menu or a re-opened settings
        // menu is expected.
        if (paramState == ParamState.ITEM_AWAIT_SELECT) {
            // The settings menu re-synced in place of the pipeline menu, so the widget click is
            // repeated under the same cap of three.
            if (verifier.matches(view, itemStep.settingsMenuId())) {
                redispatchWidgetClickForItem(view); return;
            }
            // Any other menu is ignored until the pipeline menu shows up.
            if (!verifier.matches(view, ip.menuId())) return;
            // A slot reference picks an existing slot rather than injecting content: with a window
            // base of 36 and slotRef 2, window 38 is clicked.
            if (itemStep.slotRef() >= 1) {
                // Click the referenced slot's window.
                int window = ip.slotRefWindowBase() + itemStep.slotRef();
                String name = MenuVerifier.nameAt(view, window);
                trace.add("slot_" + itemStep.slotRef() + " → window " + window + " ('" + name + "')");
                paramState = ParamState.ITEM_AWAIT_SETTINGS;
                dispatchClick(view.containerId(), window, 0);
                progressTick();
                return;
            }
            // Deserialize the SNBT, inject it via the creative inventory and select it.
            class_1799 stack = MenuSnapshots.stackFromSnbt(itemStep.contentSnbt(), MenuSnapshots.registries());
            if (stack == null || stack.method_7960()) {
                fail("could not deserialize item '" + itemStep.itemName() + "' from its sidecar SNBT", false);
                return;
            }
            // The slot is remembered so that clearInjectedItem, and the failure diagnostic in
            // fail, know which slot to empty.
            injectedInventoryIndex = ip.customItemInventoryIndex();
            feedback.accept("[Anvil] injecting '" + itemStep.itemName() + "' → inventory slot "
                    + injectedInventoryIndex + " (creative)…");
            class_310.method_1551().field_1761.method_2909(stack, injectedInventoryIndex);
            feedback.accept("[Anvil] selecting the injected item (window " + ip.customItemClickWindow() + ")…");
            paramState = ParamState.ITEM_AWAIT_SETTINGS;
            dispatchClick(view.containerId(), ip.customItemClickWindow(), 0);
            progressTick();
            return;
        }
        // Second phase: the pipeline choice was made and the settings menu has re-opened.
        if (paramState == ParamState.ITEM_AWAIT_SETTINGS
                && verifier.matches(view, itemStep.settingsMenuId())) {
            // The injected stack is removed as soon as the settings menu is back, whatever the
            // readback shows.
            clearInjectedItem();
            Integer slot = settingsSlotFor(view, itemStep.registryKind(), itemStep.entryId(),
                    itemStep.paramId(), itemStep.shiftParams());
            // Slot lookup failures end the route inside settingsSlotFor; a vanished widget fails
            // here with a dump.
            if (slot == null) return;
            if (WIDGET_ABSENT.equals(slot)) {
                fail("the item widget vanished from the settings menu — refusing", true); return;
            }
            // The widget's readback is only logged, not compared.
            String cv = WidgetReadback.currentValueToken(plainLore(view, slot),
                    data.procedures().readback().currentValueHeader());
            RouteStep.SetItemParam done = itemStep;
            // The write state is cleared before stepDone and advance, so the next sync reaches
            // advance instead of this handler.
            itemStep = null;
            paramState = null;
            injectedInventoryIndex = -1;
            stepDone("set item '" + done.paramId() + "' = '" + done.itemName()
                    + "' (widget shows '" + cv + "' — content verified by the roundtrip gate)");
            advance();
        }
    }

    /** The settings menu re-opened in a new container: re-click the item widget (at most three times). */
    private void redispatchWidgetClickForItem(MenuView view) {
        // A sync of the container already clicked is not re-clicked; after three re-dispatches
        // further syncs are ignored until the timeout.
        if (view.containerId() == paramClickContainerId || paramRedispatches >= 3) return;
        Integer slot = settingsSlotFor(view, itemStep.registryKind(), itemStep.entryId(),
                itemStep.paramId(), itemStep.shiftParams());
        // Returns silently if the widget is absent or the lookup failed; the timeout or the
        // failure already reported handles it.
        if (slot == null || WIDGET_ABSENT.equals(slot)) return;
        paramRedispatches++;
        paramClickContainerId = view.containerId();
        dispatchClick(view.containerId(), slot, 0);
        progressTick();
    }

    /** Empty the inventory slot the injection used. */
    private void clearInjectedItem() {
        // Clears by placing the empty stack in the same slot; a -1 index means nothing was
        // injected. The index itself is reset by the callers.
        if (injectedInventoryIndex >= 0) {
            class_310.method_1551().field_1761.method_2909(class_1799.field_8037, injectedInventoryIndex);
        }
    }

    /** The settings menu re-opened in a new container: re-click the widget (at most three times). */
    private void redispatchWidgetClick(MenuView view) {
        // Same cap and same-container rule as the item version, for a SetParam widget.
        if (view.containerId() == paramClickContainerId || paramRedispatches >= 3) return;
        // If the widget vanished, paramWidgetSlot has already rejected and completed the step, so
        // this just returns.
        Integer slot = paramWidgetSlot(view, paramStep);
        if (slot == null) return;
        paramRedispatches++;
        paramClickContainerId = view.containerId();
        // paramSlot follows the widget, so onMenuUpdated watches the slot that was actually
        // clicked.
        paramSlot = slot;
        dispatchClick(view.containerId(), slot, 0);
        progressTick();
    }

    /** Records the container the widget click went to and resets the re-dispatch count. */
    private void toggleClickContainerId(MenuView view) {
        // Called before each write's first widget click and on each new anvil, so every write
        // starts with a fresh re-dispatch budget.
        paramClickContainerId = view.containerId();
        paramRedispatches = 0;
    }

    private void beginCyclic(MenuView view, int slot, RouteStep.SetParam step) {
        List<String> options = step.options();
        // The target is the option's index in the step's list; the current index is found by the
        // selection marker in the widget's lore.
        int target = WidgetReadback.optionIndex(options, step.value());
        int current = WidgetReadback.markedIndex(plainLore(view, slot), options,
                data.procedures().readback().selectionMarker());
        // A target not in the list is a script error and fails with no dump; an unreadable marker
        // fails with a dump.
        if (target < 0) { fail("cyclic option '" + step.value() + "' not in " + options, false); return; }
        if (current < 0) {
            fail("could not read the cyclic selection (\u27a0) for '" + step.paramId() + "'", true);
            return;
        }
        if (current == target) { completeParam("already " + step.value()); return; }
        cyclicTarget = target;
        cyclicLastIndex = current;
        // CyclicWriter picks the mouse button for the first click from the option count and the
        // two indices.
        cyclicButton = CyclicWriter.preferredButton(options.size(), current, target);
        // The budget allows a full cycle twice plus two clicks, so 4 options give 10 clicks before
        // the write fails.
        cyclicBudget = options.size() * 2 + 2;
        paramState = ParamState.CYCLIC;
        feedback.accept("[Anvil] cycling '" + step.paramId() + "' → " + step.value() + "…");
        dispatchClick(view.containerId(), slot, cyclicButton);
    }

    private void handleParamSync(MenuView view) {
        // Dispatches a full menu sync on the write's phase. A phase not named below ignores full
        // syncs.
        switch (paramState) {
            case STRING_AWAIT_PROMPT -> {
                // The settings menu re-opened before the prompt: re-click the widget.
                if (paramStep.widget().equals("string_input")
                        && verifier.matches(view, paramStep.settingsMenuId())) {
                    redispatchWidgetClick(view);
                } else if ("minecraft:anvil".equals(view.menuTypeId())) {
                    // An anvil opened for the input: drive it.
                    anvilInputResends = 0;
                    beginAnvilInput(view);
                }
            }
            case STRING_AWAIT_READBACK -> {
                // The settings container may be new after the input, so it is recorded before the
                // readback is checked.
                if (verifier.matches(view, paramStep.settingsMenuId())) {
                    settingsContainerId = view.containerId();
                    verifyParamAndContinue(view);
                }
            }
            case SELECT_AWAIT_SUBMENU -> {
                // Any menu other than the settings menu is taken to be the option picker and
                // scanned.
                if (verifier.matches(view, paramStep.settingsMenuId())) { redispatchWidgetClick(view); return; }
                scanOptionSubmenu(view);
            }
            case SELECT_AWAIT_SETTINGS -> {
                // The picker closed back into the settings menu, whether by choosing, backing out
                // or abandoning; verifyParamAndContinue decides which.
                if (verifier.matches(view, paramStep.settingsMenuId())) {
                    settingsContainerId = view.containerId();
                    verifyParamAndContinue(view);
                }
            }
            case TOGGLE_AWAIT_RESULT -> {
                if (!verifier.matches(view, paramStep.settingsMenuId())) return;
                settingsContainerId = view.containerId();
                // Re-read on every full sync, since the widget may have moved in a rebuilt layout.
                Integer slot = paramWidgetSlot(view, paramStep);
                if (slot == null) return;
                paramSlot = slot;
                String cv = WidgetReadback.currentValueToken(plainLore(view, slot),
                        data.procedures().readback().currentValueHeader());
                // Not yet flipped: a new container is clicked again, up to three times; otherwise
                // the write waits for a slot update or the timeout.
                if (paramStep.value().equals(cv)) {
                    verifyParamAndContinue(view);
                } else if (view.containerId() != paramClickContainerId && paramRedispatches < 3) {
                    paramRedispatches++;
                    paramClickContainerId = view.containerId();
                    dispatchClick(view.containerId(), slot, 0);
                    progressTick();
                }
            }
            case CYCLIC -> {
                if (!verifier.matches(view, paramStep.settingsMenuId())) return;
                settingsContainerId = view.containerId();
                // true: a full sync whose index has not changed counts as stuck, and the other
                // button is tried.
                reevaluateCyclic(view, true);
            }
            case SUBMENU_AWAIT -> {
                // A re-opened settings menu means the submenu has not appeared yet, so the widget
                // is clicked again under the cap.
                if (verifier.matches(view, paramStep.settingsMenuId())) { redispatchWidgetClick(view); return; }
                performSubmenuRecipe(view);
            }
            case ANVIL_AWAIT_OUTPUT -> {
                // Non-anvil menus are ignored while the rename is pending.
                if ("minecraft:anvil".equals(view.menuTypeId())) {
                    // A re-created anvil (new container id) lost our rename — re-drive
                    // the new one under the resend budget instead of committing.
                    if (view.containerId() != anvilInputContainerId) {
                        resendAnvilInput(view, "the anvil was replaced (container "
                                + anvilInputContainerId + " → " + view.containerId() + ")");
                    } else {
                        // The same anvil re-synced: its output may now be present.
                        tryClickAnvilOutput(view);
                    }
                }
            }
            default -> { }
        }
    }

    /**
     * Watchdog: the rename produced no output echo; re-send it while the resend
     * budget lasts (three attempts in total).
     */
    private boolean tryWatchdogAnvilResend() {
        // Two resends plus the first send make three attempts; after that the watchdog no longer
        // resends and onTick falls through to the other checks.
        if (paramState != ParamState.ANVIL_AWAIT_OUTPUT || anvilInputResends >= 2) return false;
        MenuView open = currentSyncedView();
        if (open == null || !"minecraft:anvil".equals(open.menuTypeId())) return false;
        resendAnvilInput(open, "no output echo after the wait");
        // resendAnvilInput can fail the route; !ended keeps onTick from resetting the counter
        // after a failure.
        return !ended;
    }

    private void resendAnvilInput(MenuView anvil, String cause) {
        // The third resend fails with a dump instead of looping.
        if (anvilInputResends >= 2) {
            fail("the anvil kept resetting before the rename landed (" + cause + ")", true);
            return;
        }
        anvilInputResends++;
        feedback.accept("[Anvil] anvil input did not land (" + cause + ") — re-sending (attempt "
                + (anvilInputResends + 1) + "/3)…");
        // Reverting to STRING_AWAIT_PROMPT makes the resend follow the same path as the first send
        // in beginAnvilInput.
        paramState = ParamState.STRING_AWAIT_PROMPT;
        beginAnvilInput(anvil);
    }

    /**
     * Anvil text-input driver. Sets the anvil's name field with its responder
     * disarmed, sends the rename packet, and clicks the output now if it is
     * already present; otherwise the slot-2 update or the 2s watchdog continues.
     */
    private void beginAnvilInput(MenuView view) {
        // Null or empty text is refused before any rename is sent.
        if (inputText == null || inputText.isEmpty()) {
            // Never send a blank rename.
            fail("anvil input cannot carry an empty value (chat mode uses the \"\" "
                    + "convention) — switch Text Input Type to Chat for this write", false);
            return;
        }
        // The anvil's input already carries the wanted name: close it instead of renaming.
        class_1799 preloaded = MenuVerifier.stackAt(view, 0);
        // The input slot is checked with the same component test as the output; when its name
        // already equals the text, the screen is closed and the write completes without a rename.
        if (preloaded != null && !preloaded.method_7960()
                && preloaded.method_57826(class_9334.field_49631)
                && preloaded.method_7964().getString().equals(inputText)) {
            feedback.accept("[Anvil] '" + paramStep.paramId() + "' already reads '" + inputText
                    + "' — leaving the anvil without renaming");
            class_310.method_1551().field_1724.method_7346();
            completeParam("already '" + inputText + "' (anvil preload matched; closed without renaming)");
            return;
        }
        // Texts over 50 characters fail with no dump before the anvil is touched.
        if (inputText.length() > 50) {
            fail("anvil input caps at 50 characters (value has " + inputText.length()
                    + ") — switch Text Input Type to Chat for this write", false);
            return;
        }
        // State and container are recorded before the screen check, so a replaced anvil can be
        // detected later.
        paramState = ParamState.ANVIL_AWAIT_OUTPUT;
        anvilInputContainerId = view.containerId();
        toggleClickContainerId(view);
        // Disarm the responder before setting the text, so the setter sends nothing.
        class_310 mc = class_310.method_1551();
        // Needs the AnvilScreenAccessor mixin on the open screen; any other screen fails with a
        // dump.
        if (!(mc.field_1755 instanceof AnvilScreenAccessor acc)) {
            fail("anvil screen expected but the open screen is "
                    + (mc.field_1755 == null ? "null" : mc.field_1755.getClass().getSimpleName())
                    + " — cannot disarm the rename field", true);
            return;
        }
        class_342 nameField = acc.anvil$getNameField();
        // The responder is set to null and then the text is set, so only the explicit packet below
        // carries the name.
        nameField.method_1863(null);
        nameField.method_1852(inputText);
        trace.add("anvil name responder disarmed on "
                + mc.field_1755.getClass().getSimpleName());
        feedback.accept("[Anvil] anvil input — renaming to '" + inputText + "'…");
        // The rename is sent as its own packet, carrying inputText.
        mc.method_1562().method_52787(new class_2855(inputText));
        progressTick();
        // Click now if the output is already in the menu state.
        tryClickAnvilOutput(view);
    }

    private void tryClickAnvilOutput(MenuView view) {
        // No output yet, or an output without the checked component: keep waiting.
        class_1799 output = MenuVerifier.stackAt(view, 2);
        if (output == null || output.method_7960()
                || !output.method_57826(class_9334.field_49631)) return;
        String name = output.method_7964().getString();
        // The server may filter the rename; never commit an output that differs from what was sent.
        if (!name.equals(inputText)) {
            fail("anvil output shows '" + name + "' but '" + inputText
                    + "' was sent — the server filtered the value; refusing to commit", true);
            return;
        }
        // STRING_AWAIT_READBACK is set before the click, so the settings menu that opens next is
        // verified against inputText.
        paramState = ParamState.STRING_AWAIT_READBACK;
        feedback.accept("[Anvil] committing the anvil output…");
        dispatchClick(view.containerId(), 2, 0);
        progressTick();
    }

    private boolean isInputPrompt(String line) {
        // Either prompt pattern must match the whole stripped line; the "wish to set" test is a
        // case-insensitive substring check.
        return promptPattern.matcher(line).matches()
                || (coordsPromptPattern != null && coordsPromptPattern.matcher(line).matches())
                // Broad fallback for "wish to set" prompts.
                || line.toLowerCase(Locale.ROOT).contains("wish to set");
    }

    private void scanOptionSubmenu(MenuView view) {
        List<class_1799> stacks = view.chestStacks();
        // Names must equal the wanted value exactly; the first matching slot is used.
        for (int slot = 0; slot < stacks.size(); slot++) {
            class_1799 stack = stacks.get(slot);
            if (stack == null || stack.method_7960()) continue;
            if (!stack.method_7964().getString().equals(paramStep.value())) continue;
            // Already selected: back out, the value is already what we want.
            boolean already = plainLore(view, slot).stream().anyMatch(
                    l -> l.strip().equals(data.procedures().readback().alreadySelectedLore()));
            // Both branches return to the settings menu, where SELECT_AWAIT_SETTINGS runs the
            // readback.
            paramState = ParamState.SELECT_AWAIT_SETTINGS;
            if (already) {
                int back = data.procedures().conventions().backSlot().resolve(view.chestSize());
                feedback.accept("[Anvil] '" + paramStep.value() + "' already selected — backing out");
                dispatchClick(view.containerId(), back, 0);
            } else {
                dispatchClick(view.containerId(), slot, 0);
            }
            progressTick();
            return;
        }
        int arrowSlot = data.procedures().navigation().selectOptionPaginationSlot();
        class_1799 arrow = arrowSlot < stacks.size() ? stacks.get(arrowSlot) : class_1799.field_8037;
        // The page arrow is recognised by its item registry id at the configured slot, not by its
        // name.
        boolean isArrow = arrow != null && !arrow.method_7960()
                && class_7923.field_41178
                        .method_10221(arrow.method_7909()).toString().equals(data.procedures().navigation().selectOptionPaginationItemId());
        // Because || short-circuits, the counter only grows when an arrow exists, so the 51st page
        // turn abandons the write.
        if (!isArrow || ++optionPagesVisited > MAX_OPTION_PAGES) {
            // Option not found: skip this parameter only and back out of the picker.
            paramAbandonReason = "option '" + paramStep.value()
                    + "' does not exist in the '" + paramStep.paramId() + "' picker";
            feedback.accept("[Anvil] ⚠ " + paramAbandonReason + " — skipping this value");
            int back = data.procedures().conventions().backSlot().resolve(view.chestSize());
            String backName = MenuVerifier.nameAt(view, back);
            // Backing out needs a "Go Back" label at the back slot; anything else fails the route
            // with a dump.
            if (!"Go Back".equals(backName)) {
                fail("cannot back out of the picker: expected 'Go Back' at slot " + back
                        + " but found '" + backName + "'", true);
                return;
            }
            paramState = ParamState.SELECT_AWAIT_SETTINGS;
            dispatchClick(view.containerId(), back, 0);
            progressTick();
            return;
        }
        dispatchClick(view.containerId(), arrowSlot, 0);
        progressTick();
    }

    private void reevaluateCyclic(MenuView view, boolean allowStuckRecovery) {
        // Re-resolved on each evaluation, because the widget may have moved after a re-sync.
        Integer slot = paramWidgetSlot(view, paramStep);
        if (slot == null) return;
        paramSlot = slot;
        int current = WidgetReadback.markedIndex(plainLore(view, slot), paramStep.options(),
                data.procedures().readback().selectionMarker());
        // An unreadable marker fails only on a full sync; a partial slot update just waits.
        if (current < 0) {
            if (allowStuckRecovery) fail("could not read the cyclic selection (\u27a0) for '"
                    + paramStep.paramId() + "'", true);
            return;
        }
        // Reaching the target hands off to the shared verification, which then completes the step.
        if (current == cyclicTarget) { verifyParamAndContinue(view); return; }
        if (current == cyclicLastIndex) {
            if (!allowStuckRecovery) return; // slot update without a change; keep waiting
            // The index did not move after a full sync, so the other button (0 or 1) is tried.
            cyclicButton = cyclicButton == 0 ? 1 : 0; // unchanged after a full sync — try the other button
        } else {
            cyclicLastIndex = current;
            // The index moved, so the button is chosen again from the new position.
            cyclicButton = CyclicWriter.preferredButton(paramStep.options().size(), current, cyclicTarget);
        }
        // Every click spends one unit of budget; when it runs out, the write fails with a dump.
        if (--cyclicBudget <= 0) {
            fail("cyclic '" + paramStep.paramId() + "' did not reach '" + paramStep.value()
                    + "' within the click budget", true);
            return;
        }
        dispatchClick(view.containerId(), slot, cyclicButton);
        progressTick();
    }

    private void performSubmenuRecipe(MenuView view) {
        // The recipe is looked up by widget type and cast to the recipe form each branch expects.
        WidgetWrite recipe = data.procedures().widgetWrites().get(Widget.fromJson(paramStep.widget()));
        switch (paramStep.widget()) {
            case "location" -> {
                // The stored location either carries coordinates to type or a key naming one of
                // the submenu's fixed options.
                LocationTokens.Parsed loc = LocationTokens.parseStored(paramStep.value());
                var submenu = (WidgetWrite.SubmenuFixed) recipe;
                // With coordinates, the labelled custom slot is clicked and the coordinates become
                // the text for the next prompt or anvil.
                if (loc.coords() != null) {
                    String name = MenuVerifier.nameAt(view, submenu.customSlot());
                    if (!submenu.customLabel().equals(name)) {
                        fail("expected '" + submenu.customLabel() + "' at submenu slot "
                                + submenu.customSlot() + " but found '" + name + "' — refusing to click", true);
                        return;
                    }
                    inputText = loc.coords();
                    paramState = ParamState.STRING_AWAIT_PROMPT;
                    dispatchClick(view.containerId(), submenu.customSlot(), 0);
                } else {
                    // Without coordinates, the key must map to a submenu slot; an unknown key
                    // fails with a dump.
                    Integer optSlot = submenu.options().get(loc.key());
                    if (optSlot == null) {
                        fail("no submenu slot for location '" + loc.key() + "'", true);
                        return;
                    }
                    trace.add("location submenu: clicking slot " + optSlot + " ('"
                            + MenuVerifier.nameAt(view, optSlot) + "')");
                    // A fixed option returns straight to the settings menu, so the readback phase
                    // follows directly.
                    paramState = ParamState.SELECT_AWAIT_SETTINGS;
                    dispatchClick(view.containerId(), optSlot, 0);
                }
            }
            case "sound", "custom_time" -> {
                // Sound and time submenus have one labelled slot that opens text input for the
                // full value.
                var click = (WidgetWrite.ClickSlotThenText) recipe;
                String name = MenuVerifier.nameAt(view, click.slot());
                if (!click.slotLabel().equals(name)) {
                    fail("expected '" + click.slotLabel() + "' at submenu slot " + click.slot()
                            + " but found '" + name + "' — refusing to click", true);
                    return;
                }
                inputText = paramStep.value();
                paramState = ParamState.STRING_AWAIT_PROMPT;
                dispatchClick(view.containerId(), click.slot(), 0);
            }
            case "slot" -> {
                // Only the manual-entry slot is used here; option-style slot values go through
                // scanOptionSubmenu.
                var manual = (WidgetWrite.ManualOrSelect) recipe;
                String name = MenuVerifier.nameAt(view, manual.manualSlot());
                if (!manual.manualSlotLabel().equals(name)) {
                    fail("expected '" + manual.manualSlotLabel() + "' at submenu slot "
                            + manual.manualSlot() + " but found '" + name + "' — refusing to click", true);
                    return;
                }
                inputText = paramStep.value();
                paramState = ParamState.STRING_AWAIT_PROMPT;
                dispatchClick(view.containerId(), manual.manualSlot(), 0);
            }
            default -> fail("no submenu recipe for widget '" + paramStep.widget() + "'", true);
        }
        // Also runs after a failure inside the switch, where it has no effect because the session
        // has ended.
        progressTick();
    }

    // =====================================================================
    // Verification
    // =====================================================================

    /** The raw readback must equal the sent value after legacy-color normalization. */
    private boolean stringMatchesExpected(String raw, RouteStep.SetParam step) {
        // The sent value is normalized with the readback's base color before comparing, so a value
        // without color codes matches its colored display.
        String base = data.procedures().readback().currentValueBaseColor();
        String normalized = LegacyText.normalize(step.value(), base);
        // Falls back to a numeric match: a sent "1000" matches a stored "1,000", while "abc" never
        // reaches the comma-insensitive comparison.
        return raw.equals(normalized) || numericSeparatorMatch(raw, normalized);
    }

    /** Numeric comparison tolerating thousands separators. */
    private static boolean numericSeparatorMatch(String stored, String sentNormalized) {
        // The sent value must be a plain decimal number once commas are removed, such as "-12.5";
        // only then are the two compared without commas.
        String sent = stripCommas(sentNormalized);
        return sent.matches("-?\\d+(\\.\\d+)?") && stripCommas(stored).equals(sent);
    }

    private static String stripCommas(String s) { return s.replace(",", ""); }

    private boolean paramAlreadySet(MenuView view, int slot, RouteStep.SetParam step) {
        // observedValue may be null when the readback is missing; that never counts as already
        // set.
        String current = observedValue(view, slot, step);
        if (current != null && matchesExpected(current, step)) {
            completeParam("already " + current);
            return true;
        }
        return false;
    }

    private void verifyParamAndContinue(MenuView view) {
        // The step is captured up front because rejectParam and completeParam clear paramStep.
        RouteStep.SetParam step = paramStep;
        // An abandoned option picker is reported as a rejection, so the rest of the route still
        // runs.
        if (paramAbandonReason != null) {
            String reason = paramAbandonReason;
            paramAbandonReason = null;
            rejectParam(step, reason);
            return;
        }
        // A vanished widget has already been rejected and completed inside paramWidgetSlot.
        Integer slot = paramWidgetSlot(view, step);
        if (slot == null) return;
        if (step.widget().equals("string_input")) {
            Optional<String> raw = currentValue.readRaw(
                    LoreSpans.of(MenuVerifier.stackAt(view, slot)));
            // A string write with no current-value block cannot be checked, so the route fails
            // with a dump instead of guessing.
            if (raw.isEmpty()) {
                fail("no 'Current Value:' block to verify the write on slot " + slot, true);
                return;
            }
            if (!stringMatchesExpected(raw.get(), step)) {
                // Housing rejected the value: record it and continue.
                rejectParam(step, "set '" + step.value() + "' but Housing kept '" + raw.get() + "'");
                return;
            }
            completeParam("set '" + step.paramId() + "' = '" + step.value() + "'");
            return;
        }
        // Named times and placeholder slots have an uncalibrated menu display: a
        // write that cannot be verified completes with a note instead of a rejection.
        if (step.widget().equals("custom_time") && !step.value().matches("\\d+")
                && !matchesExpected(observedValue(view, slot, step), step)) {
            String shown = observedValue(view, slot, step);
            completeParam("set '" + step.paramId() + "' = '" + step.value()
                    + "' (menu shows '" + shown + "' — named-time display not calibrated; check in-game)");
            return;
        }
        // The regex needs two percent signs; observedValue is checked for null first, because the
        // slot comparison calls equals on the observed value.
        if (step.widget().equals("slot") && step.value().matches(".*%.*%.*")
                && (observedValue(view, slot, step) == null
                        || !matchesExpected(observedValue(view, slot, step), step))) {
            String shown = observedValue(view, slot, step);
            completeParam("set '" + step.paramId() + "' = '" + step.value()
                    + "' (menu shows '" + shown + "' — placeholder display not calibrated; check in-game)");
            return;
        }
        // A location without an expected export token cannot be verified; it never blocks.
        if (step.widget().equals("location")
                && LocationTokens.parseStored(step.value()).expectedExportToken() == null) {
            String shown = observedValue(view, slot, step);
            completeParam("set '" + step.paramId() + "' = current_location (menu shows '" + shown
                    + "' — not verifiable against the export table; check in-game)");
            return;
        }
        // Every remaining case compares the observed value with matchesExpected.
        String observed = observedValue(view, slot, step);
        if (observed != null && matchesExpected(observed, step)) {
            completeParam("set '" + step.paramId() + "' = '" + step.value() + "'");
            return;
        }
        // Observed value differs: record it, keep Housing's value, continue.
        rejectParam(step, "set '" + step.value() + "' but Housing kept '" + observed + "'");
    }

    private void rejectParam(RouteStep.SetParam step, String reason) {
        // The issue names the parameter and the entry, and is repeated in the final summary by
        // succeed.
        String issue = "'" + step.paramId() + "' on " + step.entryId() + ": " + reason;
        valueIssues.add(issue);
        feedback.accept("[Anvil] ⚠ " + issue + " — continuing");
        // Completing, rather than failing, keeps the route going with the server's own value in
        // place.
        completeParam("REJECTED " + issue);
    }

    private String observedValue(MenuView view, int slot, RouteStep.SetParam step) {
        // Cyclic lists are read by the selection marker and mapped back to the option name; null
        // when no option is marked.
        if (step.widget().equals("static_list_select")) {
            int index = WidgetReadback.markedIndex(plainLore(view, slot), step.options(),
                    data.procedures().readback().selectionMarker());
            // A marked index becomes its option text, so the comparison below is by name.
            return index < 0 ? null : step.options().get(index);
        }
        // Location compares against the raw current-value readback.
        if (step.widget().equals("location")) {
            return currentValue.readRaw(
                    LoreSpans.of(MenuVerifier.stackAt(view, slot))).orElse(null);
        }
        // Other widgets read the token under the current-value header of the plain lore.
        return WidgetReadback.currentValueToken(plainLore(view, slot),
                data.procedures().readback().currentValueHeader());
    }

    private boolean matchesExpected(String observed, RouteStep.SetParam step) {
        return switch (step.widget()) {
            // The stored form maps to the token the export reports for the menu display.
            case "location" -> {
                // Both sides are reduced to export tokens: the stored form's expected token
                // against the token derived from the displayed text.
                String expected = LocationTokens.parseStored(step.value()).expectedExportToken();
                yield expected != null && expected.equals(LocationTokens.fromDisplay(observed,
                        data.procedures().readback()));
            }
            case "sound" -> {
                String expectedDisplay = data.sounds().displayFor(step.value());
                // A sound matches either its dataset display name or the raw stored id.
                yield observed.equals(expectedDisplay) || observed.equals(step.value());
            }
            // A numeric time compares through numericDisplayMatches; a named time needs an exact
            // equal.
            case "custom_time" -> step.value().matches("\\d+")
                    // Numeric times compare by their displayed number.
                    ? WidgetReadback.numericDisplayMatches(observed, step.value())
                    : step.value().equals(observed);
            // Numeric slots compare against their display name or the raw number.
            case "slot" -> step.value().strip().matches("-?\\d+")
                    ? (observed.equals(SlotNames.displayFor(
                            Integer.parseInt(step.value().strip()))) || observed.equals(step.value().strip()))
                    : observed.equals(step.value());
            // Every other widget needs exact equality with the stored value.
            default -> step.value().equals(observed);
        };
    }

    private void completeParam(String traceNote) {
        // Clears the write so onMenuSynced and onMenuUpdated go back to plain advancing before
        // advance runs.
        paramStep = null;
        paramState = null;
        settingsContainerId = -1;
        paramSlot = -1;
        // "(verified)" is appended in every case, including the "REJECTED" notes that rejectParam
        // passes in.
        stepDone(traceNote + " (verified)");
        // Continues the route from the next step inside the same event.
        advance();
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    /** Plain-text lore lines of a menu slot. */
    private static List<String> plainLore(MenuView view, int slot) {
        // Each lore span is reduced to plain text, so the readback comparisons ignore legacy color
        // codes.
        return LoreSpans.of(MenuVerifier.stackAt(view, slot)).stream()
                .map(LegacyText::plain).toList();
    }

    /** Sentinel: the widget is not present in this menu configuration. */
    private static final Integer WIDGET_ABSENT = -1;

    private Integer paramWidgetSlot(MenuView view, RouteStep.SetParam step) {
        // Absent widgets are rejected rather than failed, since another value in the same entry
        // may have removed the widget from the layout.
        Integer slot = paramWidgetSlotOrAbsent(view, step);
        if (WIDGET_ABSENT.equals(slot)) {
            rejectParam(step, "the '" + SettingsSlots.expectedItemName(step.paramId())
                    + "' widget is not present in this menu configuration "
                    + "(another value removed it)");
            // null tells the caller to stop: the step has already been completed and the route
            // advanced.
            return null;
        }
        return slot;
    }

    /**
     * The widget's absolute slot, {@code null} on a fail-closed mismatch, or
     * {@link #WIDGET_ABSENT} when the widget is not in this configuration. The
     * condition invert widget comes from the dataset's invert-slot rule.
     */
    private Integer paramWidgetSlotOrAbsent(MenuView view, RouteStep.SetParam step) {
        // The inverted flag of a condition uses the dataset's invert-slot rule instead of the
        // computed widget slot.
        if ("conditions".equals(step.registryKind()) && "inverted".equals(step.paramId())) {
            // The first slot-shift rule with an invert slot is used.
            SlotShift invert = data.procedures().slotShifts().stream()
                    .filter(r -> r.invertSlot() != null).findFirst().orElse(null);
            if (invert == null) { fail("no invert-slot rule in the dataset", false); return null; }
            String name = MenuVerifier.nameAt(view, invert.invertSlot());
            // The invert item's name must be at that slot; any mismatch fails with a dump instead
            // of writing.
            if (!invert.invertItemName().equals(name)) {
                fail("expected '" + invert.invertItemName() + "' at settings slot "
                        + invert.invertSlot() + " but found '" + name + "' — layout drift, refusing to write", true);
                return null;
            }
            return invert.invertSlot();
        }
        return settingsSlotFor(view, step.registryKind(), step.entryId(), step.paramId(), step.shiftParams());
    }

    /**
     * The widget's slot in the open settings menu. When the expected item name is
     * not at the computed slot, the menu is scanned by name; {@link #WIDGET_ABSENT}
     * if it is nowhere, {@code null} after a failure.
     */
    private Integer settingsSlotFor(MenuView view, String kindJson, String entryId,
                                    String paramId, Map<String, Object> shiftParams) {
        // Any registry kind other than "conditions" is looked up among actions.
        ActionRegistry registry = "conditions".equals(kindJson) ? data.conditions() : data.actions();
        RegistryKind kind = "conditions".equals(kindJson) ? RegistryKind.CONDITIONS : RegistryKind.ACTIONS;
        ActionDefinition definition = registry.require(entryId);
        int slot;
        // Errors from the slot computation become a route failure with a dump, and null is
        // returned.
        try {
            slot = settingsSlots.slotFor(kind, definition, paramId, shiftParams);
        } catch (RuntimeException e) {
            fail(e.getMessage(), true);
            return null;
        }
        String expected = SettingsSlots.expectedItemName(paramId);
        String actual = MenuVerifier.nameAt(view, slot);
        // When the computed slot holds another item, the whole chest is scanned by name; a widget
        // expected at 13 but found at 14 returns 14 and is noted in the trace.
        if (!expected.equals(actual)) {
            for (int s = 0; s < view.chestSize(); s++) {
                if (expected.equals(MenuVerifier.nameAt(view, s))) {
                    trace.add("widget '" + expected + "' relocated " + slot + "→" + s
                            + " (dynamic layout)");
                    return s;
                }
            }
            // Not found anywhere: callers choose whether that means a rejection or a failure.
            return WIDGET_ABSENT;
        }
        return slot;
    }

    /**
     * Click — synthetically (auto) or by arming the highlight (assisted). Returns
     * {@code true} when the caller may continue immediately (auto, non-page click).
     * Every click is registered with the {@link ClickGuard}.
     */
    private boolean performClick(MenuView view, int slot, int button, ClickPurpose purpose) {
        // AUTO clicks at once. A page click only resets the timer and returns false, so the step
        // is kept for the next page.
        if (mode == NavigationMode.AUTO) {
            dispatchClick(view.containerId(), slot, button);
            if (purpose == ClickPurpose.PAGE) {
                progressTick();
                return false;
            }
            // The step completes here in AUTO mode, so the advance loop continues to the next
            // step.
            stepDone("clicked slot " + slot);
            return true;
        }
        // ASSISTED mode records the awaited click, highlights the slot and waits for
        // onObservedClick.
        pendingClick = new PendingClick(view.containerId(), slot, purpose);
        SlotHighlight.set(view.containerId(), slot);
        // Sticky here, unlike the once-only registration in dispatchClick, so the expectation
        // stays until onObservedClick clears it.
        ClickGuard.expectSticky(view.containerId(), slot);
        feedback.accept("[Anvil] assisted: click the highlighted slot (" + slot + ")");
        progressTick();
        return false;
    }

    /** Find the option by name, or advance one page and report "not yet". */
    private boolean attemptSelect(MenuView view, RouteStep.SelectOptionIn step) {
        List<class_1799> stacks = view.chestStacks();
        // The option is matched by exact item name on the current page.
        for (int slot = 0; slot < stacks.size(); slot++) {
            class_1799 stack = stacks.get(slot);
            if (stack != null && !stack.method_7960()
                    && stack.method_7964().getString().equals(step.optionName())) {
                return performClick(view, slot, 0, ClickPurpose.OPTION);
            }
        }
        int arrowSlot = data.procedures().navigation().selectOptionPaginationSlot();
        class_1799 arrow = arrowSlot < stacks.size() ? stacks.get(arrowSlot) : class_1799.field_8037;
        // A page arrow counts only with the configured item id at the configured slot.
        boolean isArrow = arrow != null && !arrow.method_7960()
                && class_7923.field_41178
                        .method_10221(arrow.method_7909()).toString().equals(data.procedures().navigation().selectOptionPaginationItemId());
        if (!isArrow) {
            fail("option '" + step.optionName() + "' not found in '" + view.titlePlain()
                    + "' (no further pages)", true);
            return false;
        }
        // The page counter increments only when an arrow is present; the 51st page turn fails.
        if (++pagesVisited > MAX_OPTION_PAGES) {
            fail("'" + step.optionName() + "' not found after " + MAX_OPTION_PAGES + " pages", true);
            return false;
        }
        // In ASSISTED mode the player makes the page click; either way this call returns false, so
        // the step waits.
        performClick(view, arrowSlot, 0, ClickPurpose.PAGE);
        return false;
    }

    private MenuView currentSyncedView() {
        // A menu that is not fully synced counts as no menu.
        return tracker.current().filter(MenuView::fullySynced).orElse(null);
    }

    private MenuView requireMenuForAction(String expectedMenuId) {
        MenuView view = currentSyncedView();
        // Waiting for a sync is not a failure; null returns to the caller without ending anything.
        if (view == null) return null;
        // A wrong menu, or one whose title is on the no-automation list, ends the route with a
        // dump.
        if (!identityMatches(view, expectedMenuId)) {
            fail("expected menu '" + expectedMenuId + "' but '" + view.titlePlain()
                    + "' is open", true);
            return null;
        }
        if (data.denylist().isForbiddenMenuTitle(view.titlePlain())) {
            fail("menu '" + view.titlePlain() + "' is on the no-automation list", true);
            return null;
        }
        return view;
    }

    private boolean identityMatches(MenuView view, String expectedMenuId) {
        return verifier.matches(view, expectedMenuId);
    }

    private static String nameAt(MenuView view, int slot) { return MenuVerifier.nameAt(view, slot); }

    /** A synthetic pickup click through the interaction manager, registered with the guard first. */
    private void dispatchClick(int containerId, int slot, int button) {
        class_310 mc = class_310.method_1551();
        // The guard entry is made before the click is sent, so the click is already known when it
        // is observed.
        ClickGuard.expectOnce(containerId, slot, button);
        mc.field_1761.method_2906(containerId, slot, button, class_1713.field_7790, mc.field_1724);
    }

    private void sendCommand(String command) {
        // Commands are kept without a leading slash; the feedback lines add it when they show
        // them.
        class_310.method_1551().method_1562().method_45730(command);
    }

    private void stepDone(String description) {
        // The trace number is one-based and matches what status() shows for the same step.
        trace.add("step " + (stepIndex + 1) + ": " + description);
        // Advances the progress display by the step's weight; the guard keeps the index lookup in
        // range.
        if (stepIndex < route.steps().size()) {
            TransferProgress.advance(
                    TransferProgress.weightOf(route.steps().get(stepIndex)), 1);
        }
        stepIndex++;
        // Completing a step also restarts the timeout.
        ticksSinceProgress = 0;
    }

    private void progressTick() { ticksSinceProgress = 0; }

    private String describeCurrentStep() {
        // Past the last step there is nothing to describe, so "done" is returned.
        if (stepIndex >= route.steps().size()) return "done";
        return route.steps().get(stepIndex).toString();
    }

    private void succeed() {
        // Marked ended first, so callbacks run from onEnd find the session already closed.
        ended = true;
        TransferProgress.sessionSucceeded();
        long ms = System.currentTimeMillis() - startedMs;
        // The duration is one decimal of seconds: 3400 ms prints as 3.4s.
        feedback.accept(String.format("[Anvil] %s %s — %d steps in %.1fs",
                valueIssues.isEmpty() ? "✔" : "✔ (with warnings)", route.describe(), stepIndex, ms / 1000.0));
        if (!valueIssues.isEmpty()) {
            feedback.accept("[Anvil] ⚠ " + valueIssues.size()
                    + " value(s) rejected by Housing (kept its own):");
            valueIssues.forEach(v -> feedback.accept("[Anvil]   ⚠ " + v));
        }
        // onEnd runs before onSuccess, so the success callback sees the session already torn down.
        onEnd.run();
        if (onSuccess != null) onSuccess.run();
    }

    /** Registers a callback run after a successful end. Returns this for fluent wiring. */
    public NavigationSession withOnSuccess(Runnable callback) {
        // Only one callback is kept; calling this again replaces the previous one.
        this.onSuccess = callback;
        return this;
    }

    private void fail(String reason, boolean dumpWanted) {
        // Set first, so the cleanup and callbacks below cannot re-enter the step machine.
        ended = true;
        // A failed item write may have left its stack in the inventory slot — say where,
        // then clear it.
        if (itemStep != null && paramState == ParamState.ITEM_AWAIT_SETTINGS
                && injectedInventoryIndex >= 0) {
            feedback.accept("[Anvil] diagnostic: the injected item was left in main-inventory "
                    + "slot " + injectedInventoryIndex + " (bottom-right) — check whether it is there and report");
        }
        clearInjectedItem();
        TransferProgress.fail();
        feedback.accept("[Anvil] ✖ " + route.describe() + " failed: " + reason);
        // Clamped so a failure after the last step reports that step: with 10 steps and stepIndex
        // 10, step 10/10 is reported.
        int failedStep = Math.min(stepIndex, route.steps().size() - 1);
        Route.Origin origin = route.originAt(failedStep);
        // The script location is printed only when the route has an origin for that step.
        if (origin != null) {
            feedback.accept("[Anvil]   script line " + origin.line() + (origin.file() == null ? "" : " of " + origin.file() + ".htsl"));
        }
        if (!trace.isEmpty()) {
            feedback.accept("[Anvil]   completed: " + trace.get(trace.size() - 1));
        }
        // A dump is written only when it was asked for and a menu is open; a write error is
        // logged, not shown to the user.
        if (dumpWanted) {
            tracker.current().ifPresent(view -> {
                try {
                    MenuDumps.Result dump = MenuDumps.dump(view, new MenuDumps.FailureInfo(
                            route.describe() + " failed: " + reason,
                            "step " + (failedStep + 1) + "/" + route.steps().size()
                                    + ": " + route.steps().get(failedStep),
                            origin == null ? null : origin.file(),
                            origin == null ? 0 : origin.line()));
                    feedback.accept("[Anvil] ✖  state dumped to " + AnvilChat.relative(dump.file()));
                } catch (IOException e) {
                    LOGGER.error("failure dump failed", e);
                }
            });
        }
        // Runs last, after every report and the dump.
        onEnd.run();
    }

    /** Distinct from {@code fail()}: a deliberate cancel is not an error. */
    private void cancel(String reason) {
        // Same ending sequence as fail, but without the dump and the script-line report.
        ended = true;
        TransferProgress.cancelled();
        feedback.accept("[Anvil] ⏹ " + route.describe() + " cancelled: " + reason);
        onEnd.run();
    }

    /**
     * FIXED and OPTION clicks complete their step when made; PAGE only turns the page.
     */
    private enum ClickPurpose { FIXED, OPTION, PAGE }
    /**
     * The container and slot the assisted click must hit, and what the click is for.
     */
    private record PendingClick(int containerId, int slot, ClickPurpose purpose) {}

    /**
     * Phases of the write state machines; only one write runs at a time.
     */
    private enum ParamState {
        /** Widget clicked; waiting for the chat prompt or an anvil. */
        STRING_AWAIT_PROMPT, STRING_AWAIT_READBACK,
        /**
         * Waiting for the option picker to open, then for the settings menu to return after a
         * choice, a back-out or an abandon.
         */
        SELECT_AWAIT_SUBMENU, SELECT_AWAIT_SETTINGS,
        /**
         * A toggle waits for its readback to flip; a cyclic list steps one click per observed
         * change until the marker reaches the target.
         */
        TOGGLE_AWAIT_RESULT, CYCLIC,
        /** Widget clicked; waiting for the submenu whose slot leads to text input. */
        SUBMENU_AWAIT,
        /** An anvil is open and the rename was sent; waiting on the output. */
        ANVIL_AWAIT_OUTPUT,
        /** The item widget is clicked; the item pipeline menu is expected next. */
        ITEM_AWAIT_SELECT,
        /** The item was selected; waiting for the settings menu to re-open. */
        ITEM_AWAIT_SETTINGS
    }
}
