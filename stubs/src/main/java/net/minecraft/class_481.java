// Stand-in for the game client's CreativeModeInventoryScreen: the creative inventory's search box and tab.
package net.minecraft;

/**
 * The creative inventory over the player's menu, opened on the search tab the first time (the tab
 * is kept across openings). On the search tab, typed characters and backspace edit the search box.
 * Slot clicks pick up and put down on the client.
 * Every hooked method has a single exit.
 */
public class class_481 extends class_465<class_1703> {

    private class_342 field_2894;
    private static class_1761 field_2896;

    public class_481(class_746 player) {
        super(player.field_7512, player.method_31548(), class_2561.method_43470("Creative Inventory"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        field_2894 = new class_342("");
        method_2466(field_2896 == null ? class_1761.SEARCH : field_2896);
    }

    @Override
    public boolean method_25400(class_11905 character) {
        boolean handled = false;
        if (searchTab()) {
            field_2894.charTyped(character.method_74226());
            method_2464();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        boolean handled;
        if (searchTab() && key.comp_4795() == 259) {
            field_2894.backspace();
            method_2464();
            handled = true;
        } else {
            handled = super.method_25404(key);
        }
        return handled;
    }

    /**
     * A click in the creative inventory is the client's own: the slot and the cursor swap, and the
     * slot's new stack is set on the server as a Creative slot set.
     */
    @Override
    public void slotClicked(class_1735 slot, int slotId, int button, class_1713 type) {
        class_1799 carried = menu.method_34255();
        menu.setCarried(slot.method_7677());
        slot.set(carried);
        field_22787.field_1761.method_2909(carried, slotId);
    }

    /** Refreshes the search results; there are none to show here. */
    private void method_2464() {
    }

    private void method_2466(class_1761 tab) {
        field_2896 = tab;
    }

    private boolean searchTab() {
        return field_2896 != null && field_2896.method_47312() == class_1761.class_7916.field_41055;
    }
}
