// Stand-in for the game's AbstractContainerMenu: the slots of an open menu and the carried item.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A menu: its id, slots and carried item. The server's content and slot packets write through the
 * slots into their containers.
 */
public class class_1703 {

    public final int field_7763;
    public final List<class_1735> field_7761 = new ArrayList<>();
    public int stateId;
    private class_1799 carried = class_1799.field_8037;

    public class_1703(int containerId) {
        this.field_7763 = containerId;
    }

    /** A menu of {@code type}: its own container slots, then the player's main and hotbar slots. */
    static class_1703 container(class_3917<?> type, int containerId, class_1661 inventory) {
        class_1703 menu = new class_1703(containerId);
        SimpleContainer items = new SimpleContainer(type.columns * type.rows);
        int left = 8 + (9 - type.columns) * 9;
        for (int i = 0; i < items.getContainerSize(); i++) {
            menu.addSlot(new class_1735(items, i, left + i % type.columns * 18, 18 + i / type.columns * 18));
        }
        int top = 18 + type.rows * 18 + 13;
        for (int i = 9; i < 36; i++) menu.addSlot(new class_1735(inventory, i, 8 + i % 9 * 18, top + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) menu.addSlot(new class_1735(inventory, i, 8 + i * 18, top + 58));
        return menu;
    }

    /**
     * The player's own menu, id 0: result 0, crafting 1–4, armour 5–8, main 9–35, hotbar 36–44,
     * offhand 45.
     */
    public static class_1703 inventoryMenu(class_1661 inventory) {
        class_1703 menu = new class_1703(0);
        SimpleContainer crafting = new SimpleContainer(5);
        menu.addSlot(new class_1735(crafting, 0, 154, 28));
        for (int i = 1; i < 5; i++) menu.addSlot(new class_1735(crafting, i, 98 + (i - 1) % 2 * 18, 18 + (i - 1) / 2 * 18));
        for (int i = 0; i < 4; i++) menu.addSlot(new class_1735(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 9; i < 36; i++) menu.addSlot(new class_1735(inventory, i, 8 + i % 9 * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) menu.addSlot(new class_1735(inventory, i, 8 + i * 18, 142));
        menu.addSlot(new class_1735(inventory, 40, 77, 62));
        return menu;
    }

    public class_1735 addSlot(class_1735 slot) {
        slot.index = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    /** getCarried */
    public class_1799 method_34255() {
        return carried;
    }

    public void setCarried(class_1799 stack) {
        carried = stack;
    }

    /** Sets one slot; an index outside the menu is ignored. */
    public void setItem(int slot, int stateId, class_1799 stack) {
        if (slot >= 0 && slot < field_7761.size()) field_7761.get(slot).set(stack);
        this.stateId = stateId;
    }

    /** Sets every slot in order and the carried item. */
    public void initializeContents(int stateId, List<class_1799> items, class_1799 carried) {
        for (int i = 0; i < items.size() && i < field_7761.size(); i++) field_7761.get(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    /** Plain item slots, the menu's own part. */
    public static class SimpleContainer implements class_1263 {

        private final class_1799[] items;

        public SimpleContainer(int size) {
            items = new class_1799[size];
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
    }
}
