/*
 * Maps each widget kind to the name used in registry JSON, with a lookup table built once when the
 * enum class is initializes; fromJson turns a JSON widget string into its constant and rejects any
 * name not in the table.
 */
package dev.anvil.core.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter-widget kinds, keyed by their JSON name.
 */
public enum Widget {
    STRING_INPUT("string_input"),

    TOGGLE("toggle"),

    STATIC_OPTION_SELECT("static_option_select"),

    STATIC_LIST_SELECT("static_list_select"),

    DYNAMIC_OPTION_SELECT("dynamic_option_select"),

    LOCATION("location"),

    ITEM("item"),

    SOUND("sound"),
    SLOT("slot"),

    CUSTOM_TIME("custom_time"),

    /** Nested conditions container. */
    CONDITIONS("conditions"),

    /** Nested subactions container. */
    SUBACTIONS("subactions");

    private static final Map<String, Widget> BY_JSON;

    static {
        BY_JSON = new HashMap<>();
        // Keys are the exact JSON names, so lookup is case-sensitive: "Toggle" does not match
        // TOGGLE.
        for (Widget widget : values())
            BY_JSON.put(widget.jsonName, widget);
    }

    private final String jsonName;

    Widget(String jsonName) {
        this.jsonName = jsonName;
    }

    public String jsonName() {
        return jsonName;
    }

    /** @throws RegistryFormatException if the widget type is unknown. */
    public static Widget fromJson(String jsonName) {
        // A null name finds no key in the HashMap, so it is rejected as "unknown widget type:
        // null".
        Widget widget = BY_JSON.get(jsonName);
        if (widget == null)
            throw new RegistryFormatException("unknown widget type: " + jsonName);
        return widget;
    }
}
