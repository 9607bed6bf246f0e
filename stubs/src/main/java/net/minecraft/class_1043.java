// Stand-in for the game client's DynamicTexture: a texture over a NativeImage (inert).
package net.minecraft;

import java.util.function.Supplier;

/** A texture built from pixels in memory. */
public class class_1043 extends class_1044 {

    public class_1043(Supplier<String> label, class_1011 pixels) {
    }

    /** Uploads the pixels; nothing to do here. */
    public void method_4524() {
    }
}
