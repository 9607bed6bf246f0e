// Stand-in for the game's FormattedText: text that can be walked as styled runs.
package net.minecraft;

import java.util.Optional;

/** Styled text; {@link #method_27658} hands each run to the consumer until one returns a value. */
public interface class_5348 {

    <T> Optional<T> method_27658(class_5348.class_5246<T> consumer, class_2583 style);

    /** StyledContentConsumer: receives one run of text with its resolved style. */
    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String text);
    }
}
