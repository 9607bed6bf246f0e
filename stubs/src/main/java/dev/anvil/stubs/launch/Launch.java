// Stand-in for Fabric Loader's launch: applies the mods' mixins in a game class loader, then calls their client entrypoints.
package dev.anvil.stubs.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the game stand-in with the mods as the loader does: a {@link GameClassLoader} over the class path;
 * Mixin bootstrapped with {@link GameMixinService} and the configs each {@code fabric.mod.json} names; every
 * mixin target loaded at once, so a mixin that does not apply fails the launch; the game directory handed to
 * {@code FabricLoader}; then each mod's {@code client} entrypoint called.
 *
 * <p>Game classes the host uses, and any code that casts to the mod's accessors, must come from the game class
 * loader: use {@link #run} to run the host's own main class inside it.
 */
public final class Launch {

    /** The mods' mixin configs, kept as added: Mixin forgets them once they are selected. */
    private static List<Config> configs;

    private Launch() {
    }

    /** Launches with a fresh game class loader (Mixin itself starts once per JVM) and returns that loader. */
    public static synchronized ClassLoader start(Path gameDir) throws Exception {
        GameClassLoader loader = new GameClassLoader(Launch.class.getClassLoader());
        GameMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        List<JsonObject> mods = readMods(loader);
        if (configs == null) {
            System.setProperty("mixin.service", GameMixinService.class.getName());
            MixinBootstrap.init();
            for (JsonObject mod : mods) {
                for (JsonElement config : array(mod, "mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
            }
            configs = new ArrayList<>(Mixins.getConfigs());
            // The configs belong to the DEFAULT phase; nothing is applied before it, and gotoPhase is not public.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        }
        // The first class through the transformer selects the configs, which then know their targets.
        loader.loadClass("net.fabricmc.loader.api.FabricLoader").getMethod("init", Path.class).invoke(null, gameDir);
        // Every target is loaded now, so a mixin that does not apply fails the launch rather than its first use.
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                Class.forName(target.replace('/', '.'), false, loader);
            }
            JsonObject json = readJson(loader.getResource(config.getName()));
            for (String side : List.of("mixins", "client")) {
                for (JsonElement name : array(json, side)) {
                    String mixin = config.getConfig().getMixinPackage() + name.getAsString();
                    if (Mixins.getMixinsForClass(mixin).isEmpty()) {
                        throw new IllegalStateException("mixin " + mixin + " of " + config.getName() + " was not applied");
                    }
                }
            }
        }
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            for (JsonElement name : array(entrypoints, "client")) {
                Object entrypoint = loader.loadClass(name.getAsString()).getConstructor().newInstance();
                entrypoint.getClass().getMethod("onInitializeClient").invoke(entrypoint);
            }
        }
        return loader;
    }

    /** Launches as {@link #start}, then calls {@code main(String[])} of the named class loaded by the game class loader. */
    public static void run(String mainClassName, Path gameDir, String[] args) throws Exception {
        ClassLoader loader = start(gameDir);
        loader.loadClass(mainClassName).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Each {@code fabric.mod.json} on the class path. */
    private static List<JsonObject> readMods(ClassLoader loader) throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            mods.add(readJson(url));
        }
        return mods;
    }

    private static JsonObject readJson(URL url) throws IOException {
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static Iterable<JsonElement> array(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null ? List.of() : value.getAsJsonArray();
    }
}
