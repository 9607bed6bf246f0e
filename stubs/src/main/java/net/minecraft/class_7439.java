// Stand-in for the game's ClientboundSystemChatPacket: a server message for chat or the action bar.
package net.minecraft;

/** The message, and whether it is meant for the action bar. */
public record class_7439(class_2561 comp_763, boolean comp_906) implements class_2596<class_634> {
}
