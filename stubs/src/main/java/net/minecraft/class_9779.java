// Stand-in for the game client's DeltaTracker: the frame timing handed to HUD elements.
package net.minecraft;

/** Frame timing; opaque here. */
public interface class_9779 {
}
