package dev.anvil.core.graph;

/**
 * One chest slot of a graph node. {@code itemId} and {@code namePlain} are the identity an
 * {@link SlotRole#ANCHOR} slot always shows; a {@link SlotRole#VARIABLE} slot may leave them null.
 */
public record SlotProfile(int slot, SlotRole role, String itemId, String namePlain) {
}
