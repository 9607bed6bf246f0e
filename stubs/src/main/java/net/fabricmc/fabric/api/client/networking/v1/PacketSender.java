// Stand-in for the Fabric API's PacketSender: sends packets over the current connection.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.class_2596;

/** Handed to JOIN listeners; sends to the server. */
@FunctionalInterface
public interface PacketSender {

    void sendPacket(class_2596<?> packet);
}
