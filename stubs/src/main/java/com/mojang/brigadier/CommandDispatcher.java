// Stand-in for brigadier's CommandDispatcher: a small working command tree and executor.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the registered commands and runs command lines against them. Words are separated by
 * single spaces. At each node a child literal equal to the next word wins over its sibling
 * arguments; otherwise the arguments are tried in registration order (a greedy string takes the
 * rest of the line).
 */
public class CommandDispatcher<S> {

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses {@code input} (no leading slash) and runs the body of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position " + reader.getCursor());
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = node.getChild(reader.readUnquotedString());
            if (!(next instanceof LiteralCommandNode<S>)) {
                next = null;
                for (CommandNode<S> child : node.getChildren()) {
                    if (!(child instanceof ArgumentCommandNode<S, ?> argument)) continue;
                    reader.setCursor(start);
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(reader));
                        next = argument;
                        break;
                    } catch (CommandSyntaxException ignored) {
                        // try the next sibling argument
                    }
                }
                if (next == null) {
                    throw new CommandSyntaxException((node == root ? "Unknown command" : "Incorrect argument for command") + " at position " + start + ": " + input);
                }
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
