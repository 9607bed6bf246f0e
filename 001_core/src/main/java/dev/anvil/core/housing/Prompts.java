/*
 * Loads the prompt catalogue from its bundled JSON resource, walking the entries array in order.
 * For each entry it requires an id, kind and pattern, confirms the pattern compiles, and reads the
 * optional reply and recovery commands. Entries are stored by id in file order, a repeated id
 * fails the load, and lookups return an Optional or the whole read-only map.
 */
package dev.anvil.core.housing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The catalogue of chat-prompt families, loaded from {@code prompts.json} and keyed by prompt id.
 * Each pattern is checked to compile; duplicate ids are rejected.
 */
public final class Prompts {

    private static final String RESOURCE = "/anvil/housing/prompts.json";

    private final Map<String, Prompt> byId;

    private Prompts(Map<String, Prompt> byId) {
        this.byId = Collections.unmodifiableMap(new LinkedHashMap<>(byId));
    }

    public static Prompts load() {
        JsonObject root = Json.loadResource(RESOURCE);
        Map<String, Prompt> prompts = new LinkedHashMap<>();
        for (JsonElement element : root.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            String id = Json.requireString(entry, "id", "prompt");
            String pattern = Json.requireString(entry, "pattern", "prompt '" + id + "'");
            try {
                // Compiling is only a check and the result is discarded; Prompt stores the raw
                // pattern string, so callers compile it again.
                Pattern.compile(pattern);
            } catch (PatternSyntaxException e) {
                throw new HousingDataException("prompt '" + id + "' has invalid pattern: " + e.getMessage(), e);
            }
            // reply and recovery are optional objects, but when present each must hold a command
            // string.
            String reply = entry.has("reply")
                    ? Json.requireString(entry.getAsJsonObject("reply"), "command", "prompt '" + id + "' reply")
                    : null;
            String recovery = entry.has("recovery")
                    ? Json.requireString(entry.getAsJsonObject("recovery"), "command", "prompt '" + id + "' recovery")
                    : null;
            // verified defaults to false when absent. The Prompt constructor also rejects a blank
            // id or pattern.
            Prompt prompt = new Prompt(id,
                    Json.requireString(entry, "kind", "prompt '" + id + "'"),
                    pattern,
                    Json.optionalString(entry, "meaning"),
                    reply,
                    recovery,
                    entry.has("verified") && entry.get("verified").getAsBoolean());
            // putIfAbsent keeps the first entry, and its non-null return marks the id as a repeat.
            if (prompts.putIfAbsent(id, prompt) != null) {
                throw new HousingDataException("duplicate prompt id: " + id);
            }
        }
        return new Prompts(prompts);
    }

    /**
     * Unknown ids give Optional.empty() instead of null.
     */
    public Optional<Prompt> byId(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Map<String, Prompt> all() {
        return byId;
    }
}
