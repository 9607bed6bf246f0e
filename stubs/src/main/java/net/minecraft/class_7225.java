// Stand-in for the game's HolderLookup: a type only; the mod passes a Provider around as "the registries".
package net.minecraft;

/** Lookup of registry entries. */
public interface class_7225 {

    /** Provider: the registry set of a world; null on the mod's side means "not in a world". */
    interface class_7874 {
    }
}
