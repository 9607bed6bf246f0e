/*
 * Exports one custom menu to a single HTSL file by clicking through its editor menus, one client
 * event at a time. start checks which editor page is open, and scan queues every occupied grid
 * slot in ascending order. For each slot the session right-clicks to open the item picker and
 * captures the item it hands over in onMenuSlotRaw. It then returns to the grid, left-clicks the
 * slot to open its actions, and lets a nested ExportSession read them. The phase, the current slot
 * and the ended flag drive every handler; during DELEGATE, events go to the delegate, and
 * finishAll writes the sidecars and the file only after the last element.
 */
package dev.anvil.mod.export;

import dev.anvil.core.export.HtslEmitter;
import dev.anvil.core.export.ItemSidecars;
import dev.anvil.core.export.ReadAction;
import dev.anvil.core.housing.HousingData;
import dev.anvil.core.housing.Procedures;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.discovery.MenuDumps;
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
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7225;

/** Top-level {@code custommenu} export: walks every occupied element of one menu, captures each
 *  element's item through the item picker, then opens its Edit Actions page and drives an
 *  {@link ExportSession} delegate to read that element's actions. The collected per-element
 *  blocks are emitted as ONE file:
 *
 *  <pre>
 *  menusize 6
 *
 *  goto custommenu "Shop" 13 "Shop/item"
 *  ...element actions...
 *  </pre>
 *
 *  Element order follows the menu grid. */
public final class MenuExportSession implements ClientSession {

    /**
     * Supplies the menu ids, item-picker slot layout, back-slot convention and timeout used at
     * every step.
     */
    private final HousingData data;
    private final MenuTracker tracker;
    private final ExportService exports;
    private final MenuVerifier verifier;
    private final String filename;
    private final Consumer<String> feedback;
    private final Runnable onEnd;

    /**
     * Names the menu the session is waiting for next; each onMenuSynced case acts only when the
     * synced menu matches its expected id, so unrelated syncs are ignored.
     */
    private enum Phase {
        ENTER_ELEMENTS,
        AWAIT_PICKER,
        AWAIT_ITEM_GIVE,
        AWAIT_GRID_AFTER_ITEM,
        AWAIT_ACTIONS,
        DELEGATE,
        AWAIT_GRID_AFTER_ACTIONS
    }

    /** One element's export result, ready to emit. */
    private record ElementResult(int slot, String itemToken, List<ReadAction> actions) {}

    /**
     * Slots still to export, filled in ascending slot order by scan. Elements are handled one at a
     * time, so results end up in the same order.
     */
    private final Deque<Integer> queue = new ArrayDeque<>();
    private final List<ElementResult> results = new ArrayList<>();
    /**
     * Sidecars are only buffered here and written to disk in finishAll, so a failed or cancelled
     * export writes no files.
     */
    private final List<ExportSession.PendingSidecar> pendingSidecars = new ArrayList<>();
    /** Sidecar names already claimed (across all elements) so sidecar names stay unique per folder. */
    private final Set<String> sidecarNamesTaken = new HashSet<>();

    private Phase phase = Phase.ENTER_ELEMENTS;
    private String menuName = "?";
    private String folder = "menu";
    /**
     * Defaults to 6 until scan measures the real grid.
     */
    private int menuRows = 6;
    /** When chained, the parent folder (own folder is a subfolder of it). */
    private String parentFolder = "";
    private boolean chained;

    /** Set when a chained export found no elements and ended without failing. */
    boolean succeededEmpty;

    /** Chained export mode: {@code onEnd} fires instead of failing when a menu has no elements,
     *  the own folder lives under {@code parentFolder}, the menu name is taken from the filename,
     *  and the standalone export-finished notification is skipped. */
    MenuExportSession chained(String parent) {
        // Must be called before start, because scan and finishAll read chained and parentFolder;
        // returns this so it can follow the constructor directly.
        this.parentFolder = parent;
        this.chained = true;
        return this;
    }

    /** The folder this menu's items/stubs live in, slash-joined relative to exports/. */
    private String relFolder() {
        // For example, parent "Hub" and folder "Shop" give "Hub/Shop"; unchained, this is just
        // "Shop".
        return parentFolder.isEmpty() ? folder : parentFolder + "/" + folder;
    }
    /**
     * Set only by finishAll, after the HTSL file has been written.
     */
    boolean succeeded;

