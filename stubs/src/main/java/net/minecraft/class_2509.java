// Stand-in for the game's NbtOps: DataFixerUpper ops over NBT tags.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** NBT values: booleans are bytes, lists are list tags, maps are compounds. */
public class class_2509 implements DynamicOps<class_2520> {

    public static final class_2509 field_11560 = new class_2509();

    protected class_2509() {
    }

    @Override public class_2520 createByte(byte value) { return new class_2481(value); }
    @Override public class_2520 createShort(short value) { return new class_2516(value); }
    @Override public class_2520 createInt(int value) { return new class_2497(value); }
    @Override public class_2520 createLong(long value) { return new class_2503(value); }
    @Override public class_2520 createFloat(float value) { return new class_2494(value); }
    @Override public class_2520 createDouble(double value) { return new class_2489(value); }
    @Override public class_2520 createBoolean(boolean value) { return class_2481.method_23234(value); }
    @Override public class_2520 createString(String value) { return class_2519.method_23256(value); }

    /**
     * A list is always built as a list tag here, even when every element is an int; in the game,
     * NbtOps gives an int, byte or long array tag for a list of numbers of one of those kinds.
     */
    @Override
    public class_2520 createList(Stream<class_2520> values) {
        class_2499 list = new class_2499();
        values.forEach(list::add);
        return list;
    }

    @Override
    public class_2520 createMap(Map<String, class_2520> entries) {
        class_2487 compound = new class_2487();
        entries.forEach(compound::method_10566);
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2514 n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof class_2519 s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<class_2520>> getStream(class_2520 input) {
        if (input instanceof class_2499 list) return DataResult.success(list.stream());
        if (input instanceof class_2495 ints) return DataResult.success(Arrays.stream(ints.values()).mapToObj(class_2497::new));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, class_2520>> getMap(class_2520 input) {
        if (!(input instanceof class_2487 compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, class_2520> entries = new LinkedHashMap<>();
        for (String key : compound.method_10541()) entries.put(key, compound.method_10580(key));
        return DataResult.success(entries);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, class_2520 input) {
        // NBT stays as it is when the target is NBT, also behind registry ops (int arrays survive).
        if (outOps == this || outOps instanceof class_6903<U> wrapped && wrapped.delegate == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        return switch (input) {
            case class_2481 t -> outOps.createByte(t.value());
            case class_2516 t -> outOps.createShort(t.value());
            case class_2497 t -> outOps.createInt(t.value());
            case class_2503 t -> outOps.createLong(t.value());
            case class_2494 t -> outOps.createFloat(t.value());
            case class_2489 t -> outOps.createDouble(t.value());
            case class_2519 t -> outOps.createString(t.value());
            case class_2487 t -> {
                Map<String, U> entries = new LinkedHashMap<>();
                for (String key : t.method_10541()) entries.put(key, convertTo(outOps, t.method_10580(key)));
                yield outOps.createMap(entries);
            }
            default -> outOps.createList(getStream(input).result().orElseThrow().map(e -> convertTo(outOps, e)));
        };
    }
}
