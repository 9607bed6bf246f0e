// Stand-in for the game's DataComponentType: the id of an item component and the codec of its value.
package net.minecraft;

import com.mojang.serialization.Codec;

/** An item component type; one instance per id (see {@link class_9334}). */
public final class class_9331<T> {

    private final String id;
    private final Codec<T> codec;

    class_9331(String id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public String id() {
        return id;
    }

    Codec<T> codec() {
        return codec;
    }
}
