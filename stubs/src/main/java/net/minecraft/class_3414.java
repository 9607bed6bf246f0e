// Stand-in for the game client's SoundEvent: an opaque sound handle.
package net.minecraft;

/** A sound that can be played. */
public class class_3414 {
}
