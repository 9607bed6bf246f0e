// Stand-in for the game's NumericTag: the common view of the six number tags.
package net.minecraft;

/** A number tag; {@link #box()} gives its value for reading and converting. */
public interface class_2514 extends class_2520 {

    Number box();
}
