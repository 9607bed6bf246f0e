// Stand-in for the game's CompoundTag: named tags in insertion order, equal by content, printed as {k:v}.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** A mutable map of named tags; the typed getters are empty when the key is missing or of another kind. */
public class class_2487 implements class_2520 {

    /** Keys printed without quotes. */
    private static final Pattern BARE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, class_2520> tags = new LinkedHashMap<>();

    public class_2487() {
    }

    public Optional<String> method_10558(String key) {
        return tags.get(key) instanceof class_2519 s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<Integer> method_10550(String key) {
        return tags.get(key) instanceof class_2514 n ? Optional.of(n.box().intValue()) : Optional.empty();
    }

    public Optional<class_2487> method_10562(String key) {
        return tags.get(key) instanceof class_2487 c ? Optional.of(c) : Optional.empty();
    }

    public Optional<Boolean> method_10577(String key) {
        return tags.get(key) instanceof class_2514 n ? Optional.of(n.box().intValue() != 0) : Optional.empty();
    }

    /** The tag under {@code key}, or null. */
    public class_2520 method_10580(String key) {
        return tags.get(key);
    }

    public boolean method_10545(String key) {
        return tags.containsKey(key);
    }

    public Set<String> method_10541() {
        return tags.keySet();
    }

    public void method_10551(String key) {
        tags.remove(key);
    }

    /** Puts the tag and returns the one it replaced, or null. */
    public class_2520 method_10566(String key, class_2520 tag) {
        return tags.put(key, tag);
    }

    public void method_10582(String key, String value) {
        tags.put(key, class_2519.method_23256(value));
    }

    public void method_10556(String key, boolean value) {
        tags.put(key, class_2481.method_23234(value));
    }

    public void method_10569(String key, int value) {
        tags.put(key, class_2497.method_23247(value));
    }

    public boolean method_33133() {
        return tags.isEmpty();
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        tags.forEach((k, v) -> copy.tags.put(k, v.method_10707()));
        return copy;
    }

    @Override public class_2520 method_10707() { return method_10553(); }
    @Override public byte method_10711() { return 10; }
    @Override public boolean equals(Object o) { return o instanceof class_2487 c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        return tags.entrySet().stream()
                .map(e -> (BARE_KEY.matcher(e.getKey()).matches() ? e.getKey() : class_2519.quote(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
