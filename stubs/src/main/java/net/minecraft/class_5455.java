// Stand-in for the game's RegistryAccess: the registries of the joined world.
package net.minecraft;

/** The world's registry set; handed to codecs as their registry lookup. */
public interface class_5455 extends class_7225.class_7874 {
}
