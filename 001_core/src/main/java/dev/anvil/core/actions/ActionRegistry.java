/*
 * Reads a registry JSON document into an immutable index of definitions keyed by canonical id,
 * plus a separate alias-to-id map. load finds the resource for a Kind and passes the parsed object
 * to parse. parse checks schemaVersion and kind, reads registry-level params, then builds each
 * entry through parseEntry and parseParam, which read required members through requireString and
 * requireInt. Duplicate ids, aliases equal to an id, and aliases shared by two entries are all
 * rejected before construction, so byId can resolve an alias in one extra map step.
 */
package dev.anvil.core.actions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Loads and indexes a definition registry (actions or conditions) from a
 * classpath JSON resource.
 *
 * <p>Lookup is by canonical id or alias — an alias resolves to its canonical
 * entry.
 *
 * <p>Schema version is checked at load: files whose {@code schemaVersion} is not
 * {@link #SUPPORTED_SCHEMA_VERSION} are rejected with a
 * {@link RegistryFormatException} naming the found and supported versions.
 */
public final class ActionRegistry {

    /** The {@code schemaVersion} this runtime understands. */
    public static final int SUPPORTED_SCHEMA_VERSION = 1;

    /** Which resource a load call targets. */
    public enum Kind {
        ACTIONS("/anvil/registry/actions.json"),
        CONDITIONS("/anvil/registry/conditions.json");

        private final String resourcePath;

        Kind(String resourcePath) {
            this.resourcePath = resourcePath;
        }

        public String resourcePath() {
            return resourcePath;
        }
    }

    private final Kind kind;
    /**
     * Canonical id to definition, in the order the entries array lists them.
     */
    private final Map<String, ActionDefinition> byId;
    /**
     * Alias to canonical id; parse only adds aliases of entries already in byId, so every value
     * here is a key there.
     */
    private final Map<String, String> aliasToId;
    private final List<ParamDefinition> impliedParams;

    private ActionRegistry(Kind kind, Map<String, ActionDefinition> byId,
                           Map<String, String> aliasToId, List<ParamDefinition> impliedParams) {
        this.kind = kind;
        // The copies are unmodifiable, so all() and impliedParams() can hand them out directly;
        // byId keeps the file's order.
        this.byId = Collections.unmodifiableMap(new LinkedHashMap<>(byId));
        this.aliasToId = Map.copyOf(aliasToId);
        this.impliedParams = List.copyOf(impliedParams);
    }

    /** Loads a registry from the bundled classpath resource for {@code kind}. */
    public static ActionRegistry load(Kind kind) {
        // The leading slash resolves the path from the classpath root; a missing resource comes
        // back as null rather than an exception, hence the check below.
        InputStream stream = ActionRegistry.class.getResourceAsStream(kind.resourcePath());
        if (stream == null)
            throw new RegistryFormatException("registry resource not on classpath: " + kind.resourcePath());
        // Closing the reader also closes the underlying stream.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // Only IOException is wrapped below; exceptions Gson raises for malformed or
            // non-object JSON propagate as they are.
            return parse(kind, JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new RegistryFormatException("failed reading " + kind.resourcePath(), e);
        }
    }

    /** Parses a registry JSON document. */
    public static ActionRegistry parse(Kind kind, JsonObject root) {
        int schemaVersion = requireInt(root, "schemaVersion");
        if (schemaVersion != SUPPORTED_SCHEMA_VERSION)
            throw new RegistryFormatException("unsupported schemaVersion " + schemaVersion
                    + " (supported: " + SUPPORTED_SCHEMA_VERSION + ")");

        String declaredKind = requireString(root, "kind");
        // The enum constant maps to the lowercase string the file must declare, so a conditions
        // file loaded as ACTIONS fails here.
        String expectedKind = kind == Kind.ACTIONS ? "actions" : "conditions";
        if (!expectedKind.equals(declaredKind))
            throw new RegistryFormatException("expected kind '" + expectedKind + "' but file declares '" + declaredKind + "'");

        // Optional; when the member is absent the registry has no implied params, and errors here
        // carry no entry-id prefix.
        List<ParamDefinition> impliedParams = new ArrayList<>();
        if (root.has("impliedParams"))
            for (JsonElement element : root.getAsJsonArray("impliedParams"))
                impliedParams.add(parseParam(element.getAsJsonObject()));

        Map<String, ActionDefinition> byId = new LinkedHashMap<>();
        Map<String, String> aliasToId = new LinkedHashMap<>();
        // Gson returns null when the member is absent, which the next check turns into a format
        // error.
        JsonArray entries = root.getAsJsonArray("entries");
        if (entries == null)
            throw new RegistryFormatException("registry has no 'entries' array");

        for (JsonElement element : entries) {
            ActionDefinition definition = parseEntry(element.getAsJsonObject());
            // putIfAbsent returns the earlier definition when the id repeats, so a second entry
            // with the same id aborts the whole load.
            if (byId.putIfAbsent(definition.id(), definition) != null)
                throw new RegistryFormatException("duplicate id: " + definition.id());
        }
        // Aliases are checked only once every entry is in byId, so an alias equal to an id
        // declared later in the file is still caught; for example, entry "a" with alias "b"
        // followed by entry "b" fails.
        for (ActionDefinition definition : byId.values())
            for (String alias : definition.aliases()) {
                if (byId.containsKey(alias))
                    throw new RegistryFormatException("alias '" + alias + "' collides with a canonical id");
                // The same alias listed twice in one entry also fails here, with the entry's own
                // id named as both claimants.
                String previous = aliasToId.putIfAbsent(alias, definition.id());
                if (previous != null)
                    throw new RegistryFormatException("alias '" + alias + "' claimed by both " + previous + " and " + definition.id());
            }

        return new ActionRegistry(kind, byId, aliasToId, impliedParams);
    }

    private static ActionDefinition parseEntry(JsonObject entry) {
        // Read outside the try so every later failure in this entry can be prefixed with a known
        // id.
        String id = requireString(entry, "id");
        try {
            String displayName = requireString(entry, "displayName");
            boolean deprecated = entry.has("deprecated") && entry.get("deprecated").getAsBoolean();
            // An absent limit stays null, meaning no cap; zero or negative values are rejected by
            // the ActionDefinition constructor inside this try, so that message gets the entry
            // prefix.
            Integer limit = entry.has("limitPerContainer") ? entry.get("limitPerContainer").getAsInt() : null;

            List<String> aliases = new ArrayList<>();
            if (entry.has("aliases"))
                entry.getAsJsonArray("aliases").forEach(a -> aliases.add(a.getAsString()));

            List<ParamDefinition> params = new ArrayList<>();
            if (entry.has("params"))
                for (JsonElement element : entry.getAsJsonArray("params"))
                    params.add(parseParam(element.getAsJsonObject()));
            // presentWhen may only name a param of this same entry; impliedParams do not count.
            // For example, presentWhen {param: "mode"} needs a param with id "mode" in this
            // entry's params.
            for (ParamDefinition param : params)
                if (param.presentWhen() != null && params.stream().noneMatch(p -> p.id().equals(param.presentWhen().param())))
                    throw new RegistryFormatException("param '" + param.id() + "' presentWhen references unknown param '"
                            + param.presentWhen().param() + "'");

            List<LanguageHint> hints = new ArrayList<>();
            if (entry.has("languageHints"))
                for (JsonElement element : entry.getAsJsonArray("languageHints")) {
                    JsonObject hint = element.getAsJsonObject();
                    hints.add(new LanguageHint(requireString(hint, "keyword"), requireString(hint, "template"),
                            hint.has("from") ? hint.get("from").getAsString() : null));
                }

            return new ActionDefinition(id, displayName, aliases, deprecated, limit, params, hints);
        } catch (RegistryFormatException e) {
            // Catches errors from this entry's records and nested params alike and adds the entry
            // id; other exception types pass through without the prefix.
            throw new RegistryFormatException("in entry '" + id + "': " + e.getMessage(), e);
        }
    }

    private static ParamDefinition parseParam(JsonObject param) {
        // slotHint and presentWhen are parsed before the id, so a param with both a bad slot and
        // no id reports the slot error.
        SlotHint slotHint = null;
        if (param.has("slotHint")) {
            JsonObject hint = param.getAsJsonObject("slotHint");
            slotHint = new SlotHint(requireInt(hint, "slot"),
                    hint.has("verified") && hint.get("verified").getAsBoolean());
        }
        ParamCondition presentWhen = null;
        if (param.has("presentWhen")) {
            JsonObject condition = param.getAsJsonObject("presentWhen");
            presentWhen = new ParamCondition(requireString(condition, "param"), requireString(condition, "equals"));
        }
        List<String> options = new ArrayList<>();
        if (param.has("options"))
            param.getAsJsonArray("options").forEach(o -> options.add(o.getAsString()));

        // The default is kept as the raw JSON element; an explicit JSON null stays a JsonNull,
        // which cycleOptions treats the same as no default.
        return new ParamDefinition(
                requireString(param, "id"),
                Widget.fromJson(requireString(param, "widget")),
                param.has("default") ? param.get("default") : null,
                options, slotHint, presentWhen);
    }

    private static String requireString(JsonObject object, String member) {
        JsonElement element = object.get(member);
        // The isString check rejects numbers and booleans, which getAsString alone would turn into
        // text.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
            throw new RegistryFormatException("missing or non-string member '" + member + "'");
        return element.getAsString();
    }

    private static int requireInt(JsonObject object, String member) {
        JsonElement element = object.get(member);
        // The isNumber check rejects numeric strings such as "1".
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
            throw new RegistryFormatException("missing or non-numeric member '" + member + "'");
        return element.getAsInt();
    }

    public Kind kind() {
        return kind;
    }

    /** Looks up by canonical id, falling back to alias resolution. */
    public Optional<ActionDefinition> byId(String idOrAlias) {
        // Parse keeps ids and aliases disjoint, so trying the id map first never changes which
        // entry is found.
        ActionDefinition direct = byId.get(idOrAlias);
        if (direct != null) return Optional.of(direct);
        String canonical = aliasToId.get(idOrAlias);
        // Cannot wrap null, because every alias value is a key of byId.
        return canonical == null ? Optional.empty() : Optional.of(byId.get(canonical));
    }

    /**
     * As {@link #byId}, but fails loudly naming the unknown id.
     */
    public ActionDefinition require(String idOrAlias) {
        // The message uses the enum constant name, for example "no ACTIONS entry with id or alias
        // 'x'".
        return byId(idOrAlias).orElseThrow(() -> new RegistryFormatException(
                "no " + kind + " entry with id or alias '" + idOrAlias + "'"));
    }

    /** All canonical entries, in registry order. */
    public Collection<ActionDefinition> all() {
        // Returns the unmodifiable view over byId, so callers cannot change the registry through
        // it.
        return byId.values();
    }

    public int size() {
        return byId.size();
    }

    /**
     * Params declared at registry level rather than by any individual entry. A
     * caller validating param sets for a concrete action should allow these in
     * addition to {@code action.params()}.
     */
    public List<ParamDefinition> impliedParams() {
        return impliedParams;
    }
}
