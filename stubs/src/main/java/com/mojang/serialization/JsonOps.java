// Stand-in for DataFixerUpper's JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** JSON values: numbers and booleans are primitives, lists are arrays, maps are objects. */
public class JsonOps implements DynamicOps<JsonElement> {

    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override public JsonElement createByte(byte value) { return new JsonPrimitive(value); }
    @Override public JsonElement createShort(short value) { return new JsonPrimitive(value); }
    @Override public JsonElement createInt(int value) { return new JsonPrimitive(value); }
    @Override public JsonElement createLong(long value) { return new JsonPrimitive(value); }
    @Override public JsonElement createFloat(float value) { return new JsonPrimitive(value); }
    @Override public JsonElement createDouble(double value) { return new JsonPrimitive(value); }
    @Override public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }
    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        // Booleans read as 1 and 0, so a flag written as true and one written as 1b read alike.
        if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(a.asList().stream());
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (input instanceof JsonObject o) return DataResult.success(new LinkedHashMap<>(o.asMap()));
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        if (input instanceof JsonObject o) {
            Map<String, U> entries = new LinkedHashMap<>();
            o.entrySet().forEach(e -> entries.put(e.getKey(), convertTo(outOps, e.getValue())));
            return outOps.createMap(entries);
        }
        if (input instanceof JsonArray a) {
            return outOps.createList(a.asList().stream().map(e -> convertTo(outOps, e)));
        }
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
            if (p.isString()) return outOps.createString(p.getAsString());
            // Whole numbers become ints (longs when too big), anything with a point or exponent a double.
            String text = p.getAsNumber().toString();
            // Any point or exponent gives a double here. DataFixerUpper's JsonOps instead turns a
            // value such as 1.0 or 1e3 into a whole number, and uses a float when one holds the
            // value exactly.
            if (text.contains(".") || text.contains("e") || text.contains("E")) return outOps.createDouble(p.getAsDouble());
            long l = p.getAsLong();
            // DataFixerUpper's JsonOps picks the narrowest of byte, short, int and long. This stub
            // starts at int, so 5 becomes an int, not a byte.
            return l == (int) l ? outOps.createInt((int) l) : outOps.createLong(l);
        }
        // JSON null has no counterpart; it becomes an empty map.
        return outOps.createMap(Map.of());
    }
}
