// Stand-in for the game's BuiltInRegistries: the ITEM registry (a list of common item ids) and the MENU registry.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The two registries the mod reads. Hosts may register more items with {@code field_41178.register}. */
public final class class_7923 {

    /** The ITEM registry's default id: unknown items map to it and it marks the empty stack. */
    public static final class_2960 AIR = class_2960.method_60655("minecraft", "air");

    /** ITEM */
    public static final class_7922<class_1792> field_41178 = new Mapped<>(AIR);

    /** MENU */
    public static final class_2378<class_3917<?>> field_41187 = new Mapped<>(null);

    /**
     * This stub's item registry holds only these listed ids, where the game's registry holds every
     * item, so a real item id missing here gives an empty Optional from method_17966.
     */
    private static final String[] ITEMS = {
        "air", "stone", "cobblestone", "dirt", "grass_block", "sand", "gravel", "oak_log", "oak_planks", "glass",
        "white_wool", "bookshelf", "chest", "trapped_chest", "ender_chest", "barrel", "hopper", "dropper",
        "dispenser", "crafting_table", "furnace", "anvil", "enchanting_table", "beacon", "cauldron", "tnt",
        "command_block", "lever", "stone_button", "oak_button", "tripwire_hook", "redstone", "redstone_torch",
        "repeater", "comparator", "torch", "oak_sign", "oak_door", "iron_door", "ladder", "rail", "shulker_box",
        "white_stained_glass_pane", "gray_stained_glass_pane", "black_stained_glass_pane", "red_stained_glass_pane",
        "lime_stained_glass_pane", "glass_pane", "paper", "book", "writable_book", "written_book", "enchanted_book",
        "name_tag", "map", "filled_map", "compass", "clock", "arrow", "bow", "crossbow", "shield", "stick", "bowl",
        "string", "feather", "bone", "leather", "slime_ball", "magma_cream", "blaze_powder", "sugar", "apple",
        "bread", "cookie", "golden_apple", "potion", "splash_potion", "experience_bottle", "ender_pearl",
        "ender_eye", "nether_star", "emerald", "diamond", "gold_ingot", "iron_ingot", "gold_nugget", "coal",
        "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "diamond_pickaxe",
        "diamond_axe", "iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots", "leather_helmet",
        "leather_chestplate", "leather_leggings", "leather_boots", "bucket", "water_bucket", "lava_bucket",
        "fishing_rod", "firework_rocket", "armor_stand", "item_frame", "painting", "barrier", "structure_void",
        "light", "player_head", "skeleton_skull", "white_dye", "gray_dye", "light_gray_dye", "black_dye",
        "red_dye", "orange_dye", "yellow_dye", "lime_dye", "green_dye", "cyan_dye", "light_blue_dye", "blue_dye",
        "purple_dye", "magenta_dye", "pink_dye", "brown_dye", "music_disc_pigstep", "amethyst_shard",
    };

    static {
        for (String path : ITEMS) {
            // Every listed item but these two is COMMON here, while in the game several of them
            // are rarer, the command block for one being epic.
            class_1814 rarity = path.equals("player_head") || path.equals("nether_star") ? class_1814.UNCOMMON : class_1814.COMMON;
            field_41178.register(class_2960.method_60655("minecraft", path), new class_1792(rarity));
        }
        for (class_3917<?> type : class_3917.ALL) field_41187.register(class_2960.method_12829(type.id), type);
    }

    private class_7923() {
    }

    /** A registry kept in two maps; {@code defaultId} (may be null) is the id of unknown values. */
    private static final class Mapped<T> implements class_7922<T> {
        private final Map<class_2960, T> byId = new LinkedHashMap<>();
        private final Map<T, class_2960> ids = new HashMap<>();
        private final class_2960 defaultId;

        Mapped(class_2960 defaultId) {
            this.defaultId = defaultId;
        }

        @Override public class_2960 method_10221(T value) { return ids.getOrDefault(value, defaultId); }
        @Override public Set<class_2960> method_10235() { return byId.keySet(); }
        @Override public Optional<T> method_17966(class_2960 id) { return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id)); }

        @Override
        public T register(class_2960 id, T value) {
            // Registering an id twice replaces its value here, and the earlier value still maps
            // back to that id; the game's registries throw on a duplicate key and refuse
            // registration once frozen.
            byId.put(id, value);
            ids.put(value, id);
            return value;
        }
    }
}
