// Stand-in for DataFixerUpper's Dynamic: a value paired with the ops that read it.
package com.mojang.serialization;

/** A value of some format together with its ops; {@link #convert} rewrites it in another format. */
public class Dynamic<T> {

    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public T getValue() {
        return value;
    }
}
