// Stand-in for the game's Blocks: the block kinds, by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The blocks the mod compares against, and {@link #byId} for any other id. */
public final class class_2246 {

    private static final Map<String, class_2248> BY_ID = new HashMap<>();

    public static final class_2248 AIR = register(new class_2248("minecraft:air"));
    public static final class_2248 field_10034 = register(new class_2248("minecraft:chest"));
    public static final class_2248 field_10380 = register(new class_2248("minecraft:trapped_chest"));
    public static final class_2248 field_10443 = register(new class_2248("minecraft:ender_chest"));

    private class_2246() {
    }

    private static class_2248 register(class_2248 block) {
        BY_ID.put(block.id, block);
        return block;
    }

    /**
     * Host-facing: the block with this id ("minecraft:" may be left off); an unknown id gets a
     * new plain block (a button when it ends in "_button"), kept for later calls.
     */
    public static synchronized class_2248 byId(String id) {
        String key = id.contains(":") ? id : "minecraft:" + id;
        return BY_ID.computeIfAbsent(key, k -> k.endsWith("_button") ? new class_2269(k) : new class_2248(k));
    }
}
