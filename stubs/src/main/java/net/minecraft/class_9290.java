// Stand-in for the game's ItemLore: the lore lines of an item.
package net.minecraft;

import java.util.List;

/** Lore lines, in order. */
public record class_9290(List<class_2561> comp_2400) {
}
