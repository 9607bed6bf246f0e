/*
 * Loads the classpath JSON denylist once and answers two yes/no questions: whether an item's plain
 * name looks destructive and whether a menu title is forbidden. `load` reads the `namePatterns`
 * array and an optional `forbiddenMenus` array of objects, compiling each regex into an immutable
 * list. Both predicates then test their list in order with `find`, so the first pattern that
 * matches anywhere in the text decides the answer. Problems with the resource surface as
 * `IllegalStateException`, not `HousingDataException`.
 */
package dev.anvil.core.housing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Destructive-name denylist and forbidden menu titles, loaded from the
 * classpath.
 *
 * <p>Patterns are matched against plain names ({@code find}, not whole-name
 * matching), case per whatever the pattern itself says.
 */
public final class Denylist {
    /**
     * The leading slash makes `Class.getResourceAsStream` resolve from the classpath root, not
     * from this class's package.
     */
    private static final String RESOURCE = "/anvil/housing/denylist.json";

    private final List<Pattern> namePatterns;
    private final List<Pattern> forbiddenMenuTitles;

    private Denylist(List<Pattern> namePatterns, List<Pattern> forbiddenMenuTitles) {
        this.namePatterns = List.copyOf(namePatterns);
        this.forbiddenMenuTitles = List.copyOf(forbiddenMenuTitles);
    }

    public static Denylist load() {
        InputStream stream = Denylist.class.getResourceAsStream(RESOURCE);
        // `getResourceAsStream` signals a missing resource by returning null rather than throwing,
        // so the check must happen here.
        if (stream == null) {
            throw new IllegalStateException("denylist resource not on classpath: " + RESOURCE);
        }
        // Try-with-resources closes the reader, which also closes the underlying stream.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            List<Pattern> names = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("namePatterns")) {
                names.add(Pattern.compile(element.getAsString()));
            }
            List<Pattern> menus = new ArrayList<>();
            // `forbiddenMenus` is optional; without it the list stays empty and
            // `isForbiddenMenuTitle` returns false for every title.
            if (root.has("forbiddenMenus")) {
                for (JsonElement element : root.getAsJsonArray("forbiddenMenus")) {
                    menus.add(Pattern.compile(element.getAsJsonObject().get("titlePattern").getAsString()));
                }
            }
            return new Denylist(names, menus);
        } catch (IOException e) {
            throw new IllegalStateException("failed reading " + RESOURCE, e);
        }
    }

    /** True if {@code namePlain} matches any destructive-name pattern. */
    public boolean isDestructiveName(String namePlain) {
        // Null or blank names are never destructive, even if some pattern could match empty input.
        if (namePlain == null || namePlain.isBlank()) {
            return false;
        }
        for (Pattern pattern : namePatterns) {
            // `find` searches for a substring, so a pattern `delete` flags `Click to delete`, but
            // not `Delete` unless the pattern itself is case-insensitive.
            if (pattern.matcher(namePlain).find()) {
                return true;
            }
        }
        return false;
    }

    /** True if a menu title matches the forbidden-menus list. */
    public boolean isForbiddenMenuTitle(String titlePlain) {
        // Unlike names, a blank title is still tested against the patterns.
        if (titlePlain == null) {
            return false;
        }
        for (Pattern pattern : forbiddenMenuTitles) {
            if (pattern.matcher(titlePlain).find()) {
                return true;
            }
        }
        return false;
    }
}
