// Stand-in for the game client's ClientTooltipComponent: one tooltip line or image, with a fixed size.
package net.minecraft;

/** A tooltip part; every part here is 100×10. */
public interface class_5684 {

    static class_5684 method_32662(class_5481 text) {
        return new Fixed();
    }

    static class_5684 method_32663(class_5632 image) {
        return new Fixed();
    }

    int method_32664(class_327 font);

    int method_32661(class_327 font);

    /** The fixed-size part both factories return. */
    final class Fixed implements class_5684 {
        @Override
        public int method_32664(class_327 font) {
            return 100;
        }

        @Override
        public int method_32661(class_327 font) {
            return 10;
        }
    }
}
