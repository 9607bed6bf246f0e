// Stand-in for the game's HoverEvent: what hovering a piece of chat text shows.
package net.minecraft;

/** A hover action attached to a style. */
public interface class_2568 {

    /** ShowText: shows the text as a tooltip. */
    record class_10613(class_2561 value) implements class_2568 {
    }
}
