// Stand-in for the game's ClientboundSoundEntityPacket: a sound attached to an entity (nothing is played).
package net.minecraft;

/** A sound on an entity; a holder. */
public class class_2765 implements class_2596<class_634> {
}
