package dev.anvil.mod.ui.render;

/**
 * A float that eases toward an externally supplied target with frame-rate-independent exponential easing.
 *
 * <p>Each call to {@link #approach(float)} moves the value toward the new target by a fraction scaled by the wall-clock time elapsed since the previous call, so the motion per second does not depend on
 * how often it is called.
 *
 * <p>One instance per animated quantity. Re-targeting the same instance carries the easing over rather than snapping. Call {@link #snap(float)} instead when a transition should be immediate.
 */
public final class AnimatedFloat {
    /** Per-second exponential rate. Higher is snappier. */
    private final float speed;
    private float value;
    private float target;
    private long lastNanos;

    public AnimatedFloat(float initial, float speed) {
        this.value = initial;
        this.target = initial;
        this.speed = speed;
        this.lastNanos = System.nanoTime();
    }

    /** Advance toward {@code newTarget} by the easing fraction for the elapsed wall-clock time, returning the new value. */
    public float approach(float newTarget) {
        this.target = newTarget;
        long now = System.nanoTime();
        // Elapsed seconds since the last approach, snap or construction. After a long pause dt is
        // large, t comes out close to 1 and the value lands almost on target in one step.
        float dt = (now - this.lastNanos) / 1_000_000_000f;
        this.lastNanos = now;
        // With speed 10 and a 60 fps frame (dt ≈ 0.0167), t ≈ 0.15. Two short frames compound to
        // the same fraction as one frame of their summed length, since e^-a·e^-b = e^-(a+b).
        float t = 1f - (float) Math.exp(-this.speed * dt);
        this.value += (this.target - this.value) * t;
        // Close out the final sub-perceptual sliver so the value lands exactly on target instead of asymptoting forever.
        if (Math.abs(this.target - this.value) < 0.001f) this.value = this.target;
        return this.value;
    }

    public float value() {
        return this.value;
    }

    /** Jump to {@code snapped} without animating. */
    public void snap(float snapped) {
        this.value = snapped;
        this.target = snapped;
        // Resetting the clock stops the next approach from counting time that passed before the
        // snap.
        this.lastNanos = System.nanoTime();
    }
}
