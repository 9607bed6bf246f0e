// Stand-in for the game client's AbstractTexture: the base of registered textures.
package net.minecraft;

/** A texture the texture manager can hold. */
public abstract class class_1044 {
}
