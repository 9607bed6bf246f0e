// Stand-in for the game's ClickEvent: what clicking a piece of chat text does.
package net.minecraft;

/** A click action attached to a style. */
public interface class_2558 {

    /** RunCommand: runs the command (with its leading slash). */
    record class_10609(String command) implements class_2558 {
    }
}
