// Stand-in for the game's IntArrayTag: an int[] NBT value, printed as [I;1,2,3].
package net.minecraft;

import java.util.Arrays;
import java.util.stream.Collectors;

/** An int array tag; equal when the arrays hold the same ints. */
public final class class_2495 implements class_2520 {

    private final int[] values;

    public class_2495(int[] values) {
        this.values = values;
    }

    public int[] values() {
        return values;
    }

    @Override public class_2520 method_10707() { return new class_2495(values.clone()); }
    @Override public byte method_10711() { return 11; }
    @Override public boolean equals(Object o) { return o instanceof class_2495 t && Arrays.equals(values, t.values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }

    @Override
    public String toString() {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(",", "[I;", "]"));
    }
}
