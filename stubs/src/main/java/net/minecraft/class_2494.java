// Stand-in for the game's FloatTag: a float NBT value, printed with the suffix f.
package net.minecraft;

/** An immutable float tag. */
public record class_2494(float value) implements class_2514 {

    public static class_2494 method_23244(float value) { return new class_2494(value); }

    @Override public class_2520 method_10707() { return this; }
    @Override public byte method_10711() { return 5; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "f"; }
}
