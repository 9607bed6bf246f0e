// Stand-in for the game client's Options: only the key bindings the mod reads.
package net.minecraft;

/** The client options. */
public class class_315 {

    /** The inventory key, E by default. */
    public final class_304 field_1822 = new class_304(69);
}
