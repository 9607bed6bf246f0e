/*
 * Checks the Json helpers that read fields from Gson objects: the require readers throw
 * HousingDataException with a message naming the context, the field and the kind expected, while
 * the optional readers give null or an empty list for absent fields.
 */
package dev.anvil.core.housing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonTest {

    /**
     * One field of each JSON kind, plus an explicit null under 'z'.
     */
    private static final JsonObject O = JsonParser.parseString(
            "{\"n\":5,\"s\":\"x\",\"b\":true,\"o\":{},\"a\":[\"p\",\"q\"],\"z\":null}").getAsJsonObject();

    private static void fails(String message, Runnable read) {
        // Compares only the message, since it must say which field went wrong and where.
        assertEquals(message, assertThrows(HousingDataException.class, read::run).getMessage());
    }

    @Test
    void requireReadersAreStrictAndNameTheContext() {
        assertEquals(5, Json.requireInt(O, "n", "ctx"));
        assertEquals("x", Json.requireString(O, "s", "ctx"));
        fails("menu 'm': missing or non-string 'n'", () -> Json.requireString(O, "n", "menu 'm'"));
        fails("ctx: missing or non-numeric 's'", () -> Json.requireInt(O, "s", "ctx"));
        fails("ctx: missing or non-boolean 'gone'", () -> Json.requireBoolean(O, "gone", "ctx"));
        fails("ctx: missing or non-object 'a'", () -> Json.requireObject(O, "a", "ctx"));
        // A resource path that doesn't exist is a HousingDataException too.
        assertThrows(HousingDataException.class, () -> Json.loadResource("/anvil/housing/absent.json"));
    }

    @Test
    void optionalReadersGiveNullOrEmpty() {
        // An explicit JSON null reads the same as a missing field.
        assertNull(Json.optionalString(O, "z"));
        assertNull(Json.optionalInt(O, "gone"));
        assertEquals(List.of("p", "q"), Json.optionalStrings(O, "a"));
        assertEquals(List.of(), Json.optionalStrings(O, "gone"));
    }
}
