package dev.anvil.mod.export;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ActionRegistry;
import dev.anvil.core.actions.Widget;
import dev.anvil.core.export.ActionListReader;
import dev.anvil.core.export.CurrentValueReader;
import dev.anvil.core.export.DeferredRead;
import dev.anvil.core.export.ItemSidecars;
import dev.anvil.core.export.ReadAction;
import dev.anvil.core.export.ReadIssue;
import dev.anvil.core.export.RegistryKind;
import dev.anvil.core.export.SettingsSlots;
import dev.anvil.core.housing.HousingData;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.discovery.MenuDumps;
import dev.anvil.mod.menu.LoreSpans;
import dev.anvil.mod.menu.MenuSnapshots;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.MenuView;
import dev.anvil.mod.nav.ClickGuard;
import dev.anvil.mod.nav.ClientSession;
import dev.anvil.mod.nav.MenuVerifier;
import dev.anvil.mod.ui.progress.TransferProgress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drill-down export: read an action list, and for every parameter that holds nested content
 * (a nested action / condition list, a truncated value, or an item) open that parameter's settings
 * menu, read the content, navigate back, and continue. Nothing is written before the walk completes.
 *
 * <p>Truncated values are resolved through the settings menu's Current Value lore, and item-valued
 * settings are captured from the item menu (Creative only). With the {@code inlineItemExports}
 * setting on, the item's {@link MenuSnapshots#stackToSnbt SNBT} is embedded inline as the param
 * value; otherwise it is spilled to a sidecar JSON next to the export and the param holds the
 * sidecar's name.
 */
public final class ExportSession implements ClientSession {

    private static final Logger LOGGER = LoggerFactory.getLogger("Anvil/Export");

    private final HousingData data;
    private final MenuTracker tracker;
    private final ExportService exports;
    private final MenuVerifier verifier;
    private final SettingsSlots settingsSlots;
    private final CurrentValueReader currentValue;
    private final String filename;
    private final Consumer<String> feedback;
    private final Runnable onEnd;

    // ---- FSM ----

    private enum Phase {
        READ_LIST,
        AWAIT_SETTINGS,
        AWAIT_SUBLIST,
        AWAIT_SELECT_ITEM,
        AWAIT_ITEM_GIVE,
        AWAIT_SETTINGS_BACK,
        AWAIT_LIST_BACK,
        AWAIT_NEXT_PAGE
    }

    /**
     * One list being read. {@code actions} is mutable during the read; after a drill-in the
     * finished child's content is spliced into the parent entry, so writing only needs the root's list.
     */
    private static final class Frame {

        final RegistryKind kind;
        final Frame parent;
        /** Parent frame's action index this frame's content belongs to (child frames only). */
        final int parentActionIndex;
        /** Parameter on the parent action that gets the spliced content. */
        final String parentParamId;
        final List<ReadAction> actions = new ArrayList<>();
        final Deque<DeferredRead> pending = new ArrayDeque<>();
        /** Deferrals of the slot being drilled — all handled in the same settings menu. */
        final List<DeferredRead> group = new ArrayList<>();

        Frame(RegistryKind kind, Frame parent, int parentActionIndex, String parentParamId) {
            this.kind = kind;
            this.parent = parent;
            this.parentActionIndex = parentActionIndex;
            this.parentParamId = parentParamId;
        }

        /** List menu of this frame: edit_actions, except nested conditions lists (edit_conditions). */
        String listMenuId() {
            // The root list is always edit_actions. Only nested condition lists use
            // edit_conditions.
            return parent == null || kind == RegistryKind.ACTIONS ? "edit_actions" : "edit_conditions";
        }

        /** Settings menu of this frame: action_settings for actions, condition_settings for conditions. */
        String settingsMenuId() {
            return kind == RegistryKind.ACTIONS ? "action_settings" : "condition_settings";
        }
    }

    private Frame frame;
    private Phase phase = Phase.READ_LIST;
    private boolean ownsProgress;
    /** Title of the root list's menu, used in status and feedback lines. */
    private String rootTitle;
    /** Item deferral waiting for its stack to arrive in the player inventory. */
    private DeferredRead pendingItem;
    /**
     * Sidecar names already taken, seeded by {@link #seedSidecarNames} and extended as this
     * walk emits sidecars.
     */
    private final Set<String> sidecarNamesTaken = new HashSet<>();

