// Stand-in for the game's ServerData: the server entry the client joined.
package net.minecraft;

/** The server's address as the player typed it. */
public class class_642 {

    public String field_3761;

    public class_642(String ip) {
        this.field_3761 = ip;
    }
}
