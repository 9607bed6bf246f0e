// Stand-in for the game's IntTag: an int NBT value, printed as a bare number.
package net.minecraft;

/** An immutable int tag. */
public record class_2497(int value) implements class_2514 {

    public static class_2497 method_23247(int value) { return new class_2497(value); }

    @Override public class_2520 method_10707() { return this; }
    @Override public byte method_10711() { return 3; }
    @Override public Number box() { return value; }
    @Override public String toString() { return String.valueOf(value); }
}
