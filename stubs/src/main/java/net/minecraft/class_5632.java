// Stand-in for the game client's TooltipComponent: an item's tooltip image.
package net.minecraft;

/** Opaque tooltip image data. */
public interface class_5632 {
}