    /** Seed the set of taken sidecar names. */
    void seedSidecarNames(Collection<String> names) {
        sidecarNamesTaken.addAll(names);
    }

    /** Live set of sidecar names taken so far. */
    Set<String> sidecarNames() {
        return sidecarNamesTaken;
    }

    /** A sidecar collected along the walk, written to disk at completion. */
    record PendingSidecar(String name, String snbt) {}

    /** Collect-mode sink: receives the finished root action list + sidecars instead of an HTSL file write. */
    interface Collector {
        void collected(List<ReadAction> actions, List<PendingSidecar> sidecars);
    }

    /** Collected during the walk, written to disk in {@link #emitAndWrite} once the walk completes. */
    private final List<PendingSidecar> pendingSidecars = new ArrayList<>();
    private final Collector collector;

    private int ticksSinceProgress;
    private int itemGiveRetries;
    private int pagesRead;
    private int drills;
    private int itemsCaptured;
    private boolean ended;

    /** Progress weight per entry of a nested list. */
    private static final double NESTED_ENTRY_RATE = 1.5;
    /** Budget already added for nested lists, spent when those lists are read. */
    private double prepaidNested;

    ExportSession(HousingData data, MenuTracker tracker, ExportService exports, String filename,
            Consumer<String> feedback, Runnable onEnd) {
        this(data, tracker, exports, filename, feedback, onEnd, null);
    }

    ExportSession(HousingData data, MenuTracker tracker, ExportService exports, String filename,
            Consumer<String> feedback, Runnable onEnd, Collector collector) {
        this.data = data;
        this.tracker = tracker;
        this.exports = exports;
        this.verifier = new MenuVerifier(data);
        this.settingsSlots = new SettingsSlots(data);
        this.currentValue = new CurrentValueReader(data.procedures().readback().currentValueHeader(),
                data.procedures().readback().currentValueBaseColor());
        this.filename = filename;
        this.feedback = feedback;
        this.onEnd = onEnd;
        this.collector = collector;
        // The root frame has no parent, so its parent index is -1 and its parameter is null.
        this.frame = new Frame(RegistryKind.ACTIONS, null, -1, null);
    }

    @Override
    public void start() {
        var view = currentView();
        if (view == null || !verifier.matches(view, "edit_actions")) {
            fail("open an action list first", false);
            return;
        }
        rootTitle = view.titlePlain();
        // take the progress bar over only when no other transfer is already running one
        ownsProgress = !TransferProgress.active();
        if (ownsProgress) {
            TransferProgress.begin("Exporting", filename + ".htsl", 3.0, 3, true);
        }
        // collect mode stays quiet; a normal export announces itself only without an actions
        // hook, or in debug mode
        if (collector == null && !exports.hasActionsHook() || AnvilSettings.get().debugMode) {
            feedback.accept("[Anvil] exporting '" + rootTitle + "' with drill-ins…");
        }
        advance();
    }

    @Override
    public String status() {
        // pagesRead counts next-page clicks, so the first page adds one.
        return "export '" + rootTitle + "' (" + phase + ", " + drills + " drills, "
                + itemsCaptured + " item(s), " + (pagesRead + 1) + " page(s))";
    }

    @Override
    public void onMenuSynced(MenuView view) {
        if (!ended) {
            advance();
        }
    }

    @Override
    public void onObservedClick(int containerId, int slot, int button) {
        // advancement happens on menu sync only
    }

    @Override
    public void onMenuSlotRaw(int containerId, int slot, class_1799 raw) {
        // Inventory updates matter only while an item deferral waits for its stack.
        if (ended || phase != Phase.AWAIT_ITEM_GIVE || pendingItem == null) {
            return;
        }
        var view = currentView();
        if (view == null || view.containerId() != containerId) {
            return;
        }
        var pipeline = data.procedures().itemPipeline();
        // Both window bounds are inclusive. Slots outside the player inventory window are ignored,
        // as are empty stacks.
        if (slot < pipeline.playerInventoryWindowStart() || slot > pipeline.playerInventoryWindowEnd()) {
            return;
        }
        if (raw == null || raw.method_7960()) {
            return;
        }
        finishItemCapture(view, raw.method_7972(), slot);
    }

    @Override
    public void onChat(class_2561 message) { }

    @Override
    public void onUserClosedMenu() {
        // the drill export needs its menus; closing one mid-walk cancels the export
        if (!ended) {
            cancel("menu closed by user");
        }
    }

