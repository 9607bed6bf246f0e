// Stand-in for the game's ServerboundPingRequestPacket: a ping the server answers with a pong.
package net.minecraft;

/** Takes the client's time stamp; the server stand-in does not answer it. */
public class class_2935 implements class_2596<Object> {

    public class_2935(long time) {
    }
}
