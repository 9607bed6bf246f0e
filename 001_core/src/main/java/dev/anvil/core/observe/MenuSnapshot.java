package dev.anvil.core.observe;

import java.util.List;

/**
 * One snapshot of a container's slots — {@code type} {@code "menu_snapshot"}. {@code phase} is one
 * of {@link #PHASE_SYNCED}, {@link #PHASE_CLOSED} or {@link #PHASE_DUMP}. A null {@code slots}
 * becomes an empty list; otherwise the list is copied.
 */
public record MenuSnapshot(
        long epochMs,
        int containerId,
        String phase,
        String menuTypeId,
        String titlePlain,
        int chestSize,
        List<SlotObservation> slots) implements ObservationEntry {
    public static final String TYPE = "menu_snapshot";
    public static final String PHASE_SYNCED = "synced";
    public static final String PHASE_CLOSED = "closed";
    public static final String PHASE_DUMP = "dump";

    public MenuSnapshot {
        // Copying makes the snapshot immutable. List.copyOf rejects null elements, so a slots list
        // containing null throws NullPointerException here.
        slots = slots == null ? List.of() : List.copyOf(slots);
    }

    @Override
    public String type() {
        return TYPE;
    }
}
