// Stand-in for the game's LongTag: a long NBT value, printed with the suffix L.
package net.minecraft;

/** An immutable long tag. */
public record class_2503(long value) implements class_2514 {

    public static class_2503 method_23251(long value) { return new class_2503(value); }

    @Override public class_2520 method_10707() { return this; }
    @Override public byte method_10711() { return 4; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "L"; }
}
