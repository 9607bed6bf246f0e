// Stand-in for the game's Item: an item kind, keyed by its id in the ITEM registry.
package net.minecraft;

import java.util.Locale;

/** An item kind; its id is its key in {@link class_7923#field_41178}, its name is made from that id. */
public class class_1792 implements class_1935 {

    private final class_1814 rarity;

    public class_1792(class_1814 rarity) {
        this.rarity = rarity;
    }

    @Override
    public class_1792 asItem() {
        return this;
    }

    public class_1814 rarity() {
        return rarity;
    }

    /** The display name: the id's path in title case, e.g. "Diamond Sword" for minecraft:diamond_sword. */
    public class_2561 name() {
        StringBuilder sb = new StringBuilder();
        for (String word : class_7923.field_41178.method_10221(this).getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return class_2561.method_43470(sb.toString());
    }
}
