package dev.anvil.core.housing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The recorded sound vocabulary. {@link #parse} reads {@code {entries:[{displayName, legacyPath?,
 * modernSoundId?}]}}; an entry's path is its {@code legacyPath}, else its {@code modernSoundId}, and an
 * entry with neither is rejected.
 */
public final class Sounds {

    private static final String RESOURCE = "/anvil/housing/sounds.json";

    private final List<Sound> entries;
    /**
     * The display key is lowercased with Locale.ROOT so lookups do not depend on the default
     * locale's case rules.
     */
    private final Map<String, Sound> byDisplayLower = new LinkedHashMap<>();
    private final Map<String, Sound> byPath = new LinkedHashMap<>();

    /** One sound: the displayed name and its path. */
    public record Sound(String displayName, String path) { }

    private Sounds(List<Sound> entries) {
        this.entries = List.copyOf(entries);
        for (Sound s : entries) {
            // putIfAbsent makes the first entry win when two sounds share a display name (ignoring
            // case) or share a path.
            byDisplayLower.putIfAbsent(s.displayName().toLowerCase(Locale.ROOT), s);
            byPath.putIfAbsent(s.path(), s);
        }
    }

    public static Sounds load() {
        return parse(Json.loadResource(RESOURCE));
    }

    static Sounds parse(JsonObject root) {
        JsonArray array = root.getAsJsonArray("entries");
        // An explicit check turns a missing array into a data error rather than a failure inside
        // the loop.
        if (array == null) {
            throw new HousingDataException("sounds.json: missing 'entries'");
        }
        List<Sound> list = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject entry = element.getAsJsonObject();
            String display = Json.requireString(entry, "displayName", "sounds");
            String legacy = Json.optionalString(entry, "legacyPath");
            String modern = Json.optionalString(entry, "modernSoundId");
            // legacyPath takes precedence when both are present.
            String path = legacy != null ? legacy : modern;
            if (path == null) {
                throw new HousingDataException("sounds.json: '" + display + "' has neither legacyPath nor modernSoundId");
            }
            list.add(new Sound(display, path));
        }
        return new Sounds(list);
    }

    public List<Sound> entries() {
        return entries;
    }

    /** The path for a display name or a raw path: a known display name (case-insensitive) resolves to
     *  its recorded path; anything else passes through stripped. */
    public String pathFor(String displayNameOrPath) {
        // For example, " Some Name " matches a sound recorded as "some name" and returns its path.
        // Input that matches no name is returned stripped, so a raw path resolves to itself.
        Sound hit = byDisplayLower.get(displayNameOrPath.strip().toLowerCase(Locale.ROOT));
        return hit != null ? hit.path() : displayNameOrPath.strip();
    }

    /** The display name for a path; null if unrecorded. */
    public String displayFor(String legacyPath) {
        // Matching is exact: no stripping and no case folding, unlike pathFor. Any recorded path
        // matches, including one that came from modernSoundId.
        Sound hit = byPath.get(legacyPath);
        return hit == null ? null : hit.displayName();
    }
}
