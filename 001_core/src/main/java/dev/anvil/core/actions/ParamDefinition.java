package dev.anvil.core.actions;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * One parameter widget within an action — the unit the editor renders.
 *
 * <p><b>The {@code "None"} cycle state.</b> When a {@code STATIC_LIST_SELECT}
 * param's options do not contain a {@code "None"} entry and its {@code default}
 * is {@code null}, {@link #cycleOptions()} prepends {@value #UNSET_STATE} so the
 * unset state is visible. When the options already list {@code "None"}, they
 * are used unchanged.
 */
public record ParamDefinition(
        /** Param key within the action, for example {@code condition_type}. */
        String id,

        /** Widget kind. */
        Widget widget,

        /** The value used when the param is left unset; may be {@code null}. */
        JsonElement defaultValue,

        /** Display options for static selects; empty otherwise. */
        List<String> options,

        /** Inventory-slot hint; may be {@code null}. */
        SlotHint slotHint,

        /** Render-time visibility condition; {@code null} means always shown. */
        ParamCondition presentWhen
) {
    /**
     * The explicit unset state exposed for {@code STATIC_LIST_SELECT} params
     * without a default.
     */
    public static final String UNSET_STATE = "None";

    public ParamDefinition(String id, Widget widget, JsonElement defaultValue, List<String> options,
                           SlotHint slotHint, ParamCondition presentWhen) {
        if (id == null || id.isBlank())
            throw new RegistryFormatException("param id must be set");
        if (widget == null)
            throw new RegistryFormatException("param '" + id + "' has no widget");

        // Null means no options. Otherwise this makes an unmodifiable copy.
        options = options == null ? List.of() : List.copyOf(options);

        // Both static select widgets need at least two options. Every other widget, including
        // DYNAMIC_OPTION_SELECT, must declare none.
        boolean isStaticSelect = widget == Widget.STATIC_OPTION_SELECT || widget == Widget.STATIC_LIST_SELECT;
        if (isStaticSelect && options.size() < 2)
            throw new RegistryFormatException("static select param '" + id + "' needs >= 2 options");
        if (!isStaticSelect && !options.isEmpty())
            throw new RegistryFormatException("param '" + id + "' has options but widget " + widget + " does not take them");

        this.id = id;
        this.widget = widget;
        this.defaultValue = defaultValue;
        this.options = options;
        this.slotHint = slotHint;
        this.presentWhen = presentWhen;
    }

    /**
     * The states the editor cycles through for a select param, in order. For most
     * params this is exactly {@link #options}; for a {@code STATIC_LIST_SELECT}
     * without default or {@code "None"} option it prepends {@link #UNSET_STATE}
     * (see the class note).
     */
    public List<String> cycleOptions() {
        // Only STATIC_LIST_SELECT gets the extra state; STATIC_OPTION_SELECT never does. A JSON
        // null default counts as unset. Example: options [Red, Blue] with no default give [None,
        // Red, Blue]. With default Red, or with None already listed, they stay [Red, Blue].
        boolean opaqueNone = widget == Widget.STATIC_LIST_SELECT
                && (defaultValue == null || defaultValue.isJsonNull())
                && !options.contains(UNSET_STATE);
        // This returns the stored unmodifiable list itself, with no copy.
        if (!opaqueNone) return options;
        List<String> cycle = new ArrayList<>(options.size() + 1);
        cycle.add(UNSET_STATE);
        cycle.addAll(options);
        return List.copyOf(cycle);
    }
}
