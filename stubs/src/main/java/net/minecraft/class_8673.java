// Stand-in for the game's ClientCommonPacketListenerImpl: the base of the client's packet listener.
package net.minecraft;

/** Holds the connection and sends over it. */
public abstract class class_8673 {

    protected final class_2535 field_45589;

    protected class_8673(class_2535 connection) {
        this.field_45589 = connection;
    }

    /** Sends a packet to the server. */
    public void method_52787(class_2596<?> packet) {
        field_45589.send(packet);
    }
}
