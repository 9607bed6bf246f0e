// Stand-in for the game's Slot: one slot of a menu, showing an index of a container.
package net.minecraft;

/** A menu slot: its container, the index in it, and its position in the screen's image. */
public class class_1735 {

    public final class_1263 field_7871;
    /** The slot's index in its container. */
    public final int containerSlot;
    /** The slot's index in its menu. */
    public int index;
    public final int field_7873;
    public final int field_7872;

    public class_1735(class_1263 container, int containerSlot, int x, int y) {
        this.field_7871 = container;
        this.containerSlot = containerSlot;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    /** hasItem */
    public boolean method_7681() {
        return !method_7677().method_7960();
    }

    /** getItem */
    public class_1799 method_7677() {
        return field_7871.getItem(containerSlot);
    }

    public void set(class_1799 stack) {
        field_7871.method_5447(containerSlot, stack);
    }
}
