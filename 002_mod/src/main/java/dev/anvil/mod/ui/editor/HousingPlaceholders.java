package dev.anvil.mod.ui.editor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Housing placeholder catalogue for the HTSL editor. Loads {@code placeholders.json}
 * from the data jar and serves autocomplete matches: prefix matches first, then
 * segment matches (prefix at a {@code .} boundary) for non-empty queries.
 * Placeholders are inserted as {@code %name%} macros.
 */
final class HousingPlaceholders {
    private static final Logger LOGGER = LoggerFactory.getLogger("Anvil/Placeholders");

    private record Entry(String name, String args, String example) {}

    private static List<Entry> entries;

    private HousingPlaceholders() {}

    private static List<Entry> entries() {
        // Loaded once and cached, even when the load failed and returned an empty list, so a
        // missing or broken file is not retried.
        if (entries == null) entries = load();
        return entries;
    }

    /** Autocomplete items for a placeholder being typed. */
    static List<HtslSnippets.Item> matching(String typed) {
        String lower = typed.toLowerCase(Locale.ROOT);
        List<HtslSnippets.Item> prefix = new ArrayList<>();
        List<HtslSnippets.Item> segment = new ArrayList<>();
        for (Entry e : entries()) {
            // Only the query is lowercased and names are matched as stored. An empty query
            // prefix-matches every entry.
            if (e.name().startsWith(lower)) prefix.add(item(e));
            else if (!lower.isEmpty() && segmentStart(e.name(), lower)) segment.add(item(e));
        }
        // Prefix matches come before segment matches, and each group keeps the catalogue's file
        // order.
        prefix.addAll(segment);
        return prefix;
    }

    /** True when {@code lower} starts at a {@code .}-segment boundary inside
        {@code name} (e.g. "kills" in "bedwarsforever.kills"). */
    private static boolean segmentStart(String name, String lower) {
        int i = 0;
        while ((i = name.indexOf('.', i)) >= 0) {
            // Tests the text just after each dot, so "kills" matches "bedwarsforever.kills" at
            // index 15. A trailing dot can only match an empty query, which the caller excludes.
            if (name.startsWith(lower, i + 1)) return true;
            // Step past this dot, or indexOf would find it again and loop forever.
            i++;
        }
        return false;
    }

    private static HtslSnippets.Item item(Entry e) {
        // With args "x" and example "y" the preview is "x (y)". With neither it is "".
        String preview = e.args() != null
                ? e.args() + (e.example() != null ? " (" + e.example() + ")" : "")
                : (e.example() != null ? e.example() : "");
        if (e.args() == null) {
            // Zero-arg macro: insert the bare %name% and done.
            String text = "%" + e.name() + "%";
            return new HtslSnippets.Item(e.name(), text, List.of(text), List.of(), preview);
        }
        // Arg-bearing: insert %name/%, then a single "$1" stop so typing starts
        // right before the closing %, ready for "/args".
        String text = "%" + e.name() + "/%";
        // For name "stat" the text is "%stat/%" (length 7), so the cursor is 6, between '/' and
        // '%'.
        int cursor = text.length() - 1; // just before the final '%'
        return new HtslSnippets.Item(e.name(), text, List.of(text),
                List.of(new HtslSnippets.Stop(1, 0, cursor, 0, null)), preview);
    }

    private static List<Entry> load() {
        List<Entry> out = new ArrayList<>();
        try (InputStream in = HousingPlaceholders.class.getResourceAsStream("/anvil/housing/placeholders.json")) {
            if (in == null) {
                LOGGER.warn("placeholders.json missing from the data jar");
                return out;
            }
            // A missing "entries" array or an entry without "name" throws here. Entries added
            // before the failure are kept.
            JsonObject root = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            JsonArray arr = root.getAsJsonArray("entries");
            for (JsonElement el : arr) {
                JsonObject p = el.getAsJsonObject();
                out.add(new Entry(p.get("name").getAsString(),
                        p.has("args") ? p.get("args").getAsString() : null,
                        p.has("example") ? p.get("example").getAsString() : null));
            }
        } catch (Exception e) {
            LOGGER.warn("placeholders.json unreadable", e);
        }
        return out;
    }
}
