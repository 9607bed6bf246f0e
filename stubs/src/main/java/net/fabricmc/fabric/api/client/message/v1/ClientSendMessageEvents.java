// Stand-in for the Fabric API's ClientSendMessageEvents: the commands the client sends to the server.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** COMMAND fires from {@code class_634.method_45730} for each command sent to the server (no slash). */
public final class ClientSendMessageEvents {

    public static final Event<Command> COMMAND = EventFactory.createArrayBacked(Command.class, listeners -> command -> {
        for (Command listener : listeners) listener.onSendCommand(command);
    });

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommand(String command);
    }
}