    /**
     * Stays -1 until the first element is polled; it appears in failure and timeout messages.
     */
    private int currentSlot = -1;
    private String currentItemToken;
    private String currentItemName = "?";
    private ExportSession delegate;
    /**
     * Set by the delegate's result callback and checked in delegateEnded to tell a finished
     * element from a stopped one.
     */
    private boolean collectedThisElement;

    /**
     * Only the session that began the progress display completes it.
     */
    private boolean ownsProgress;
    /**
     * Once set by finishAll, fail, cancel or an empty chained scan, every event handler returns
     * without acting.
     */
    private boolean ended;
    /**
     * Reset by progress() and counted up in onTick outside DELEGATE; it drives the timeout.
     */
    private int ticksSinceProgress;

    MenuExportSession(HousingData data, MenuTracker tracker, ExportService exports,
                      String filename, Consumer<String> feedback, Runnable onEnd) {
        this.data = data;
        this.tracker = tracker;
        this.exports = exports;
        this.verifier = new MenuVerifier(data);
        this.filename = filename;
        this.feedback = feedback;
        this.onEnd = onEnd;
    }

    @Override
    public void start() {
        MenuView view = currentView();
        if (view == null) { fail("no menu open", false); return; }
        // If a progress display is already running, this session adds to it instead of starting
        // its own.
        ownsProgress = !TransferProgress.active();
        if (ownsProgress) TransferProgress.begin("Exporting", filename + ".htsl", 6, 3, true);

        // From the menu manager, a left click on slot 15 opens Edit Elements, and the
        // ENTER_ELEMENTS case then waits for that grid before scanning.
        if (verifier.matches(view, "custommenu_edit")) {
            // From the manager: enter Edit Elements.
            phase = Phase.ENTER_ELEMENTS;
            clickSlot(view, 15, 0);
        } else if (verifier.matches(view, "custommenu_elements")) {
            scan(view);
        } else {
            fail("open a custom menu first — Edit Menu or Edit Elements (Systems → Custom Menus)", false);
        }
    }

    private void scan(MenuView view) {
        if (chained) {
            // Chained: the menu name comes in as the filename.
            menuName = filename;
        } else {
            String title = view.titlePlain();
            // A title of "Edit Elements: Shop" gives the name "Shop"; any other title is used
            // whole.
            menuName = title.startsWith("Edit Elements: ") ? title.substring("Edit Elements: ".length()) : title;
        }
        folder = ItemSidecars.sanitizeName(menuName);
        // A 54-slot grid gives 6 rows; Math.max keeps a grid smaller than 9 slots at 1 row.
        menuRows = Math.max(1, view.chestSize() / 9);
        List<class_1799> stacks = view.chestStacks();
        // Bounded by both the chest size and the stack list, so a short list cannot cause an index
        // error.
        for (int slot = 0; slot < view.chestSize() && slot < stacks.size(); slot++) {
            class_1799 stack = stacks.get(slot);
            // Skips empty stacks and placeholder stacks whose name is "Empty Slot"; only the
            // remaining slots become elements.
            if (stack != null && !stack.method_7960() && !"Empty Slot".equals(stack.method_7964().getString())) {
                queue.add(slot);
            }
        }
        if (queue.isEmpty()) {
            // A chained export with no elements ends quietly: it raises succeededEmpty, runs
            // onEnd, and does not report a failure.
            if (chained) { succeededEmpty = true; ended = true; onEnd.run(); return; }
            fail("menu '" + menuName + "' has no elements — nothing to export", false);
            return;
        }
        feedback.accept("[Anvil] exporting menu '" + menuName + "' — " + queue.size() + " element(s)…");
        // Pad the estimate: ~8 operations & ~3 menu transitions per occupied element.
        TransferProgress.growTotal(queue.size() * 8.0, queue.size() * 3);
        nextElement(view);
    }

    private void nextElement(MenuView gridView) {
        // The queue is empty only after the last element returned to the grid, so this is the
        // normal exit into writing the file.
        if (queue.isEmpty()) { finishAll(); return; }
        currentSlot = queue.poll();
        // Clears the previous element's item token and flag so a missed capture cannot reuse them.
        currentItemToken = null;
        currentItemName = "?";
        collectedThisElement = false;
        phase = Phase.AWAIT_PICKER;
        // RIGHT click — opens that element's item picker (left-click opens its actions).
        clickSlot(gridView, currentSlot, 1);
    }

