// Stand-in for the game's Direction: the six block faces.
package net.minecraft;

/** A block face. */
public enum class_2350 {
    UP
}
