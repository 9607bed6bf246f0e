package dev.anvil.core.housing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Resource loading and typed member readers shared by the housing loaders. Every failure is a
 * {@link HousingDataException} whose message starts with the caller's context label.
 */
final class Json {

    private Json() {
    }

    /** Reads a classpath JSON resource whose root must be an object. */
    static JsonObject loadResource(String path) {
        // The leading slash of path resolves it from the classpath root.
        InputStream stream = Json.class.getResourceAsStream(path);
        if (stream == null) {
            throw new HousingDataException("resource not on classpath: " + path);
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) {
                throw new HousingDataException(path + ": root is not an object");
            }
            return root.getAsJsonObject();
        } catch (IOException | JsonParseException e) {
            throw new HousingDataException("failed reading " + path, e);
        }
    }

    static int requireInt(JsonObject o, String member, String context) {
        JsonElement element = o.get(member);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw missing(context, "numeric", member);
        }
        return element.getAsInt();
    }

    static String requireString(JsonObject o, String member, String context) {
        JsonElement element = o.get(member);
        // The type is checked because Gson's getAsString would also accept a number.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw missing(context, "string", member);
        }
        return element.getAsString();
    }

    static boolean requireBoolean(JsonObject o, String member, String context) {
        JsonElement element = o.get(member);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw missing(context, "boolean", member);
        }
        return element.getAsBoolean();
    }

    static JsonObject requireObject(JsonObject o, String member, String context) {
        JsonElement element = o.get(member);
        if (element == null || !element.isJsonObject()) {
            throw missing(context, "object", member);
        }
        return element.getAsJsonObject();
    }

    /** The string member, or null when it is absent or JSON null. */
    static String optionalString(JsonObject o, String member) {
        JsonElement element = o.get(member);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** The int member, or null when it is absent or JSON null. */
    static Integer optionalInt(JsonObject o, String member) {
        JsonElement element = o.get(member);
        return element == null || element.isJsonNull() ? null : element.getAsInt();
    }

    /** The string array member as a list; empty, never null, when it is absent. */
    static List<String> optionalStrings(JsonObject o, String member) {
        List<String> strings = new ArrayList<>();
        JsonElement element = o.get(member);
        if (element == null || element.isJsonNull()) {
            return strings;
        }
        // A present non-array fails here, inside Gson.
        for (JsonElement item : element.getAsJsonArray()) {
            strings.add(item.getAsString());
        }
        return strings;
    }

    private static HousingDataException missing(String context, String type, String member) {
        return new HousingDataException(context + ": missing or non-" + type + " '" + member + "'");
    }
}
