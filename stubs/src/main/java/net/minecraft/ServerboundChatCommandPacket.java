// Stand-in for the game's chat command packet: a command typed in chat, sent to the server.
package net.minecraft;

/** The command without its slash. */
public record ServerboundChatCommandPacket(String command) implements class_2596<Object> {
}
