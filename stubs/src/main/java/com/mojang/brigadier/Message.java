// Stand-in for brigadier's Message: a piece of text a command can show.
package com.mojang.brigadier;

/** A text message; the game's text components implement it. */
public interface Message {

    String getString();
}
