package dev.anvil.mod.util;

/**
 * The one normal form of {@code .htsl} text read from disk: the editor, the apply compile and the
 * panel's test compile all read files through it, so they see the same lines.
 */
public final class ScriptText {
    private ScriptText() {}

    /**
     * Drops a leading byte-order mark and turns CRLF and lone CR into LF. Nothing else changes:
     * trailing newlines and whitespace stay, so normalizing twice gives the same text.
     */
    public static String normalize(String text) {
        // A file saved with a BOM would otherwise start its first line with an invisible U+FEFF.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // CRLF first: replacing lone CR first would turn "\r\n" into two newlines.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }
}
