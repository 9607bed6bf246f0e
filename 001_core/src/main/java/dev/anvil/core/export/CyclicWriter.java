package dev.anvil.core.export;

/**
 * Chooses which cycle button to press to move a cyclic setting from its current index to a
 * target index in the fewest steps.
 */
public final class CyclicWriter {

    public static final int FORWARD_BUTTON = 0;
    public static final int BACKWARD_BUTTON = 1;

    private CyclicWriter() {}

    /** The button reaching target in fewer steps; ties go forward. */
    public static int preferredButton(int size, int current, int target) {
        if (size < 1) {
            throw new IllegalArgumentException("size must be >= 1");
        }
        if (current < 0 || current >= size || target < 0 || target >= size) {
            throw new IllegalArgumentException("index out of range");
        }
        // For example, size 5, current 4, target 1 gives forward 2 and backward 3, so forward.
        // floorMod keeps both distances non-negative, and current == target picks forward.
        int forward = Math.floorMod(target - current, size);
        int backward = Math.floorMod(current - target, size);
        return forward <= backward ? FORWARD_BUTTON : BACKWARD_BUTTON;
    }
}
