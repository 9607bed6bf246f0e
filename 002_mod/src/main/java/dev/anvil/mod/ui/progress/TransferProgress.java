package dev.anvil.mod.ui.progress;

import dev.anvil.core.route.Route;
import dev.anvil.core.route.RouteStep;
import dev.anvil.mod.config.AnvilSettings;

import java.util.ArrayDeque;

/**
 * Whole-job transfer progress: steps are weighted by their expected cost, the ETA is the remaining weight times the observed wall-clock pace, and the displayed number eases toward that projection instead of jumping.
 *
 * <p>Fed by the route executor or by an owning screen; the view snapshots values each frame.
 */
public final class TransferProgress {

    private static final double PRIOR_NS_PER_UNIT = 3.5e8;

    public enum State {IDLE, RUNNING, SUCCESS, FAILED, CANCELLED}

    private static State state = State.IDLE;
    private static String verb = "";
    private static String fileName = "";
    /**
     * Optional micro-status line (defaults from the verb).
     */
    private static String status = "";
    /**
     * The owning screen handles completion; the executor must not complete the card.
     */
    private static boolean externallyManaged;
    /**
     * A gate failure arrived from the owning screen; shown at completion.
     */
    private static boolean gateFailed;

    private static double totalWeight, doneWeight;
    private static int totalSteps, doneSteps;
    private static long startNs, lastAdvanceNs;
    private static long endedAtMs;

    /**
     * Sliding window of {nanoTime, cumulative weight} advance samples for the trailing pace.
     */
    private static final ArrayDeque<double[]> samples = new ArrayDeque<>();
    private static final long WINDOW_NS = 20_000_000_000L;

    private static long shownEtaMs = -1; // display ETA in ms (-1 = unset)
    private static long shownEtaAtMs;
    private static int serial;

    /**
     * Items-mode (n/m counting) rather than the step-weighted model.
     */
    private static boolean countMode;
    private static int itemsDone, itemsTotal;
    private static String itemLabel = "";

    private TransferProgress() {
    }

    /**
     * Starts a new job. A previous finished card is replaced instantly.
     */
    public static void begin(String verbText, String file, double weight, int steps, boolean managed) {
        state = State.RUNNING;
        verb = verbText;
        fileName = file;
        status = defaultStatus(verbText);
        externallyManaged = managed;
        gateFailed = false;
        // The floor keeps totalWeight positive, so a route with no weighted steps still divides
        // safely in fraction() and etaMs().
        totalWeight = Math.max(0.001, weight);
        doneWeight = 0;
        totalSteps = steps;
        doneSteps = 0;
        startNs = System.nanoTime();
        lastAdvanceNs = startNs;
        samples.clear();
        shownEtaMs = -1;
        countMode = false;
        // Bumped on every begin, including beginCounted, so the card resets its eased values.
        serial++;
    }

    /**
     * Begin an owner-managed COUNTED job -- the card shows an n/m item count instead of steps and ETA.
     */
    public static void beginCounted(String verbText, String file, String label) {
        // The weight and step values are placeholders. Counted mode takes its fraction from the
        // item counts, and managed = true leaves completion to the owner.
        begin(verbText, file, 1.0, 0, true);
        countMode = true;
        itemsDone = 0;
        // With itemsTotal at 0, fraction() stays 0 until the first setItemProgress.
        itemsTotal = 0;
        itemLabel = label;
    }

    /**
     * Live item progress in counted mode; no-op otherwise.
     */
    public static void setItemProgress(int done, int total) {
        if (state == State.RUNNING && countMode) {
            itemsDone = done;
            itemsTotal = total;
        }
    }

    public static boolean countMode() {
        return countMode;
    }

    public static int itemsDone() {
        return itemsDone;
    }

    public static int itemsTotal() {
        return itemsTotal;
    }

    public static String itemLabel() {
        return itemLabel;
    }

    /**
     * Executor entry: begin only when no job is running.
     */
    public static void sessionStarted(Route route) {
        // A job that is already running, including one begun by an owning screen, is never
        // replaced by the executor.
        if (state == State.RUNNING) return;
        begin(route.describe(), "", weightOf(route), route.steps().size(), false);
    }

    public static void sessionSucceeded() {
        // Managed jobs are finished only by their owner calling complete().
        if (state == State.RUNNING && !externallyManaged) complete();
    }

