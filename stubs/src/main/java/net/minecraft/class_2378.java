// Stand-in for the game's Registry: ids to values and back.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

/** A registry of values by id. */
public interface class_2378<T> {

    /** The id of {@code value} (a defaulted registry gives its default id for an unknown value, others null). */
    class_2960 method_10221(T value);

    Set<class_2960> method_10235();

    /** The value registered under {@code id}; empty for an unknown or null id. */
    Optional<T> method_17966(class_2960 id);

    /** Registers {@code value} under {@code id} and returns it (host-facing). */
    T register(class_2960 id, T value);
}
