/*
 * Defines four Fabric events covering the tracked menu's lifecycle: opened, fully synced, one slot
 * updated, and closed. Each event is array-backed, so its invoker passes the same arguments to
 * every registered listener in turn.
 */
package dev.anvil.mod.menu;

import dev.anvil.mod.protocol.AnvilClientEvents;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Fabric events publishing changes to the tracked open menu. */
public final class TrackedMenuEvents {

    private TrackedMenuEvents() {
    }

    @FunctionalInterface
    public interface Opened {
        void onOpened(MenuView view);
    }

    @FunctionalInterface
    public interface Synced {
        void onSynced(MenuView view);
    }

    @FunctionalInterface
    public interface Updated {
        void onUpdated(MenuView view, int slot);
    }

    @FunctionalInterface
    public interface Closed {
        /**
         * dirtySinceSync is true when a slot update arrived after the last full content sync, or
         * with no sync at all.
         */
        void onClosed(MenuView view, AnvilClientEvents.CloseReason reason, boolean dirtySinceSync);
    }

    /**
     * The invoker loops over listeners directly, so a listener that throws stops delivery to those
     * after it.
     */
    public static final Event<Opened> OPENED = EventFactory.createArrayBacked(Opened.class, listeners -> view -> {
        for (Opened listener : listeners) {
            listener.onOpened(view);
        }
    });

    public static final Event<Synced> SYNCED = EventFactory.createArrayBacked(Synced.class, listeners -> view -> {
        for (Synced listener : listeners) {
            listener.onSynced(view);
        }
    });

    public static final Event<Updated> UPDATED = EventFactory.createArrayBacked(Updated.class, listeners -> (view, slot) -> {
        for (Updated listener : listeners) {
            listener.onUpdated(view, slot);
        }
    });

    public static final Event<Closed> CLOSED = EventFactory.createArrayBacked(Closed.class, listeners -> (view, reason, dirtySinceSync) -> {
        for (Closed listener : listeners) {
            listener.onClosed(view, reason, dirtySinceSync);
        }
    });
}
