// Stand-in for the game's Inventory: the player's 36 item slots plus armour and offhand.
package net.minecraft;

import java.util.Arrays;

/** Indices 0–8 hotbar, 9–35 main, 36–39 armour, 40 offhand. */
public class class_1661 implements class_1263 {

    private final class_1799[] items = new class_1799[41];
    /** Host-facing: the selected hotbar slot. */
    public int selected;

    public class_1661() {
        Arrays.fill(items, class_1799.field_8037);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public class_1799 getItem(int slot) {
        return items[slot];
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        items[slot] = stack;
    }

    /** freeSlot: the first empty hotbar or main slot, −1 when full. */
    public int method_7376() {
        for (int i = 0; i < 36; i++) {
            if (items[i].method_7960()) return i;
        }
        return -1;
    }

    /** selectedSlot */
    public int method_67532() {
        return selected;
    }
}
