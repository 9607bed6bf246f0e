// Stand-in for the game client's Screen: the base of every screen, with its input defaults and lifecycle.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * A screen. class_310.method_1507 sets {@link #field_22787}, the size and calls {@link #method_25426}.
 * Inputs not handled return false; Escape closes the screen through {@link #onClose}.
 */
public abstract class class_437 {

    protected final class_2561 title;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;

    /** This screen's Fabric events (after-render, allow-input), dropped each time the screen is set. */
    private final Map<String, Event<?>> fabricEvents = new HashMap<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 getTitle() {
        return title;
    }

    /** Tooltip lines of a stack: its hover name, then its lore lines. */
    public static List<class_2561> method_25408(class_310 client, class_1799 stack) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(stack.method_7964());
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        if (lore != null) lines.addAll(lore.comp_2400());
        return lines;
    }

    /** Init: called after the client has set the screen and its size. */
    protected void method_25426() {
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean method_25402(class_11909 click, boolean doubleClick) {
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Escape (256) closes the screen; other keys are not handled. */
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == 256) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean method_25400(class_11905 character) {
        return false;
    }

    public boolean method_25421() {
        return true;
    }

    /** Closes this screen. */
    public void onClose() {
        field_22787.method_1507(null);
    }

    /** Host side: the Fabric event of this screen under {@code name}, created on first use. */
    @SuppressWarnings("unchecked")
    public <T> Event<T> fabricEvent(String name, Class<? super T> type, Function<T[], T> invokerFactory) {
        return (Event<T>) fabricEvents.computeIfAbsent(name, k -> EventFactory.createArrayBacked(type, invokerFactory));
    }

    /** Drops this screen's Fabric events; class_310.method_1507 calls it before init. */
    void resetFabricEvents() {
        fabricEvents.clear();
    }
}
