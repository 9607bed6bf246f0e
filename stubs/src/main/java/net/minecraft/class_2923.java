// Stand-in for the game's ClientboundPongResponsePacket: the answer to a ping request.
package net.minecraft;

/** Echoes the ping request's time. */
public record class_2923(long comp_2201) implements class_2596<class_634> {
}
