package dev.anvil.mod.ui.editor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTSL snippet catalogue: loads the four snippet JSON files from the jar
 * and expands each VS Code-format snippet into plain text plus Tab stops.
 */
public final class HtslSnippets {
    private static final Logger LOGGER = LoggerFactory.getLogger("Anvil/Snippets");

    /** A tab stop, in expanded-text coordinates. {@code number 0} is the final
        cursor position; {@code length} is the length of the default text it
        covers; {@code choices} is non-null for a choice stop. */
    public record Stop(int number, int line, int col, int length, List<String> choices) {}

    /** @param prefix what the user types to trigger it; @param lines the
        expanded body (tab stops removed) — {@code lines.get(0)} doubles as the
        compact one-line preview; @param stops in tab order, $0 last. */
    public record Item(String name, String prefix, List<String> lines, List<Stop> stops, String preview) {}

    private static List<Item> all;

    private HtslSnippets() {}

    public static List<Item> all() {
        // Loaded once and cached. A file that failed to load stays missing until restart.
        if (all == null) all = load();
        return all;
    }

    /** Prefix matches for the current word, best (shortest, then name) first. */
    public static List<Item> matching(String word) {
        String w = word.toLowerCase();
        return all().stream()
                .filter(s -> s.prefix().toLowerCase().startsWith(w))
                .sorted(Comparator.comparing((Item s) -> s.prefix().length())
                        .thenComparing(Item::name))
                .toList();
    }

    /**
     * Matches "$1", "${1}", "${1:default}" and "${1|a,b|}". Group 1 or 2 is the number, 3 is the
     * default and 4 is the choices. A default cannot contain '}' or '|', so nested placeholders
     * are not expanded.
     */
    private static final Pattern STOP =
            Pattern.compile("\\$(?:(\\d+)|\\{(\\d+)(?::([^}|]*)|\\|([^}]*)\\|)?})");

    private static List<Item> load() {
        List<Item> out = new ArrayList<>();
        Gson gson = new Gson();
        for (String file : new String[]{"htsl.actions.json", "htsl.conditions.json",
                "htsl.goto.json", "htsl.multilines.json"}) {
            try (InputStream in = HtslSnippets.class.getResourceAsStream("/assets/anvil/htsl-snippets/" + file)) {
                if (in == null) {
                    LOGGER.warn("snippet file missing: {}", file);
                    continue;
                }
                JsonObject root = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                for (String name : root.keySet()) {
                    JsonObject s = root.getAsJsonObject(name);
                    String prefix = s.get("prefix").getAsString();
                    String body = bodyOf(s);
                    out.add(expand(name, prefix, body));
                }
            } catch (Exception e) {
                LOGGER.warn("snippet file unreadable: {}", file, e);
            }
        }
        return out;
    }

    private static String bodyOf(JsonObject s) {
        JsonElement body = s.get("body");
        // An array body is one line per element, joined with '\n'.
        if (body.isJsonArray()) {
            JsonArray arr = body.getAsJsonArray();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.size(); i++) {
                if (i > 0) sb.append('\n');
                sb.append(arr.get(i).getAsString());
            }
            return sb.toString();
        }
        return body.getAsString();
    }

    private static Item expand(String name, String prefix, String raw) {
        StringBuilder expanded = new StringBuilder();
        record Raw(int number, int offset, int length, List<String> choices) {}
        List<Raw> found = new ArrayList<>();
        Matcher matcher = STOP.matcher(raw);
        int last = 0;
        while (matcher.find()) {
            // Copy the literal text between the previous stop and this one.
            expanded.append(raw, last, matcher.start());
            String numStr = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            int number = Integer.parseInt(numStr);
            List<String> choices = null;
            String replacement;
            if (matcher.group(4) != null) {
                // "${1|on,off|}" gives choices [on, off] and inserts "on", so the stop length is
                // 2.
                choices = List.of(matcher.group(4).split(","));
                replacement = choices.get(0);
            } else if (matcher.group(3) != null) {
                replacement = matcher.group(3);
            } else {
                replacement = "";
            }
            // The offset is taken before the default is appended, so it points at the start of the
            // default text in the expanded output.
            found.add(new Raw(number, expanded.length(), replacement.length(), choices));
            expanded.append(replacement);
            last = matcher.end();
        }
        expanded.append(raw, last, raw.length());

        String text = expanded.toString();
        // The -1 limit keeps trailing empty lines, so a body ending in '\n' gets a final empty
        // line. The list always has at least one element, so get(0) below is valid.
        List<String> lines = List.of(text.split("\n", -1));
        List<Stop> stops = new ArrayList<>();
        for (Raw r : found) {
            int line = 0, lineStart = 0;
            // Turns the flat offset into line and column by counting newlines before it. For
            // example, "a\n${1:x}" puts offset 2 at line 1, column 0.
            for (int i = 0; i < r.offset(); i++) {
                if (text.charAt(i) == '\n') { line++; lineStart = i + 1; }
            }
            stops.add(new Stop(r.number(), line, r.offset() - lineStart, r.length(), r.choices()));
        }
        // Tab order: ascending positive stops, then $0 last.
        stops.sort(Comparator.comparingInt(s -> s.number() == 0 ? Integer.MAX_VALUE : s.number()));
        return new Item(name, prefix, lines, List.copyOf(stops), lines.get(0));
    }
}
