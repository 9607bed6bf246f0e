// Stand-in for the game's Container: numbered item slots (the player inventory, a chest's contents).
package net.minecraft;

/** Item slots by index. */
public interface class_1263 {

    int getContainerSize();

    class_1799 getItem(int slot);

    /** setItem */
    void method_5447(int slot, class_1799 stack);
}
