// Stand-in for the game's DataComponents: the item component types, typed ones plus raw-NBT ones for any other id.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.Map;

/**
 * Item component types by id. Custom name, lore and tooltip style are typed; every other id gets a
 * type whose value is kept as the raw NBT tag.
 */
public final class class_9334 {

    private static final Map<String, class_9331<?>> TYPES = new HashMap<>();

    /** Any value, kept as NBT. */
    private static final Codec<class_2520> RAW = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2520 input) {
            return DataResult.success(class_2509.field_11560.convertTo(ops, input));
        }

        @Override
        public <T> DataResult<class_2520> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(ops.convertTo(class_2509.field_11560, input).method_10707());
        }
    };

    private static final Codec<class_9290> LORE_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_9290 input) {
            return DataResult.success(ops.createList(input.comp_2400().stream()
                    .map(line -> class_8824.field_46597.encodeStart(ops, line).getOrThrow())));
        }

        @Override
        public <T> DataResult<class_9290> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(new class_9290(ops.getStream(input).getOrThrow()
                        .map(line -> class_8824.field_46597.parse(ops, line).getOrThrow()).toList()));
            } catch (IllegalStateException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    private static final Codec<class_2960> ID_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2960 input) {
            return DataResult.success(ops.createString(input.toString()));
        }

        @Override
        public <T> DataResult<class_2960> parse(DynamicOps<T> ops, T input) {
            class_2960 id = ops.getStringValue(input).result().map(class_2960::method_12829).orElse(null);
            return id != null ? DataResult.success(id) : DataResult.error(() -> "Not an id: " + input);
        }
    };

    /** LORE */
    public static final class_9331<class_9290> field_49632 = register("minecraft:lore", LORE_CODEC);
    /** CUSTOM_NAME */
    public static final class_9331<class_2561> field_49631 = register("minecraft:custom_name", class_8824.field_46597);
    /** TOOLTIP_STYLE */
    public static final class_9331<class_2960> field_54198 = register("minecraft:tooltip_style", ID_CODEC);

    private class_9334() {
    }

    private static <T> class_9331<T> register(String id, Codec<T> codec) {
        class_9331<T> type = new class_9331<>(id, codec);
        TYPES.put(id, type);
        return type;
    }

    /** The type with this full id: a typed one, else the raw-NBT type for it (host-facing). */
    public static class_9331<?> byId(String id) {
        return TYPES.computeIfAbsent(id, key -> new class_9331<>(key, RAW));
    }
}
