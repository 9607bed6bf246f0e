package dev.anvil.core.housing;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Composite write mechanics of a widget, parsed by their kind. */
public sealed interface WidgetWrite {

    /** Click a button, then type text. */
    record ClickThenText() implements WidgetWrite {
        @Override
        public String kind() {
            return "click_then_text";
        }
    }

    /** Click a button once, no value. */
    record ClickOnce() implements WidgetWrite {
        @Override
        public String kind() {
            return "click_once";
        }
    }

    /** Click a button, then select an option. */
    record ClickThenSelectOption() implements WidgetWrite {
        @Override
        public String kind() {
            return "click_then_select_option";
        }
    }

    /** A value cycled through with a forward and a backward button. */
    record Cyclic(int forwardButton, int backwardButton, String forwardCount, String chooseDirection,
                  String stateMarker) implements WidgetWrite {
        @Override
        public String kind() {
            return "cyclic";
        }
    }

    /** A submenu with fixed slots: option values map to fixed slots; the
     *  custom option clicks the custom slot, and {@code customTextInput}
     *  tells whether it then takes typed text. */
    record SubmenuFixed(Map<String, Integer> options, String customKey, int customSlot,
                        String customLabel, boolean customTextInput) implements WidgetWrite {
        public SubmenuFixed {
            // Map.copyOf makes options immutable and rejects a null map, key or value. Its
            // iteration order is unspecified, so the order built in parse is not kept.
            options = Map.copyOf(options);
        }

        @Override
        public String kind() {
            return "submenu_fixed";
        }
    }

    /** Click a fixed slot in the open menu, then type text; the optional
     *  {@code valueTransform} names a transform of the typed value. */
    record ClickSlotThenText(int slot, String slotLabel, String valueTransform) implements WidgetWrite {
        @Override
        public String kind() {
            return "click_slot_then_text";
        }
    }

    /** Either a manual entry through a fixed slot or a selection. */
    record ManualOrSelect(int manualSlot, String manualSlotLabel, String manualWhen) implements WidgetWrite {
        @Override
        public String kind() {
            return "manual_or_select";
        }
    }

    /** Refers to an item pipeline. */
    record ItemPipelineRef() implements WidgetWrite {
        @Override
        public String kind() {
            return "item_pipeline";
        }
    }

    /** A list whose entries are themselves value widgets; new entries are
     *  added through {@code addSlot}. */
    record NestedList(int addSlot) implements WidgetWrite {
        @Override
        public String kind() {
            return "nested_list";
        }
    }

    /**
     * Must equal the string parse switches on for this variant, so a parsed write reports the kind
     * it came from.
     */
    String kind();

    /**
     * The kind picks the variant, and each variant requires exactly its own fields. Kinds without
     * fields ignore any other keys, and an unknown kind throws HousingDataException prefixed by
     * context.
     */
    static WidgetWrite parse(JsonObject o, String context) {
        var kind = Json.requireString(o, "kind", context);
        return switch (kind) {
            case "click_then_text" -> new ClickThenText();
            case "click_once" -> new ClickOnce();
            case "click_then_select_option" -> new ClickThenSelectOption();
            case "nested_list" -> new NestedList(Json.requireInt(o, "addSlot", context));
            case "item_pipeline" -> new ItemPipelineRef();
            case "cyclic" -> new Cyclic(Json.requireInt(o, "forwardButton", context),
                    Json.requireInt(o, "backwardButton", context),
                    Json.requireString(o, "forwardCount", context),
                    Json.requireString(o, "chooseDirection", context),
                    Json.requireString(o, "stateMarker", context));
            case "submenu_fixed" -> {
                var options = Json.requireObject(o, "options", context);
                var fixed = new LinkedHashMap<String, Integer>();
                for (var key : options.keySet()) {
                    // Each option value must be a JSON number or numeric string. Anything else
                    // fails inside Gson rather than as a HousingDataException.
                    fixed.put(key, options.get(key).getAsInt());
                }
                var custom = Json.requireObject(o, "custom", context);
                yield new SubmenuFixed(fixed,
                        Json.requireString(custom, "key", context + " custom"),
                        Json.requireInt(custom, "slot", context + " custom"),
                        Json.requireString(custom, "label", context + " custom"),
                        Json.requireBoolean(custom, "textInput", context + " custom"));
            }
            case "click_slot_then_text" -> new ClickSlotThenText(
                    Json.requireInt(o, "slot", context),
                    Json.requireString(o, "slotLabel", context),
                    Json.optionalString(o, "valueTransform"));
            case "manual_or_select" -> new ManualOrSelect(
                    Json.requireInt(o, "manualSlot", context),
                    Json.requireString(o, "manualSlotLabel", context),
                    Json.requireString(o, "manualWhen", context));
            default -> throw new dev.anvil.core.housing.HousingDataException(
                    context + ": unknown widget write kind '" + kind + "'");
        };
    }
}
