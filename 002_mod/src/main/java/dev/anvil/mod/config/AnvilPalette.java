package dev.anvil.mod.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The named colors offered in the chooser. The config stores a NAME;
 * {@link #byName(String)} resolves it to the ARGB the file trees paint with.
 */
public final class AnvilPalette {

    /**
     * Insertion order is kept, so the chooser lists names in this order, with the three defaults
     * first.
     */
    private static final Map<String, Integer> COLORS = new LinkedHashMap<>();

    static {
        COLORS.put("Slate", 0xFF8A8D95);   // blue-gray — the default folder color
        COLORS.put("Green", 0xFF65C281);   // green — the default HTSL color
        COLORS.put("Amber", 0xFFEAA950);   // amber — the default JSON color
        COLORS.put("Blue", 0xFF58A5E4);
        COLORS.put("Cyan", 0xFF53C1C7);
        COLORS.put("Rose", 0xFFE87782);
        COLORS.put("Coral", 0xFFED835E);
        COLORS.put("Lime", 0xFFA8D666);
        COLORS.put("Mint", 0xFF7CD2AE);
        COLORS.put("Sky", 0xFF6EC3EB);
        COLORS.put("Gold", 0xFFE5C057);
        COLORS.put("Snow", 0xFFE7E8EA);
        COLORS.put("Steel", 0xFF798898);
        COLORS.put("Teal", 0xFF3FACA0);
        COLORS.put("Sand", 0xFFD2BA92);
        COLORS.put("Ash", 0xFF5F626A);
        COLORS.put("Ice", 0xFFACDBE3);
        COLORS.put("Olive", 0xFF91A160);
    }

    private AnvilPalette() {
    }

    public static List<String> names() {
        // Immutable copy, so callers can't alter the palette through it.
        return List.copyOf(COLORS.keySet());
    }

    /** The ARGB of a named hue; Slate when the name is unknown. */
    public static int byName(String name) {
        // An unknown or null name, for example from a hand-edited settings file, paints Slate.
        return COLORS.getOrDefault(name, COLORS.get("Slate"));
    }

    public static int folder() {
        // Reads the live settings on every call, so a changed choice shows on the next paint
        // without a restart.
        return byName(AnvilSettings.get().folderColor);
    }

    public static int htsl() {
        return byName(AnvilSettings.get().htslColor);
    }

    public static int json() {
        return byName(AnvilSettings.get().jsonColor);
    }
}
