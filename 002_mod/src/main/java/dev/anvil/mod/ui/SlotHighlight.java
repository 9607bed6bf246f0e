/*
 * Holds one static target, a container id and a slot, and draws a green marker over that slot
 * after each container screen renders. set moves the marker, and clear hides it by resetting both
 * values to -1. register hooks every new container screen, so it must run before the highlight can
 * appear.
 */
package dev.anvil.mod.ui;

import dev.anvil.mod.mixin.AbstractContainerScreenAccessor;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1735;
import net.minecraft.class_332;
import net.minecraft.class_465;

/**
 * The visual marker for "the next click": a filled square with an outline
 * drawn after the open container screen renders, only while that container
 * has the recorded id and slot.
 */
public final class SlotHighlight {

    private static final int FILL = 0x66_00_FF_66; // translucent green
    private static final int OUTLINE = 0xFF_00_FF_66; // solid green frame

    /**
     * A value of -1 means there is no target, and render draws nothing while slot is negative.
     */
    private static int containerId = -1;
    private static int slot = -1;

    private SlotHighlight() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof class_465<?> containerScreen) {
                // The hook is attached per screen instance, so each container screen opened after
                // register gets its own listener.
                ScreenEvents.afterRender(screen).register(
                    (renderedScreen, graphics, mouseX, mouseY, tickDelta) ->
                        render(containerScreen, graphics));
            }
        });
    }

    public static void set(int containerId, int slot) {
        SlotHighlight.containerId = containerId;
        SlotHighlight.slot = slot;
    }

    public static void clear() {
        containerId = -1;
        slot = -1;
    }

    private static void render(class_465<?> screen, class_332 graphics) {
        // A stale container id or an out-of-range slot draws nothing; slot 54 in a 54-slot list is
        // skipped, for example.
        if (slot < 0 || screen.method_17577().field_7763 != containerId || slot >= screen.method_17577().field_7761.size()) {
            return;
        }
        class_1735 target = screen.method_17577().field_7761.get(slot);
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
        // Slot coordinates are relative to the container's left and top edges, so the screen
        // offset is added.
        int x = accessor.anvil$getLeftPos() + target.field_7873;
        int y = accessor.anvil$getTopPos() + target.field_7872;
        graphics.method_25294(x, y, x + 16, y + 16, FILL);
        // The 18 by 18 outline starts one pixel outside the 16 by 16 fill, giving a one-pixel
        // frame around it.
        graphics.method_73198(x - 1, y - 1, 18, 18, OUTLINE);
    }
}
