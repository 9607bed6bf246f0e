// Stand-in for the game's ItemStack: an item id, a count and a map of item components.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * An item stack. Components are keyed by type (see {@link class_9334}): custom name and lore hold
 * components, other ids hold raw NBT. {@link #field_24671} reads and writes
 * {@code {id:"minecraft:stone",count:1,components:{...}}} in any DynamicOps format.
 */
public final class class_1799 {

    /** EMPTY: air, count 0. */
    public static final class_1799 field_8037 = new class_1799(class_7923.field_41178.method_17966(class_7923.AIR).orElseThrow(), 0);

    /** CODEC. Empty stacks do not encode; unknown item ids do not parse. */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            if (stack.method_7960()) return DataResult.error(() -> "Empty stack");
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(class_7923.field_41178.method_10221(stack.item).toString()));
            map.put("count", ops.createInt(stack.count));
            if (!stack.components.isEmpty()) {
                Map<String, T> components = new LinkedHashMap<>();
                stack.components.forEach((type, value) -> components.put(type.id(), encode(ops, type, value)));
                map.put("components", ops.createMap(components));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            try {
                Map<String, T> map = ops.getMap(input).getOrThrow();
                String id = ops.getStringValue(map.get("id")).getOrThrow();
                class_2960 key = class_2960.method_12829(id);
                class_1792 item = class_7923.field_41178.method_17966(key)
                        .filter(i -> !key.equals(class_7923.AIR))
                        .orElseThrow(() -> new IllegalStateException("Unknown item: " + id));
                int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).getOrThrow().intValue() : 1;
                class_1799 stack = new class_1799(item, count);
                if (map.containsKey("components")) {
                    for (Map.Entry<String, T> e : ops.getMap(map.get("components")).getOrThrow().entrySet()) {
                        String componentId = e.getKey().contains(":") ? e.getKey() : "minecraft:" + e.getKey();
                        class_9331<?> type = class_9334.byId(componentId);
                        stack.components.put(type, type.codec().parse(ops, e.getValue()).getOrThrow());
                    }
                }
                return DataResult.success(stack);
            } catch (IllegalStateException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> T encode(DynamicOps<T> ops, class_9331<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value).getOrThrow();
    }

    /** Sets a component and returns this stack (host-facing; a null value removes it). */
    public <T> class_1799 set(class_9331<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
        return this;
    }

    public boolean method_7960() {
        return count <= 0 || class_7923.field_41178.method_10221(item).equals(class_7923.AIR);
    }

    /** The custom name, else the item's name. */
    public class_2561 method_7964() {
        class_2561 name = method_58694(class_9334.field_49631);
        return name != null ? name : item.name();
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        components.forEach((type, value) -> copy.components.put(type, value instanceof class_2520 tag ? tag.method_10707() : value));
        return copy;
    }

    public class_1792 method_7909() {
        return method_7960() ? field_8037.item : item;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** The component's value, or null. */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        return (T) components.get(type);
    }

    public boolean method_57826(class_9331<?> type) {
        return components.containsKey(type);
    }

    public class_1814 method_7932() {
        return item.rarity();
    }

    /** No stand-in item has a tooltip image. */
    public Optional<class_5632> method_32347() {
        return Optional.empty();
    }
}