    @Override
    public void onMenuSynced(MenuView view) {
        if (ended) return;
        switch (phase) {
            case ENTER_ELEMENTS -> {
                if (verifier.matches(view, "custommenu_elements")) { progress(); scan(view); }
            }
            case AWAIT_PICKER -> {
                if (verifier.matches(view, data.procedures().itemPipeline().menuId())) {
                    progress();
                    // Have the picker give this element's current item.
                    phase = Phase.AWAIT_ITEM_GIVE;
                    // Sets the phase before clicking so the raw slot update that delivers the item
                    // is recognised by onMenuSlotRaw.
                    clickSlot(view, data.procedures().itemPipeline().currentItemSlot(), 0);
                } else if (verifier.matches(view, "edit_actions")) {
                    fail("element slot " + currentSlot
                            + " opened its actions on RIGHT click — unexpected menu behavior", true);
                }
            }
            case AWAIT_GRID_AFTER_ITEM -> {
                if (verifier.matches(view, "custommenu_elements")) {
                    progress();
                    phase = Phase.AWAIT_ACTIONS;
                    // A left click on the same slot opens this element's actions page.
                    clickSlot(view, currentSlot, 0);
                }
            }
            case AWAIT_ACTIONS -> {
                if (verifier.matches(view, "edit_actions")) { progress(); startDelegate(view); }
            }
            // While the delegate runs, every menu sync belongs to it.
            case DELEGATE -> delegate.onMenuSynced(view);
            case AWAIT_GRID_AFTER_ACTIONS -> {
                if (verifier.matches(view, "custommenu_elements")) {
                    progress();
                    // Each completed element moves progress by 2 operations and 1 transition, on
                    // top of the earlier item-capture step.
                    TransferProgress.advance(2, 1); // the previous element is done.
                    nextElement(view);
                }
            }
            default -> { }
        }
    }

    @Override
    public void onMenuUpdated(MenuView view, int slot) {
        if (!ended && phase == Phase.DELEGATE) delegate.onMenuUpdated(view, slot);
    }

    @Override
    public void onMenuSlotRaw(int containerId, int slot, class_1799 stack) {
        if (ended) return;
        if (phase == Phase.DELEGATE) { delegate.onMenuSlotRaw(containerId, slot, stack); return; }
        // Outside the delegate, raw slot updates matter only while waiting for the picker's item.
        if (phase != Phase.AWAIT_ITEM_GIVE) return;
        MenuView view = currentView();
        // The packet must target the currently synced container, so updates for an older window
        // are dropped.
        if (view == null || view.containerId() != containerId) return;
        Procedures.ItemPipeline pipeline = data.procedures().itemPipeline();
        // Accepts only non-empty stacks landing inside the player-inventory window range, bounds
        // inclusive.
        if (slot < pipeline.playerInventoryWindowStart() || slot > pipeline.playerInventoryWindowEnd()
                || stack == null || stack.method_7960()) return;
        captureElementItem(view, stack.method_7972(), slot);
    }

    /** Captures the element's item delivered by the picker into the player inventory, records its
     *  goto item token (inline SNBT or a sidecar path, or none when item export is off), then
     *  clears the delivered item and returns to the grid. */
    private void captureElementItem(MenuView view, class_1799 stack, int windowSlot) {
        class_7225.class_7874 registries = MenuSnapshots.registries();
        // Without registries the item cannot be serialized, which is treated the same as a
        // serialization failure.
        String snbt = registries == null ? null : MenuSnapshots.stackToSnbt(stack, registries);
        if (snbt == null) {
            fail("could not serialize the item of element slot " + currentSlot, true);
            return;
        }
        currentItemName = stack.method_7964().getString();
        AnvilSettings settings = AnvilSettings.get();
        if (!settings.exportCustommenuItems) {
            // Item export disabled: emit the goto without an item.
            currentItemToken = null;
        } else if (settings.inlineItemExports) {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled; SNBT a"b becomes "a\"b".
            currentItemToken = "\"" + snbt.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        } else {
            Path dir = ExportService.exportsDir().resolve(relFolder());
            // A local copy, so names probed only on disk are not reserved globally; just the
            // chosen candidate is added to sidecarNamesTaken.
            java.util.Set<String> taken = new java.util.HashSet<>(sidecarNamesTaken);
            // Probe the real folder too — a prior run's files must never be overwritten.
            String base = ItemSidecars.sanitizeName(currentItemName);
            String candidate = ItemSidecars.dedupe(base, taken);
            // Each name that already exists as a file is marked taken and dedupe is asked again,
            // until a free name is found.
            while (Files.exists(dir.resolve(candidate + ".json"))) {
                taken.add(candidate);
                candidate = ItemSidecars.dedupe(base, taken);
            }
            sidecarNamesTaken.add(candidate);
            // The name already carries the folder, such as "Shop/Sword", and the goto token quotes
            // that same path.
            pendingSidecars.add(new ExportSession.PendingSidecar(relFolder() + "/" + candidate, snbt));
            currentItemToken = "\"" + relFolder() + "/" + candidate + "\"";
        }
        feedback.accept("[Anvil] captured item '" + currentItemName + "' (element slot " + currentSlot + ")");
        TransferProgress.advance(2, 1); // the item capture.

        // Cleanup: clear the delivered item from the inventory, then leave the picker.
        class_310 mc = class_310.method_1551();
        // Puts an empty stack into the delivered slot, mapping the window slot to the creative
        // slot with the pipeline offset.
        mc.field_1761.method_2909(class_1799.field_8037,
                windowSlot + data.procedures().itemPipeline().creativeSlotOffset());
        phase = Phase.AWAIT_GRID_AFTER_ITEM;
        // The back slot position depends on the chest size, so it is resolved against the current
        // view.
        clickSlot(view, data.procedures().conventions().backSlot().resolve(view.chestSize()), 0);
    }

