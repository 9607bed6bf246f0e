/*
 * Turns the parsed menus JSON into immutable lookups of `CatalogMenu` records by id, plus a
 * compiled title regex for each id. `parse` accepts only schema version 1 and builds each menu
 * from its optional anchors and events. The `CatalogMenu` constructor runs the field and slot
 * checks, then the id is checked for duplicates and its title pattern is compiled. Both maps keep
 * file order, so `all` and `matchingTitle` return menus in the order they were declared.
 */
package dev.anvil.core.housing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Loads {@code menus.json} and exposes title-pattern matching. Lookup is always
 * explicit ({@link #byId}/{@link #require}) so callers never fall through to a
 * default menu.
 */
public final class MenuCatalog {
    private static final String RESOURCE = "/anvil/housing/menus.json";

    /**
     * Both maps hold the same ids; `matchingTitle` relies on every id in `byId` having an entry in
     * `compiledTitles`.
     */
    private final Map<String, CatalogMenu> byId;
    private final Map<String, Pattern> compiledTitles;

    /**
     * Copying into a `LinkedHashMap` keeps declaration order, and the unmodifiable wrapper makes
     * the view returned by `all` read-only.
     */
    private MenuCatalog(Map<String, CatalogMenu> byId, Map<String, Pattern> compiledTitles) {
        this.byId = Collections.unmodifiableMap(new LinkedHashMap<>(byId));
        this.compiledTitles = Collections.unmodifiableMap(new LinkedHashMap<>(compiledTitles));
    }

    /** @throws HousingDataException if the resource is missing/malformed or a titlePattern doesn't compile. */
    public static MenuCatalog load() {
        return parse(Json.loadResource(RESOURCE));
    }

    static MenuCatalog parse(JsonObject root) {
        int schemaVersion = Json.requireInt(root, "schemaVersion", "menus.json");
        // The version must be exactly 1; an older or newer file is rejected instead of being read
        // loosely.
        if (schemaVersion != 1) {
            throw new HousingDataException("menus.json: unsupported schemaVersion " + schemaVersion);
        }
        Map<String, CatalogMenu> menus = new LinkedHashMap<>();
        Map<String, Pattern> compiled = new LinkedHashMap<>();
        for (JsonElement element : root.getAsJsonArray("menus")) {
            JsonObject entry = element.getAsJsonObject();
            String id = Json.requireString(entry, "id", "menu");
            String context = "menu '" + id + "'";
            // Anchors and events are optional and default to empty lists; `CatalogMenu` then
            // checks their slots against the chest size.
            List<CatalogMenu.Anchor> anchors = new java.util.ArrayList<>();
            if (entry.has("anchors")) {
                for (JsonElement anchorElement : entry.getAsJsonArray("anchors")) {
                    JsonObject anchor = anchorElement.getAsJsonObject();
                    anchors.add(new CatalogMenu.Anchor(
                        Json.requireInt(anchor, "slot", context + " anchor"),
                        Json.requireString(anchor, "namePlain", context + " anchor"),
                        Json.optionalString(anchor, "itemId")));
                }
            }
            List<CatalogMenu.EventSlot> events = new java.util.ArrayList<>();
            if (entry.has("events")) {
                for (JsonElement eventElement : entry.getAsJsonArray("events")) {
                    JsonObject event = eventElement.getAsJsonObject();
                    events.add(new CatalogMenu.EventSlot(
                        Json.requireInt(event, "slot", context + " event"),
                        Json.requireString(event, "name", context + " event")));
                }
            }
            // An absent `chestSize` becomes -1, meaning unknown, which turns off slot bounds
            // checks; 27 is accepted, while 30 fails the multiple-of-9 rule.
            CatalogMenu menu = new CatalogMenu(
                id,
                Json.requireString(entry, "titlePattern", context),
                Json.optionalString(entry, "menuType"),
                entry.has("chestSize") ? entry.get("chestSize").getAsInt() : -1,
                AutomationPolicy.fromJson(Json.requireString(entry, "automation", context)),
                Json.requireString(entry, "role", context),
                anchors,
                events,
                Json.optionalStrings(entry, "notes"));
            // `putIfAbsent` returns the earlier menu when the id repeats, so a duplicate aborts
            // the whole load.
            if (menus.putIfAbsent(id, menu) != null) {
                throw new HousingDataException("duplicate menu id: " + id);
            }
            // The pattern is compiled only after the record is built, so a blank pattern has
            // already been rejected; a syntax error is rethrown with the menu id as context.
            try {
                compiled.put(id, Pattern.compile(menu.titlePattern()));
            } catch (PatternSyntaxException e) {
                throw new HousingDataException(context + " has invalid titlePattern: " + e.getMessage(), e);
            }
        }
        return new MenuCatalog(menus, compiled);
    }

    /** The cataloged menu with this id, or empty. */
    public Optional<CatalogMenu> byId(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** The cataloged menu with this id, or fail loudly. */
    public CatalogMenu require(String id) {
        return byId(id)
            .orElseThrow(() -> new HousingDataException("no menu with id '" + id + "'"));
    }

    public Collection<CatalogMenu> all() {
        return byId.values();
    }

    /** Every menu whose titlePattern fully matches the plain container title. */
    public List<CatalogMenu> matchingTitle(String titlePlain) {
        // Several menus may match one title; the result is a new list in declaration order, empty
        // when nothing matches.
        List<CatalogMenu> matches = new java.util.ArrayList<>();
        for (CatalogMenu menu : byId.values()) {
            // `matches` needs the whole title to match, unlike the denylist's `find`: `Edit .*`
            // matches `Edit Actions`, but `Actions` alone does not.
            if (compiledTitles.get(menu.id()).matcher(titlePlain).matches()) {
                matches.add(menu);
            }
        }
        return matches;
    }
}
