package dev.anvil.core.observe;

import java.util.List;

/**
 * One slot inside a {@link MenuSnapshot}. A null {@code lorePlain} becomes an empty list; otherwise
 * the list is copied. {@code snbt} holds the item's serialized data.
 */
public record SlotObservation(
        int slot,
        String itemId,
        int count,
        String namePlain,
        List<String> lorePlain,
        String snbt) {

    public SlotObservation {
        // List.copyOf rejects null elements, so lore containing a null line throws
        // NullPointerException.
        lorePlain = lorePlain == null ? List.of() : List.copyOf(lorePlain);
    }
}
