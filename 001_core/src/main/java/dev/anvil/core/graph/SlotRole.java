package dev.anvil.core.graph;

/** What a slot of a graph node is, judged from every observation of that node. */
public enum SlotRole {
    /** The same item id and name in every observation; such slots fingerprint the node. */
    ANCHOR,
    /** Content that changed between observations, so it says nothing about which menu is open. */
    VARIABLE
}
