// Stand-in for the game's ServerboundPingRequestPacket: a ping the server answers with a pong.
package net.minecraft;

/** The client's time stamp, echoed by the pong. */
public class class_2935 implements class_2596<Object> {

    public final long time;

    public class_2935(long time) {
        this.time = time;
    }
}
