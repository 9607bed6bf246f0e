package dev.anvil.core.htsl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The action/condition syntax table, loaded from the jar resource
 * {@code /anvil/htsl/syntax.json}.
 */
public final class HtslSyntax {

    /** A table entry. {@code keyword} is the entry's key in the table;
     *  {@code full} is the full syntax, whose {@code <param>} tokens name the
     *  entry's positional args. */
    public record Entry(String keyword, String type, String full, String from) {
        /** The positional parameter names, in order: {@code Slot} for
         *  {@code <Slot>}. */
        public List<String> params() {
            // Rescans full on every call and returns a new mutable list.
            var m = PARAM.matcher(full);
            var out = new ArrayList<String>();
            while (m.find()) {
                out.add(m.group(1));
            }
            return out;
        }
    }

    private static final String RESOURCE = "/anvil/htsl/syntax.json";
    /**
     * Reluctant match: "<A> <B>" yields A and B, not a single "A> <B".
     */
    private static final Pattern PARAM = Pattern.compile("<(.*?)>");

    private final Map<String, Entry> actions;
    private final Map<String, Entry> conditions;

    private HtslSyntax(Map<String, Entry> actions, Map<String, Entry> conditions) {
        // Copied and then wrapped, so later changes to the argument maps do not show and callers
        // cannot modify the table. LinkedHashMap keeps the file's order.
        this.actions = Collections.unmodifiableMap(new LinkedHashMap<>(actions));
        this.conditions = Collections.unmodifiableMap(new LinkedHashMap<>(conditions));
    }

    /** Load the table (jar resource {@code /anvil/htsl/syntax.json}). */
    public static HtslSyntax load() {
        try (var in = HtslSyntax.class.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream returns null for an absent resource instead of throwing.
            if (in == null) {
                throw new IllegalStateException("missing resource " + RESOURCE);
            }
            var root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new HtslSyntax(section(root, "actions"), section(root, "conditions"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
    }

    private static Map<String, Entry> section(JsonObject root, String key) {
        var out = new LinkedHashMap<String, Entry>();
        // A missing section yields null here and fails with NullPointerException.
        for (var e : root.getAsJsonObject(key).entrySet()) {
            var v = e.getValue().getAsJsonObject();
            out.put(e.getKey(), new Entry(
                    e.getKey(),
                    v.get("type").getAsString(),
                    v.get("full").getAsString(),
                    v.has("from") ? v.get("from").getAsString() : null));
        }
        return out;
    }

    public Map<String, Entry> actions() {
        return actions;
    }

    public Map<String, Entry> conditions() {
        return conditions;
    }
}
