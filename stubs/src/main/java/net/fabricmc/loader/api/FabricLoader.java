// Stand-in for Fabric Loader's FabricLoader: the game directory and the mods read from each fabric.mod.json on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The loader seen by mods; one per game class loader, made by the launch before the entrypoints run. */
public final class FabricLoader {

    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                String id = json.get("id").getAsString();
                mods.putIfAbsent(id, new ModContainer(new ModMetadata(id, new Version(json.get("version").getAsString()))));
            }
        }
    }

    /**
     * Called by the launch ({@code dev.anvil.stubs.launch.Launch}) inside the game's class loader:
     * sets the game directory given by {@code --game-dir} and reads the mods.
     */
    public static void init(Path gameDir) throws IOException {
        instance = new FabricLoader(gameDir);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }
}
