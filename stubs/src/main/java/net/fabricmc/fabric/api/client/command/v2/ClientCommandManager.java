// Stand-in for the Fabric API's ClientCommandManager: client command builders and the client dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7157;

/**
 * Builders for client commands, and the client dispatcher they are registered on. Host-facing:
 * {@link #dispatcher()} and {@link #execute(String)}.
 */
public final class ClientCommandManager {

    /** The source every client command runs with: feedback and errors go to the chat. */
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(class_2561 message) {
            class_310.method_1551().addChatMessage(message);
        }

        @Override
        public void sendError(class_2561 message) {
            class_310.method_1551().addChatMessage(message);
        }

        @Override
        public class_310 getClient() {
            return class_310.method_1551();
        }
    };

    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandManager() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Host-facing: the client dispatcher. Created on the first call, which fires
     * {@link ClientCommandRegistrationCallback#EVENT} once; call it after the mod's initializer ran.
     */
    public static CommandDispatcher<FabricClientCommandSource> dispatcher() {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
            });
        }
        return dispatcher;
    }

    /**
     * Host-facing: runs {@code command} (no slash) if its first word is a registered client
     * command, reporting a syntax error in chat. Returns false, doing nothing, for any other root.
     */
    public static boolean execute(String command) {
        int space = command.indexOf(' ');
        String root = space < 0 ? command : command.substring(0, space);
        if (dispatcher().getRoot().getChild(root) == null) return false;
        try {
            dispatcher().execute(command, SOURCE);
        } catch (CommandSyntaxException e) {
            SOURCE.sendError(class_2561.method_43470(e.getMessage()));
        }
        return true;
    }
}
