// Stand-in for the Fabric API's PacketSender: the sender handed to JOIN listeners.
package net.fabricmc.fabric.api.client.networking.v1;

/** Handed to JOIN listeners; null here, as no listener sends through it. */
public interface PacketSender {
}
