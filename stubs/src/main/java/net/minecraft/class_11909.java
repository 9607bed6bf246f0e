// Stand-in for the game client's MouseButtonEvent: a button press or release at a GUI position.
package net.minecraft;

/** GUI-scaled position and the button (0 left, 1 right, 2 middle). */
public record class_11909(double comp_4798, double comp_4799, int button) {

    public int method_74245() {
        return button;
    }
}
