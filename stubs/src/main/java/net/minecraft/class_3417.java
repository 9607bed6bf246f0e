// Stand-in for the game client's SoundEvents: the one sound the mod plays.
package net.minecraft;

/** Sound constants. */
public class class_3417 {

    /** The finish chime. */
    public static final class_3414 field_14709 = new class_3414();
}
