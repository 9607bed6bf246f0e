// Stand-in for the game's PlayerInfo: a tab-list entry.
package net.minecraft;

/** A player's tab-list entry; only its latency is read. */
public class class_640 {

    /** Host-facing: the latency in ms the tab list shows. */
    public int latency;

    public int method_2959() {
        return latency;
    }
}
