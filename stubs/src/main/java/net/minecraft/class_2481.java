// Stand-in for the game's ByteTag: a byte NBT value, printed with the suffix b.
package net.minecraft;

/** An immutable byte tag. */
public record class_2481(byte value) implements class_2514 {

    public static class_2481 method_23234(boolean value) { return new class_2481((byte) (value ? 1 : 0)); }

    @Override public class_2520 method_10707() { return this; }
    @Override public byte method_10711() { return 1; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "b"; }
}
