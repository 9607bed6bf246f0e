// Stand-in for the game's ClickType: how a menu slot is clicked.
package net.minecraft;

/** PICKUP keeps its intermediary name (written into the observation log as such). */
public enum class_1713 {
    field_7790,
    QUICK_MOVE
}
