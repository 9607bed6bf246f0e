// Stand-in for the game client's AbstractContainerScreen: a container menu's screen, its layout, slot clicks and close.
package net.minecraft;

/**
 * The screen of an open container menu. The panel is centred: leftPos/topPos follow the screen
 * size and the slots' layout, and the hovered slot follows the mouse at each render. A click on a
 * slot goes to the game mode as a container click; Escape or the inventory key closes the
 * container through the player.
 */
public class class_465<T extends class_1703> extends class_437 {

    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int field_2776;
    protected int field_2800;
    protected class_1735 field_2787;

    public class_465(T menu, class_1661 inventory, class_2561 title) {
        super(title);
        this.menu = menu;
    }

    public T method_17577() {
        return menu;
    }

    @Override
    protected void method_25426() {
        layout();
    }

    /** Keeps the layout and the hovered slot current; nothing is drawn. One exit, so TAIL always runs. */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        layout();
        field_2787 = slotAt(mouseX, mouseY);
    }

    /** A click on a slot: PICKUP with the button, QUICK_MOVE while shift is held. */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        class_1735 slot = slotAt(click.comp_4798(), click.comp_4799());
        if (slot == null) return false;
        class_1041 window = field_22787.method_22683();
        boolean shift = class_3675.method_15987(window, 340) || class_3675.method_15987(window, 344);
        slotClicked(slot, menu.field_7761.indexOf(slot), click.method_74245(),
                shift ? class_1713.QUICK_MOVE : class_1713.field_7790);
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (super.method_25404(key)) return true;
        if (field_22787.field_1690.field_1822.method_1417(key)) {
            onClose();
            return true;
        }
        return false;
    }

    /** A click on menu slot {@code slotId}, sent through the game mode as the game does. */
    public void slotClicked(class_1735 slot, int slotId, int button, class_1713 type) {
        field_22787.field_1761.method_2906(menu.field_7763, slotId, button, type, field_22787.field_1724);
    }

    /** Closes the container through the player, which also drops the screen. */
    @Override
    public void onClose() {
        if (field_22787.field_1724 != null) field_22787.field_1724.method_7346();
        if (field_22787.field_1755 == this) super.onClose();
    }

    /** The slot under a GUI position (its 16×16 square plus a 1-pixel border), or null. */
    protected class_1735 slotAt(double x, double y) {
        for (class_1735 slot : menu.field_7761) {
            int sx = field_2776 + slot.field_7873;
            int sy = field_2800 + slot.field_7872;
            if (x >= sx - 1 && x < sx + 17 && y >= sy - 1 && y < sy + 17) return slot;
        }
        return null;
    }

    /** Centres the panel; its height reaches 24 below the lowest slot (the hotbar row). */
    private void layout() {
        int lowest = -1;
        for (class_1735 slot : menu.field_7761) lowest = Math.max(lowest, slot.field_7872);
        if (lowest >= 0) imageHeight = lowest + 24;
        field_2776 = (field_22789 - imageWidth) / 2;
        field_2800 = (field_22790 - imageHeight) / 2;
    }
}
