package dev.anvil.mod.discovery;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.anvil.core.observe.MenuSnapshot;
import dev.anvil.core.observe.ObservationIO;
import dev.anvil.mod.menu.MenuSnapshots;
import dev.anvil.mod.menu.MenuView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Manual menu captures without a live observe session. Two flavors: a plain
 * snapshot and a failure record that also carries the failure context. Both
 * include the Anvil and Minecraft versions and the installed mod list. Files
 * land in the observations directory beside the recorder's own logs.
 */
public final class MenuDumps {

    /**
     * The stamp has one-second resolution. Two dumps in the same second resolve to the same name,
     * and the later write replaces the earlier file.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private MenuDumps() {
    }

    /** Where a dump wrote, and how many slots it captured. */
    public record Result(Path file, int itemCount) {
    }

    /** Optional failure context for the failure dump; the string fields may be null. */
    public record FailureInfo(String reason, String step, String script, int scriptLine) {
    }

    /** Snapshot the menu as a standalone dump (no failure block). */
    public static Result dump(MenuView view) throws IOException {
        // A null failure means the dump has no "failure" key at all.
        return dump(view, null);
    }

    public static Result dump(MenuView view, FailureInfo failure) throws IOException {
        // The snapshot is taken before any file work, so it records the menu as it was at the
        // call.
        MenuSnapshot snapshot = MenuSnapshots.snapshot(view, "dump", System.currentTimeMillis());
        JsonObject root = new JsonObject();
        root.addProperty("anvilVersion", version("anvil"));
        root.addProperty("minecraftVersion", version("minecraft"));
        if (failure != null) {
            JsonObject info = new JsonObject();
            // reason is added unconditionally. step and script are added only when non-null.
            info.addProperty("reason", failure.reason());
            if (failure.step() != null) {
                info.addProperty("step", failure.step());
            }
            if (failure.script() != null) {
                info.addProperty("script", failure.script());
            }
            // Line numbers of 0 or below are treated as unknown and omitted.
            if (failure.scriptLine() > 0) {
                info.addProperty("scriptLine", failure.scriptLine());
            }
            root.add("failure", info);
        }
        // JsonObject keeps insertion order, so dumps read versions, failure, mods, then menu.
        root.add("mods", installedMods());
        // ObservationIO owns the snapshot format — embedded as structure, not a string.
        root.add("menu", JsonParser.parseString(ObservationIO.toJsonLine(snapshot)));

        Path dir = ObservationRecorder.observationsDir();
        Files.createDirectories(dir);
        Path file = dir.resolve("dump-" + LocalDateTime.now().format(FILE_STAMP) + ".json");
        Files.writeString(file, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        // itemCount is the number of slots in the snapshot, not a count of non-empty stacks.
        return new Result(file, snapshot.slots().size());
    }

    private static String version(String modId) {
        // "unknown" when no mod with that id is loaded.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
    }

    /** Top-level mods with their versions. */
    private static JsonArray installedMods() {
        JsonArray mods = new JsonArray();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            if (mod.getContainingMod().isPresent()) {
                continue; // nested jar — skipped
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("id", mod.getMetadata().getId());
            entry.addProperty("version", mod.getMetadata().getVersion().getFriendlyString());
            mods.add(entry);
        }
        return mods;
    }
}
