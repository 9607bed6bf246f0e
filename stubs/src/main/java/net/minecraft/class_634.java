// Stand-in for the game's ClientPacketListener: the client's side of the play connection.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * Sends the player's commands and chat, and applies the server's packets to the client on the
 * client thread. Host-facing: the constructor, {@link #connect()}, {@link #disconnect()},
 * {@link #sendChat(String)}, and {@code method_45730} for commands. The login packet's handler
 * sets the player, level and game mode, then fires {@code ClientPlayConnectionEvents.JOIN}.
 */
public class class_634 extends class_8673 {

    private final class_310 minecraft;
    private final Map<UUID, class_640> playerInfo = new HashMap<>();
    private class_642 serverData;

    /** Host-facing: a listener for {@code connection}; inbound packets on it come here. */
    public class_634(class_310 minecraft, class_2535 connection) {
        super(connection);
        this.minecraft = minecraft;
        connection.listener = this;
    }

    /** Host-facing: makes this the client's connection; JOIN follows the server's login packet. */
    public void connect() {
        minecraft.connection = this;
    }

    /**
     * Host-facing: fires {@code ClientPlayConnectionEvents.DISCONNECT}, then leaves the world: no
     * screen, player, level, game mode or connection.
     */
    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft);
        minecraft.method_1507(null);
        minecraft.field_1724 = null;
        minecraft.field_1687 = null;
        minecraft.field_1761 = null;
        minecraft.connection = null;
    }

    /** Queues a packet from the connection for its handler on the client thread. */
    void enqueue(class_2596<?> packet) {
        minecraft.method_63588(() -> handle(packet));
    }

    /** Calls the handler for the packet's type; others (the pong) are ignored. */
    private void handle(class_2596<?> packet) {
        switch (packet) {
            case class_3944 p -> method_17587(p);
            case class_2649 p -> method_11153(p);
            case class_2653 p -> method_11109(p);
            case class_2645 p -> method_11102(p);
            case class_2639 p -> method_11081(p);
            case class_2724 p -> method_11117(p);
            case class_2678 p -> method_11120(p);
            case class_9834 p -> method_61187(p);
            case class_7439 p -> method_43596(p);
            case class_2693 p -> method_11108(p);
            case class_2767 p -> method_11146(p);
            case class_2765 p -> method_11125(p);
            case ClientboundGameModePacket p -> handleGameMode(p);
            default -> {
            }
        }
    }

    /**
     * sendCommand (no slash): a command whose first word is a client command runs on the client;
     * any other fires {@code ClientSendMessageEvents.COMMAND} and goes to the server.
     */
    public void method_45730(String command) {
        if (ClientCommandManager.execute(command)) return;
        ClientSendMessageEvents.COMMAND.invoker().onSendCommand(command);
        method_52787(new ServerboundChatCommandPacket(command));
    }

    /** Host-facing: sends a chat message to the server. */
    public void sendChat(String message) {
        method_52787(new ServerboundChatPacket(message));
    }

    /** getPlayerInfo: the tab-list entry, or null. */
    public class_640 method_2871(UUID id) {
        return playerInfo.get(id);
    }

    /** getServerData: set by the login packet; null before. */
    public class_642 method_45734() {
        return serverData;
    }

    /** getConnection */
    public class_2535 method_48296() {
        return field_45589;
    }

    // ---- handlers (the mod injects at their heads) -----------------------------------------

    /** Open screen: creates the menu of the packet's type, makes it the player's menu and shows its screen. */
    public void method_17587(class_3944 packet) {
        class_746 player = minecraft.field_1724;
        class_1703 menu = packet.method_17593().create(packet.method_17592(), player.method_31548());
        player.field_7512 = menu;
        minecraft.method_1507(packet.method_17593() == class_3917.ANVIL
                ? new class_471(menu, player.method_31548(), packet.method_17594())
                : new class_465<>(menu, player.method_31548(), packet.method_17594()));
    }

    /** Container content: fills the inventory menu (id 0) or the open menu, with the carried item. */
    public void method_11153(class_2649 packet) {
        class_1703 menu = menuFor(packet.comp_3837());
        if (menu != null) menu.initializeContents(packet.comp_3838(), packet.comp_3839(), packet.comp_3840());
    }

    /** Set slot: one slot of the inventory menu (id 0) or the open menu. */
    public void method_11109(class_2653 packet) {
        class_1703 menu = menuFor(packet.method_11452());
        if (menu != null) menu.setItem(packet.method_11450(), packet.method_37439(), packet.method_11449());
    }

    /** Container close: closes on the client only, sending nothing. */
    public void method_11102(class_2645 packet) {
        minecraft.field_1724.clientSideCloseContainer();
    }

    /** Command suggestions: only the chat box shows them; nothing to apply here. */
    public void method_11081(class_2639 packet) {
    }

    /** Respawn: back to the inventory menu with no screen, in the packet's game mode. */
    public void method_11117(class_2724 packet) {
        minecraft.field_1724.field_7512 = minecraft.field_1724.inventoryMenu;
        minecraft.method_1507(null);
        minecraft.field_1761.setGameMode(packet.gameMode());
    }

    /**
     * Login: a new level with the packet's blocks, a new player with its inventory, the game mode,
     * the server data and the player's tab-list entry; then JOIN fires.
     */
    public void method_11120(class_2678 packet) {
        class_638 level = new class_638();
        packet.blocks().forEach(level::setBlock);
        class_746 player = new class_746(minecraft, this);
        for (int i = 0; i < packet.inventory().size(); i++) player.method_31548().method_5447(i, packet.inventory().get(i));
        minecraft.field_1687 = level;
        minecraft.field_1724 = player;
        minecraft.field_1761 = new class_636(minecraft, this);
        minecraft.field_1761.setGameMode(packet.gameMode());
        serverData = new class_642(packet.serverHost());
        playerInfo.put(player.method_5667(), new class_640());
        minecraft.method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, null, minecraft);
    }

    /** Cursor item: the open menu's carried item. */
    public void method_61187(class_9834 packet) {
        minecraft.field_1724.field_7512.setCarried(packet.comp_2890());
    }

    /** System chat: to the chat log (action-bar lines too). */
    public void method_43596(class_7439 packet) {
        minecraft.addChatMessage(packet.comp_763());
    }

    /** Sign editor: the sign screen is not stood in; nothing to apply. */
    public void method_11108(class_2693 packet) {
    }

    /** Sound: nothing is played. */
    public void method_11146(class_2767 packet) {
    }

    /** Entity sound: nothing is played. */
    public void method_11125(class_2765 packet) {
    }

    /** Game mode change. */
    public void handleGameMode(ClientboundGameModePacket packet) {
        minecraft.field_1761.setGameMode(packet.gameMode());
    }

    /** The inventory menu for id 0, the open menu for its id, else null. */
    private class_1703 menuFor(int containerId) {
        class_746 player = minecraft.field_1724;
        if (containerId == 0) return player.inventoryMenu;
        return containerId == player.field_7512.field_7763 ? player.field_7512 : null;
    }
}
