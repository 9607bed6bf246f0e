package dev.anvil.core.export;

import java.util.Locale;

/**
 * Housing's names for raw inventory slots: -2 the hand, -1 the first available slot, 0-8 the
 * hotbar, 9-35 the inventory and 36-39 the armour, in the player inventory's own order (36 is the
 * feet, 39 the head).
 */
public final class SlotNames {

    private static final String[] ARMOR = {"Boots", "Leggings", "Chestplate", "Helmet"};

    private SlotNames() {
    }

    /** The display name of a raw slot, or null outside -2..39. */
    public static String displayFor(int raw) {
        if (raw == -2) return "Hand Slot";
        if (raw == -1) return "First Available Slot";
        if (raw >= 0 && raw <= 8) return "Hotbar Slot " + (raw + 1);
        if (raw >= 9 && raw <= 35) return "Inventory Slot " + (raw - 8);
        if (raw >= 36 && raw <= 39) return ARMOR[raw - 36];
        return null;
    }

    /** The raw slot of a display name, matched case-insensitively; null when it names none. */
    public static Integer rawFor(String display) {
        String wanted = display.strip().toLowerCase(Locale.ROOT);
        for (int raw = -2; raw <= 39; raw++) {
            if (displayFor(raw).toLowerCase(Locale.ROOT).equals(wanted)) {
                return raw;
            }
        }
        return null;
    }
}
