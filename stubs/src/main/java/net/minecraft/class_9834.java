// Stand-in for the game's ClientboundSetCursorItemPacket: the item carried on the cursor.
package net.minecraft;

/** The new carried item. */
public record class_9834(class_1799 comp_2890) implements class_2596<class_634> {
}
