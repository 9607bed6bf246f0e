package dev.anvil.core.actions;

import java.util.List;
import java.util.Optional;

/**
 * One registry entry — an action or a condition, depending on which registry
 * resource it was loaded from.
 *
 * <p>Field invariants are enforced here: {@code id} and {@code displayName} are
 * required, and a non-null {@code limitPerContainer} must be positive.
 */
public record ActionDefinition(
        /** Canonical id. Unique within a registry. */
        String id,

        /** Human-friendly name shown in the action palette. */
        String displayName,

        /** Alternate ids this entry also answers to. */
        List<String> aliases,

        /** Whether the entry is marked deprecated. */
        boolean deprecated,

        /** Per-container cap; {@code null} means no cap. */
        Integer limitPerContainer,

        /** Parameter widget definitions, in palette-row order. */
        List<ParamDefinition> params,

        /** Language-view condensation rules; empty when none are declared. */
        List<LanguageHint> languageHints
) {
    /**
     * Checks run before any field is set, so no half-valid definition exists. The id is checked
     * first so later messages can name it.
     */
    public ActionDefinition(String id, String displayName, List<String> aliases, boolean deprecated,
                            Integer limitPerContainer, List<ParamDefinition> params,
                            List<LanguageHint> languageHints) {
        if (id == null || id.isBlank())
            throw new RegistryFormatException("action id must be set");
        if (displayName == null || displayName.isBlank())
            throw new RegistryFormatException("action '" + id + "' has no displayName");

        // Null lists become empty and others become unmodifiable copies, so callers never see null
        // and later edits to the caller's lists don't show through. List.copyOf throws
        // NullPointerException on a null element.
        aliases = aliases == null ? List.of() : List.copyOf(aliases);
        params = params == null ? List.of() : List.copyOf(params);
        languageHints = languageHints == null ? List.of() : List.copyOf(languageHints);

        // Null stays as "no cap". Zero or below is rejected, so any cap allows at least one.
        if (limitPerContainer != null && limitPerContainer < 1)
            throw new RegistryFormatException("action '" + id + "' has non-positive limitPerContainer");

        this.id = id;
        this.displayName = displayName;
        this.aliases = aliases;
        this.deprecated = deprecated;
        this.limitPerContainer = limitPerContainer;
        this.params = params;
        this.languageHints = languageHints;
    }

    /** The parameter with the given id, if declared. */
    public Optional<ParamDefinition> param(String paramId) {
        // If two params share an id, only the first in list order is returned.
        return params.stream().filter(p -> p.id().equals(paramId)).findFirst();
    }
}
