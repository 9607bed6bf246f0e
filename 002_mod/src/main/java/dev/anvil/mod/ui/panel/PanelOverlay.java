package dev.anvil.mod.ui.panel;

import dev.anvil.core.housing.HousingData;
import dev.anvil.mod.apply.ApplyService;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.export.ExportService;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.mixin.AbstractContainerScreenAccessor;
import dev.anvil.mod.nav.NavigationService;
import dev.anvil.mod.ui.editor.EditorScreen;
import dev.anvil.mod.ui.progress.PingMeter;
import dev.anvil.mod.ui.progress.ProgressCard;
import dev.anvil.mod.ui.progress.TransferProgress;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_1041;
import net.minecraft.class_1109;
import net.minecraft.class_11905;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * The in-game panel overlay: renders {@link AnvilPanel}'s 900-unit design scaled to fit beside
 * open container screens, and translates input events to it. It shows on tracked menus whose
 * title matches a known housing menu, or on every container screen with the
 * {@code menuEverywhere} setting.
 */
public final class PanelOverlay {

    private final HousingData data;
    private final MenuTracker tracker;
    private final ExportService exports;
    private final NavigationService navigation;
    private final ApplyService applies;
    private final PanelWorkspace workspace = new PanelWorkspace();
    private AnvilPanel panel;
    private final QueueRunner queueRunner;
    private final QueuePanel queuePanel;
    /** True while the queue window is being dragged by its title bar. */
    private boolean queueDragging;
    private float queueGrabDX;
    private float queueGrabDY;

    public PanelOverlay(HousingData data, MenuTracker tracker, ExportService exports,
                        NavigationService navigation, ApplyService applies) {
        this.data = data;
        this.tracker = tracker;
        this.exports = exports;
        this.navigation = navigation;
        this.applies = applies;
        this.queueRunner = new QueueRunner(data, tracker, exports, navigation, applies);
        this.queuePanel = new QueuePanel(queueRunner);
        // Static entry points route through the most recently constructed overlay.
        instance = this;
        // Finish feedback (chime, optional GUI close) whenever an import or export run ends.
        applies.setOnRunFinished(this::transferFinished);
        exports.setOnExportFinished(this::transferFinished);
    }

    private static PanelOverlay instance;

    /** Whether a navigation session is currently running. */
    public static boolean sessionActive() {
        // Read into a local once, so the null check and the use see the same overlay.
        PanelOverlay o = instance;
        return o != null && o.navigation.isActive();
    }

    /** Whether game sounds should be muted: the cancelSoundDuringTransfers setting is on and a
     *  navigation session is running. */
    public static boolean suppressGameSounds() {
        PanelOverlay o = instance;
        return o != null && AnvilSettings.get().cancelSoundDuringTransfers && o.navigation.isActive();
    }

    /** A finished transfer's feedback: the chime, and with closeGuiOnExit a close of the open
     *  container screen. */
    private void transferFinished() {
        var settings = AnvilSettings.get();
        var mc = class_310.method_1551();
        // The volume setting is read as a percentage: 50 plays at 0.5, and 0 skips the sound.
        if (settings.playSoundOnExit && settings.finishChimeVolume > 0) {
            mc.method_1483().method_4873(class_1109.method_4757(
                    class_3417.field_14709,
                    1.0f, settings.finishChimeVolume / 100f));
        }
        // Close on the next client task, and only while a container screen is still open.
        if (settings.closeGuiOnExit) {
            mc.method_63588(() -> {
                // Re-checked inside the task, since the screen may have changed between the run
                // ending and the task running.
                if (mc.field_1724 != null && mc.field_1724.field_7512 != null
                        && mc.field_1755 instanceof class_465<?>) {
                    mc.field_1724.method_7346();
                }
            });
        }
    }

    /** While a queue or panel text field has focus, type the char into it; returns whether the
     *  char was consumed, so global key bindings can't fire on it. */
    public static boolean consumeCharTyped(class_11905 input) {
        var inst = instance;
        // A char is only consumed on a container screen with the overlay visible; otherwise it
        // goes to the normal handlers.
        if (inst == null || !(class_310.method_1551().field_1755 instanceof class_465<?>)
                || !inst.visible()) return false;
        // The queue window is a second text-entry surface (naming the queue) — type there first.
        if (QueueState.open() && inst.queuePanel.wantsKeyboard()) {
            return inst.queuePanel.charTyped(input.method_74226());
        }
        if (!inst.panel().wantsKeyboard()) return false;
        return inst.panel().charTyped(input.method_74226());
    }

