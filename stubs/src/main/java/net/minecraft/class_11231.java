// Stand-in for the game client's TextureSetup: which textures a GUI element samples.
package net.minecraft;

/** Texture bindings; only the empty setup is used. */
public record class_11231() {

    private static final class_11231 NO_TEXTURE = new class_11231();

    public static class_11231 method_70899() {
        return NO_TEXTURE;
    }
}
