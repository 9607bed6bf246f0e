package dev.anvil.core.apply;

import java.util.Optional;

/**
 * Canonical item-component SNBT for an item param's named pool entry.
 */
public interface ItemSource {

    /**
     * Empty when the source has no entry under this name.
     */
    Optional<String> contentSnbt(String name);

    /** A source that knows no items. */
    ItemSource NONE = name -> Optional.empty();
}
