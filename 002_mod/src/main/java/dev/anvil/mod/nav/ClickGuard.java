package dev.anvil.mod.nav;

/**
 * Whitelists exactly one expected slot click per armed transition, and drops
 * everything else while a managed session is active.
 */
public final class ClickGuard {

    /**
     * Off until activate(), so allowClick lets every click through by default.
     */
    private static boolean active;

    /** The single click expected next. Non-sticky clears after one match; sticky
     *  stays armed until {@link #clearExpect}. {@code button == null}
     *  matches any button. */
    private record Expect(int containerId, int slot, Integer button, boolean sticky) {}

    private static Expect expected;

    private ClickGuard() {
    }

    public static void activate() {
        active = true;
        // Any old expectation is dropped, so nothing armed before a session can let a click
        // through once it starts.
        expected = null;
    }

    public static void deactivate() {
        active = false;
        expected = null;
    }

    /** Arms one expected click with the given {@code button} for the next transition. */
    public static void expectOnce(int containerId, int slot, int button) {
        expected = new Expect(containerId, slot, button, false);
    }

    /** Arms a sticky expectation: the {@code slot} click passes repeatedly (any
     *  button) until {@link #clearExpect}. */
    public static void expectSticky(int containerId, int slot) {
        expected = new Expect(containerId, slot, null, true);
    }

    /** Stops allowing any further clicks. */
    public static void clearExpect() {
        expected = null;
    }

    /** Whether a click of {@code button} on {@code slot} of window
     *  {@code containerId} is allowed through. */
    public static boolean allowClick(int containerId, int slot, int button) {
        if (!active) {
            return true; // guard off: manual play is never blocked
        }
        Expect e = expected;
        if (e == null || e.containerId() != containerId || e.slot() != slot
            || (e.button() != null && e.button() != button)) {
            return false;
        }
        if (!e.sticky()) {
            // A non-sticky expectation is used up here, so a second identical click is dropped
            // until something is armed again.
            expected = null;
        }
        return true;
    }
}
