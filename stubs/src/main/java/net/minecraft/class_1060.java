// Stand-in for the game client's TextureManager: register and release are no-ops.
package net.minecraft;

/** Texture registry. */
public class class_1060 {

    public void method_4616(class_2960 id, class_1044 texture) {
    }

    public void method_4615(class_2960 id) {
    }
}
