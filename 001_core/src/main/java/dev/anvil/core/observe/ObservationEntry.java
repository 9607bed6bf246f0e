package dev.anvil.core.observe;

/**
 * One entry of the observation stream, encoded and decoded by {@code ObservationIO}.
 */
public sealed interface ObservationEntry
        permits SessionStart, SessionEnd, MenuOpened, MenuSnapshot, MenuClicked, MenuClosed,
        SystemChat, SignEditorOpened, CommandSent {

    /** The entry's {@code type} discriminator. */
    String type();

    /** Timestamp in epoch milliseconds. */
    long epochMs();
}
