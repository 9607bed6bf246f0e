// Stand-in for Fabric API's ScreenEvents: after-init (global) and after-render (per screen).
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Screen lifecycle events. Per-screen events live on the screen and are reset each time it is set. */
public final class ScreenEvents {

    private ScreenEvents() {
    }

    /** Fired by class_310.method_1507 after the screen's init. */
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            listeners -> (client, screen, scaledWidth, scaledHeight) -> {
                for (AfterInit listener : listeners) listener.afterInit(client, screen, scaledWidth, scaledHeight);
            });

    /** Fired by class_310.render() after the screen has rendered. */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return screen.fabricEvent("afterRender", AfterRender.class, listeners -> (s, graphics, mouseX, mouseY, tickDelta) -> {
            for (AfterRender listener : listeners) listener.afterRender(s, graphics, mouseX, mouseY, tickDelta);
        });
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 graphics, int mouseX, int mouseY, float tickDelta);
    }
}
