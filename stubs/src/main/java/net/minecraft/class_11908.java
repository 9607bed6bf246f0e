// Stand-in for the game client's KeyEvent: one key press (GLFW key code, scancode, modifier bits).
package net.minecraft;

/** Modifier bits: 1 shift, 2 control, 4 alt, 8 super. */
public record class_11908(int comp_4795, int scancode, int comp_4797) {
}