    /**
     * Record completed work.
     */
    public static void advance(double weight, int steps) {
        if (state != State.RUNNING) return;
        long now = System.nanoTime();
        if (weight > 0) lastAdvanceNs = now; // zero-weight steps don't count as progress
        doneWeight += weight;
        doneSteps += steps;
        samples.addLast(new double[]{now, doneWeight});
        while (!samples.isEmpty() && now - samples.peekFirst()[0] > WINDOW_NS) samples.removeFirst();
        if (doneWeight > totalWeight) totalWeight = doneWeight; // ran out of forecast: total grows
        if (doneSteps > totalSteps) totalSteps = doneSteps; // same for the step count
    }

    /**
     * Widen the forecast as the owner discovers more work.
     */
    public static void growTotal(double weight, int steps) {
        if (state != State.RUNNING) return;
        // Negative amounts can shrink the forecast, but never below the work already done.
        totalWeight = Math.max(doneWeight, totalWeight + weight);
        totalSteps = Math.max(doneSteps, totalSteps + steps);
    }

    /**
     * Owner-driven micro-status.
     */
    public static void setStatus(String s) {
        if (state == State.RUNNING) status = s;
    }

    /**
     * A gate REFUSAL happened during the owner-managed run; completion reads as failed, not done.
     */
    public static void markGateFailed() {
        // Not gated on state, and cleared only by begin. A refusal recorded before complete()
        // turns the result into FAILED.
        gateFailed = true;
    }

    public static void complete() {
        if (state != State.RUNNING) return;
        // Forces the counts to their totals so a finished card reads 100% in both modes.
        doneWeight = totalWeight;
        doneSteps = totalSteps;
        itemsDone = itemsTotal;
        state = gateFailed ? State.FAILED : State.SUCCESS;
        status = gateFailed ? "Gate FAIL" : "Complete";
        endedAtMs = System.currentTimeMillis();
    }

    public static void fail() {
        if (state != State.RUNNING) return;
        state = State.FAILED;
        status = "Failed";
        endedAtMs = System.currentTimeMillis();
    }

    public static void cancelled() {
        if (state != State.RUNNING) return;
        state = State.CANCELLED;
        status = "Cancelled";
        endedAtMs = System.currentTimeMillis();
    }

    /**
     * Hides the card immediately.
     */
    public static void discard() {
        // Only the state changes. Stale counts remain until the next begin resets them, and an
        // IDLE card never renders.
        state = State.IDLE;
    }

    public static boolean active() {
        return state == State.RUNNING;
    }

    /**
     * True while the card should render: running, or finished within the (state-specific) dissolve window -- failures stay up long enough to read. Honors the AnvilSettings toggle.
     */
    public static boolean shouldRender() {
        if (!AnvilSettings.get().showProgressBar) return false;
        if (state == State.RUNNING) return true;
        if (state == State.IDLE) return false;
        // How long a finished card lingers, measured from endedAtMs: 2.8 s after success, 3 s
        // after a cancel, and 4 s after a failure.
        long hold = state == State.SUCCESS ? 2800 : state == State.CANCELLED ? 3000 : 4000;
        return System.currentTimeMillis() - endedAtMs < hold;
    }

    public static State state() {
        return state;
    }

    /**
     * Changes on every begin; the card keys its displayed-value reset off this.
     */
    public static int serial() {
        return serial;
    }

    // ---- view snapshots ----

    public static String title() {
        // Anything else about the verb is not inspected: "Import…" yields "Imported" or "Import
        // failed", and other verbs fall back to generic words.
        String noun = verb.startsWith("Import") ? "Import" : verb.startsWith("Export") ? "Export" : "";
        return switch (state) {
            case IDLE, RUNNING -> verb;
            case SUCCESS -> noun.isEmpty() ? "Done" : noun + "ed";
            // A gate failure keeps the finished-looking title, while the status line reads "Gate
            // FAIL".
            case FAILED -> gateFailed ? (noun.isEmpty() ? "Done" : noun + "ed") : (noun.isEmpty() ? "Failed" : noun + " failed");
            case CANCELLED -> noun.isEmpty() ? "Stopped" : noun + " stopped";
        };
    }

    public static String fileName() {
        return fileName;
    }

    /**
     * Right-aligned micro-status; a stalled running card says so.
     */
    public static String statusText() {
        if (state == State.RUNNING && stalled()) return "Waiting for server\u2026";
        return status;
    }

    public static float fraction() {
        if (countMode) return itemsTotal <= 0 ? 0 : Math.min(1f, (float) itemsDone / itemsTotal);
        return totalWeight <= 0 ? 0 : (float) Math.min(1.0, doneWeight / totalWeight);
    }

