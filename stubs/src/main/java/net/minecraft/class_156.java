// Stand-in for the game client's Util: the platform, whose open calls never launch anything.
package net.minecraft;

import java.nio.file.Path;

/** Platform access. */
public class class_156 {

    public static class_158 method_668() {
        return class_158.UNKNOWN;
    }

    /** Util.OS: opening a link or a file is a no-op here. */
    public enum class_158 {
        UNKNOWN;

        public void method_670(String uri) {
        }

        public void method_60932(Path path) {
        }
    }
}
