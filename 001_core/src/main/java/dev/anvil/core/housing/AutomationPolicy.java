package dev.anvil.core.housing;

/**
 * How much the executor may touch a cataloged menu.
 */
public enum AutomationPolicy {
    /**
     * The lowercase JSON strings, not the constant names, are what parsing accepts, so renaming a
     * constant leaves the data unaffected.
     */
    ALLOWED("allowed"),
    ASSISTED_ONLY("assisted_only"),
    FORBIDDEN("forbidden");

    private final String jsonName;

    AutomationPolicy(String jsonName) {
        this.jsonName = jsonName;
    }

    public String jsonName() {
        return jsonName;
    }

    /** @throws HousingDataException on an unknown policy string. */
    public static AutomationPolicy fromJson(String jsonName) {
        // A null or unrecognized string matches no constant and falls through to the exception.
        for (AutomationPolicy policy : values()) {
            if (policy.jsonName.equals(jsonName)) {
                return policy;
            }
        }
        throw new HousingDataException("unknown automation policy: " + jsonName);
    }
}
