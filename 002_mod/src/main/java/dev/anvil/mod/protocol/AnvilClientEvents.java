/*
 * Declares seven Fabric events, one per raw play-phase signal: a menu opening, a window's full
 * contents, a single slot change, a menu closing, a menu click, a system chat line and a sign
 * editor opening. Each event is array-backed, and its invoker passes the same arguments to every
 * registered callback. Nothing here fires an event; firing goes through each field's invoker.
 * NavigationService listens on MENU_CLICK, MENU_SLOT and SYSTEM_CHAT and forwards them to the
 * active session.
 */
package dev.anvil.mod.protocol;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3917;

/**
 * Raw play-phase events as typed callbacks. Listeners are invoked in
 * registration order.
 */
public final class AnvilClientEvents {

    /**
     * Only static fields live here, so the class is never instantiated.
     */
    private AnvilClientEvents() {
    }

    /**
     * NavigationService forwards only CLIENT closes to the active session; SERVER closes are
     * ignored there.
     */
    public enum CloseReason {
        /** The server closed the menu. */
        SERVER,
        /** The local player closed it. */
        CLIENT
    }

    /** A menu opened. */
    @FunctionalInterface
    public interface MenuOpenedCallback {
        void onMenuOpened(int containerId, class_3917<?> menuType, class_2561 title);
    }

    /** Full contents of a window. */
    @FunctionalInterface
    public interface MenuContentCallback {
        /**
         * items holds the window's stacks, and carried is passed alongside them as a separate
         * stack.
         */
        void onMenuContent(int containerId, int stateId, List<class_1799> items, class_1799 carried);
    }

    /** A single slot changed. */
    @FunctionalInterface
    public interface MenuSlotCallback {
        /**
         * slot is an index into the window identified by containerId.
         */
        void onMenuSlot(int containerId, int stateId, int slot, class_1799 stack);
    }

    /**
     * Reports that a window closed, and whether the server or the local player closed it.
     */
    @FunctionalInterface
    public interface MenuClosedCallback {
        void onMenuClosed(int containerId, CloseReason reason);
    }

    @FunctionalInterface
    public interface MenuClickCallback {
        /**
         * NavigationService passes containerId, slot and button on to the session and drops
         * clickType.
         */
        void onMenuClick(int containerId, int slot, int button, class_1713 clickType);
    }

    /** A system chat line; {@code overlay} marks action bar messages. */
    @FunctionalInterface
    public interface SystemChatCallback {
        /**
         * NavigationService forwards only lines with overlay false, so action bar text never
         * reaches a session.
         */
        void onSystemChat(class_2561 message, boolean overlay);
    }

    @FunctionalInterface
    public interface SignEditorCallback {
        /**
         * Carries the sign's position and the frontText flag exactly as the caller supplies them.
         */
        void onSignEditor(class_2338 pos, boolean frontText);
    }

    /**
     * With no listeners registered, the built invoker loops over an empty array and does nothing.
     */
    public static final Event<MenuOpenedCallback> MENU_OPENED = EventFactory.createArrayBacked(
        MenuOpenedCallback.class,
        callbacks -> (containerId, menuType, title) -> {
            // If a callback throws, the loop stops and later callbacks are not reached.
            for (MenuOpenedCallback callback : callbacks) {
                callback.onMenuOpened(containerId, menuType, title);
            }
        });

    public static final Event<MenuContentCallback> MENU_CONTENT = EventFactory.createArrayBacked(
        MenuContentCallback.class,
        callbacks -> (containerId, stateId, items, carried) -> {
            for (MenuContentCallback callback : callbacks) {
                callback.onMenuContent(containerId, stateId, items, carried);
            }
        });

    public static final Event<MenuSlotCallback> MENU_SLOT = EventFactory.createArrayBacked(
        MenuSlotCallback.class,
        callbacks -> (containerId, stateId, slot, stack) -> {
            for (MenuSlotCallback callback : callbacks) {
                callback.onMenuSlot(containerId, stateId, slot, stack);
            }
        });

    public static final Event<MenuClosedCallback> MENU_CLOSED = EventFactory.createArrayBacked(
        MenuClosedCallback.class,
        callbacks -> (containerId, reason) -> {
            for (MenuClosedCallback callback : callbacks) {
                callback.onMenuClosed(containerId, reason);
            }
        });

    public static final Event<MenuClickCallback> MENU_CLICK = EventFactory.createArrayBacked(
        MenuClickCallback.class,
        callbacks -> (containerId, slot, button, clickType) -> {
            for (MenuClickCallback callback : callbacks) {
                callback.onMenuClick(containerId, slot, button, clickType);
            }
        });

    public static final Event<SystemChatCallback> SYSTEM_CHAT = EventFactory.createArrayBacked(
        SystemChatCallback.class,
        callbacks -> (message, overlay) -> {
            for (SystemChatCallback callback : callbacks) {
                callback.onSystemChat(message, overlay);
            }
        });

    public static final Event<SignEditorCallback> SIGN_EDITOR = EventFactory.createArrayBacked(
        SignEditorCallback.class,
        callbacks -> (pos, frontText) -> {
            for (SignEditorCallback callback : callbacks) {
                callback.onSignEditor(pos, frontText);
            }
        });
}
