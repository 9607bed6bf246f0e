package dev.anvil.mod.nav;

import dev.anvil.core.housing.HousingData;
import dev.anvil.core.route.Route;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.TrackedMenuEvents;
import dev.anvil.mod.protocol.AnvilClientEvents;
import dev.anvil.mod.ui.SlotHighlight;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * Client-process glue above {@link NavigationSession}: wires sessions to
 * Fabric events and hosts at most one active session at a time.
 */
public final class NavigationService {

    private final HousingData data;
    private final MenuTracker tracker;

    private NavigationMode mode = NavigationMode.AUTO;
    /**
     * At most one session; set in startSession and cleared only by the end callback it passes in.
     */
    private ClientSession active;

    public NavigationService(HousingData data, MenuTracker tracker) {
        this.data = data;
        this.tracker = tracker;
    }

    public void register() {
        TrackedMenuEvents.SYNCED.register(view -> withActive(s -> s.onMenuSynced(view)));
        TrackedMenuEvents.UPDATED.register((view, slot) -> withActive(s -> s.onMenuUpdated(view, slot)));
        TrackedMenuEvents.CLOSED.register((view, reason, dirty) -> {
            // Only closes made by the local player reach the session.
            if (reason == AnvilClientEvents.CloseReason.CLIENT) {
                withActive(ClientSession::onUserClosedMenu);
            }
        });
        AnvilClientEvents.SYSTEM_CHAT.register((message, overlay) -> {
            // Action bar lines are not forwarded as chat.
            if (!overlay) {
                withActive(s -> s.onChat(message));
            }
        });
        AnvilClientEvents.MENU_CLICK.register(
            (containerId, slot, button, clickType) -> withActive(s -> s.onObservedClick(containerId, slot, button)));
        AnvilClientEvents.MENU_SLOT.register(
            (containerId, stateId, slot, stack) -> withActive(s -> s.onMenuSlotRaw(containerId, slot, stack)));
        ClientTickEvents.END_CLIENT_TICK.register(client -> withActive(ClientSession::onTick));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> withActive(s -> s.cancelExternally("disconnected")));
    }

    /** Starts a navigation to the given route. Returns an error message if a session is already running. */
    public Optional<String> start(Route route) {
        return startSession(onEnd -> session(route, onEnd));
    }

    /** A {@link NavigationSession} wired to this service's feedback (not yet started). */
    public NavigationSession session(Route route, Runnable onEnd) {
        return new NavigationSession(data, tracker, route, mode, this::feedback, onEnd);
    }

    /**
     * Starts any {@link ClientSession}: activates the click guard, enforces a
     * single session, and passes an end-callback that clears state, guard and
     * highlight. Returns an error if a session is already running.
     */
    public Optional<String> startSession(Function<Runnable, ClientSession> factory) {
        // A second start is refused rather than replacing the running session.
        if (active != null) {
            return Optional.of("a session is already running (" + active.status() + ") — /anvil cancel first");
        }
        // Activated before the session starts, because activate() clears any expectation and would
        // wipe one armed inside start().
        ClickGuard.activate();
        // Assigned before start(), so the end callback can reset it even if the session ends
        // during start().
        active = factory.apply(() -> {
            active = null;
            ClickGuard.deactivate();
            SlotHighlight.clear();
        });
        active.start();
        return Optional.empty();
    }

    public boolean cancel() {
        if (active == null) {
            return false;
        }
        // This only forwards the request; state is reset by the end callback.
        active.cancelExternally("cancelled by command");
        return true;
    }

    public NavigationMode mode() {
        return mode;
    }

    public void setMode(NavigationMode mode) {
        this.mode = mode;
    }

    public boolean isActive() {
        return active != null;
    }

    public String status() {
        return active != null ? active.status() : "idle (mode " + mode + ")";
    }

    private void withActive(Consumer<ClientSession> consumer) {
        // Read once so the null check and the call use the same session, even if a callback clears
        // the field meanwhile.
        ClientSession session = active;
        if (session != null) {
            consumer.accept(session);
        }
    }

    private void feedback(String message) {
        AnvilChat.send(message);
    }
}
