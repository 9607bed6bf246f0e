// Stand-in for the game client's SoundInstance: a sound ready to play.
package net.minecraft;

/** A playable sound. */
public interface class_1113 {
}
