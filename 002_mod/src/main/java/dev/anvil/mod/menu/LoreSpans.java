/*
 * Flattens each lore line of a stack into styled spans. Each line is walked piece by piece with
 * its style, and every non-empty piece becomes a TextSpan. The result is an unmodifiable list
 * holding one unmodifiable list per lore line.
 */
package dev.anvil.mod.menu;

import dev.anvil.core.export.TextSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/** Extracts an item's lore as one list of styled text spans per lore line. */
public final class LoreSpans {

    private LoreSpans() {
    }

    /**
     * Returns an empty list when the stack has no lore component. A line whose pieces are all
     * empty still adds an empty inner list, so outer indices stay aligned with lore lines.
     */
    public static List<List<TextSpan>> of(class_1799 stack) {
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        if (lore == null) {
            return List.of();
        }

        List<List<TextSpan>> lines = new ArrayList<>(lore.comp_2400().size());
        for (class_2561 line : lore.comp_2400()) {
            List<TextSpan> spans = new ArrayList<>();
            line.method_27658((style, text) -> {
                if (!text.isEmpty()) {
                    spans.add(new TextSpan(
                            text,
                            style.method_10973() == null ? null : style.method_10973().method_27721(),
                            style.method_10984(),
                            style.method_10966(),
                            style.method_10965(),
                            style.method_10986(),
                            style.method_10987()));
                }
                // An empty result lets the walk continue, so every piece of the line is visited.
                return Optional.empty();
            }, class_2583.field_24360);
            lines.add(List.copyOf(spans));
        }
        return List.copyOf(lines);
    }
}
