// Stand-in for the game's Inventory: the player's 36 item slots plus armour and offhand.
package net.minecraft;

/** Indices 0–8 hotbar, 9–35 main, 36–39 armour, 40 offhand. */
public class class_1661 extends class_1703.SimpleContainer {

    /** Host-facing: the selected hotbar slot. */
    public int selected;

    public class_1661() {
        super(41);
    }

    /** freeSlot: the first empty hotbar or main slot, −1 when full. */
    public int method_7376() {
        for (int i = 0; i < 36; i++) {
            if (getItem(i).method_7960()) return i;
        }
        return -1;
    }

    /** selectedSlot */
    public int method_67532() {
        return selected;
    }
}
