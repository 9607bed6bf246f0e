// Stand-in for brigadier's CommandSyntaxException: a command line that does not parse or run.
package com.mojang.brigadier.exceptions;

/** Thrown for input the dispatcher or a parser rejects; the message is shown to the player. */
public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