    @Override
    public void onTick() {
        if (ended) {
            return;
        }
        // keep polling while the GUI delay holds the current phase
        if (delayWaiting) {
            advance();
            if (ended) {
                return;
            }
        }
        ticksSinceProgress++;
        // no item after 20 ticks: re-click the current item; once the retries run out the
        // timeout below applies
        if (phase == Phase.AWAIT_ITEM_GIVE && pendingItem != null && ticksSinceProgress == 20
                && itemGiveRetries < 4) {
            var view = currentView();
            if (view != null && verifier.matches(view, data.procedures().itemPipeline().menuId())) {
                itemGiveRetries++;
                feedback.accept("[Anvil] no item arrived — re-clicking the current item (attempt "
                        + (itemGiveRetries + 1) + "/5)");
                clickSlot(view, data.procedures().itemPipeline().currentItemSlot());
                // Returning here skips the timeout check for this tick.
                return;
            }
        }
        if (ticksSinceProgress > data.procedures().globalRules().timeoutTicks()) {
            fail("timed out (" + phase + ")", true);
        }
    }

    /** Abort from outside the session. Writes nothing. */
    @Override
    public void cancelExternally(String reason) {
        if (!ended) {
            cancel(reason);
        }
    }

    // GUI delay: once a new container is seen, clicks wait guiDelayMs before going out.
    private int delayLastContainerId = -1;
    private long delayMenuReadyAtMs;
    private boolean delayArmed;
    private boolean delayWaiting;

    /** @return true to hold the current phase (still inside the delay window) */
    private boolean delayGate(MenuView view) {
        // A new container id restarts the window. Once it has passed, delayArmed stays false and
        // later syncs of the same container are not delayed.
        if (view.containerId() != delayLastContainerId) {
            delayLastContainerId = view.containerId();
            delayMenuReadyAtMs = System.currentTimeMillis();
            delayArmed = true;
        }
        int ms = AnvilSettings.get().guiDelayMs;
        // A delay of 0 or less never holds.
        if (ms > 0 && delayArmed) {
            if (System.currentTimeMillis() - delayMenuReadyAtMs < ms) {
                delayWaiting = true;
                return true;
            }
            delayArmed = false; // window closed: this container's clicks are allowed
        }
        delayWaiting = false;
        return false;
    }

    private void advance() {
        var view = currentView();
        if (view == null) {
            return;
        }
        if (delayGate(view)) {
            return;
        }
        switch (phase) {
            case READ_LIST -> readList(view);
            case AWAIT_SETTINGS -> enterSettings(view);
            case AWAIT_SUBLIST -> enterSublist(view);
            case AWAIT_SELECT_ITEM -> enterSelectItem(view);
            case AWAIT_SETTINGS_BACK -> { if (requireMenu(view, frame.settingsMenuId())) processGroup(view); }
            case AWAIT_LIST_BACK -> {
                if (requireMenu(view, frame.listMenuId())) {
                    phase = Phase.READ_LIST;
                    // Spends the 3.0 budgeted per drilled slot in readList.
                    TransferProgress.advance(3.0, 1); // the drilled slot's open+close is done
                    progress();
                    drillNext(view);
                }
            }
            case AWAIT_NEXT_PAGE -> {
                if (requireMenu(view, frame.listMenuId())) {
                    phase = Phase.READ_LIST;
                    progress();
                    readList(view);
                }
            }
        }
    }

