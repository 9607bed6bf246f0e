package dev.anvil.mod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Every Anvil setting in one store, persisted as {@code anvil/settings.json}. */
public final class AnvilSettings {

    private static final Logger LOGGER = LoggerFactory.getLogger("Anvil/Settings");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Lazily created and not synchronized. The first get() reads the file.
     */
    private static AnvilSettings instance;

    /**
     * When on, Anvil reports every event as a chat line. When off, status
     * narration is filtered from chat.
     */
    public boolean debugMode = false;

    /** Show a progress bar during long transfers and batches. */
    public boolean showProgressBar = true;

    /** The chime volume (0–100) when the queue finishes. */
    public int finishChimeVolume = 100;

    /** Anti-chest-break protection. */
    public boolean antiChestBreak = false;

    /** Keep the creative menu's search text. */
    public boolean persistentCreativeSearch = false;

    /** Spaces per tab in the code editor. */
    public int editorTabWidth = 2;

    /** Open the editor fullscreen rather than centered. */
    public boolean editorFullScreen = false;

    /** Epoch-ms of the last "update available" notification. */
    public long lastUpdateNotifyMs = 0L;

    /** Anti-chest-break buttons. */
    public boolean antiChestBreakButtons = false;

    /** Anti-cursor-wipe protection. */
    public boolean antiCursorWipe = false;

    /** GLFW keycode bound to anti-chest-break (340 = left shift). */
    public int antiChestBreakKey = 340;

    /** GLFW keycode of the Item Editor key (72 = H). */
    public int itemEditorKeyCode = 72;

    /** Required modifier bitmask for the Item Editor key. */
    public int itemEditorKeyMods = 0;

    /** The Item Editor opens fullscreen rather than centered. */
    public boolean itemEditorFullScreen = false;

    /** The Item Editor's resizable left-sidebar width. */
    public int itemEditorSidebarW = 172;

    /** The Item Editor's resizable right-sidebar width. */
    public int itemEditorRightW = 300;

    /** Recent swatch colors of the Item Editor color picker (hex strings). */
    public List<String> itemEditorRecentColors = new ArrayList<>(
            List.of("#FFAA00", "#55FF55", "#FF5555", "#5555FF", "#FFFF55",
                    "#FF55FF", "#55FFFF", "#AA00AA", "#00AA00", "#FFAA55"));

    /** Auto-close the GUI when the last transfer step lands. */
    public boolean closeGuiOnExit = true;

    /** Cancel sounds while a transfer runs. */
    public boolean cancelSoundDuringTransfers = true;

    /** Play the finish chime as a queue completes. */
    public boolean playSoundOnExit = true;

    /** Seconds a single GUI wait is allowed to take. */
    public int guiTimeoutSeconds = 20;

    /** Extra delay in ms between GUI actions. */
    public int guiDelayMs = 0;

    /** Let the queue stack imports. */
    public boolean allowStackedImports = true;

    /** Skip the goto click when already inside the target menu. */
    public boolean skipGotoWhenInside = false;

    /** Run the export roundtrip gate after an apply. */
    public boolean runRoundtripGate = false;

    /** Export items inline. */
    public boolean inlineItemExports = false;
    /** Export variable operators as symbols. */
    public boolean exportSymbolicOperators = false;
    /** Include custom menu items in exports. */
    public boolean exportCustommenuItems = true;
    /** Delete the roundtrip export file afterwards. */
    public boolean deleteRoundtripFile = false;

    /** Keep the last typed menu search. */
    public boolean persistentSearch = true;

    /** Separate persistent menu-search toggle for the housing menu. */
    public boolean housingPersistentSearch = false;

    /** The finder panel is collapsed. */
    public boolean panelMinimized = false;

    /** The finder panel sits on the right. */
    public boolean panelOnRight = false;

    /** Render tree-leaf items as item icons. */
    public boolean itemsAsIcons = false;

    /** Finder glyph colors — a NAME into {@link AnvilPalette}. */
    public String folderColor = "Slate";
    public String htslColor = "Green";
    public String jsonColor = "Amber";

    /** Allow the finder menu everywhere. */
    public boolean menuEverywhere = true;

    /** Finder auto-scan debounce in ms. */
    public int menuDebounceMs = 80;

    /** GLFW keycode of the editor key; -1 = unbound. */
    public int editorKeyCode = -1;
    /** Required modifier bitmask for the editor key. */
    public int editorKeyMods = 0;

    /** Open content in the system's editor. */
    public boolean useSystemEditor = false;

    /** Prompt for a file name when saving a new file. */
    public boolean promptNewFileName = false;

    /**
     * Every caller shares this one object, so field edits are visible at once but reach disk only
     * through save().
     */
    public static AnvilSettings get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("anvil").resolve("settings.json");
    }

    private static AnvilSettings load() {
        Path path = file();
        // If the file is missing or is a directory, defaults are used and nothing is written until
        // save().
        if (Files.isRegularFile(path)) {
            try {
                // Gson builds the object through the no-arg constructor, so keys absent from the
                // file keep their field defaults and unknown keys are ignored.
                AnvilSettings loaded = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8),
                        AnvilSettings.class);
                // Gson returns null for empty content, which falls through to defaults.
                if (loaded != null) {
                    return loaded;
                }
            } catch (Exception e) {
                LOGGER.warn("settings.json unreadable — using defaults", e);
            }
        }
        return new AnvilSettings();
    }

    /** Write the settings to disk; failures are logged. */
    public void save() {
        try {
            // Creates the anvil directory on first save; a no-op when it already exists.
            Files.createDirectories(file().getParent());
            // Rewrites the whole file each time, including fields still at their defaults.
            Files.writeString(file(), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("settings.json write failed", e);
        }
    }
}
