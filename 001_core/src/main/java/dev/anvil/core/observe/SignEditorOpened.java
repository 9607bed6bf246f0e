package dev.anvil.core.observe;

/** The sign editor opened — {@code type} {@code "sign_editor_opened"}. */
public record SignEditorOpened(long epochMs, String pos, boolean frontText) implements ObservationEntry {
    /**
     * Renaming this value makes sign editor lines already written undecodable.
     */
    public static final String TYPE = "sign_editor_opened";

    @Override
    public String type() {
        return TYPE;
    }
}
