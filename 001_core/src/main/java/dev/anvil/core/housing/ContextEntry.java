package dev.anvil.core.housing;

import java.util.List;

/**
 * A Housing context procedure. It is opened either by a command or physically
 * (exactly one of the two), runs its steps, and lands in the named menu
 * {@link #landsIn()}.
 */
public record ContextEntry(
    String id,
    String command,
    boolean physicalOpen,
    String recoveryPromptId,
    List<Step> steps,
    String landsIn
) {
    /**
     * One executable step of a context entry.
     */
    public sealed interface Step {
        /** The menu this step acts on. */
        String in();

        /**
         * ClickArg and SelectOptionArg carry no checks. Any step's in may be null, which
         * cross-validation skips.
         */
        record Click(int slot, String in) implements Step {
            public Click {
                if (slot < 0) {
                    throw new HousingDataException("context step slot must be >= 0");
                }
            }
        }

        record ClickArg(String arg, String in) implements Step {
        }

        record SelectOptionArg(String arg, String in) implements Step {
        }
    }

    public ContextEntry {
        if (id == null || id.isBlank()) {
            throw new HousingDataException("context entry id must be set");
        }
        // Only null is tested, so a blank command string still counts as a command.
        if (command == null && !physicalOpen) {
            throw new HousingDataException("context '" + id + "' has neither command nor physicalOpen");
        }
        if (command != null && physicalOpen) {
            throw new HousingDataException("context '" + id + "' has both command and physicalOpen");
        }
        if (landsIn == null || landsIn.isBlank()) {
            throw new HousingDataException("context '" + id + "' has no landsIn menu");
        }
        // Null steps become an empty immutable list. recoveryPromptId stays optional and may be
        // null.
        steps = steps == null ? List.of() : List.copyOf(steps);
    }
}