    /** Accumulate the page's actions (shifting deferral indices by the current size), then drill. */
    private void readList(MenuView view) {
        if (!requireMenu(view, frame.listMenuId())) {
            return;
        }
        int regionEnd = data.procedures().conventions().actionsRegionEnd().resolve(view.chestSize());
        List<ActionListReader.SlotEntry> entries = new ArrayList<>();
        var stacks = view.chestStacks();
        // Reads slots 0..regionEnd inclusive, capped at the last slot the view actually has.
        for (int s = 0; s <= Math.min(regionEnd, stacks.size() - 1); s++) {
            var stack = stacks.get(s);
            if (stack != null && !stack.method_7960()) {
                entries.add(new ActionListReader.SlotEntry(s, stack.method_7964().getString(), LoreSpans.of(stack)));
            }
        }
        var result = new ActionListReader(data, frame.kind).read(entries);
        // Any issue fails the whole export. At most 8 issues are listed.
        if (!result.issues().isEmpty()) {
            // an unreadable row would be written as an incomplete action, so nothing is written
            var shown = new ArrayList<String>();
            for (ReadIssue issue : result.issues().subList(0, Math.min(8, result.issues().size()))) {
                shown.add(String.valueOf(issue));
            }
            fail("unreadable content, nothing written:\n[Anvil]   "
                    + String.join("\n[Anvil]   ", shown), true);
            return;
        }
        // Pages accumulate into one list, so the reader's page-local action indices are shifted by
        // the size before this page. A second page's index 0 with 7 actions already read becomes
        // 7.
        int offset = frame.actions.size();
        frame.actions.addAll(result.actions());
        for (DeferredRead raw : result.deferrals()) {
            frame.pending.add(new DeferredRead(raw.slot(), offset + raw.actionIndex(), raw.paramId(),
                    raw.kind(), raw.listCount()));
        }
        // grow the bar by the work this page's deferrals will take; nested lists prepay their
        // entries into a pool that the nested reads spend instead of growing the total again
        long groups = result.deferrals().stream().map(DeferredRead::slot).distinct().count();
        double extra = groups * 3.0;
        int extraEntries = (int) groups;
        for (DeferredRead raw : result.deferrals()) {
            switch (raw.kind()) {
                case CONTAINER -> {
                    extra += 1.0 + raw.listCount() * NESTED_ENTRY_RATE;
                    prepaidNested += raw.listCount() * NESTED_ENTRY_RATE;
                    extraEntries++;
                }
                case ITEM -> {
                    extra += 2.0;
                    extraEntries++;
                }
                default -> { }
            }
        }
        // Only child frames spend the pool. The root always grows the total, and a nested list's
        // own read is offset by what its parent already prepaid, so the total is not counted
        // twice.
        if (frame.parent != null && prepaidNested > 0) {
            double paid = Math.min(prepaidNested, extra);
            prepaidNested -= paid;
            extra -= paid;
        }
        if (extra > 0 || extraEntries > 0) {
            TransferProgress.growTotal(extra, extraEntries);
        }
        // One unit per page read.
        TransferProgress.advance(1.0, 1);
        progress();
        drillNext(view);
    }

    private void drillNext(MenuView view) {
        if (!frame.pending.isEmpty()) {
            DeferredRead head = frame.pending.peek();
            frame.group.clear();
            // Takes every deferral on the head's slot at once, because they are all handled in the
            // same settings menu. The rest keep their order in pending.
            frame.pending.removeIf(d -> {
                if (d.slot() == head.slot()) {
                    frame.group.add(d);
                    return true;
                }
                return false;
            });
            drills++;
            phase = Phase.AWAIT_SETTINGS;
            clickSlot(view, head.slot());
            return;
        }
        // No pending deferrals left on this page: advance to next page if present.
        int nextPageSlot = data.procedures().conventions().listNextPageSlot()
                .resolve(view.chestSize());
        String nextPageName = data.procedures().conventions().listNextPageItemName();
        // A next page exists only if the configured item name is at the next-page slot.
        if (MenuVerifier.nameAt(view, nextPageSlot).equals(nextPageName)) {
            pagesRead++;
            TransferProgress.growTotal(1.5, 1);
            phase = Phase.AWAIT_NEXT_PAGE;
            clickSlot(view, nextPageSlot);
            return;
        }
        finishFrame(view);
    }

    private void enterSettings(MenuView view) {
        if (!requireMenu(view, frame.settingsMenuId())) {
            return;
        }
        // resolve truncated values from this settings menu before anything is clicked
        for (DeferredRead deferral : List.copyOf(frame.group)) {
            if (deferral.kind() != DeferredRead.Kind.TRUNCATED) continue;
            // A false result means fail() has already ended the session, so nothing more is
            // clicked.
            if (!resolveTruncated(view, deferral)) return; // resolveTruncated already failed
            frame.group.remove(deferral);
        }
        progress();
        processGroup(view);
    }

