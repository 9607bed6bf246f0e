// Stand-in for the game client's Minecraft: the client singleton, its task queue, tick, render and input.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

/**
 * The client. The host drives it: {@link #tick()} runs the queued tasks then the end-of-tick event,
 * {@link #render()} draws one frame, and the input entry points route keys, characters and the mouse
 * through the Fabric allow events to the open screen. The thread that ticks is the client thread.
 */
public class class_310 implements Executor {

    private static final class_9779 DELTA = new class_9779() { };
    private static class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_636 field_1761;
    public final class_309 field_1774 = new class_309(this);
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();

    /** The play connection, set by whoever connects (null when not connected). */
    public class_634 connection;
    /** Every chat line shown, as plain text. */
    public final List<String> chatLog = new ArrayList<>();
    /** Told of each chat line (the host prints it); may be null. */
    public Consumer<String> chatListener;
    /** Told of each screen change, null when the screen closes; may be null. */
    public Consumer<class_437> screenListener;

    private final class_1041 window = new class_1041();
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();
    private double mouseX;
    private double mouseY;
    private int heldButton = -1;

    public class_310() {
        instance = this;
    }

    /** The client, created on first call. */
    public static class_310 method_1551() {
        if (instance == null) new class_310();
        return instance;
    }

    // ---- state -----------------------------------------------------------------------------

    public class_634 method_1562() {
        return connection;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    /** Appends a chat line to {@link #chatLog} and passes it to {@link #chatListener}. */
    public void addChatMessage(class_2561 message) {
        String text = message.getString();
        chatLog.add(text);
        if (chatListener != null) chatListener.accept(text);
    }

    /**
     * Sets the screen (null closes it): the new screen gets the client and the GUI size, loses the
     * Fabric events it had, is initialised, then AFTER_INIT fires.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.field_22787 = this;
            screen.field_22789 = window.method_4486();
            screen.field_22790 = window.method_4502();
            screen.resetFabricEvents();
            screen.method_25426();
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, screen.field_22789, screen.field_22790);
        }
        if (screenListener != null) screenListener.accept(screen);
    }

    // ---- tasks and the loop ----------------------------------------------------------------

    /** Queues a task for the next tick; never runs it inline. */
    public void method_63588(Runnable task) {
        tasks.add(task);
    }

    /** Queues a task for the next tick, from any thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Whether the caller is on the client thread. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /**
     * One client tick: runs the tasks queued before it started (those they queue wait for the next
     * tick), then fires END_CLIENT_TICK.
     */
    public void tick() {
        thread = Thread.currentThread();
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame at the last mouse position: the HUD elements, then the screen and its after-render event. */
    public void render() {
        class_332 graphics = new class_332();
        int mx = (int) mouseX;
        int my = (int) mouseY;
        HudElementRegistry.renderAll(graphics, DELTA);
        class_437 screen = field_1755;
        if (screen != null) {
            screen.method_25420(graphics, mx, my, 0f);
            screen.method_25394(graphics, mx, my, 0f);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, graphics, mx, my, 0f);
        }
    }

    // ---- input -----------------------------------------------------------------------------

    /** A key goes down: held for isKeyDown, then offered to allowKeyPress and the screen. */
    public void keyPress(int key, int modifiers) {
        window.keysDown.add(key);
        class_11908 event = new class_11908(key, 0, modifiers);
        class_437 screen = field_1755;
        if (screen != null) {
            if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) {
                screen.method_25404(event);
            }
        } else if (field_1724 != null && field_1724.method_31549().field_7477
                && field_1690.field_1822.method_1417(event)) {
            method_1507(new class_481(field_1724));
        }
    }

    public void keyRelease(int key) {
        window.keysDown.remove(key);
    }

    /** Types each character through the keyboard handler. */
    public void typeChars(String text) {
        text.codePoints().forEach(cp -> field_1774.typeChar(new class_11905(cp, 0)));
    }

    /** The cursor moves to (x, y) and a frame is drawn there, then the click is offered to allowMouseClick and the screen. */
    public void mouseClick(double x, double y, int button) {
        moveMouse(x, y);
        heldButton = button;
        class_437 screen = field_1755;
        if (screen == null) return;
        class_11909 event = new class_11909(x, y, button);
        if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
            screen.method_25402(event, false);
        }
    }

    /** A release at (x, y); a move with the button held is a drag first. */
    public void mouseRelease(double x, double y, int button) {
        class_437 screen = field_1755;
        if (screen != null && heldButton == button && (x != mouseX || y != mouseY)) {
            screen.method_25403(new class_11909(x, y, button), x - mouseX, y - mouseY);
        }
        heldButton = -1;
        moveMouse(x, y);
        screen = field_1755;
        if (screen == null) return;
        class_11909 event = new class_11909(x, y, button);
        if (ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, event)) {
            screen.method_25406(event);
        }
    }

    /** A vertical wheel scroll at (x, y). */
    public void mouseScroll(double x, double y, double dy) {
        moveMouse(x, y);
        class_437 screen = field_1755;
        if (screen == null) return;
        if (ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, x, y, 0, dy)) {
            screen.method_25401(x, y, 0, dy);
        }
    }

    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        render();
    }
}
