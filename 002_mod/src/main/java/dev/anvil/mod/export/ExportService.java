package dev.anvil.mod.export;

import dev.anvil.core.export.ActionListReader;
import dev.anvil.core.export.HtslEmitter;
import dev.anvil.core.export.ItemSidecars;
import dev.anvil.core.export.ReadAction;
import dev.anvil.core.export.RegistryKind;
import dev.anvil.core.housing.HousingData;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.menu.LoreSpans;
import dev.anvil.mod.menu.MenuSnapshots;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.MenuView;
import dev.anvil.mod.nav.NavigationService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Exports the open action list or custom menu to HTSL files under {@code imports/}.
 *
 * <ul>
 *   <li>a single-page action list without drill-ins &rarr; an immediate {@link #writeExport write};
 *   <li>a paginated list or one with drill-ins &rarr; an {@link ExportSession} walk;
 *   <li>an open custom-menu elements/edit menu &rarr; a {@link MenuExportSession};
 *   <li>per-system exports &rarr; an {@link AllSystemsExportSession}.
 * </ul>
 *
 * <p>{@link #exportEverything} chains the five per-system walks one after another;
 * cancelling any leg stops the chain.
 */
public final class ExportService {

    /** Outcome of one /anvil export invocation — rendered directly as chat lines. */
    public record Outcome(boolean success, List<String> lines) {
        /**
         * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
         * reach the outcome.
         */
        static Outcome error(List<String> lines) { return new Outcome(false, List.copyOf(lines)); }
        static Outcome ok(List<String> lines) { return new Outcome(true, List.copyOf(lines)); }
    }

    private final HousingData data;
    private final MenuTracker tracker;

    /**
     * One-shot hook: while set, the next {@link #writeExport} hands the actions to it
     * before writing the file, and the item sidecar for the header is skipped.
     */
    private Consumer<List<ReadAction>> actionsHook;

    public ExportService(HousingData data, MenuTracker tracker) {
        this.data = data;
        this.tracker = tracker;
    }

    /** Where exports land — {@code gameDir/anvil/imports/}. */
    public static Path exportsDir() {
        return FabricLoader.getInstance().getGameDir().resolve("anvil").resolve("imports");
    }

    /** {@code .htsl} exports, newest first. */
    public List<Path> listExports() {
        Path dir = exportsDir();
        // A missing directory, or a listing that fails, yields an empty list instead of an error.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".htsl"))
                    .sorted(Comparator.<Path>comparingLong(p -> {
                        try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0L; }
                    }).reversed())
                    .toList();
        } catch (IOException e) { return List.of(); }
    }

    // ---- context ----

    /** Is a fully synced action list open? */
    public boolean inActionList() {
        return currentActionList().isPresent();
    }

    public Optional<String> currentActionListTitle() {
        return currentActionList().map(MenuView::titlePlain);
    }

    /** Default export name derived from the open action list's title: the part after
     *  {@code Actions: }, without a trailing {@code ...} or a leading {@code /}. */
    public Optional<String> defaultFilename() {
        return currentActionList().map(view -> {
            String title = view.titlePlain();
            if (title.startsWith("Actions: ")) {
                String raw = title.substring("Actions: ".length());
                // For example "Actions: /spawn..." becomes "spawn"; titles without the "Actions: "
                // prefix fall back to "export".
                if (raw.endsWith("...")) raw = raw.substring(0, raw.length() - 3);
                return sanitize(raw.startsWith("/") ? raw.substring(1) : raw);
            }
            return "export";
        });
    }

    // ---- export ----

    /**
     * Whole-system export, picking the walker by content.
     * Whole list on one page -> instant write; multi-page or deferrals -> session.
     */
    public Outcome exportSmart(String filename, NavigationService navigation) {
        // With an actions hook pending, skip the custom-menu walk and skip the
        // finished notification after a fast-path write.
        boolean gateExport = hasActionsHook();
        // With a hook pending, an open custom menu is ignored and the action-list path is always
        // taken.
        if (!gateExport && !inActionList()) {
            var menu = tracker.current().filter(MenuView::fullySynced)
                    .filter(v -> data.menus().matchingTitle(v.titlePlain()).stream().anyMatch(m ->
                            m.id().equals("custommenu_elements") || m.id().equals("custommenu_edit")));
            if (menu.isPresent()) {
                // A custom-menu element walk over whatever menu is open (the elements
                // menu itself, or the Edit Menu) — every element's item plus its
                // action list.
                var err = navigation.startSession(onEnd ->
                        new MenuExportSession(data, tracker, this, filename, this::feedback, onEnd));
                return err.<Outcome>map(e -> Outcome.error(List.of(e)))
                        .orElse(Outcome.ok(List.of("menu export started — every element's item and actions")));
            }
        }
        FastPath fast = tryFastPath(filename);
        // A non-null outcome covers both a finished write and a refusal; only a successful write
        // sends the finished notification.
        if (fast.outcome != null) {
            // The fast path wrote directly, so the finished notification is sent here.
            if (fast.outcome.success() && !gateExport) notifyExportFinished();
            return fast.outcome;
        }
        var err = navigation.startSession(onEnd ->
                new ExportSession(data, tracker, this, filename, this::feedback, onEnd));
        return err.<Outcome>map(e -> Outcome.error(List.of(e)))
                .orElse(Outcome.ok(List.of("drill-in export started (" + fast.reason + ") — progress in chat")));
    }

    /** Per-system export of every entry of the given system. */
    public Outcome exportAll(AllSystemsExportSession.SystemSpec spec, NavigationService navigation) {
        var err = navigation.startSession(onEnd ->
                new AllSystemsExportSession(spec, data, tracker, this, this::feedback, onEnd));
        return err.<Outcome>map(e -> Outcome.error(List.of(e)))
                .orElse(Outcome.ok(List.of("export all " + spec.label() + " started — progress on the card")));
    }

    // ---- export everything (the five per-system walks, chained) ----

    /** The five per-system walks {@code export everything} chains, in order. */
    private static final List<AllSystemsExportSession.SystemSpec> EVERYTHING_SYSTEMS = List.of(
            AllSystemsExportSession.SystemSpec.REGIONS,
            AllSystemsExportSession.SystemSpec.EVENTS,
            AllSystemsExportSession.SystemSpec.COMMANDS,
            AllSystemsExportSession.SystemSpec.FUNCTIONS,
            AllSystemsExportSession.SystemSpec.MENUS);

    /** Per-system summaries for the {@code everything} result line, in run order. */
    private List<String> everythingNotes;
    private ArrayDeque<AllSystemsExportSession.SystemSpec> everythingQueue;
    private int everythingIndex;

    /** Run all five per-system walks end-to-end under one call. Each leg is the normal
     *  {@link AllSystemsExportSession}; after any leg that wasn't cancelled the next one
     *  is started on the client thread, through the navigation service. Cancelling any
     *  leg stops the chain entirely. */
    public Outcome exportEverything(NavigationService navigation) {
        // A non-null queue marks a chain in progress; every path that ends the chain sets it back
        // to null.
        if (everythingQueue != null) return Outcome.error(List.of("export everything is already running"));
        everythingQueue = new ArrayDeque<>(EVERYTHING_SYSTEMS);
        everythingNotes = new ArrayList<>();
        everythingIndex = 0;
        var err = startNextEverything(navigation);
        // If the first leg cannot start, the queue is released immediately so the command can be
        // retried.
        if (err.isPresent()) {
            everythingQueue = null;
            return Outcome.error(List.of(err.get()));
        }
        return Outcome.ok(List.of("export everything started — " + EVERYTHING_SYSTEMS.size()
                + " systems, progress per system on the card"));
    }

    private Optional<String> startNextEverything(NavigationService navigation) {
        var spec = everythingQueue.poll();
        // An empty queue means every leg has been started and ended; clearing the queue lets a
        // later export everything run.
        if (spec == null) {
            feedback("[Anvil] ✔ export EVERYTHING done — " + String.join(", ", everythingNotes));
            everythingQueue = null;
            return Optional.empty();
        }
        // Copied into a local so the chained callback reports this leg's number, not the counter's
        // value when it runs.
        int leg = ++everythingIndex;
        feedback("[Anvil] ▶ system " + leg + "/" + EVERYTHING_SYSTEMS.size() + ": " + spec.label());
        return navigation.startSession(onEnd -> {
            var session = new AllSystemsExportSession(spec, data, tracker, this, this::feedback, onEnd);
            // Runs when this leg ends: record its summary, then start the next leg
            // unless the leg was cancelled.
            session.chainInto(" (" + leg + "/" + EVERYTHING_SYSTEMS.size() + ")", end -> {
                everythingNotes.add(spec.label() + " " + switch (end) {
                    case FINISHED -> "✔ " + session.exportedCount()
                            + (session.skippedCount() > 0 ? " (" + session.skippedCount() + " skipped)" : "");
                    case FAILED -> "✖ failed";
                    case CANCELLED -> "⏹ cancelled";
                });
                // Only a cancelled leg ends the chain; a FAILED leg is recorded and the next
                // system still starts.
                if (end == AllSystemsExportSession.EndState.CANCELLED) {
                    feedback("[Anvil] ⏹ export everything cancelled — done so far: "
                            + String.join(", ", everythingNotes));
                    everythingQueue = null;
                    return;
                }
                // Start the next leg on the client thread.
                class_310.method_1551().method_63588(() -> {
                    var nextErr = startNextEverything(navigation);
                    nextErr.ifPresent(msg -> {
                        feedback("[Anvil] ✖ export everything stopped: " + msg);
                        everythingQueue = null;
                    });
                });
            });
            return session;
        });
    }

    private void feedback(String line) {
        AnvilChat.send(line);
    }

    // ---- the fast path: the whole action list in one page ----

    /** An immediate outcome, or why this export needs the walking session. */
    private record FastPath(Outcome outcome, String reason) {}

    /** Writes immediately when the open action list has no pagination and no
     *  drill-ins; otherwise explains which the session flow will handle. */
    private FastPath tryFastPath(String filename) {
        Optional<MenuView> current = currentActionList();
        if (current.isEmpty()) {
            return new FastPath(Outcome.error(List.of(
                    "open an action list first — e.g. /anvil goto function <name>")), null);
        }
        MenuView view = current.get();
        int nextSlot = data.procedures().conventions().listNextPageSlot().resolve(view.chestSize());
        String nextName = data.procedures().conventions().listNextPageItemName();
        List<class_1799> stacks = view.chestStacks();
        // The next-page slot counts only when it is inside the chest, non-empty and named exactly
        // like the conventions' next-page item.
        boolean hasMorePages = nextSlot < stacks.size() && !stacks.get(nextSlot).method_7960()
                && stacks.get(nextSlot).method_7964().getString().equals(nextName);
        int actionsEnd = data.procedures().conventions().actionsRegionEnd().resolve(view.chestSize());
        List<ActionListReader.SlotEntry> slots = new ArrayList<>();
        // Inclusive bound, clamped to the last stack so a smaller chest than the actions region
        // never indexes past the list.
        for (int i = 0; i <= Math.min(actionsEnd, stacks.size() - 1); i++) {
            class_1799 stack = stacks.get(i);
            if (stack != null && !stack.method_7960()) {
                slots.add(new ActionListReader.SlotEntry(i, stack.method_7964().getString(), LoreSpans.of(stack)));
            }
        }
        var result = new ActionListReader(data, RegistryKind.ACTIONS).read(slots);
        // Issues are checked before pagination and drill-ins, so a page with problems is refused
        // outright and no session is started.
        if (!result.issues().isEmpty()) {
            List<String> lines = new ArrayList<>();
            lines.add("export refused — " + result.issues().size() + " issue(s), nothing written:");
            result.issues().stream().limit(10).forEach(i -> lines.add("  " + i));
            // For example 13 issues give 10 listed lines plus "… and 3 more".
            if (result.issues().size() > 10) lines.add("  … and " + (result.issues().size() - 10) + " more");
            return new FastPath(Outcome.error(lines), null);
        }
        if (hasMorePages || !result.deferrals().isEmpty()) {
            String reason = hasMorePages && !result.deferrals().isEmpty()
                    ? result.deferrals().size() + " drill-in(s) + more pages"
                    : hasMorePages ? "more pages" : result.deferrals().size() + " drill-in(s)";
            // A null outcome with a reason is the signal to exportSmart that the walking session
            // must handle this list.
            return new FastPath(null, reason);
        }
        // Reached only with a single page and no drill-ins, so an empty result means the list
        // really has no actions.
        if (result.actions().isEmpty()) return new FastPath(Outcome.error(List.of("no actions on this page.")), null);
        return new FastPath(writeExport(filename, result.actions(), view.titlePlain()), null);
    }

    // ---- the session's single write point ----

    /** True while a one-shot actions hook is pending. */
    public boolean hasActionsHook() { return actionsHook != null; }

    /** Callback run whenever {@link #notifyExportFinished} is called. */
    private Runnable onExportFinished;

    public void setOnExportFinished(Runnable hook) { onExportFinished = hook; }

    /** Runs the finished callback, if one is set. */
    void notifyExportFinished() {
        if (onExportFinished != null) onExportFinished.run();
    }

    /** One-shot: the NEXT {@link #writeExport} call's actions are also handed to
     *  {@code hook} before the file is written. */
    public void onNextExportActions(Consumer<List<ReadAction>> hook) {
        actionsHook = hook;
    }

    /** Drop a pending one-shot actions hook. */
    public void clearActionsHook() { actionsHook = null; }

    /** Where an export file for {@code filename} lands. */
    public Path exportFile(String filename) {
        // The name is sanitized here, so a "/" in it may place the file in a subdirectory of
        // imports.
        return exportsDir().resolve(sanitize(filename) + ".htsl");
    }

    /** Directory the export file for {@code filename} lands in. */
    Path exportDirFor(String filename) {
        return exportFile(filename).getParent();
    }

    /** Writes the emitted HTSL to {@code imports/<sanitized>.htsl} and reports the
     *  result. Header inference is automatic: titles {@code Actions: <name>} and
     *  {@code Actions: /<name>} yield their {@code goto} preamble (truncated titles
     *  yield none — those exports get an explicit warning). */
    Outcome writeExport(String filename, List<ReadAction> actions, String rootTitle) {
        // A pending hook is consumed by this write, whatever export it is.
        boolean diffCapture = actionsHook != null;
        if (actionsHook != null) {
            var hook = actionsHook;
            // The field is cleared before the hook runs, so a hook that registers a new one
            // through onNextExportActions keeps it for the following write.
            actionsHook = null;
            hook.accept(actions);
        }
        Path file = exportFile(filename);
        String header = inferHeader(rootTitle);
        // "Edit Actions" titles carry no context, but an element walk records which
        // element it opened (ElementOrigin), so the header can name the custom menu,
        // the slot and optionally an item token. Hooked exports skip the item sidecar.
        if (header == null && "Edit Actions".equals(rootTitle)) {
            // Returns null when no element origin is recorded, and the write then carries the
            // no-header warning.
            header = elementHeader(diffCapture, file.getParent());
        }
        String body = new HtslEmitter(data,
                AnvilSettings.get().exportSymbolicOperators).emitAll(actions);
        String content = (header != null ? header + "\n" : "") + body + "\n";
        try {
            Files.createDirectories(file.getParent());
            // Checked before writing, because the file always exists afterwards.
            boolean overwrote = Files.exists(file);
            Files.writeString(file, content, StandardCharsets.UTF_8);
            String relative;
            // relativize throws when the file and the game directory cannot be related, for
            // example on different roots; the full path is reported instead.
            try { relative = FabricLoader.getInstance().getGameDir().relativize(file).toString(); }
            catch (IllegalArgumentException ignored) { relative = file.toString(); }
            List<String> lines = new ArrayList<>();
            lines.add("exported " + actions.size() + " action(s) to " + relative + (overwrote ? " (overwrote)" : ""));
            lines.add(header != null
                    ? "header inferred from title: " + header
                    : "⚠ no goto header written — context isn't inferable from an 'Edit Actions' menu; add one manually");
            return Outcome.ok(lines);
        } catch (IOException e) {
            return Outcome.error(List.of("write failed: " + e.getMessage()));
        }
    }

    /** The extended {@code goto custommenu} header for a walked element, or null when
     *  no element origin is recorded. When item export is enabled, the element's item
     *  is snapshotted as snbt: inline as an escaped string when
     *  {@code inlineItemExports} is set, otherwise as a sidecar {@code .json} beside
     *  the export, written through {@link ItemSidecars}. */
    private String elementHeader(boolean diffCapture, Path exportDir) {
        ElementOrigin.Origin origin = ElementOrigin.current().orElse(null);
        if (origin == null) return null;
        String itemToken = null;
        var settings = AnvilSettings.get();
        // The item token is added only when item export is enabled, no hook is capturing this
        // write, and the origin has a stack.
        if (!diffCapture && settings.exportCustommenuItems && origin.stack() != null) {
            var registries = MenuSnapshots.registries();
            // Without registries no snbt is produced, and the header goes out without an item
            // token.
            String snbt = registries == null ? null
                    : MenuSnapshots.stackToSnbt(origin.stack(), registries);
            if (snbt != null) {
                if (settings.inlineItemExports) {
                    String escaped = snbt.replace("\\", "\\\\").replace("\"", "\\\"");
                    itemToken = "\"" + escaped + "\"";
                } else {
                    try {
                        Files.createDirectories(exportDir);
                        Set<String> taken = new HashSet<>();
                        String display = ItemSidecars.sanitizeName(origin.stack().method_7964().getString());
                        String name = ItemSidecars.dedupe(display, taken);
                        // Each name already on disk is added to taken, so dedupe offers a new
                        // candidate; the loop ends on the first name with no existing .json file.
                        while (Files.exists(exportDir.resolve(name + ".json"))) {
                            taken.add(name);
                            name = ItemSidecars.dedupe(display, taken);
                        }
                        Files.writeString(exportDir.resolve(name + ".json"),
                                ItemSidecars.content(snbt), StandardCharsets.UTF_8);
                        itemToken = "\"" + name + "\"";
                    } catch (IOException e) {
                        // Sidecar write failed: the header goes out without an item token.
                        itemToken = null;
                    }
                }
            }
        }
        return "goto custommenu \"" + origin.menuName().replace("\\", "\\\\").replace("\"", "\\\"")
                + "\" " + origin.slot()
                + (itemToken != null ? " " + itemToken : "");
    }

    // ---- internals ----

    private Optional<MenuView> currentActionList() {
        return tracker.current().filter(MenuView::fullySynced)
                .filter(view -> data.menus().matchingTitle(view.titlePlain()).stream()
                        .anyMatch(m -> m.id().equals("edit_actions")));
    }

    /**
     * {@code "Actions: X"} → a {@code goto} preamble ({@code goto command} when X starts
     * with {@code /}, otherwise {@code goto function}), or null when the title doesn't
     * start with {@code Actions: } or ends with {@code ...} (truncated).
     */
    static String inferHeader(String title) {
        if (!title.startsWith("Actions: ")) return null;
        // Checked before the name is cut out, since a truncated title would give a wrong goto
        // target. For example "Actions: /spawn" gives goto command "spawn", and "Actions: foo"
        // gives goto function "foo".
        if (title.endsWith("...")) return null; // truncated capture: the name is unknown
        String name = title.substring("Actions: ".length());
        if (name.startsWith("/")) return "goto command \"" + name.substring(1) + "\"";
        return "goto function \"" + name + "\"";
    }

    /** Filesystem-safe stem — {@code /} separates subdirectories. Leaf segments keep a
     *  conservative charset (spaces → {@code _}); other segments replace reserved
     *  characters and are dropped when blank, {@code .} or {@code ..}. */
    private static String sanitize(String filename) {
        // split drops trailing empty strings, so "a/" yields the single leaf "a", and a leading
        // "/" produces a blank first segment that is skipped. For example "x/../My Func!" becomes
        // "x/My_Func_", and "" becomes "export".
        String[] segments = filename.split("/");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String seg;
            boolean leaf = i == segments.length - 1;
            if (leaf) {
                // Only the leaf uses the narrow charset; spaces survive the regex and are turned
                // into underscores after strip, so outer spaces are dropped rather than becoming
                // underscores.
                seg = segments[i].replaceAll("[^A-Za-z0-9._ -]", "_").strip().replace(' ', '_');
                if (seg.isBlank()) seg = "export";
            } else {
                // Escaping backslashes first matters: if quotes were escaped first, the
                // backslashes added for them would be doubled as well.
                seg = segments[i].replaceAll("[\\\\:*?\"<>|]", "_").strip();
                if (seg.isBlank() || seg.equals(".") || seg.equals("..")) continue;
            }
            if (out.length() > 0) out.append('/');
            out.append(seg);
        }
        return out.length() == 0 ? "export" : out.toString();
    }
}
