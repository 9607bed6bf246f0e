// Stand-in for the game's ListTag: an NBT list, equal element by element, printed as [a,b].
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/** A mutable list of tags. */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {

    private final List<class_2520> items = new ArrayList<>();

    public class_2499() {
    }

    /** The element at {@code index}. */
    public class_2520 method_10534(int index) {
        return items.get(index);
    }

    /** The text of the element at {@code index} when it is a string tag. */
    public Optional<String> method_10608(int index) {
        return index >= 0 && index < items.size() ? items.get(index).method_68658() : Optional.empty();
    }

    @Override public class_2520 get(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
    @Override public class_2520 set(int index, class_2520 tag) { return items.set(index, tag); }
    @Override public void add(int index, class_2520 tag) { items.add(index, tag); }
    @Override public class_2520 remove(int index) { return items.remove(index); }

    @Override
    public class_2520 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 t : items) copy.add(t.method_10707());
        return copy;
    }

    @Override public byte method_10711() { return 9; }

    @Override
    public String toString() {
        return items.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }
}
