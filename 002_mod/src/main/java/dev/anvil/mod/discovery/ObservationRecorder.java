package dev.anvil.mod.discovery;

import dev.anvil.core.observe.CommandSent;
import dev.anvil.core.observe.MenuClicked;
import dev.anvil.core.observe.MenuClosed;
import dev.anvil.core.observe.MenuOpened;
import dev.anvil.core.observe.ObservationEntry;
import dev.anvil.core.observe.ObservationIO;
import dev.anvil.core.observe.SessionEnd;
import dev.anvil.core.observe.SessionStart;
import dev.anvil.core.observe.SignEditorOpened;
import dev.anvil.core.observe.SystemChat;
import dev.anvil.mod.hypixel.HypixelSession;
import dev.anvil.mod.menu.MenuSnapshots;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.TrackedMenuEvents;
import dev.anvil.mod.protocol.AnvilClientEvents;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records one play session's observations to a per-session JSONL log in the
 * observations directory: menu opens, syncs, clicks and closes, sign editors,
 * sent commands, and system chat while a menu is open or shortly after one
 * closed or the player interacted.
 *
 * <p>Recording is gated by {@link Mode}: {@code AUTO} records only on Hypixel,
 * {@code ON} always, {@code OFF} never. The file opens lazily on the first
 * recorded event, after a {@link SessionStart}; {@link SessionEnd} is written
 * on disconnect or when recording is switched off.
 */
public final class ObservationRecorder {

    private static final Logger LOGGER = LoggerFactory.getLogger("Anvil/Recorder");
    /** How long after a menu close or an interaction system chat is still recorded. */
    private static final long CHAT_WINDOW_MS = 5_000L;
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /** Commands recorded with their arguments; everything else is captured by root token only. */
    private static final Set<String> COMMAND_WHITELIST = Set.of(
            "function", "region", "eventactions", "eventaction",
            "customcommands", "command", "custommenu", "ac", "menu", "housing", "home", "visit", "anvil");

    /** Recording gate. Default OFF. */
    public enum Mode {
        AUTO,
        ON,
        OFF
    }

    private final MenuTracker tracker;
    private final HypixelSession hypixel;
    /**
     * The default is OFF, so nothing is written until a mode is set.
     */
    private Mode mode = Mode.OFF;
    /**
     * A null writer is the only "no session open" state. currentFile is cleared together with it.
     */
    private BufferedWriter writer;
    private Path currentFile;
    /**
     * Both timestamps start at 0, so the chat window stays shut until the first close, click or
     * command.
     */
    private long lastInteractionMs;
    private long lastCloseMs;
    /**
     * This only throttles the error log. After a failure the next write opens a new file, and a
     * successful write re-arms the log.
     */
    private boolean writeFailed;

    public ObservationRecorder(MenuTracker tracker, HypixelSession hypixel) {
        this.tracker = tracker;
        this.hypixel = hypixel;
    }