    /**
     * Handle the next deferral of the current settings menu: an item is captured first, then
     * nested lists are drilled into; with nothing left, go back to the list.
     */
    private void processGroup(MenuView view) {
        // Within one settings menu an item is always captured before any nested list is drilled.
        // After the capture, AWAIT_SETTINGS_BACK re-enters here for the rest.
        DeferredRead item = frame.group.stream()
                .filter(d -> d.kind() == DeferredRead.Kind.ITEM).findFirst().orElse(null);
        if (item != null) {
            beginItemExtraction(view, item);
            return;
        }
        if (!frame.group.isEmpty()) {
            DeferredRead childGroup = frame.group.get(0);
            var action = frame.actions.get(childGroup.actionIndex());
            var def = registryFor(frame.kind).require(action.actionId());
            Integer slot = verifiedSettingsSlot(view, def, childGroup.paramId(), action);
            if (slot == null) {
                return;
            }
            var widget = def.param(childGroup.paramId()).orElseThrow().widget();
            // The child's kind comes from the parameter's widget: a CONDITIONS widget reads a
            // conditions list, anything else an actions list.
            frame = new Frame(widget == Widget.CONDITIONS ? RegistryKind.CONDITIONS : RegistryKind.ACTIONS,
                    frame, childGroup.actionIndex(), childGroup.paramId());
            phase = Phase.AWAIT_SUBLIST;
            clickSlot(view, slot);
            return;
        }
        // nothing left in this group: back to the list
        phase = Phase.AWAIT_LIST_BACK;
        clickSlot(view, data.procedures().conventions().backSlot().resolve(view.chestSize()));
    }

    private void enterSublist(MenuView view) {
        if (!requireMenu(view, frame.listMenuId())) {
            return;
        }
        phase = Phase.READ_LIST;
        readList(view);
    }

    /**
     * List fully read and nothing pending: splice the finished list into its parent action and
     * go back to the parent's settings menu — or write, at the root.
     */
    private void finishFrame(MenuView view) {
        if (frame.parent == null) {
            emitAndWrite();
            return;
        }
        Frame done = frame;
        Frame parent = done.parent;
        var action = parent.actions.get(done.parentActionIndex);
        // The child's list is copied before it goes into the parent action.
        action = action.withParam(done.parentParamId, List.copyOf(done.actions));
        parent.actions.set(done.parentActionIndex, action);
        // drop the finished parameter's deferral from the parent's group
        parent.group.removeIf(d -> d.actionIndex() == done.parentActionIndex
                && d.paramId().equals(done.parentParamId));
        frame = parent;
        // Back in the parent's settings menu, processGroup picks up the parent's remaining
        // deferrals for this slot.
        phase = Phase.AWAIT_SETTINGS_BACK;
        clickSlot(view, data.procedures().conventions().backSlot().resolve(view.chestSize()));
    }

    // ---- items ----

    /** Verify the item parameter's settings slot and click it to open the item menu. */
    private void beginItemExtraction(MenuView view, DeferredRead itemDeferral) {
        // Creative is needed to clear the copied stack afterwards
        var mc = class_310.method_1551();
        // Item capture is refused unless a player is present and the Creative check passes. The
        // game mode is never changed here.
        if (mc.field_1724 == null || !mc.field_1724.method_31549().field_7477) {
            fail("item export needs Creative (to clear the copied stack) — switch gamemode and "
                    + "re-run; Anvil never switches it for you", false);
            return;
        }
        var action = frame.actions.get(itemDeferral.actionIndex());
        var def = registryFor(frame.kind).require(action.actionId());
        Integer slot = verifiedSettingsSlot(view, def, itemDeferral.paramId(), action);
        if (slot == null) {
            return;
        }
        pendingItem = itemDeferral;
        itemGiveRetries = 0;
        phase = Phase.AWAIT_SELECT_ITEM;
        clickSlot(view, slot);
    }

    private void enterSelectItem(MenuView view) {
        if (!requireMenu(view, data.procedures().itemPipeline().menuId())) {
            return;
        }
        phase = Phase.AWAIT_ITEM_GIVE;
        clickSlot(view, data.procedures().itemPipeline().currentItemSlot());
    }

