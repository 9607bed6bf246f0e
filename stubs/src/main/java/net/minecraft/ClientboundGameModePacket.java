// Stand-in for the game's game-mode change (a game event packet): the server switches the player's game mode.
package net.minecraft;

/** The new game mode: "survival", "creative", "adventure" or "spectator". */
public record ClientboundGameModePacket(String gameMode) implements class_2596<class_634> {
}