    /** Re-scan the workspace now, so a new or renamed file shows up in the browser without
     *  reopening the panel. */
    public static void rescanWorkspace() {
        var inst = instance;
        if (inst != null) inst.workspace.rescan();
    }

    public AnvilPanel panel() {
        if (panel == null) panel = new AnvilPanel(workspace, new Verbs());
        return panel;
    }

    /** Hook into container screens' input events, the progress card and the client tick. */
    public void register() {
        // Attach to container screens while a menu is tracked (or everywhere with menuEverywhere);
        // visibility is still decided per event.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof class_465<?> hs) {
                // With no tracked menu and menuEverywhere off, no listeners are attached to this
                // screen at all.
                if (tracker.current().isEmpty() && !AnvilSettings.get().menuEverywhere) return;
                attach(hs);
            }
        });
        // While a transfer's progress card is shown it paints over every screen, and a left-click
        // on its cancel button cancels navigation instead of reaching the screen.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Registered for every screen, not only containers, so a cancel stays reachable
            // whatever screen is open.
            ScreenEvents.afterRender(screen).register((s, ctx, mx, my, dt) -> {
                if (TransferProgress.shouldRender()) ProgressCard.render(ctx, mx, my, true);
            });
            ScreenMouseEvents.allowMouseClick(screen).register((s, click) -> {
                if (click.method_74245() == 0 && ProgressCard.cancelHit(click.comp_4798(), click.comp_4799())) {
                    if (instance != null) instance.navigation.cancel();
                    // False swallows the click, so the screen behind the card never sees it.
                    return false;
                }
                return true;
            });
        });
        // With no screen open, the progress card draws on the HUD instead.
        HudElementRegistry.addLast(
                class_2960.method_60655("anvil", "transfer_progress"),
                (ctx, tickCounter) -> {
                    var client = class_310.method_1551();
                    if (client.field_1755 == null && TransferProgress.shouldRender()) {
                        ProgressCard.render(ctx, -1000, -1000, false); // cursor off-card: never hovers
                    }
                });
        // Tell the panel it was hidden once no container screen is open; poll the editor hotkeys.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(c -> {
            // No container screen open after being visible counts as hidden; onContainerRender
            // sets the flag again.
            if (wasVisible && !(c.field_1755 instanceof class_465<?>)) {
                wasVisible = false;
                panel().onPanelHidden();
            }
            tickEditorKeybind(c);
            tickItemEditorKeybind(c);
            PingMeter.tick();
            queueRunner.tick();
        });
    }

    private boolean wasVisible;
    private EditorScreen editor;

    /** Editor hotkey edge detection (press once per physical press, not per held tick). */
    private boolean editorKeyWasDown, itemEditorKeyWasDown;

    private boolean visible() {
        // Navigation drives container screens itself; the panel and its input stay off for the
        // whole session.
        if (navigation.isActive()) return false; // never draw over a navigation walk
        if (AnvilSettings.get().menuEverywhere) return true;
        return tracker.current()
                .filter(view -> view.fullySynced())
                .filter(view -> !data.menus().matchingTitle(view.titlePlain()).isEmpty())
                .isPresent();
    }

    /** Called from a container screen's render: draws the panel (and the queue window) while
     *  visible. */
    public static void onContainerRender(class_465<?> hs, class_332 ctx,
                                         int mouseX, int mouseY) {
        var inst = instance;
        if (inst == null) return;
        if (inst.visible()) {
            // Becoming visible re-indexes the workspace, so the tree isn't left at its
            // first-open state.
            if (!inst.wasVisible) {
                inst.wasVisible = true;
                inst.workspace.rescan();
            }
            inst.renderOn(hs, ctx, mouseX, mouseY);
        } else {
            // Marks the panel hidden so the next visible frame rescans.
            if (inst.wasVisible) {
                inst.wasVisible = false;
                inst.panel().onPanelHidden();
            }
        }
    }

    /** The panel's scale: 96% of the screen height over the 900-unit design, shrunk when fewer
     *  than 420 design units (plus margins) fit left of the container. */
    private float scale(class_465<?> hs) {
        class_310 mc = class_310.method_1551();
        float s = mc.method_22683().method_4502() * 0.96F / AnvilPanel.HEIGHT;
        int px = ((AbstractContainerScreenAccessor) hs).anvil$getLeftPos();
        // Free design units left of the container at this scale. Example: height 480 gives s = 480
        // × 0.96 / 900 = 0.512; with leftPos 150 the strip is 144 / 0.512 − 24 ≈ 257, under 420,
        // so s becomes 144 / 444 ≈ 0.324.
        float strip = (px - 6) / s - 24;
        // 444 is 420 plus the 24-unit gap, so the shrunk scale leaves a strip of exactly 420; the
        // 0.05 floor keeps a zero or negative leftPos from giving a zero or negative scale.
        if (strip < AnvilPanel.MIN_WIDTH) s = Math.max(0.05F, (px - 6) / 444.0F);
        return s;
    }

    /** The queue's own fit-to-screen scale: like the panel's, but fitted to the queue's
     *  360-unit width. */
    private float qScale(class_465<?> hs) {
        class_310 mc = class_310.method_1551();
        float s = mc.method_22683().method_4502() * 0.96F / AnvilPanel.HEIGHT;
        int px = ((AbstractContainerScreenAccessor) hs).anvil$getLeftPos();
        // Same as the panel's strip, less a further 8-unit margin; 392 = 360 + 24 + 8, so a shrunk
        // scale leaves exactly 360 units for the queue.
        float strip = (px - 6) / s - 24 - 8;
        if (strip < QueuePanel.WIDTH) s = Math.max(0.05F, (px - 6) / 392.0F);
        return s;
    }

    /** Design-space origin of the queue window: the user's dragged position (clamped in-screen)
     *  when there is one, else beside the container on the side the panel doesn't use,
     *  vertically centred. */
    private float[] qOrigin(class_465<?> hs) {
        float qs = qScale(hs);
        // Negative posX and posY together mean the window was never dragged; one non-negative
        // coordinate is enough to use the stored position.
        if (QueueState.posX >= 0 || QueueState.posY >= 0) {
            // A dragged window position — clamp it in-screen.
            float maxX = Math.max(0, hs.field_22789 - QueuePanel.WIDTH * qs);
            float maxY = Math.max(0, hs.field_22790 - queuePanel.height() * qs);
            // The clamp is written back into QueueState, so a stored position stays on screen
            // after a resize or a scale change.
            QueueState.posX = Math.max(0, Math.min(maxX, QueueState.posX));
            QueueState.posY = Math.max(0, Math.min(maxY, QueueState.posY));
            // The stored position is in screen pixels; dividing by qs turns it into the
            // design-space origin the render translate expects.
            return new float[]{QueueState.posX / qs, QueueState.posY / qs};
        }
        var d = AnvilSettings.get();
        int px = ((AbstractContainerScreenAccessor) hs).anvil$getLeftPos();
        var gui = hs.field_22789 - px;
        float ox;
        if (d.panelOnRight) {
            // Panel on the right: the queue goes left of the container, at least 8 units in.
            ox = Math.max(8, px / qs - 24 - QueuePanel.WIDTH);
        } else {
            // Panel on the left: the queue goes right of the container, kept on screen.
            ox = Math.min(gui / qs + 24, hs.field_22789 / qs - QueuePanel.WIDTH - 8);
        }
        float oy = (hs.field_22790 / qs - queuePanel.height()) / 2;
        return new float[]{ox, oy};
    }

    /** Design-space origin of the panel: right of the container with panelOnRight, else left of
     *  it — vertically centred. Also fits the panel's width to the free strip. */
    private float[] origin(class_465<?> hs) {
        float s = scale(hs);
        int px = ((AbstractContainerScreenAccessor) hs).anvil$getLeftPos();
        float strip = (px - 6) / s - 24;                        // the free left strip
        // The width is set before the left-side x is computed, since that x subtracts the current
        // width.
        panel().setWidth(Math.min(AnvilPanel.MAX_WIDTH, strip));  // at most 600, shrunk to the strip
        // right: just outside the container's right edge; left: ending 24 units before its
        // left edge
        float ox = AnvilSettings.get().panelOnRight
                ? (hs.field_22789 - px) / s + 24 : px / s - 24 - panel().width();
        // Centres the 900-unit design vertically in the screen's height in design units.
        float oy = (hs.field_22790 / s - AnvilPanel.HEIGHT) / 2;
        return new float[]{ox, oy};
    }

    /** Draw the panel, then the queue window, each under its own scale and origin, then any
     *  pending item tooltip at screen coordinates. */
    private void renderOn(class_465<?> hs, class_332 ctx, int mouseX, int mouseY) {
        float s = scale(hs);
        float[] o = origin(hs);
        // Push/pop keeps the panel's scale and translate off the queue window and the tooltip.
        ctx.method_51448().pushMatrix();
        ctx.method_51448().scale(s, s);
        ctx.method_51448().translate(o[0], o[1]);
        // One matrix push around the panel, so the queue window doesn't inherit its transform.
        panel().render(ctx, mouseX / s - o[0], mouseY / s - o[1]);
        ctx.method_51448().popMatrix();
        // The queue window, scaled and placed on its own.
        if (QueueState.open()) {
            float qs = qScale(hs);
            // While dragging, the window follows the mouse in screen coordinates.
            if (queueDragging) {
                QueueState.posX = mouseX - queueGrabDX;
                QueueState.posY = mouseY - queueGrabDY;
            }
            float[] qo = qOrigin(hs);
            ctx.method_51448().pushMatrix();
            ctx.method_51448().scale(qs, qs);
            ctx.method_51448().translate(qo[0], qo[1]);
            queuePanel.render(ctx, mouseX / qs - qo[0], mouseY / qs - qo[1]);
            ctx.method_51448().popMatrix();
        }
        // Item tooltip last, outside the panel's transform, at the raw mouse position.
        var pending = panel().pendingItemTooltip();
        // Drawn after both pops so the tooltip is neither scaled nor offset.
        if (!pending.method_7960()) {
            ctx.method_51446(class_310.method_1551().field_1772, pending, mouseX, mouseY);
        }
    }

    // ==== input ==============================================================================

    private void attach(class_465<?> hs) {
        // Rescan and create the panel before its listeners can fire.
        workspace.rescan();
        panel(); // materialise
        ScreenMouseEvents.allowMouseClick(hs).register((scr, ev) -> {
            // Only left and right buttons are handled; any other button, or a hidden overlay,
            // passes through to the screen.
            if (!visible() || (ev.method_74245() != 0 && ev.method_74245() != 1)) return true;
            // Save-item mode: a left-click on a hovered player-inventory slot holding an item
            // saves a copy of that stack and consumes the click.
            if (ev.method_74245() == 0 && panel().saveItemArmed()) {
                var slot = ((AbstractContainerScreenAccessor) (Object) scr).anvil$getHoveredSlot();
                var mc = class_310.method_1551();
                if (slot != null && slot.method_7681() && mc.field_1724 != null
                        && slot.field_7871 == mc.field_1724.method_31548()) {
                    // A copy is saved, so later changes to the slot's stack don't reach the
                    // serialized item.
                    saveStack(slot.method_7677().method_7972());
                    // one-shot unless shift is held
                    var win = mc.method_22683();
                    // GLFW key codes 340 and 344 are left and right shift.
                    boolean shift = class_3675.method_15987(win, 340)
                            || class_3675.method_15987(win, 344);
                    if (!shift) panel().disarmSaveItem();
                    return false;
                }
            }
            // Left-clicks go to the queue window first: its title bar starts a drag, else its
            // controls get the click.
            if (QueueState.open() && ev.method_74245() == 0) {
                float qs = qScale(hs);
                float[] qo = qOrigin(hs);
                float qdx = (float) ev.comp_4798() / qs - qo[0], qdy = (float) ev.comp_4799() / qs - qo[1];
                // The title bar is the top 48 design units across the queue's 360-unit width; a
                // press there starts a drag instead of reaching the queue's controls.
                if (qdx >= 0 && qdx < QueuePanel.WIDTH
                        && qdy >= 0 && qdy < 48) {
                    queueDragging = true;
                    // Screen-pixel offset from the window's top-left (qo × qs) to the cursor.
                    // Rendering then sets pos = mouse − offset, so the grabbed point stays under
                    // the cursor.
                    queueGrabDX = (float) ev.comp_4798() - qo[0] * qs;
                    queueGrabDY = (float) ev.comp_4799() - qo[1] * qs;
                    return false;
                }
                if (queuePanel.mousePressed(qdx, qdy)) return false;
            }
            // convert screen coords to panel-design coords (panel drawn scale(s)+translate(o)), then hit-test
            float[] o = origin(hs);
            float s = scale(hs);
            float dx = (float) ev.comp_4798() / s - o[0], dy = (float) ev.comp_4799() / s - o[1];
            boolean consumed = ev.method_74245() == 0 ? panel().mousePressed(dx, dy) : panel().mouseRightClicked(dx, dy);
            // Returning false cancels the event, so a click the panel used never becomes a slot
            // click.
            return !consumed;  // consumed → cancel the default slot-click
        });
        // a queue drag ends on left-button release, wherever the mouse is
        ScreenMouseEvents.allowMouseRelease(hs).register((scr, ev) -> {
            // Checked before visible(), so a drag always ends on release even if the overlay has
            // hidden meanwhile; otherwise the window would keep following the mouse.
            if (queueDragging && ev.method_74245() == 0) { queueDragging = false; return false; }
            if (!visible() || ev.method_74245() != 0) return true;
            float[] o = origin(hs); float s = scale(hs);
            return !panel().mouseReleased((float) ev.comp_4798() / s - o[0], (float) ev.comp_4799() / s - o[1]);
        });
        ScreenKeyboardEvents.allowKeyPress(hs).register((s, ev) -> {
            if (!visible()) return true;
            // The queue window gets keys before the panel, matching the order used for clicks and
            // scrolling.
            if (QueueState.open() && queuePanel.keyPressed(ev.comp_4795())) return false;
            // queue name field focused → the inventory key must not close the screen
            if (QueueState.open() && queuePanel.wantsKeyboard()) {
                // Only the inventory key is blocked here; other keys still reach the screen while
                // the queue field has focus.
                return !class_310.method_1551().field_1690.field_1822.method_1417(ev);
            }
            if (panel().keyPressed(ev.comp_4795())) return false; // panel field edit consumed the key
            // a focused panel field → the inventory key must not close the screen
            if (panel().wantsKeyboard()) {
                return !class_310.method_1551().field_1690.field_1822.method_1417(ev);
            }
            return true;
        });
        // The mouse wheel goes to the queue window, then the panel, in their design-space
        // coords; a consumed scroll doesn't reach the screen behind.
        ScreenMouseEvents.allowMouseScroll(hs).register((s2, mx, my, dx, dy) -> {
            // Both surfaces get the vertical scroll amount only; the horizontal amount is ignored.
            if (!visible()) return true;
            if (QueueState.open()) {
                float qs = qScale(hs);
                float[] qo = qOrigin(hs);
                if (queuePanel.mouseScrolled((float) mx / qs - qo[0], (float) my / qs - qo[1], dy)) return false;
            }
            float[] o = origin(hs);
            float s = scale(hs);
            return !panel().mouseScrolled((float) mx / s - o[0], (float) my / s - o[1], dy);
        });
    }

    // ==== verbs / services wiring ===========================================================

    private final class Verbs implements AnvilPanel.Actions {
        @Override
        public void importFile(String nameWithoutExt) {
            if (navigation.isActive()) {
                feedback("!a navigation session is running — /anvil cancel first");
                return;
            }
            // item sidecar → spawn into the first free inventory slot (creative only)
            if (spawnItemSidecar(nameWithoutExt)) return;
            applies.apply(nameWithoutExt, PanelOverlay::feedback)
                    .ifPresentOrElse(e -> feedback("!" + e),
                            // the started-line mentions chat progress only in debug mode
                            () -> feedback("importing '" + nameWithoutExt + "'"
                                    + (AnvilSettings.get().debugMode ? " — progress in chat" : "…")));
        }

        @Override
        public void export() {
            if (navigation.isActive()) {
                feedback("!a navigation session is running — /anvil cancel first");
                return;
            }
            String name = exportName();
            var out = exports.exportSmart(name, navigation);
            // On failure every line is prefixed with '!', so each shows as a problem line.
            out.lines().forEach(l -> feedback(out.success() ? l : "!" + l));
            // Rescanned so the new export shows in the browser right away.
            workspace.rescan();
        }

        @Override
        public void refreshed() {}

        @Override
        public void openEditor(String relPath) {
            if (AnvilSettings.get().useSystemEditor) {
                // open the file in the OS default app
                class_156.method_668().method_60932(ExportService.exportsDir().resolve(relPath));
            } else {
                // Open the in-game HTSL editor on this file, on the next client task.
                var mc = class_310.method_1551();
                // Screen changes are queued as a client task rather than made inside the panel's
                // event handling.
                mc.method_63588(() -> {
                    EditorScreen ed = editorScreen().open(relPath);
                    // Opened from the panel: closing returns to the menu.
                    ed.setReturnToMenu(true); // opened from the panel: closing returns to this menu
                    mc.method_1507(ed);
                });
            }
        }

        @Override
        public void openItemEditor(String relPath) {
            // The Components item editor over an on-disk item sidecar, on the next client task.
            var mc = class_310.method_1551();
            mc.method_63588(() -> {
                try {
                    var doc = dev.anvil.mod.ui.itemeditor.ItemEditorDoc.load(
                            dev.anvil.mod.ui.panel.PanelWorkspace.root(), relPath,
                            dev.anvil.mod.menu.MenuSnapshots.registries());
                    mc.method_1507(new dev.anvil.mod.ui.itemeditor.ItemEditorScreen(doc));
                } catch (dev.anvil.mod.ui.itemeditor.ItemEditorDoc.Refusal e) {
                    dev.anvil.mod.config.AnvilChat.send("[Anvil] ✖ " + e.getMessage());
                }
            });
        }
    }

    /** Serialize the stack as SNBT and write it as an item sidecar into the exports dir (created
     *  if needed), under its sanitized name, deduplicated against existing files. */
    private void saveStack(class_1799 stack) {
        var reg = dev.anvil.mod.menu.MenuSnapshots.registries();
        // With no registries the stack can't be serialized; both cases fall to the same message.
        String snbt = reg == null ? null : dev.anvil.mod.menu.MenuSnapshots.stackToSnbt(stack, reg);
        if (snbt == null) {
            feedback("!could not serialize that item");
            return;
        }
        try {
            var out = ExportService.exportsDir();
            java.nio.file.Files.createDirectories(out);
            var taken = new java.util.HashSet<String>();
            String base = dev.anvil.core.export.ItemSidecars.sanitizeName(stack.method_7964().getString());
            String name;
            // dedupe yields a name not yet in taken; each name whose file already exists is added
            // to taken, so the loop ends at the first name with no .json on disk.
            for (name = dev.anvil.core.export.ItemSidecars.dedupe(base, taken);
                 java.nio.file.Files.exists(out.resolve(name + ".json"));
                 name = dev.anvil.core.export.ItemSidecars.dedupe(base, taken)) {
                taken.add(name);
            }
            java.nio.file.Files.writeString(out.resolve(name + ".json"),
                    dev.anvil.core.export.ItemSidecars.content(snbt), java.nio.charset.StandardCharsets.UTF_8);
            feedback("saved item '" + stack.method_7964().getString() + "' → " + name + ".json");
            workspace.rescan();
        } catch (java.io.IOException e) {
            feedback("!could not save the item: " + e.getMessage());
        }
    }

    /** The configurable in-game editor hotkey: opens the editor once per press, only in-game
     *  with no screen open. */
    private void tickEditorKeybind(class_310 c) {
        var s = AnvilSettings.get();
        // A negative key code disables the hotkey; any open screen or no player also clears the
        // edge state, so a press is only seen once back in the game.
        if (s.editorKeyCode < 0 || c.field_1755 != null || c.field_1724 == null) {
            editorKeyWasDown = false;
            return;
        }
        var w = c.method_22683();
        boolean down = class_3675.method_15987(w, s.editorKeyCode)
                && modifiersDown(w, s.editorKeyMods);
        // Fires only on the up-to-down edge, so holding the key doesn't reopen the editor every
        // tick.
        if (down && !editorKeyWasDown) {
            var editor = editorScreen();
            // The editor is shared, so the return target is reset on every open.
            editor.setReturnToMenu(false);  // hotkey-sourced: closing returns to the game
            c.method_1507(editor);
        }
        editorKeyWasDown = down;
    }

    /** The item editor's hotkey: opens the Components editor on the main-hand stack. */
    private void tickItemEditorKeybind(class_310 c) {
        var s = AnvilSettings.get();
        if (s.itemEditorKeyCode < 0 || c.field_1755 != null || c.field_1724 == null) {
            itemEditorKeyWasDown = false;
            return;
        }
        var w = c.method_22683();
        boolean down = class_3675.method_15987(w, s.itemEditorKeyCode)
                && modifiersDown(w, s.itemEditorKeyMods);
        if (down && !itemEditorKeyWasDown) {
            // The main-hand stack; an empty hand is refused with a chat line instead of opening an
            // empty editor.
            var held = c.field_1724.method_6047();
            if (held.method_7960()) {
                dev.anvil.mod.config.AnvilChat.send("[Anvil] ✖ hold the item you want to edit");
            } else {
                try {
                    var doc = dev.anvil.mod.ui.itemeditor.ItemEditorDoc.fromStack(
                            dev.anvil.mod.ui.panel.PanelWorkspace.root(), held,
                            dev.anvil.mod.menu.MenuSnapshots.registries(),
                            c.field_1724.method_31548().method_67532());
                    c.method_1507(new dev.anvil.mod.ui.itemeditor.ItemEditorScreen(doc));
                } catch (dev.anvil.mod.ui.itemeditor.ItemEditorDoc.Refusal e) {
                    dev.anvil.mod.config.AnvilChat.send("[Anvil] ✖ " + e.getMessage());
                }
            }
        }
        itemEditorKeyWasDown = down;
    }

    /** Modifier bits: 1 shift, 2 control, 4 alt, 8 super — each satisfied by the left or right
     *  key (GLFW key codes). */
    private static boolean modifiersDown(class_1041 w, int mods) {
        // A set bit requires that modifier; bits left clear don't forbid it, so mods 0 always
        // passes and mods 3 needs shift and control both.
        if ((mods & 1) != 0 && !(class_3675.method_15987(w, 340)
                || class_3675.method_15987(w, 344))) return false;
        if ((mods & 2) != 0 && !(class_3675.method_15987(w, 341)
                || class_3675.method_15987(w, 345))) return false;
        if ((mods & 4) != 0 && !(class_3675.method_15987(w, 342)
                || class_3675.method_15987(w, 346))) return false;
        if ((mods & 8) != 0 && !(class_3675.method_15987(w, 343)
                || class_3675.method_15987(w, 347))) return false;
        return true;
    }

    /** The shared in-game HTSL editor, created on first use; its test-compile runs
     *  {@link #testCompile}. */
    public EditorScreen editorScreen() {
        // One editor instance is kept, so its state survives closing and reopening.
        if (editor == null) editor = new EditorScreen(workspace,
                (name, source) -> testCompile(name, source));
        return editor;
    }

    /** Test-compile the live (unsaved) source as the file {@code name}; every other include and
     *  item ref resolves off the workspace on disk. Returns a one-line result. */
    private String testCompile(String name, String source) {
        try {
            var compiler = new dev.anvil.core.htsl.HtslCompiler(
                    data,
                    dev.anvil.core.htsl.HtslSyntax.load(),
                    include -> {
                        // The file being compiled resolves to the live editor text, so unsaved
                        // edits are tested; every other include is read from disk.
                        if (include.equals(name)) return java.util.Optional.of(source);
                        var p = PanelWorkspace.root().resolve(include + ".htsl");
                        try {
                            return java.nio.file.Files.isRegularFile(p)
                                    ? java.util.Optional.of(dev.anvil.mod.util.ScriptText.normalize(
                                            java.nio.file.Files.readString(p, java.nio.charset.StandardCharsets.UTF_8)))
                                    : java.util.Optional.<String>empty();
                        } catch (java.io.IOException e) { return java.util.Optional.empty(); }
                    },
                    (includePath, elementName) -> {
                        // item refs resolve off disk, relative to the given path prefix
                        var p = PanelWorkspace.root().resolve(includePath)
                                .resolve(elementName + ".json");
                        try {
                            if (!java.nio.file.Files.isRegularFile(p)) return java.util.Optional.empty();
                            var json = com.google.gson.JsonParser.parseString(
                                            java.nio.file.Files.readString(p, java.nio.charset.StandardCharsets.UTF_8))
                                    .getAsJsonObject();
                            // tag the object with the ref it was resolved from
                            json.addProperty("__anvilItemRef",
                                    (includePath.isEmpty() ? "" : includePath) + elementName);
                            return java.util.Optional.of(json);
                        } catch (java.io.IOException | RuntimeException ex) {
                            return java.util.Optional.empty();
                        }
                    });
            var prog = compiler.compile(name);
            var plans = new dev.anvil.core.htsl.PlanLowering(data).lower(name, prog, compiler);
            int acts = plans.stream().mapToInt(p -> p.actions().size()).sum();
            return "Compile success — " + acts + " action(s) across " + plans.size() + " target(s)";
        } catch (Exception ex) {
            var m = ex.getMessage();
            // getMessage can be null; toString always gives at least the exception class name.
            if (m == null) m = ex.toString(); // e.g. NPE with no message
            // Strips '&' formatting codes from the message, e.g. "&cBad action" becomes "Bad
            // action".
            return "✖ " + m.replaceAll("&[0-9a-fk-or]", "");
        }
    }

    /** Chat feedback line; a leading `!` marks a problem line. */
    private static void feedback(String line) {
        // A leading '!' is swapped for the ✖ marker; other lines are sent unchanged.
        boolean err = line.startsWith("!");
        dev.anvil.mod.config.AnvilChat.send(err ? "✖ " + line.substring(1) : line);
    }

    /** Export name: the panel's selected folder as prefix, then the search bar's text, else the
     *  export service's default name, else the menu title's text after the colon, else the first
     *  unused export_N. */
    private String exportName() {
        // the selected folder owns the destination FOLDER; the search bar owns the FILE NAME
        String folder = panel().selectedFolder();
        String pre = folder == null ? "" : folder + "/";
        // The folder prefix applies to every name below, including the numbered fallback.
        if (folder != null) feedback("export destination: '" + folder + "/'");
        String typed = panel().searchText();
        if (!typed.isEmpty()) {
            feedback("export name from the search bar: '" + typed + "'");
            return pre + typed;
        }
        String inferred = exports.defaultFilename().orElse("export");
        // A default of exactly "export" counts as no inferred name and falls through to the menu
        // title.
        if (!inferred.equals("export")) return pre + inferred;
        String fromMenu = tracker.current()
                .map(v -> v.titlePlain())
                .filter(t -> t.startsWith("Edit Elements: ") || t.startsWith("Edit Menu: "))
                .orElse(null);
        if (fromMenu != null) {
            // content after the colon, sanitized
            return pre + dev.anvil.core.export.ItemSidecars.sanitizeName(
                    fromMenu.substring(fromMenu.indexOf(':') + 1).strip());
        }
        // fallback numbered export_N
        int n = 1;
        while (java.nio.file.Files.exists(exports.exportFile(pre + "export_" + n))) n++;
        return pre + "export_" + n;
    }

    /** An `anvil-item-components` sidecar picked for import → SPAWN the item instead of running a
     *  menu plan: give it into the player inventory's first free slot (creative only). Returns
     *  {@code true} when the verb was HANDLED (file was a sidecar — even on a refusal),
     *  {@code false} to fall through to the normal importer. */
    private boolean spawnItemSidecar(String nameWithoutExt) {
        var raw = PanelWorkspace.root().resolve(nameWithoutExt + ".json");
        if (!java.nio.file.Files.isRegularFile(raw)) return false;
        final String snbt;
        try {
            var root = new com.google.gson.Gson().fromJson(
                    java.nio.file.Files.readString(raw, java.nio.charset.StandardCharsets.UTF_8),
                    com.google.gson.JsonObject.class);
            // A missing or mismatched format, or no snbt, means this JSON isn't an item sidecar;
            // false lets the normal importer take the file.
            if (root == null || !root.has("format")
                    || !root.get("format").getAsString().startsWith("anvil-item-components")
                    || !root.has("snbt")) return false;
            snbt = root.get("snbt").getAsString();
        } catch (Exception e) {
            return false; // not our sidecar — let the importer handle/refuse it
        }
        var mc = class_310.method_1551();
        // Handled but silent: with no player or no game-mode handler there is nowhere to spawn
        // into.
        if (mc.field_1724 == null || mc.field_1761 == null) return true;
        if (!mc.field_1724.method_31549().field_7477) {
            feedback("!spawning items needs Creative mode — switch gamemode and retry");
            return true;
        }
        final class_1799 stack;
        try {
            stack = dev.anvil.mod.menu.MenuSnapshots.stackFromSnbt(snbt,
                    dev.anvil.mod.menu.MenuSnapshots.registries());
        } catch (Exception e) {
            feedback("!item json unreadable: " + e.getMessage());
            return true;
        }
        if (stack == null || stack.method_7960()) {
            feedback("!item json holds no item");
            return true;
        }
        // first free inventory slot; hotbar slots 0–8 sit at window slots 36–44, the rest keep
        // their index. A full inventory refuses (no drop).
        int free = mc.field_1724.method_31548().method_7376();
        if (free < 0) {
            feedback("!inventory is full — free a slot first");
            return true;
        }
        // Example: free slot 3 is window slot 39; free slot 20 stays 20.
        int windowSlot = free < 9 ? free + 36 : free;
        // Separate copies go to the creative-slot call and the local inventory, so neither shares
        // a stack object with the other or with the parsed stack.
        mc.field_1761.method_2909(stack.method_7972(), windowSlot);
        mc.field_1724.method_31548().method_5447(free, stack.method_7972());
        feedback("spawned " + stack.method_7964().getString() + " into slot " + free);
        return true;
    }

    /** A standalone preview screen showing the panel. */
    public class_437 previewScreen() {
        return new PanelPreviewScreen(panel());
    }

}
