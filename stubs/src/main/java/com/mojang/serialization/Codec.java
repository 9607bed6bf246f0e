// Stand-in for DataFixerUpper's Codec: encodes a value into some DynamicOps format and parses it back.
package com.mojang.serialization;

/** Two-way conversion between {@code A} and any format a {@link DynamicOps} describes. */
public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