    /** Wire every tap; call once at mod init. */
    public void register() {
        // Each join opens a fresh session with its SessionStart.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // A join while a session is already open adds no second header.
            if (enabled() && writer == null) {
                write(sessionStart());
            }
        });
        // closeSession is a no-op when nothing is open, so disconnecting while disabled is
        // harmless.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> closeSession());
        TrackedMenuEvents.OPENED.register(view -> write(new MenuOpened(now(), view.containerId(),
                view.menuTypeId(), view.titlePlain(), view.titleJson())));
        TrackedMenuEvents.SYNCED.register(view -> write(MenuSnapshots.snapshot(view, "synced", now())));
        // A close writes the final state first if it changed since the last sync.
        TrackedMenuEvents.CLOSED.register((finalView, reason, dirtySinceSync) -> {
            long now = now();
            if (dirtySinceSync) {
                write(MenuSnapshots.snapshot(finalView, "closed", now));
            }
            // The closing snapshot and the close entry share one timestamp.
            write(new MenuClosed(now, finalView.containerId(),
                    reason == AnvilClientEvents.CloseReason.SERVER ? "server" : "client"));
            // Updated even while recording is off, so the window is correct if recording is
            // switched on.
            lastCloseMs = now;
        });
        AnvilClientEvents.MENU_CLICK.register((containerId, slot, button, clickType) -> {
            // only clicks on the tracked menu
            if (tracker.current().filter(v -> v.containerId() == containerId).isEmpty()) {
                return;
            }
            lastInteractionMs = now();
            write(new MenuClicked(lastInteractionMs, containerId, slot,
                    button, clickType.name()));
        });
        AnvilClientEvents.SYSTEM_CHAT.register((message, overlay) -> {
            // Overlay messages are never recorded. Others are recorded only inside the chat
            // window.
            if (!overlay && inChatWindow()) {
                write(new SystemChat(now(), message.getString(),
                        MenuSnapshots.componentToJson(message, MenuSnapshots.registries())));
            }
        });
        AnvilClientEvents.SIGN_EDITOR.register((pos, frontText) -> write(new SignEditorOpened(now(),
                pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260(), frontText)));
        ClientSendMessageEvents.COMMAND.register(command -> {
            // Every command opens the chat window, whitelisted or not.
            lastInteractionMs = now();
            String root = command.strip();
            // space > 0 skips the cut when there is no space. For example, "visit abc" gives the
            // root "visit".
            int space = root.indexOf(' ');
            if (space > 0) {
                root = root.substring(0, space);
            }
            // whitelisted commands keep their arguments; everything else is captured by root token only.
            boolean whitelisted = COMMAND_WHITELIST.contains(root.toLowerCase(Locale.ROOT));
            write(new CommandSent(lastInteractionMs, whitelisted ? command : root, !whitelisted));
        });
    }

    public Mode mode() {
        return mode;
    }

    /** Set the gate; switching off closes the live session file. */
    public void setMode(Mode mode) {
        this.mode = mode;
        // Turning recording on writes nothing yet. The file opens on the next recorded event.
        if (!enabled()) {
            closeSession();
        }
    }

    public boolean enabled() {
        return switch (mode) {
            // Checked on every write, so leaving Hypixel in AUTO stops writes, but the file stays
            // open until disconnect or setMode.
            case AUTO -> hypixel.isOnHypixel();
            case ON -> true;
            case OFF -> false;
        };
    }

    /** The session file being written, if a session is open. */
    public Optional<Path> currentFile() {
        return Optional.ofNullable(currentFile);
    }

    /** Where observation logs live — shared with {@link MenuDumps}. */
    public static Path observationsDir() {
        return FabricLoader.getInstance().getGameDir().resolve("anvil").resolve("observations");
    }

    /** Chat counts while a menu is open or within the window after a close or interaction. */
    private boolean inChatWindow() {
        long now = now();
        return tracker.current().isPresent()
                || now - lastCloseMs < CHAT_WINDOW_MS
                || now - lastInteractionMs < CHAT_WINDOW_MS;
    }

    /** Append one entry, opening the file on first demand; I/O failures degrade to a logged no-op. */
    private void write(ObservationEntry entry) {
        if (!enabled()) {
            return;
        }
        try {
            if (writer == null) {
                openSession();
                // An entry that is itself a SessionStart serves as the header, so the header is
                // never written twice.
                if (!(entry instanceof SessionStart)) {
                    // a freshly opened file always starts with a session header
                    writer.write(ObservationIO.toJsonLine(sessionStart()));
                    writer.newLine();
                }
            }
            writer.write(ObservationIO.toJsonLine(entry));
            writer.newLine();
            // Flushed per entry, so the file is complete up to the last event even if the game
            // exits without a disconnect.
            writer.flush();
            writeFailed = false;
        } catch (IOException e) {
            if (!writeFailed) { // log the first failure loudly, then stay quiet
                LOGGER.error("failed writing observation log; recording suspended for this session", e);
                writeFailed = true;
            }
            // Nulling the writer makes the next write open a new file with its own header.
            closeQuietly();
        }
    }

    private SessionStart sessionStart() {
        return new SessionStart(now(),
                modVersion("minecraft"), modVersion("anvil"),
                hypixel.serverAddress().orElse("unknown"));
    }

    private void openSession() throws IOException {
        Path dir = observationsDir();
        Files.createDirectories(dir);
        // Characters other than letters, digits, dot and hyphen become "_", so a port's colon
        // turns into "_".
        String host = hypixel.serverAddress().orElse("unknown")
                .replaceAll("[^A-Za-z0-9.\\-]", "_").toLowerCase(Locale.ROOT);
        currentFile = dir.resolve(LocalDateTime.now().format(FILE_STAMP) + "-" + host + ".jsonl");
        // APPEND lets a reopen in the same second with the same host continue that file rather
        // than truncate it.
        writer = Files.newBufferedWriter(currentFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        LOGGER.info("recording observations to {}", currentFile);
    }

    private void closeSession() {
        if (writer != null) {
            try {
                // Not flushed here; closing the buffered writer flushes it.
                writer.write(ObservationIO.toJsonLine(new SessionEnd(now())));
                writer.newLine();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        closeQuietly();
    }

    private void closeQuietly() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // nothing more to do on a dead writer
            }
            writer = null;
            currentFile = null;
        }
    }

    private static String modVersion(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
