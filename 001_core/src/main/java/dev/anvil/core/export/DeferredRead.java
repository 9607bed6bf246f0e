package dev.anvil.core.export;

/**
 * A value the list view only partially shows — or an item GUI to open — which the owner reads
 * from the underlying drilled-in screen before moving on.
 */
public record DeferredRead(
        int slot, int actionIndex, String paramId, DeferredRead.Kind kind, int listCount) {

    public enum Kind {TRUNCATED, CONTAINER, ITEM}

    /** listCount = how many items the matching list header claimed (CONTAINER only). */
    public DeferredRead(int slot, int actionIndex, String paramId, Kind kind) {
        // Non-container deferrals carry listCount 0. The reader passes actionIndex -1 until the
        // entry is committed.
        this(slot, actionIndex, paramId, kind, 0);
    }
}
