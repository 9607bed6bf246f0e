// Stand-in for the game's CommandBuildContext: handed to client command registration, never read.
package net.minecraft;

/** Type only. */
public interface class_7157 {
}
