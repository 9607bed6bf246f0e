// Stand-in for the game's close-container packet: the player closed a menu.
package net.minecraft;

/** The id of the menu closed. */
public record ServerboundContainerClosePacket(int containerId) implements class_2596<Object> {
}
