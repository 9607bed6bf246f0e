// Stand-in for Fabric API's HudElementRegistry: HUD elements drawn in order by class_310.render().
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** The registered HUD elements. */
public final class HudElementRegistry {

    private static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {
    }

    /** Adds an element drawn after all the others. */
    public static void addLast(class_2960 id, HudElement element) {
        ELEMENTS.add(element);
    }

    /** Host side: draws every element; called by class_310.render() each frame. */
    public static void renderAll(class_332 graphics, class_9779 tickCounter) {
        for (HudElement element : ELEMENTS) element.render(graphics, tickCounter);
    }
}
