// Stand-in for the game's DefaultedRegistry: a registry whose unknown values map to a default id.
package net.minecraft;

/** A registry with a default id (minecraft:air for items). */
public interface class_7922<T> extends class_2378<T> {
}
