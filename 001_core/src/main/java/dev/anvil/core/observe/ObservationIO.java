package dev.anvil.core.observe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

/**
 * JSON codec for observation entries. HTML escaping is disabled so names and chat text are written
 * verbatim. Each encoded object carries a {@code type} member, which {@code fromJsonLine}
 * dispatches on.
 */
public final class ObservationIO {
    /**
     * Compact output keeps one entry per line; pretty printing would split an entry across several
     * lines.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .create();
    private static final Gson PRETTY = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    /**
     * Decode table from type string to record class; every permitted entry needs a row. Map.of
     * rejects duplicate keys, so two records sharing a TYPE fail class initialization.
     */
    private static final Map<String, Class<? extends ObservationEntry>> TYPES = Map.of(
            SessionStart.TYPE, SessionStart.class,
            SessionEnd.TYPE, SessionEnd.class,
            MenuOpened.TYPE, MenuOpened.class,
            MenuSnapshot.TYPE, MenuSnapshot.class,
            MenuClicked.TYPE, MenuClicked.class,
            MenuClosed.TYPE, MenuClosed.class,
            SystemChat.TYPE, SystemChat.class,
            SignEditorOpened.TYPE, SignEditorOpened.class,
            CommandSent.TYPE, CommandSent.class);

    private ObservationIO() {
    }

    /** Encodes one entry as a single compact JSON line, including its {@code type}. */
    public static String toJsonLine(ObservationEntry entry) {
        JsonObject object = GSON.toJsonTree(entry).getAsJsonObject();
        // Gson leaves out the static TYPE constant, so the type member is added by hand;
        // addProperty replaces any member already named type.
        object.addProperty("type", entry.type());
        return GSON.toJson(object);
    }

    /** Encodes one entry as pretty-printed multi-line JSON, including its {@code type}. */
    public static String toPrettyJson(ObservationEntry entry) {
        // The tree is built with the compact instance; PRETTY only affects the final rendering.
        JsonObject object = GSON.toJsonTree(entry).getAsJsonObject();
        object.addProperty("type", entry.type());
        return PRETTY.toJson(object);
    }

    /**
     * Decodes one line back to its typed entry. Throws {@link ObservationFormatException} for a
     * non-object line, a missing {@code type}, an unknown {@code type}, or a malformed entry.
     */
    public static ObservationEntry fromJsonLine(String line) {
        JsonObject object;
        try {
            // getAsJsonObject throws IllegalStateException for arrays and primitives, which is why
            // both exceptions are caught.
            object = JsonParser.parseString(line).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            throw new ObservationFormatException("not a JSON object line: " + abbreviate(line), e);
        }
        // Objects, arrays and JSON null are rejected here because getAsString below would throw on
        // them; a numeric type such as 5 passes and fails as unknown.
        if (!object.has("type") || !object.get("type").isJsonPrimitive()) {
            throw new ObservationFormatException("missing 'type' member: " + abbreviate(line));
        }
        String type = object.get("type").getAsString();
        Class<? extends ObservationEntry> target = TYPES.get(type);
        if (target == null) {
            throw new ObservationFormatException("unknown observation type '" + type + "'");
        }
        try {
            // Gson ignores members matching no record component, which is how the extra type
            // member is skipped.
            return GSON.fromJson(object, target);
        } catch (JsonSyntaxException e) {
            throw new ObservationFormatException("malformed '" + type + "' entry: " + abbreviate(line), e);
        }
    }

    private static String abbreviate(String line) {
        // Keeps messages bounded: a longer line becomes its first 117 characters plus "...", 120
        // in total.
        return line.length() <= 120 ? line : line.substring(0, 117) + "...";
    }
}
