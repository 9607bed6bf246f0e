// Stand-in for the game client's InputConstants: key state and key display names.
package net.minecraft;

/** Key queries over the window's held-key state. */
public class class_3675 {

    /** Whether the host holds this GLFW key down. */
    public static boolean method_15987(class_1041 window, int key) {
        return window.keysDown.contains(key);
    }

    /** InputConstants.Type: only keyboard keys by GLFW key code. */
    public enum class_307 {
        field_1668;

        public class_306 method_1447(int code) {
            return new class_306(code);
        }
    }

    /** InputConstants.Key: a key code with its display name. */
    public static final class class_306 {
        private final int code;

        class_306(int code) {
            this.code = code;
        }

        public class_2561 method_27445() {
            return class_2561.method_43470(name(code));
        }

        private static String name(int code) {
            if ((code >= 48 && code <= 57) || (code >= 65 && code <= 90)) return String.valueOf((char) code);
            if (code >= 290 && code <= 314) return "F" + (code - 289);
            return switch (code) {
                case 32 -> "Space";
                case 256 -> "Escape";
                case 257 -> "Enter";
                case 258 -> "Tab";
                case 259 -> "Backspace";
                case 260 -> "Insert";
                case 261 -> "Delete";
                case 262 -> "Right Arrow";
                case 263 -> "Left Arrow";
                case 264 -> "Down Arrow";
                case 265 -> "Up Arrow";
                case 268 -> "Home";
                case 269 -> "End";
                case 340 -> "Left Shift";
                case 341 -> "Left Control";
                case 342 -> "Left Alt";
                case 343 -> "Left Win";
                case 344 -> "Right Shift";
                case 345 -> "Right Control";
                case 346 -> "Right Alt";
                case 347 -> "Right Win";
                default -> "Key " + code;
            };
        }
    }
}
