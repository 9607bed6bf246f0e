package dev.anvil.mod.util;

/**
 * Remembers the creative-inventory search text so it can be restored later.
 */
public final class PersistentCreativeSearch {
    /** The last recorded creative search text. */
    private static String value = "";

    private PersistentCreativeSearch() {}

    /** Record the creative search box's current text; {@code null} stores empty. */
    public static void remember(String text) {
        // The stored value is never null and starts empty, so callers of stored() need no null
        // check.
        value = text == null ? "" : text;
    }

    /** The stored creative search text. */
    public static String stored() {
        return value;
    }
}
