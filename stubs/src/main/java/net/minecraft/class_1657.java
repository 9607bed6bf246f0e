// Stand-in for the game's Player: inventory, abilities and the open menu.
package net.minecraft;

import java.util.UUID;

/** A player: its inventory, its own inventory menu and the menu open now. */
public abstract class class_1657 {

    private final UUID uuid = UUID.randomUUID();
    private final class_1656 abilities = new class_1656();
    private final class_1661 inventory = new class_1661();
    /** The player's own menu (id 0). */
    public final class_1703 inventoryMenu = class_1703.inventoryMenu(inventory);
    /** containerMenu: the open menu, else {@link #inventoryMenu}. */
    public class_1703 field_7512 = inventoryMenu;

    /** abilities */
    public class_1656 method_31549() {
        return abilities;
    }

    /** inventory */
    public class_1661 method_31548() {
        return inventory;
    }

    /** closeContainer: back to the inventory menu. */
    public void method_7346() {
        field_7512 = inventoryMenu;
    }

    /** displayClientMessage */
    public abstract void method_7353(class_2561 message, boolean actionBar);

    /** getUUID */
    public UUID method_5667() {
        return uuid;
    }

    /** getMainHandItem: the selected hotbar slot's item. */
    public class_1799 method_6047() {
        return inventory.getItem(inventory.method_67532());
    }
}
