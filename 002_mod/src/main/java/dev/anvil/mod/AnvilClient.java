package dev.anvil.mod;

import dev.anvil.core.housing.HousingData;
import dev.anvil.mod.apply.ApplyService;
import dev.anvil.mod.command.AnvilCommands;
import dev.anvil.mod.discovery.ObservationRecorder;
import dev.anvil.mod.export.ElementOrigin;
import dev.anvil.mod.export.ExportService;
import dev.anvil.mod.hypixel.HypixelSession;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.nav.NavigationService;
import dev.anvil.mod.protocol.AnvilClientEvents;
import dev.anvil.mod.ui.SlotHighlight;
import dev.anvil.mod.ui.panel.PanelOverlay;
import dev.anvil.mod.util.RenameProbe;
import dev.anvil.mod.util.UpdateChecker;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_465;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anvil's client entrypoint. Wires the services together: the Hypixel session, the menu
 * tracker, the passive recorder, navigation, export, apply, the panel overlay, the commands
 * and the slot highlight, all over the knowledge base loaded at startup.
 */
public final class AnvilClient implements ClientModInitializer {
    public static final String MOD_ID = "anvil";

    private static final Logger LOGGER = LoggerFactory.getLogger("Anvil");

    private static HousingData housingData;

    @Override
    public void onInitializeClient() {
        // Loaded before anything else because every service below takes it. Until this assignment
        // runs, the static accessor throws.
        housingData = HousingData.load();

        HypixelSession hypixel = new HypixelSession();
        hypixel.register();

        MenuTracker tracker = new MenuTracker();
        tracker.register();

        // The recorder takes the tracker and the session, so both are built and registered first.
        ObservationRecorder recorder = new ObservationRecorder(tracker, hypixel);
        recorder.register();

        NavigationService navigation = new NavigationService(housingData, tracker);
        navigation.register();

        ExportService exports = new ExportService(housingData, tracker);

        // Element origin capture: a menu click remembers which element it came from, resolved
        // through the menus whose title matches the open screen.
        String selectItemMenuId = housingData.procedures().itemPipeline().menuId();
        // The select-item menu id is read once here. Every click after that uses this captured
        // value.
        AnvilClientEvents.MENU_CLICK.register((containerId, slotId, mouseButton, clickType) ->
                ElementOrigin.onMenuClick(tracker, selectItemMenuId,
                        title -> housingData.menus().matchingTitle(title).stream()
                                .map(menu -> menu.id()).toList(),
                        slotId));
        // Runs every client tick. Any screen other than a class_465 clears the remembered origin,
        // including no screen at all.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // A remembered element never outlives the container screen it came from.
            if (!(client.field_1755 instanceof class_465)) ElementOrigin.onNoContainerScreen();
            RenameProbe.tick();
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> UpdateChecker.onJoin());

        // Built after navigation and exports, which it needs. The panel and the commands both take
        // it, so they come after.
        ApplyService applies = new ApplyService(housingData, navigation, exports);

        PanelOverlay panelOverlay = new PanelOverlay(housingData, tracker, exports, navigation, applies);
        panelOverlay.register();

        new AnvilCommands(tracker, recorder, hypixel, housingData, navigation, exports, applies,
                panelOverlay).register();

        SlotHighlight.register();
        LOGGER.info(
                "Anvil initialised — knowledge base: {} actions, {} conditions, {} menus, {} context entries, {} prompts; recorder {}",
                housingData.actions().size(), housingData.conditions().size(), housingData.menus().all().size(),
                housingData.procedures().contextEntries().size(), housingData.prompts().all().size(), recorder.mode());
    }

    /** The knowledge base loaded at startup; throws if called before init. */
    public static HousingData housingData() {
        // Null only before onInitializeClient has assigned the loaded data.
        if (housingData == null) {
            throw new IllegalStateException("Anvil not initialised yet");
        }
        return housingData;
    }
}
