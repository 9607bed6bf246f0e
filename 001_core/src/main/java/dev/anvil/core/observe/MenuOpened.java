package dev.anvil.core.observe;

/**
 * A container opened — {@code type} {@code "menu_opened"}. {@code menuTypeId} is the menu type's
 * string id; {@code titlePlain} is the plain-text title and {@code titleJson} its JSON form.
 */
public record MenuOpened(long epochMs, int containerId, String menuTypeId, String titlePlain,
                         String titleJson) implements ObservationEntry {
    /**
     * Gson skips static fields, so this value reaches the output only because ObservationIO adds
     * it as the type member.
     */
    public static final String TYPE = "menu_opened";

    @Override
    public String type() {
        return TYPE;
    }
}
