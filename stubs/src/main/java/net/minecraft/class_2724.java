// Stand-in for the game's ClientboundRespawnPacket: the player respawns (or changes world).
package net.minecraft;

/** Respawn with a game mode: "survival", "creative", "adventure" or "spectator". */
public record class_2724(String gameMode) implements class_2596<class_634> {
}
