// Stand-in for the game's ItemLike: anything that names an item.
package net.minecraft;

/** Something an ItemStack can be made from. */
public interface class_1935 {

    class_1792 asItem();
}
