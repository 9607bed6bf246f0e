// Stand-in for the game client's CharacterEvent: one typed character.
package net.minecraft;

/** A typed code point with the modifier bits held at the time. */
public record class_11905(int codepoint, int modifiers) {

    /** The character as a string (a surrogate pair for code points past U+FFFF). */
    public String method_74226() {
        return Character.toString(codepoint);
    }
}
