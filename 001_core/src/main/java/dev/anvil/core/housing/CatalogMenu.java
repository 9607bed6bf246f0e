package dev.anvil.core.housing;

import java.util.List;

/**
 * A known Housing menu, keyed by title regex. A chest size of -1 means the size
 * is not known, in which case slots are not bounds-checked.
 *
 * @param anchors    named slots used to recognize the menu
 * @param events     named event slots of the menu
 * @param automation how much the menu may be automated
 */
public record CatalogMenu(
    String id,
    String titlePattern,
    String menuType,
    int chestSize,
    AutomationPolicy automation,
    String role,
    List<Anchor> anchors,
    List<EventSlot> events,
    List<String> notes
) {
    /**
     * Only slot and name are checked; itemId may be null.
     */
    public record Anchor(int slot, String namePlain, String itemId) {
        public Anchor {
            if (slot < 0) {
                throw new HousingDataException("anchor slot must be >= 0");
            }
            if (namePlain == null || namePlain.isBlank()) {
                throw new HousingDataException("anchor at slot " + slot + " has no name");
            }
        }
    }

    public record EventSlot(int slot, String name) {
        public EventSlot {
            if (slot < 0) {
                throw new HousingDataException("event slot must be >= 0");
            }
            if (name == null || name.isBlank()) {
                throw new HousingDataException("event at slot " + slot + " has no name");
            }
        }
    }

    public CatalogMenu {
        if (id == null || id.isBlank()) {
            throw new HousingDataException("menu id must be set");
        }
        if (titlePattern == null || titlePattern.isBlank()) {
            throw new HousingDataException("menu '" + id + "' has no titlePattern");
        }
        if (automation == null) {
            throw new HousingDataException("menu '" + id + "' has no automation policy");
        }
        // Valid sizes are 9, 18, 27, 36, 45 or 54, a multiple of 9 up to six rows. -1 skips this
        // check and every slot check below.
        if (chestSize != -1 && (chestSize <= 0 || chestSize > 54 || chestSize % 9 != 0)) {
            throw new HousingDataException("menu '" + id + "' has implausible chestSize " + chestSize);
        }
        // Null lists become empty, and the copies are immutable. List.copyOf throws
        // NullPointerException on a null element rather than HousingDataException.
        anchors = anchors == null ? List.of() : List.copyOf(anchors);
        events = events == null ? List.of() : List.copyOf(events);
        notes = notes == null ? List.of() : List.copyOf(notes);
        for (Anchor anchor : anchors) {
            // Slots are 0-based, so a 27-slot chest accepts 0 to 26 and rejects 27.
            if (chestSize >= 0 && anchor.slot() >= chestSize) {
                throw new HousingDataException(
                    "menu '" + id + "' anchor slot " + anchor.slot() + " outside chest size " + chestSize);
            }
        }
        for (EventSlot event : events) {
            if (chestSize >= 0 && event.slot() >= chestSize) {
                throw new HousingDataException(
                    "menu '" + id + "' event slot " + event.slot() + " outside chest size " + chestSize);
            }
        }
    }
}
