// Stand-in for the game client's FormattedCharSequence: a line of styled text ready to draw.
package net.minecraft;

/** A drawable text sequence; opaque here. */
public interface class_5481 {
}
