// Stand-in for the game's container click packet: a click in an open menu, sent to the server.
package net.minecraft;

/** The menu id and state id, the menu slot (-999 outside), the mouse button, the click type. */
public record ServerboundContainerClickPacket(int containerId, int stateId, int slot, int button, class_1713 clickType) implements class_2596<Object> {
}
