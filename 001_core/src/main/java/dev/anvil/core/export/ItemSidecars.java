package dev.anvil.core.export;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

/**
 * Item component sidecars: names the sidecar files and (de)serializes their JSON content, a
 * format tag plus the item's SNBT.
 */
public final class ItemSidecars {

    public static final String FORMAT = "anvil-item-components/1";

    private ItemSidecars() {}

    /** Display name → filesystem-safe, space-free sidecar stem. */
    public static String sanitizeName(String displayName) {
        // Reserved filename characters and whitespace runs become "_", so "Iron Sword: +5" gives
        // "Iron_Sword__+5". A result that is empty gives "unnamed_item".
        String cleaned = displayName.replaceAll("[/\\\\?%*:|\"<>]", "_").replaceAll("\\s+", "_").strip();
        return cleaned.isEmpty() ? "unnamed_item" : cleaned;
    }

    /** Append a counter on collision. */
    public static String dedupe(String base, Set<String> taken) {
        if (!taken.contains(base)) {
            return base;
        }
        int counter = 1;
        // With "x" and "x_1" taken, this returns "x_2". The caller must add the result to taken
        // itself.
        while (taken.contains(base + "_" + counter)) {
            counter++;
        }
        return base + "_" + counter;
    }

    /** Parse a sidecar, loud about everything it won't take. Only Anvil's own export format
     *  is accepted. */
    public static String parseContent(String name, String json) {
        JsonObject object;
        try {
            // Any parse failure, and any top level that is not an object, is reported as the same
            // IllegalArgumentException.
            object = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("item '" + name + "': not a JSON object");
        }
        String format = object.has("format") && object.get("format").isJsonPrimitive()
                ? object.get("format").getAsString() : null;
        // A missing or non-primitive format reads as null and is rejected like any foreign tag.
        if (!FORMAT.equals(format)) {
            throw new IllegalArgumentException("item '" + name + "': format '" + format
                    + "' unsupported — only " + FORMAT + " (Anvil-exported) items import;"
                    + " 1.8.9 item JSONs need DataFixerUpper (not yet supported)");
        }
        if (!object.has("snbt") || !object.get("snbt").isJsonPrimitive()) {
            throw new IllegalArgumentException("item '" + name + "': missing 'snbt'");
        }
        return object.get("snbt").getAsString();
    }

    public static String content(String snbt) {
        JsonObject object = new JsonObject();
        object.addProperty("format", FORMAT);
        object.addProperty("snbt", snbt);
        return object.toString() + "\n";
    }
}
