// Stand-in for the game's Component: chat text as a run of text with a style and appended siblings.
package net.minecraft;

import com.mojang.brigadier.Message;

import java.util.List;
import java.util.Optional;

/**
 * A text component: its own text and style, then its siblings, each sibling's style resolved
 * against this one's. {@link #getString()} is the plain text of all runs; no formatting codes
 * inside the text are interpreted.
 */
public interface class_2561 extends Message, class_5348 {

    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** This component's own text, without its siblings. */
    String text();

    class_2583 style();

    List<class_2561> siblings();

    @Override
    default <T> Optional<T> method_27658(class_5348.class_5246<T> consumer, class_2583 base) {
        class_2583 resolved = style().applyTo(base);
        Optional<T> result = consumer.accept(resolved, text());
        for (class_2561 sibling : siblings()) {
            if (result.isPresent()) return result;
            result = sibling.method_27658(consumer, resolved);
        }
        return result;
    }

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder();
        method_27658((style, text) -> {
            sb.append(text);
            return Optional.empty();
        }, class_2583.field_24360);
        return sb.toString();
    }

    class_5481 method_30937();
}
