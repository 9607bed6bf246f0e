package dev.anvil.core.export;

import dev.anvil.core.housing.Procedures;

import java.util.Locale;

/**
 * HTSL location value tokens, both directions: named locations carry their bare name; concrete
 * points carry "custom_coordinates" plus the quoted point as two separate tokens.
 */
public final class LocationTokens {

    public static final String HOUSE_SPAWN = "house_spawn_location";
    public static final String INVOKERS = "invokers_location";
    public static final String CURRENT = "current_location";
    public static final String CUSTOM = "custom_coordinates";

    /** key is one of the location keys; coords set iff key is CUSTOM. */
    public record Parsed(String key, String coords) {

        /** The stored-location representation. coords is unquoted. */
        public String stored() {
            return coords == null ? key : CUSTOM + " " + coords;
        }

        /** The token an export would write for this location; null for the current location. */
        public String expectedExportToken() {
            // Export tokens differ from stored keys: house spawn is shortened, invokers stays as
            // it is, and custom points become two quoted tokens.
            if (key.equals(HOUSE_SPAWN)) {
                return "house_spawn";
            }
            if (key.equals(INVOKERS)) {
                return INVOKERS;
            }
            if (key.equals(CURRENT)) {
                return null;
            }
            return "\"custom_coordinates\" \"" + coords + "\"";
        }
    }

    private LocationTokens() {}

    /**
     * Accepts the named locations (case-insensitive, spaces or underscores) and
     * "custom_coordinates" followed by an optionally quoted point; null for anything else.
     */
    public static Parsed parse(String input) {
        String stripped = input.strip();
        // Only spaces collapse to '_', so "House  Spawn" gives "house_spawn".
        String normalized = stripped.toLowerCase(Locale.ROOT).replaceAll(" +", "_");
        switch (normalized) {
            case "house_spawn", HOUSE_SPAWN -> {
                return new Parsed(HOUSE_SPAWN, null);
            }
            case INVOKERS -> {
                return new Parsed(INVOKERS, null);
            }
            case CURRENT -> {
                return new Parsed(CURRENT, null);
            }
            default -> {}
        }
        String lower = stripped.toLowerCase(Locale.ROOT);
        // The prefix check ignores case, but the coordinates come from the original text and keep
        // their case.
        if (!lower.startsWith(CUSTOM)) {
            return null;
        }
        String coords = stripped.substring(CUSTOM.length()).strip();
        if (coords.startsWith("\"") && coords.endsWith("\"") && coords.length() >= 2) {
            coords = coords.substring(1, coords.length() - 1);
        }
        // A bare prefix, or a point of "", yields null.
        return coords.isEmpty() ? null : new Parsed(CUSTOM, coords);
    }

    public static Parsed parseStored(String stored) {
        return parse(stored);
    }

    /** The remote display ({@code display}) → the location token. */
    public static String fromDisplay(String display, Procedures.ReadbackRules rules) {
        // Display text listed in the configured table maps directly. Anything else is treated as a
        // custom point once each configured strip string is removed.
        String mapped = rules.locationValues().get(display);
        if (mapped != null) {
            return mapped;
        }
        String coordinates = display;
        for (String strip : rules.customCoordinatesStrip()) {
            coordinates = coordinates.replace(strip, "");
        }
        return "\"" + CUSTOM + "\" \"" + coordinates + "\"";
    }
}
