// Stand-in for the game's MultiPlayerGameMode: the player's actions sent to the server.
package net.minecraft;

/**
 * Clicks in menus, Creative slot sets, block breaking, and the game mode. Clicks are not applied
 * locally: the server answers with the slot and content packets.
 */
public class class_636 {

    private final class_310 minecraft;
    private final class_634 connection;
    private String gameMode = "survival";

    public class_636(class_310 minecraft, class_634 connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Sets the game mode and the player's abilities with it. */
    public void setGameMode(String gameMode) {
        this.gameMode = gameMode;
        if (minecraft.field_1724 != null) minecraft.field_1724.method_31549().field_7477 = gameMode.equals("creative");
    }

    /** handleInventoryMouseClick: sends the click on the open menu; a stale id is dropped. */
    public void method_2906(int containerId, int slotId, int button, class_1713 clickType, class_1657 player) {
        class_1703 menu = player.field_7512;
        if (containerId != menu.field_7763) return;
        connection.method_52787(new ServerboundContainerClickPacket(containerId, menu.stateId, slotId, button, clickType));
    }

    /** handleCreativeModeItemAdd: in Creative, sets an inventory-menu slot on the server. */
    public void method_2909(class_1799 stack, int slot) {
        if (gameMode.equals("creative")) connection.method_52787(new ServerboundSetCreativeModeSlotPacket(slot, stack));
    }

    /** startDestroyBlock; host-facing: the host's attack goes here. */
    public boolean method_2910(class_2338 pos, class_2350 direction) {
        return true;
    }

    /** continueDestroyBlock */
    public boolean method_2902(class_2338 pos, class_2350 direction) {
        return true;
    }
}
