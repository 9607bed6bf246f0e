package dev.anvil.core.observe;

/**
 * One click sent into a container — {@code type} {@code "menu_clicked"}. {@code containerId} and
 * {@code slot} identify the clicked element.
 */
public record MenuClicked(
        long epochMs,
        int containerId,
        int slot,
        int button,
        String clickType) implements ObservationEntry {
    /**
     * Written as the type member on encode and looked up on decode, so renaming it makes lines
     * already written undecodable.
     */
    public static final String TYPE = "menu_clicked";

    @Override
    public String type() {
        return TYPE;
    }
}
