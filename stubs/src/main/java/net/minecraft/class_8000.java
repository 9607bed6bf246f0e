// Stand-in for the game client's ClientTooltipPositioner: places a tooltip on the screen.
package net.minecraft;

import org.joml.Vector2ic;

/** Picks a tooltip's top-left corner. */
@FunctionalInterface
public interface class_8000 {

    Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int tooltipWidth, int tooltipHeight);
}
