package dev.anvil.core.housing;

import java.util.Set;

/**
 * A slot-index literal or a symbolic rule. Rules resolve against the chest
 * size. Exactly one of {@code value} / {@code rule} is set.
 */
public record IntRule(Integer value, String rule) {
    private static final Set<String> KNOWN_RULES =
        Set.of("chest_size", "chest_size_minus_1", "chest_size_minus_5", "chest_size_minus_10");

    public IntRule {
        // The test is true both when both fields are set and when neither is, and both cases are
        // rejected.
        if ((value == null) == (rule == null)) {
            throw new HousingDataException("exactly one of value/rule must be set");
        }
        if (rule != null && !KNOWN_RULES.contains(rule)) {
            throw new HousingDataException("unknown slot rule: " + rule);
        }
    }

    public static IntRule fixed(int value) {
        return new IntRule(value, null);
    }

    public static IntRule of(String rule) {
        return new IntRule(null, rule);
    }

    /** @throws HousingDataException for unknown rules, or a rule with a negative chest size. */
    public int resolve(int chestSize) {
        if (value != null) {
            return value;
        }
        // Literal values ignore chestSize. A rule combined with CatalogMenu's unknown size of -1
        // fails here.
        if (chestSize < 0) {
            throw new HousingDataException("cannot resolve rule '" + rule + "' without a chest size");
        }
        // For 54 slots the rules give 54, 53, 49 and 44. Results are not range-checked, so a
        // 9-slot chest gives -1 for chest_size_minus_10. The default case cannot be reached after
        // the constructor check.
        return switch (rule) {
            case "chest_size" -> chestSize;
            case "chest_size_minus_1" -> chestSize - 1;
            case "chest_size_minus_5" -> chestSize - 5;
            case "chest_size_minus_10" -> chestSize - 10;
            default -> throw new HousingDataException("unknown slot rule: " + rule);
        };
    }
}
