// Stand-in for the game client's GuiRenderState: collects the frame's GUI elements (inert).
package net.minecraft;

/** Submitted elements are dropped; nothing is drawn. */
public class class_11246 {

    public void method_70919(class_11244 element) {
    }
}
