// Stand-in for the game's Abilities: what the player's game mode allows.
package net.minecraft;

/** instabuild is true in Creative. */
public class class_1656 {

    public boolean field_7477;
}
