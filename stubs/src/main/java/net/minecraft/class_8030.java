// Stand-in for the game client's ScreenRectangle: an integer rectangle in GUI pixels.
package net.minecraft;

/** A rectangle at (x, y) with a width and a height. */
public record class_8030(int x, int y, int width, int height) {

    /** The overlap of the two rectangles, or null when they do not overlap. */
    public class_8030 method_49701(class_8030 other) {
        int left = Math.max(x, other.x);
        int top = Math.max(y, other.y);
        int right = Math.min(x + width, other.x + other.width);
        int bottom = Math.min(y + height, other.y + other.height);
        if (left >= right || top >= bottom) return null;
        return new class_8030(left, top, right - left, bottom - top);
    }
}
