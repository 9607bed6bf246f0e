package dev.anvil.core.actions;

/**
 * Hint for the inventory slot a Slot channel carries.
 */
public record SlotHint(
        /** Slot number; must be non-negative. */
        int slot,

        /** Whether the slot has been verified. */
        boolean verified
) {
    /**
     * This runs before the fields are assigned. Zero is a valid slot.
     */
    public SlotHint {
        if (slot < 0)
            throw new RegistryFormatException("slot hint must be >= 0, got " + slot);
    }
}
