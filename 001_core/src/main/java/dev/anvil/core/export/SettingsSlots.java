package dev.anvil.core.export;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ParamDefinition;
import dev.anvil.core.housing.HousingData;
import dev.anvil.core.housing.SlotShift;

import java.util.Map;

/**
 * Where a param's widget sits in a settings GUI: its slot hint moved by every recorded slot shift
 * that applies under the GUI's current values, and the item name the widget shows.
 */
public final class SettingsSlots {

    /** Widget names that title-casing the param id cannot restore. */
    private static final Map<String, String> IRREGULAR_NAMES = Map.of("actiondb_id", "ActionDB ID");

    private final HousingData data;

    public SettingsSlots(HousingData data) {
        this.data = data;
    }

    /**
     * The absolute settings-GUI slot of {@code paramId}'s widget. {@code shiftContext} holds the
     * GUI's current values by param id, as plan values or as read HTSL tokens.
     *
     * @throws IllegalStateException when the param has no slot hint
     */
    public int slotFor(RegistryKind kind, ActionDefinition action, String paramId,
                       Map<String, Object> shiftContext) {
        ParamDefinition param = action.param(paramId).orElse(null);
        if (param == null || param.slotHint() == null) {
            throw new IllegalStateException("'" + paramId + "' has no slot hint — cannot locate its widget");
        }
        String registry = kind == RegistryKind.ACTIONS ? "actions" : "conditions";
        int slot = param.slotHint().slot();
        for (SlotShift shift : data.procedures().slotShifts()) {
            if (!shift.registry().equals(registry) && !shift.registry().equals("both")
                    || !shift.appliesTo().contains(action.id())) {
                continue;
            }
            // The shift holds only while the watched param differs from whenNotEquals.
            if (shift.whenParam() != null
                    && token(shiftContext.get(shift.whenParam())).equals(token(shift.whenNotEquals()))) {
                continue;
            }
            // afterParam limits the shift to the widgets declared after that param.
            if (shift.afterParam() != null) {
                int after = action.params().indexOf(action.param(shift.afterParam()).orElse(null));
                if (after < 0 || action.params().indexOf(param) <= after) {
                    continue;
                }
            }
            slot += shift.shift();
        }
        return slot;
    }

    /** The widget item's display name: the inverse of the reader's "ActionDB ID" → "actiondb_id". */
    public static String expectedItemName(String paramId) {
        String irregular = IRREGULAR_NAMES.get(paramId);
        if (irregular != null) {
            return irregular;
        }
        StringBuilder name = new StringBuilder();
        for (String word : paramId.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /**
     * A value as compared with whenNotEquals: one pair of quotes dropped and toggles as
     * Enabled/Disabled, so read tokens ("\"Set\"", Boolean) and plan values ("Set", "Enabled")
     * agree.
     */
    private static String token(Object value) {
        String text = String.valueOf(value);
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        String toggle = WidgetReadback.normalizeToggle(text, "Enabled", "Disabled");
        return toggle != null ? toggle : text;
    }
}
