// Stand-in for the game's ServerboundRenameItemPacket: the anvil's name field changed.
package net.minecraft;

/** The text in the anvil's name field. */
public class class_2855 implements class_2596<Object> {

    public final String name;

    public class_2855(String name) {
        this.name = name;
    }
}
