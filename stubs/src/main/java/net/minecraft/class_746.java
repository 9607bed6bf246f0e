// Stand-in for the game's LocalPlayer: the client's own player.
package net.minecraft;

/** The local player; closing a menu tells the server and drops the screen. */
public class class_746 extends class_1657 {

    private final class_310 minecraft;
    private final class_634 connection;

    public class_746(class_310 minecraft, class_634 connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** closeContainer: sends the close packet, then closes on the client. */
    @Override
    public void method_7346() {
        connection.method_52787(new ServerboundContainerClosePacket(field_7512.field_7763));
        clientSideCloseContainer();
    }

    /** Closes without telling the server: back to the inventory menu, no screen. */
    public void clientSideCloseContainer() {
        super.method_7346();
        minecraft.method_1507(null);
    }

    /** displayClientMessage: both chat and action-bar messages go to the client's chat log. */
    @Override
    public void method_7353(class_2561 message, boolean actionBar) {
        minecraft.addChatMessage(message);
    }
}