    /**
     * The pace model: ns per weight-unit, an even blend of the whole-run average and the trailing-window average (the latter only once the window spans more than 3 s and half a unit of work).
     */
    private static double paceNsPerUnit() {
        long now = System.nanoTime();
        // Prior of 1.05 s over 3 phantom units keeps the early average from swinging wildly.
        double runAvg = (now - startNs + 1_050_000_000d) / (doneWeight + 3);
        double windowAvg = runAvg;
        double[] oldest = samples.peekFirst();
        if (oldest != null) {
            double dt = now - oldest[0], dw = doneWeight - oldest[1];
            // The window only counts once it spans more than 3 s and more than half a unit.
            // Otherwise a single fast step would dominate the pace.
            if (dt > 3_000_000_000d && dw > 0.5) windowAvg = dt / dw;
        }
        return 0.5 * runAvg + 0.5 * windowAvg;
    }

    public static long etaMs() {
        // For example, 10 units remaining at 4e8 ns per unit is 4e9 ns, which is 4000 ms.
        return (long) ((totalWeight - doneWeight) * paceNsPerUnit() / 1_000_000.0);
    }

    /**
     * The countdown the UI shows: ticks down in real time and eases toward {@link #etaMs()}; while stalled it stops ticking.
     */
    public static long displayEtaMs() {
        long now = System.currentTimeMillis();
        long model = etaMs();
        // The first call after begin snaps straight to the model, with no easing.
        if (shownEtaMs < 0) {
            shownEtaMs = model;
            shownEtaAtMs = now;
            return shownEtaMs;
        }
        long dtMs = now - shownEtaAtMs;
        // While stalled, the countdown holds still instead of ticking. It never goes below 0.
        long ticked = Math.max(0, shownEtaMs - (stalled() ? 0 : dtMs));
        // Small gaps close slowly (~15 s time constant); a big gap to the model closes over ~4 s so a
        // mis-estimate dissolves quickly instead of lingering.
        long diff = Math.abs(model - ticked);
        // The gap counts as big when it exceeds max(10 s, 35% of the current countdown). For
        // example, ticked 60000 and model 20000 gives a gap of 40000, which is above 21000, so tau
        // is 4000. A 16 ms frame then closes 160 ms of the gap.
        double tau = diff > Math.max(10_000, ticked * 0.35) ? 4000d : 15_000d;
        // The factor is capped at 1, so a long pause between calls lands on the model instead of
        // overshooting it.
        ticked += (long) ((model - ticked) * Math.min(1.0, dtMs / tau));
        shownEtaMs = ticked;
        shownEtaAtMs = now;
        return ticked;
    }

    /**
     * True once no weighted work has been recorded for four times the current pace per unit (and at least 2.5 s) while still running.
     */
    public static boolean stalled() {
        // At the starting pace of 3.5e8, four units is 1.4 s, so the 2.5 s floor applies. At a
        // pace of 1e9, the card stalls after 4 s.
        return state == State.RUNNING && System.nanoTime() - lastAdvanceNs > Math.max(2_500_000_000d, paceNsPerUnit() * 4);
    }

    public static int stepsDone() {
        return doneSteps;
    }

    public static int stepsTotal() {
        return totalSteps;
    }

    private static String defaultStatus(String verbText) {
        return verbText.startsWith("Import") ? "Importing" : verbText.startsWith("Export") ? "Exporting" : "Working";
    }

    // ---- weights: expected cost per step shape ----

    public static double weightOf(Route route) {
        double w = 0;
        for (RouteStep s : route.steps()) w += weightOf(s);
        return w;
    }

    public static double weightOf(RouteStep s) {
        // These are relative cost units, not seconds. The pace model converts them to time.
        return switch (s) {
            case RouteStep.SendCommand c -> 1.3;
            case RouteStep.AwaitMenu m -> 1.0;
            case RouteStep.ClickIn c -> 0.15;
            case RouteStep.ClickNamed c -> 0.15;
            case RouteStep.ClickBack c -> 0.15;
            case RouteStep.SelectOptionIn o -> 0.4;
            case RouteStep.AssertEmptyList a -> 0.05;
            case RouteStep.AssertMenuSize a -> 0.05;
            case RouteStep.SetItemParam p -> 2.2;
            case RouteStep.AwaitElementActions a -> 2.5;
            case RouteStep.SetParam p -> switch (p.widget()) {
                case "chat_input", "anvil_input" -> 2.6;
                case "toggle" -> 1.0;
                default -> 1.6;
            };
            default -> 1.0;
        };
    }
}