    private void startDelegate(MenuView view) {
        collectedThisElement = false;
        // The delegate reports through two callbacks: the lambda with its actions and sidecars,
        // and delegateEnded when it stops.
        delegate = new ExportSession(data, tracker, exports, filename, feedback, this::delegateEnded,
                (actions, sidecars) -> {
                    // Rehome the delegate's sidecars under this menu's folder, slash-joined.
                    for (ExportSession.PendingSidecar s : sidecars) {
                        // The delegate's sidecar names are bare, so "Sword" is stored as
                        // "Shop/Sword" and the bare name is reserved for later elements.
                        pendingSidecars.add(new ExportSession.PendingSidecar(
                                relFolder() + "/" + s.name(), s.snbt()));
                        sidecarNamesTaken.add(s.name());
                    }
                    // Uses the slot and item token current when the callback fires, which belong
                    // to the element being read.
                    results.add(new ElementResult(currentSlot, currentItemToken, actions));
                    collectedThisElement = true;
                });
        // Seeding makes the delegate avoid names already claimed in this menu's folder.
        delegate.seedSidecarNames(sidecarNamesTaken); // one menu folder → unique sidecar names.
        phase = Phase.DELEGATE;
        delegate.start();
    }

    private void delegateEnded() {
        // The session may already have ended, for example after a user cancel forwarded to the
        // delegate.
        if (ended) return; // already settled.
        delegate = null;
        // The delegate ended without delivering actions, which means it stopped early and reported
        // its own reason.
        if (!collectedThisElement) {
            fail("menu export stopped at element slot " + currentSlot + " — see above", false);
            return;
        }
        MenuView view = currentView();
        if (view == null) { fail("menu closed after element slot " + currentSlot, false); return; }
        progress();
        phase = Phase.AWAIT_GRID_AFTER_ACTIONS;
        clickSlot(view, data.procedures().conventions().backSlot().resolve(view.chestSize()), 0);
    }

