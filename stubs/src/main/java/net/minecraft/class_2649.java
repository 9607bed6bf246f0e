// Stand-in for the game's ClientboundContainerSetContentPacket: every slot of a menu plus the carried item.
package net.minecraft;

import java.util.List;

/** containerId, stateId, the menu's items in slot order, the carried item. */
public record class_2649(int comp_3837, int comp_3838, List<class_1799> comp_3839, class_1799 comp_3840) implements class_2596<class_634> {
}
