package dev.anvil.core.housing;

import java.util.List;

/** One recorded slot shift: in the given registry, when {@code whenParam != whenNotEquals}, the slot
 *  moves by {@code shift}. {@code appliesTo} scopes it to the listed families. */
public record SlotShift(String id,
                        String registry,
                        List<String> appliesTo,
                        int shift,
                        String whenParam,
                        String whenNotEquals,
                        String afterParam,
                        Integer invertSlot,
                        String invertItemName) {

    /** {@code registry} is {@code actions}, {@code conditions} or {@code both}; {@code shift} must be
     *  non-zero; {@code whenParam} and {@code whenNotEquals} are set together or not at all;
     *  {@code afterParam}, {@code invertSlot} and {@code invertItemName} may be null. */
    public SlotShift {
        if (id == null || id.isBlank()) {
            throw new HousingDataException("slot shift id must be set");
        }
        // Only the literal strings "actions", "conditions" and "both" are accepted. Matching is
        // case-sensitive.
        if (!List.of("actions", "conditions", "both").contains(registry)) {
            throw new HousingDataException("slot shift '" + id + "' has unknown registry '" + registry + "'");
        }
        // A zero shift would move nothing, so it is rejected as a data error.
        if (shift == 0) {
            throw new HousingDataException("slot shift '" + id + "' shifts by zero");
        }
        // A condition with only one half set could not be evaluated, so both must be null or both
        // set.
        if ((whenParam == null) != (whenNotEquals == null)) {
            throw new HousingDataException("slot shift '" + id + "' must set whenParam and whenNotEquals together");
        }
        // A null appliesTo becomes an empty list. List.copyOf rejects null elements.
        appliesTo = appliesTo == null ? List.of() : List.copyOf(appliesTo);
    }
}