    private void finishAll() {
        try {
            Path dir = ExportService.exportsDir().resolve(relFolder());
            Files.createDirectories(dir);
            for (ExportSession.PendingSidecar sidecar : pendingSidecars) {
                // Sidecar names already include relFolder, so they resolve against the exports
                // root, not against dir.
                Files.writeString(ExportService.exportsDir().resolve(sidecar.name() + ".json"),
                        ItemSidecars.content(sidecar.snbt()), StandardCharsets.UTF_8);
            }
            HtslEmitter emitter = new HtslEmitter(data, AnvilSettings.get().exportSymbolicOperators);
            StringBuilder out = new StringBuilder();
            // Header first, then one goto block per element followed by a blank line.
            out.append("menusize ").append(menuRows).append("\n\n");
            int withActions = 0;
            for (ElementResult result : results) {
                // The menu name is escaped the same way as inline items, so quotes in a name keep
                // the string valid.
                out.append("goto custommenu \"").append(menuName.replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\" ").append(result.slot());
                if (result.itemToken() != null) out.append(' ').append(result.itemToken());
                out.append('\n');
                // An element with no actions still gets its goto line, but it does not count
                // toward withActions.
                if (!result.actions().isEmpty()) {
                    withActions++;
                    out.append(emitter.emitAll(result.actions())).append('\n');
                }
                out.append('\n');
            }
            // The output file takes the sanitized filename and sits inside the menu's own folder.
            Path file = dir.resolve(ItemSidecars.sanitizeName(filename) + ".htsl");
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
            feedback.accept("[Anvil] exported menu '" + menuName + "' to " + AnvilChat.relative(file));
            feedback.accept(String.format("[Anvil] ✔ menu export done — %d element(s), %d with actions",
                    results.size(), withActions));
        } catch (IOException exception) {
            fail("write failed: " + exception.getMessage(), false);
            return;
        }
        // ended and succeeded are set before onEnd runs, so the end handler sees the final state.
        ended = true;
        succeeded = true;
        if (ownsProgress) TransferProgress.complete();
        onEnd.run();
        // Chained exports skip this so only the standalone run posts the finished notification.
        if (!chained) exports.notifyExportFinished();
    }

    // ── plumbing ──

    private MenuView currentView() {
        // Returns a menu only once it is fully synced, so callers never act on a half-filled view.
        return tracker.current().filter(MenuView::fullySynced).orElse(null);
    }

    private void clickSlot(MenuView view, int slot, int button) {
        class_310 mc = class_310.method_1551();
        // The expected click is registered with ClickGuard before it is sent, for the same
        // container, slot and button.
        ClickGuard.expectOnce(view.containerId(), slot, button);
        mc.field_1761.method_2906(view.containerId(), slot, button, class_1713.field_7790, mc.field_1724);
        // Every click counts as progress and restarts the timeout count.
        progress();
    }

    private void progress() { ticksSinceProgress = 0; }

    private void fail(String reason, boolean dumpWanted) {
        ended = true;
        TransferProgress.fail();
        feedback.accept("[Anvil] ✖ menu export failed: " + reason);
        // Dumps are requested only for unexpected menu states and timeouts, not for user-facing
        // misuse.
        if (dumpWanted) {
            tracker.current().ifPresent(view -> {
                try {
                    var result = MenuDumps.dump(view,
                            new MenuDumps.FailureInfo(
                                    "menu export failed: " + reason, null, null, 0));
                    feedback.accept("[Anvil] ✖  state dumped to " + AnvilChat.relative(result.file()));
                } catch (IOException ignored) { }
            });
        }
        onEnd.run();
    }

    private void cancel(String reason) {
        ended = true;
        // Unlike fail, this marks progress as cancelled and writes no dump.
        TransferProgress.cancelled();
        feedback.accept("[Anvil] ⏹ menu export cancelled: " + reason);
        onEnd.run();
    }

    @Override
    public void onObservedClick(int containerId, int slot, int button) { }

    @Override
    public void onChat(class_2561 message) {
        // Chat matters only to the delegate reading actions.
        if (!ended && phase == Phase.DELEGATE) delegate.onChat(message);
    }

    @Override
    public void onUserClosedMenu() {
        if (ended) return;
        // While reading actions, the close is left to the delegate; outside it, closing the menu
        // cancels the export.
        if (phase == Phase.DELEGATE) { delegate.onUserClosedMenu(); }
        else cancel("menu closed by user");
    }

    @Override
    public void onTick() {
        if (ended) return;
        // The delegate keeps its own timing, so this session's count is paused while it runs.
        if (phase == Phase.DELEGATE) { delegate.onTick(); return; }
        ticksSinceProgress++;
        // If timeoutTicks were 200, the 201st tick without a click or matching sync fails with a
        // state dump.
        if (ticksSinceProgress > data.procedures().globalRules().timeoutTicks()) {
            fail("timed out (" + phase + ", element slot " + currentSlot + ")", true);
        }
    }

    @Override
    public void cancelExternally(String reason) {
        if (ended) return;
        // The delegate receives the cancel first while it is active.
        if (phase == Phase.DELEGATE) delegate.cancelExternally(reason);
        else cancel(reason);
    }

    @Override
    public String status() {
        // Reports elements done, slots still queued, and the current phase.
        return "menu export '" + menuName + "' (" + results.size() + " done, "
                + queue.size() + " queued, " + phase + ")";
    }
}
