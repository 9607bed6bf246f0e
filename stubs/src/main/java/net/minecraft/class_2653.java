// Stand-in for the game's ClientboundContainerSetSlotPacket: one slot of a menu changes.
package net.minecraft;

/** Sets one slot of the menu with the given id (0 is the player's inventory menu). */
public class class_2653 implements class_2596<class_634> {

    private final int containerId;
    private final int stateId;
    private final int slot;
    private final class_1799 item;

    public class_2653(int containerId, int stateId, int slot, class_1799 item) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item;
    }

    public int method_11452() {
        return containerId;
    }

    public int method_37439() {
        return stateId;
    }

    public int method_11450() {
        return slot;
    }

    public class_1799 method_11449() {
        return item;
    }
}
