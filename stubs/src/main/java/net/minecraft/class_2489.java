// Stand-in for the game's DoubleTag: a double NBT value, printed with the suffix d.
package net.minecraft;

/** An immutable double tag. */
public record class_2489(double value) implements class_2514 {

    public static class_2489 method_23241(double value) { return new class_2489(value); }

    @Override public class_2520 method_10707() { return this; }
    @Override public byte method_10711() { return 6; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "d"; }
}
