// Stand-in for the game's ClientboundContainerClosePacket: the server closes the open menu.
package net.minecraft;

/** Closes the menu with the given id. */
public class class_2645 implements class_2596<class_634> {

    private final int containerId;

    public class_2645(int containerId) {
        this.containerId = containerId;
    }

    public int method_36148() {
        return containerId;
    }
}
