// Stand-in for the game's Packet: every packet the client sends or receives implements it.
package net.minecraft;

/** A packet handled by a listener of type {@code T}. */
public interface class_2596<T> {
}