    /**
     * The item arrived in the player inventory: serialize it, store it inline or as a sidecar,
     * clear the copy from the inventory and go back to the settings menu.
     */
    private void finishItemCapture(MenuView view, class_1799 stack, int rawSlot) {
        var lookup = MenuSnapshots.registries();
        String snbt = lookup == null ? null : MenuSnapshots.stackToSnbt(stack, lookup);
        if (snbt == null) {
            fail("could not serialize the captured item", true);
            return;
        }
        boolean inline = AnvilSettings.get().inlineItemExports;
        String paramValue;
        if (inline) {
            paramValue = snbt;
        } else {
            var dir = exports.exportDirFor(filename);
            // dedupe against names taken in this walk and files already in the export directory
            var taken = new HashSet<>(sidecarNamesTaken);
            String base = ItemSidecars.sanitizeName(stack.method_7964().getString());
            String baseName = ItemSidecars.dedupe(base, taken);
            // Keeps deduping until no <name>.json exists in the export directory.
            while (Files.exists(dir.resolve(baseName + ".json"))) {
                taken.add(baseName);
                baseName = ItemSidecars.dedupe(base, taken);
            }
            String name = baseName;
            pendingSidecars.add(new PendingSidecar(name, snbt));
            sidecarNamesTaken.add(name);
            paramValue = name;
        }
        // Cleared first, so later slot updates are ignored by onMenuSlotRaw.
        DeferredRead item = pendingItem;
        pendingItem = null;
        var action = frame.actions.get(item.actionIndex());
        frame.actions.set(item.actionIndex(), action.withParam(item.paramId(), paramValue));
        frame.group.remove(item);
        itemsCaptured++;
        TransferProgress.advance(2.0, 1);
        feedback.accept("[Anvil] captured item '" + stack.method_7964().getString()
                + (inline ? "' (inline)" : "' → " + paramValue + ".json"));
        // clear the copied stack from the Creative inventory slot it landed in
        var mc = class_310.method_1551();
        // Writes an empty stack into the slot the copy landed in. The window slot is shifted by
        // the pipeline's Creative slot offset.
        mc.field_1761.method_2909(class_1799.field_8037,
                rawSlot + data.procedures().itemPipeline().creativeSlotOffset());
        phase = Phase.AWAIT_SETTINGS_BACK;
        clickSlot(view, data.procedures().conventions().backSlot().resolve(view.chestSize()));
    }

    // ---- truncated value: resolved in the settings menu ----

    private boolean resolveTruncated(MenuView view, DeferredRead truncated) {
        var action = frame.actions.get(truncated.actionIndex());
        var def = registryFor(frame.kind).require(action.actionId());
        Integer slot = verifiedSettingsSlot(view, def, truncated.paramId(), action);
        if (slot == null) {
            return false;
        }
        class_1799 item = MenuVerifier.stackAt(view, slot);
        Optional<String> rawValue = currentValue.readRaw(LoreSpans.of(item));
        if (rawValue.isEmpty()) {
            fail("no 'Current Value:' block on '" + MenuVerifier.nameAt(view, slot) + "' (slot " + slot + ")", true);
            return false;
        }
        var widget = def.param(truncated.paramId()).orElseThrow().widget();
        ActionListReader reader = new ActionListReader(data, frame.kind);
        // Location and slot values are mapped by the reader; every other widget gets the raw value
        // quoted.
        String htsl = switch (widget) {
            case LOCATION -> reader.mapLocation(rawValue.get());
            case SLOT -> reader.mapSlot(rawValue.get());
            default -> ActionListReader.quoteLikeBhtsl(rawValue.get());
        };
        // The truncated value is replaced in place before any click in this settings menu.
        frame.actions.set(truncated.actionIndex(), action.withParam(truncated.paramId(), htsl));
        return true;
    }

    // ---- clicks ----

    /** Resolve the settings slot of {@code paramId} and verify it holds the expected item. */
    private Integer verifiedSettingsSlot(MenuView view, ActionDefinition def, String paramId,
                                         ReadAction action) {
        int slot;
        try {
            // A slot lookup that throws ends the export through fail() like the other checks.
            slot = settingsSlots.slotFor(frame.kind, def, paramId, action.params());
        } catch (RuntimeException e) {
            // fail cleanly like every other drift check instead of crashing the export
            fail(e.getMessage(), true);
            return null;
        }
        String expected = SettingsSlots.expectedItemName(paramId);
        String actual = MenuVerifier.nameAt(view, slot);
        // The name at the slot is checked before every click into a parameter. A mismatch fails
        // instead of clicking.
        if (!expected.equals(actual)) {
            fail("expected '" + expected + "' at settings slot " + slot + " but found '"
                    + actual + "' — layout drift, refusing to click", true);
            return null;
        }
        return slot;
    }

    private void clickSlot(MenuView view, int slot) {
        var mc = class_310.method_1551();
        // The click is declared to the guard before it is sent. Every click also counts as
        // progress for the timeout.
        ClickGuard.expectOnce(view.containerId(), slot, 0);
        mc.field_1761.method_2906(view.containerId(), slot, 0, class_1713.field_7790, mc.field_1724);
        progress();
    }

