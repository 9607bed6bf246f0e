// Stand-in for the game's ServerboundPingRequestPacket: a ping the server answers with a pong.
package net.minecraft;

/** Takes the client's time stamp, which the server stand-in echoes in its pong. */
public class class_2935 implements class_2596<Object> {

    /** Host-facing: the client's time stamp. */
    public final long time;

    public class_2935(long time) {
        this.time = time;
    }
}
