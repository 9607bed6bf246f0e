// Stand-in for the game client's Font: an opaque handle passed back into the tooltip calls.
package net.minecraft;

/** The GUI font. */
public class class_327 {
}
