// Stand-in for the game client's NativeImage: a pixel buffer (inert; pixels are not kept).
package net.minecraft;

/** An image of a given format and size. */
public class class_1011 implements AutoCloseable {

    public class_1011(class_1012 format, int width, int height, boolean calloc) {
    }

    /** Sets one pixel (ABGR). */
    public void method_4305(int x, int y, int color) {
    }

    @Override
    public void close() {
    }

    /** NativeImage.Format. */
    public enum class_1012 {
        field_4997
    }
}
