// Stand-in for brigadier's ArgumentType: reads one argument's value from the command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses an argument at the reader's cursor, moving the cursor past it. */
public interface ArgumentType<T> {

    T parse(StringReader reader) throws CommandSyntaxException;
}
