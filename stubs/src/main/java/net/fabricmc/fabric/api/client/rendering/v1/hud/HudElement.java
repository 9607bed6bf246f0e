// Stand-in for Fabric API's HudElement: something drawn on the HUD every frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_332;
import net.minecraft.class_9779;

/** A HUD layer. */
@FunctionalInterface
public interface HudElement {

    void render(class_332 graphics, class_9779 tickCounter);
}
