// Stand-in for DataFixerUpper's DynamicOps: builds and reads values of one format (NBT, JSON).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Creates and reads the values of one format. Maps are keyed by strings, as in both NBT and JSON.
 * {@link #convertTo} walks a value and rebuilds it with another format's create methods.
 */
public interface DynamicOps<T> {

    T createByte(byte value);

    T createShort(short value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    <U> U convertTo(DynamicOps<U> outOps, T input);
}