    // ---- completion ----

    private void emitAndWrite() {
        // In collect mode nothing is written. ended is set before the collector runs, and the
        // sidecars are handed over as a copy.
        if (collector != null) {
            // collect mode: hand the finished list to the collector (no file write)
            var actions = List.copyOf(frame.actions);
            var sidecars = List.copyOf(pendingSidecars);
            pendingSidecars.clear();
            ended = true;
            collector.collected(actions, sidecars);
            onEnd.run();
            return;
        }
        // sidecar JSONs are written before the export itself
        if (!pendingSidecars.isEmpty()) {
            try {
                var dir = exports.exportDirFor(filename);
                Files.createDirectories(dir);
                for (var sc : pendingSidecars) {
                    Files.writeString(dir.resolve(sc.name() + ".json"), ItemSidecars.content(sc.snbt()),
                            StandardCharsets.UTF_8);
                }
                pendingSidecars.clear();
            } catch (IOException e) {
                fail("sidecar write failed: " + e.getMessage(), false);
                return;
            }
        }
        // Read before writing, so the hook state that decides the quiet output and the finish
        // notice is the one seen at the write.
        boolean gateExport = exports.hasActionsHook();
        var outcome = exports.writeExport(filename, frame.actions, rootTitle);
        // with an actions hook, success lines are shown only in debug mode; failure lines always
        boolean quietGate = gateExport && !AnvilSettings.get().debugMode;
        for (String line : outcome.lines()) {
            if (!quietGate || !outcome.success()) {
                feedback.accept("[Anvil] " + (outcome.success() ? "" : "✖ ") + line);
            }
        }
        if (outcome.success()) {
            feedback.accept(String.format(
                    "[Anvil] ✔ drill export done — %d action(s), %d drill(s), %d item(s), %d page(s)",
                    frame.actions.size(), drills, itemsCaptured, pagesRead + 1));
        }
        if (ownsProgress) {
            if (outcome.success()) TransferProgress.complete(); else TransferProgress.fail();
        }
        // Marked ended before onEnd runs. The finish notice goes out only without an actions hook
        // and only on success.
        ended = true;
        onEnd.run();
        if (outcome.success() && !gateExport) {
            exports.notifyExportFinished();
        }
    }

    // ---- plumbing ----

    private MenuView currentView() {
        // Menus not fully synced count as absent, so advance() does nothing until the sync
        // completes.
        return tracker.current().filter(MenuView::fullySynced).orElse(null);
    }

    private boolean requireMenu(MenuView view, String expectedId) {
        // A non-matching menu that is not denylisted only waits for the next sync. If the expected
        // menu never arrives, the tick timeout ends the session.
        if (verifier.matches(view, expectedId)) {
            return true;
        }
        if (data.denylist().isForbiddenMenuTitle(view.titlePlain())) {
            fail("landed in protected menu '" + view.titlePlain() + "'", true);
        }
        return false;
    }

    private ActionRegistry registryFor(RegistryKind kind) {
        return kind == RegistryKind.ACTIONS ? data.actions() : data.conditions();
    }

    private void progress() {
        ticksSinceProgress = 0;
    }

    private void fail(String reason, boolean dumpWanted) {
        // ended is set first so callbacks arriving after a failure are ignored.
        ended = true;
        TransferProgress.fail();
        feedback.accept("[Anvil] ✖ export failed: " + reason);
        // A dump is written only if a menu is currently tracked. A failed dump is logged, and the
        // failure still ends the session.
        if (dumpWanted) {
            tracker.current().ifPresent(view -> {
                try {
                    MenuDumps.Result r = MenuDumps.dump(view,
                                    new MenuDumps.FailureInfo("export failed: " + reason, null, null, 0));
                    feedback.accept("[Anvil] ✖  state dumped to " + relativeDump(r));
                } catch (IOException ex) {
                    LOGGER.error("failure dump failed", ex);
                }
            });
        }
        onEnd.run();
    }

    /** Dump file path in the relative form shown in chat. */
    static String relativeDump(MenuDumps.Result dump) {
        return AnvilChat.relative(dump.file());
    }

    private void cancel(String reason) {
        ended = true;
        TransferProgress.cancelled();
        feedback.accept("[Anvil] ⏹ export cancelled: " + reason);
        onEnd.run();
    }
}
