package dev.anvil.mod.ui.panel;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel's import/export QUEUE — a list-backed, strictly-ordered collection of work items that
 * the {@link QueueRunner} executes one at a time. No filters/sorts/search and no priority-jumping:
 * the list IS the intended order. Duplicates are allowed.
 */
public final class QueueState {
    /** Direction of a queue entry. */
    public enum Dir { IMPORT, EXPORT }

    /**
     * Only addImport creates SCRIPT entries; exports use the other kinds.
     */
    public enum Kind { SCRIPT, FUNCTION, COMMAND, REGION, MENU }

    public enum Status { QUEUED, WORKING, DONE, SKIPPED }

    /**
     * One queued unit of work. {@code ref} is the import's relative path (no extension) or the
     * export's target name; {@code display} is what the row shows.
     */
    public static final class Entry {
        public final Dir dir;
        public final Kind kind;
        public final String display;
        public final String ref;
        /**
         * Status moves QUEUED, WORKING, then DONE or SKIPPED. QueueRunner.stop returns WORKING to
         * QUEUED.
         */
        public Status status = Status.QUEUED;
        /** Attempts already made — a runner-local retry ladder (3 tries, then skip). */
        public int attempts;
        /** Failure reason of a SKIPPED entry. */
        public String reason;

        Entry(Dir dir, Kind kind, String display, String ref) {
            this.dir = dir;
            this.kind = kind;
            this.display = display;
            this.ref = ref;
        }
    }

    /**
     * This is a static list shared by the panel and the runner, which rereads it on every pick.
     */
    private static final List<Entry> entries = new ArrayList<>();
    private static boolean open;

    /** Position of the queue popup; −1 = not yet placed. */
    public static float posX = -1f;
    /**
     * Same convention as posX: −1 means not yet placed.
     */
    public static float posY = -1f;

    private QueueState() {
    }

    /** The queue popup's visibility — a toggle. */
    public static boolean open() {
        return open;
    }

    public static void toggleOpen() {
        open = !open;
    }

    public static List<Entry> entries() {
        // This returns the backing list itself, so changes made through it reach the runner.
        return entries;
    }

    public static void addImport(String display, String relPathNoExt) {
        entries.add(new Entry(Dir.IMPORT, Kind.SCRIPT, display, relPathNoExt));
    }

    public static void addExport(Kind kind, String name) {
        // An export's shown name and target name are the same string.
        entries.add(new Entry(Dir.EXPORT, kind, name, name));
    }

    public static void remove(Entry e) {
        // Entry has no equals override, so only this exact instance is removed, even among
        // duplicates.
        entries.remove(e);
    }

    public static void clear() {
        entries.clear();
    }

    /** Reset every entry to fresh QUEUED for a re-run of a completed queue. */
    public static void resetStatuses() {
        for (Entry e : entries) {
            e.status = Status.QUEUED;
            e.attempts = 0;
            e.reason = null;
        }
    }

    public static int doneCount() {
        // SKIPPED entries are not counted as done.
        return (int) entries.stream().filter(e -> e.status == Status.DONE).count();
    }

    /** True when every entry is DONE or SKIPPED. */
    public static boolean allSettled() {
        // This is true for an empty list; run() rejects an empty queue before calling it.
        return entries.stream().allMatch(e -> e.status == Status.DONE || e.status == Status.SKIPPED);
    }
}
