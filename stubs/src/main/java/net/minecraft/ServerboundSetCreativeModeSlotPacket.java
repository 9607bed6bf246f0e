// Stand-in for the game's creative set-slot packet: a Creative player puts an item in an inventory slot.
package net.minecraft;

/** The player inventory menu's slot (hotbar 36–44, main 9–35) and the item (empty clears it). */
public record ServerboundSetCreativeModeSlotPacket(int slot, class_1799 item) implements class_2596<Object> {
}
