// Stand-in for the game client's SimpleSoundInstance: a UI sound (inert).
package net.minecraft;

/** A sound played without a position. */
public class class_1109 implements class_1113 {

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109();
    }
}
