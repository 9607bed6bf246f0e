package dev.anvil.core.htsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class HtslCompilerSlipsTest {

    // Neither script reaches an action keyword, so the compiler needs no data or syntax table.
    private static HtslCompiler compiler(Map<String, String> files) {
        return new HtslCompiler(null, null, file -> Optional.ofNullable(files.get(file)),
            (path, name) -> Optional.empty());
    }

    @Test
    void fileGotoWithTriggerIncludesTheFile() {
        HtslCompiler compiler = compiler(Map.of("main.htsl", "goto region Spawn entry as lib.htsl", "lib.htsl", ""));
        JsonArray contexts = compiler.compile("main.htsl");
        JsonObject included = contexts.get(1).getAsJsonObject();
        assertEquals("REGION", included.get("context").getAsString());
        assertEquals(JsonParser.parseString("{\"name\":\"Spawn\",\"trigger\":\"entry\"}"), included.get("contextTarget"));
        assertEquals("lib.htsl", compiler.sourceFileFor(included));
    }

    @Test
    void dollarInShortcutUsedInBracesIsACompileError() {
        // A value that isn't arithmetic fails evaluation as a compile error, not as a bad regex replacement.
        HtslCompiler compiler = compiler(Map.of("main.htsl", "define cost $5\nchat {cost}"));
        assertThrows(HtslCompileException.class, () -> compiler.compile("main.htsl"));
    }
}
