// Stand-in for the game's chat packet: a chat message sent to the server.
package net.minecraft;

/** The message text. */
public record ServerboundChatPacket(String message) implements class_2596<Object> {
}
