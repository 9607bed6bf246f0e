package dev.anvil.core.export;

/**
 * One styled run of a lore line as the client shows it. {@code color} is a vanilla colour name
 * ({@code "gray"}), a {@code #RRGGBB} string, or null when the run sets no colour.
 */
public record TextSpan(String text, String color, boolean bold, boolean italic, boolean underlined,
                       boolean strikethrough, boolean obfuscated) {
}
