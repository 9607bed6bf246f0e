// Stand-in for the game's NBT Tag: a tag's type id, copy, string value and SNBT text (toString).
package net.minecraft;

import java.util.Optional;

/** An NBT value. {@code toString()} is its SNBT, which {@link class_2522} reads back. */
public interface class_2520 {

    /** Deep copy (immutable tags return themselves). */
    class_2520 method_10707();

    /** Type id: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound, 11 int[]. */
    byte method_10711();

    /** The text of a string tag; empty for every other kind. */
    default Optional<String> method_68658() {
        return Optional.empty();
    }
}
