// Stand-in for the game client's Window: fixed sizes, plus the keys the host holds down.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** A 1920×1080 framebuffer at GUI scale 2, giving a 960×540 GUI. */
public class class_1041 {

    /** GLFW key codes currently held; class_310's key entry points keep it. */
    final Set<Integer> keysDown = new HashSet<>();

    public int method_4486() {
        return 960;
    }

    public int method_4502() {
        return 540;
    }

    public int method_4495() {
        return 2;
    }

    public int method_4489() {
        return 1920;
    }

    public int method_4506() {
        return 1080;
    }
}
