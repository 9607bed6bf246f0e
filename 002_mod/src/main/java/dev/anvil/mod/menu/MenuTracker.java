package dev.anvil.mod.menu;

import dev.anvil.mod.protocol.AnvilClientEvents;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3917;
import net.minecraft.class_7923;

/**
 * Folds the menu packets into the currently open menu and publishes the changes through
 * TrackedMenuEvents. One menu at a time; a newer non-zero id supersedes.
 */
public final class MenuTracker {

    private MenuView current;
    /** True once a slot update lands without a following content sync. Reset on each sync. */
    private boolean dirtySinceSync;

    public void register() {
        AnvilClientEvents.MENU_OPENED.register(this::onOpened);
        AnvilClientEvents.MENU_CONTENT.register(this::onContent);
        AnvilClientEvents.MENU_SLOT.register(this::onSlot);
        AnvilClientEvents.MENU_CLOSED.register(this::onClosed);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    public Optional<MenuView> current() {
        return Optional.ofNullable(current);
    }

    private void onOpened(int containerId, class_3917<?> menuType, class_2561 title) {
        if (containerId == 0) {
            return; // the player inventory is not a menu
        }
        // Reopening the same id replaces the view without sending CLOSED.
        if (current != null && current.containerId() != containerId) {
            // A newer id superseded the tracked menu without a close packet.
            closeCurrent(AnvilClientEvents.CloseReason.SERVER);
        }
        long now = System.currentTimeMillis();
        String menuTypeId = String.valueOf(class_7923.field_41187.method_10221(menuType));
        // Size is derived with no slot total, so only known types resolve here; the others stay -1
        // until the first content sync.
        current = new MenuView(
                containerId,
                menuTypeId,
                title,
                title.getString(),
                MenuSnapshots.componentToJson(title, MenuSnapshots.registries()),
                MenuSnapshots.chestSizeFor(menuTypeId, -1),
                -1,
                List.of(),
                false,
                now,
                now);
        dirtySinceSync = false;
        TrackedMenuEvents.OPENED.invoker().onOpened(current);
    }

    private void onContent(int containerId, int stateId, List<class_1799> items, class_1799 carried) {
        // Packets for any other container, including late ones after a close, are dropped.
        if (current == null || current.containerId() != containerId) {
            return;
        }
        // Re-derived with the real item count, so generic types get their size here, e.g. 90 items
        // give 54.
        int chestSize = MenuSnapshots.chestSizeFor(current.menuTypeId(), items.size());
        current = current.withContent(stateId, items, chestSize, System.currentTimeMillis());
        dirtySinceSync = false;
        TrackedMenuEvents.SYNCED.invoker().onSynced(current);
    }

    private void onSlot(int containerId, int stateId, int slot, class_1799 stack) {
        if (current == null || current.containerId() != containerId) {
            return;
        }
        if (slot < 0) {
            return; // cursor and one-off updates do not touch the model
        }
        // While the chest size is still -1, every non-negative slot is accepted and withSlot pads
        // up to it.
        if (current.chestSize() >= 0 && slot >= current.chestSize()) {
            return; // player-inventory slot, outside the chest section
        }
        current = current.withSlot(stateId, slot, stack, System.currentTimeMillis());
        dirtySinceSync = true;
        TrackedMenuEvents.UPDATED.invoker().onUpdated(current, slot);
    }

    private void onClosed(int containerId, AnvilClientEvents.CloseReason reason) {
        if (current == null || current.containerId() != containerId) {
            return;
        }
        closeCurrent(reason);
    }

    private void closeCurrent(AnvilClientEvents.CloseReason reason) {
        // The view and flag are captured before clearing, so listeners get the closing view while
        // current() already reports no menu.
        MenuView closing = current;
        boolean dirty = dirtySinceSync;
        current = null;
        dirtySinceSync = false;
        TrackedMenuEvents.CLOSED.invoker().onClosed(closing, reason, dirty);
    }

    /**
     * Unlike a close, a disconnect fires no CLOSED event.
     */
    private void reset() {
        current = null;
        dirtySinceSync = false;
    }
}
