// Stand-in for the game's ComponentSerialization: the codec of text components (JSON text, or NBT).
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Text components as values: unstyled text without siblings is a plain string, anything else a map
 * with {@code text}, {@code color}, the five flags and {@code extra}. Reads also accept a list (first
 * element plus the rest as siblings). Click and hover events are not written.
 */
public final class class_8824 {

    private static final String[] FLAGS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};

    public static final Codec<class_2561> field_46597 = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2561 input) {
            return DataResult.success(encode(ops, input));
        }

        @Override
        public <T> DataResult<class_2561> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(decode(ops, input));
            } catch (IllegalStateException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    private class_8824() {
    }

    private static <T> T encode(DynamicOps<T> ops, class_2561 component) {
        class_2583 style = component.style();
        if (style.isEmpty() && component.siblings().isEmpty()) return ops.createString(component.text());
        Map<String, T> map = new LinkedHashMap<>();
        map.put("text", ops.createString(component.text()));
        if (style.color != null) map.put("color", ops.createString(style.color.method_27721()));
        Boolean[] flags = {style.bold, style.italic, style.underlined, style.strikethrough, style.obfuscated};
        for (int i = 0; i < FLAGS.length; i++) {
            if (flags[i] != null) map.put(FLAGS[i], ops.createBoolean(flags[i]));
        }
        if (!component.siblings().isEmpty()) {
            map.put("extra", ops.createList(component.siblings().stream().map(s -> encode(ops, s))));
        }
        return ops.createMap(map);
    }

    /** Throws {@link IllegalStateException} on a value that is no text component. */
    private static <T> class_5250 decode(DynamicOps<T> ops, T input) {
        Optional<String> plain = ops.getStringValue(input).result();
        if (plain.isPresent()) return class_2561.method_43470(plain.get());
        Optional<Stream<T>> list = ops.getStream(input).result();
        if (list.isPresent()) {
            List<T> parts = list.get().toList();
            if (parts.isEmpty()) throw new IllegalStateException("Empty text component list");
            class_5250 first = decode(ops, parts.get(0));
            for (T part : parts.subList(1, parts.size())) first.method_10852(decode(ops, part));
            return first;
        }
        // Only text, color, the five flags and extra are read from a map, and any other key is
        // ignored, whereas the game's codec also reads keys such as translate and insertion.
        Map<String, T> map = ops.getMap(input).getOrThrow();
        class_5250 component = class_2561.method_43470(map.containsKey("text") ? ops.getStringValue(map.get("text")).getOrThrow() : "");
        class_5251 color = null;
        if (map.containsKey("color")) {
            String name = ops.getStringValue(map.get("color")).getOrThrow();
            color = class_5251.parse(name);
            if (color == null) throw new IllegalStateException("Unknown colour: " + name);
        }
        Boolean[] flags = new Boolean[FLAGS.length];
        for (int i = 0; i < FLAGS.length; i++) {
            if (map.containsKey(FLAGS[i])) flags[i] = ops.getBooleanValue(map.get(FLAGS[i])).getOrThrow();
        }
        class_2583 style = new class_2583(color, flags[0], flags[1], flags[2], flags[3], flags[4], null, null);
        component.method_27694(unused -> style);
        if (map.containsKey("extra")) {
            ops.getStream(map.get("extra")).getOrThrow().forEach(part -> component.method_10852(decode(ops, part)));
        }
        return component;
    }
}
