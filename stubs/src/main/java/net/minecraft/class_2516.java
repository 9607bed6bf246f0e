// Stand-in for the game's ShortTag: a short NBT value, printed with the suffix s.
package net.minecraft;

/** An immutable short tag. */
public record class_2516(short value) implements class_2514 {

    public static class_2516 method_23254(short value) { return new class_2516(value); }

    @Override public class_2520 method_10707() { return this; }
    @Override public byte method_10711() { return 2; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "s"; }
}
