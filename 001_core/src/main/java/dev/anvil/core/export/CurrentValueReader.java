package dev.anvil.core.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Reads the current saved value out of a setting editor's info panel. The lore carries a header
 * line followed by the value lines, up to the next blank line.
 *
 * The value block is not trusted to be one line: long values wrap across lore lines, so the block
 * is everything from the header to the next blank line, rejoined with a single space (the wrap
 * point), keeping the colour codes.
 */
public final class CurrentValueReader {

    private final String header;
    private final String baseColor;

    public CurrentValueReader(String currentValueHeader, String baseColor) {
        this.header = currentValueHeader;
        this.baseColor = baseColor;
    }

    /**
     * @return the current value as a raw, colour-coded string — "&7" when the header is followed
     *     by no value lines — or empty Optional when the screen carries no header at all.
     */
    public Optional<String> readRaw(List<List<TextSpan>> loreLines) {
        int headerIndex = -1;
        for (int i = 0; i < loreLines.size(); i++) {
            // The first line equal to the header wins; a later repeat is read as a value line.
            if (LegacyText.plain(loreLines.get(i)).equals(header)) {
                headerIndex = i;
                break;
            }
        }
        if (headerIndex < 0) {
            return Optional.empty();
        }
        List<TextSpan> combined = new ArrayList<>();
        for (int i = headerIndex + 1; i < loreLines.size(); i++) {
            List<TextSpan> line = loreLines.get(i);
            if (LegacyText.plain(line).isEmpty()) {
                break;
            }
            if (!combined.isEmpty()) {
                TextSpan previous = combined.get(combined.size() - 1);
                // The joining space copies the previous span's style, so serializing does not see
                // a colour change at the wrap point.
                combined.add(new TextSpan(" ", previous.color(), previous.bold(), previous.italic(),
                        previous.underlined(), previous.strikethrough(), previous.obfuscated()));
            }
            combined.addAll(line);
        }
        if (combined.isEmpty()) {
            // A header followed by nothing, or directly by a blank line, yields "&7". An empty
            // Optional therefore always means the header is absent.
            return Optional.of("&7");
        }
        return Optional.of(LegacyText.serializeValue(combined, baseColor));
    }
}
