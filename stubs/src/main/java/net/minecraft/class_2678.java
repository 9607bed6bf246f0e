// Stand-in for the game's ClientboundLoginPacket: joining the server's world.
package net.minecraft;

import java.util.List;
import java.util.Map;

/**
 * What the client starts with: the game mode ("survival", "creative", "adventure",
 * "spectator"), the inventory by inventory index (0–8 hotbar, 9–35 main; shorter lists leave the
 * rest empty), the blocks placed in the world, and the server's host name (the server data's ip).
 */
public record class_2678(String gameMode, List<class_1799> inventory, Map<class_2338, class_2248> blocks, String serverHost) implements class_2596<class_634> {
}
