// Stand-in for the game client's SoundManager: playing is a no-op.
package net.minecraft;

/** Plays sounds; silent here. */
public class class_1144 {

    public void method_4873(class_1113 sound) {
    }
}
