// Stand-in for the game's ClientboundSoundPacket: a positioned sound (nothing is played).
package net.minecraft;

/** A sound at a position; a holder. */
public class class_2767 implements class_2596<class_634> {
}
