package dev.anvil.mod.nav;

import dev.anvil.mod.menu.MenuView;

import net.minecraft.class_1799;
import net.minecraft.class_2561;

/**
 * A live client-side session, driven by the dispatcher.
 */
public interface ClientSession {
    /**
     * Called once by the service right after creation, with the click guard already active.
     */
    void start();

    // --- events the dispatcher forwards ---

    void onMenuSynced(MenuView view);

    /** A single slot of the open chest changed. Default no-op. */
    default void onMenuUpdated(MenuView view, int slot) {}

    void onObservedClick(int containerId, int slot, int button);

    /** Raw single-slot update. Default no-op. */
    default void onMenuSlotRaw(int containerId, int slot, class_1799 stack) {}

    void onChat(class_2561 message);

    void onUserClosedMenu();

    void onTick();

    /**
     * Called on disconnect and by the cancel command, with a short reason text.
     */
    void cancelExternally(String reason);

    /** Short human-readable progress line. */
    String status();
}
