package dev.anvil.mod.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Asks the release server for the newest Anvil release. Its address is the
 * {@code anvil.updateUrl} system property, else {@link #DEFAULT_URL}; a GET there answers
 * {@code {"version": "1.2.0", "url": "<release page>"}}.
 */
public final class UpdateChecker {
    private UpdateChecker() {}

    public static final String DEFAULT_URL = "https://tobin.example/Anvil-HTSL/latest.json";

    /** At most one "update available" chat line a day. */
    private static final long NOTIFY_INTERVAL_MS = 24L * 60 * 60 * 1000;

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /** One check's outcome; {@code error} is null on success and otherwise says what failed. */
    public record Result(String latest, String url, boolean outdated, String error) {}

    /**
     * Ask the release server once. The future always completes normally (failures land in
     * {@code error}) and may complete on any thread.
     */
    public static CompletableFuture<Result> check() {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("anvil.updateUrl", DEFAULT_URL)))
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json")
                    .header("User-Agent", "Anvil/" + currentVersion())
                    .GET().build();
            return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(UpdateChecker::read)
                    .exceptionally(UpdateChecker::failed);
        } catch (RuntimeException e) {
            // A malformed address fails here, before anything is sent.
            return CompletableFuture.completedFuture(failed(e));
        }
    }

    /** The running Anvil's version; "dev" when no mod container "anvil" is loaded. */
    public static String currentVersion() {
        return FabricLoader.getInstance().getModContainer("anvil")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("dev");
    }

    /**
     * On each server join: tell the player in chat when a newer release exists, at most once a
     * day. Silent when up to date or when the check fails; never blocks the client thread.
     */
    public static void onJoin() {
        long now = System.currentTimeMillis();
        if (now - AnvilSettings.get().lastUpdateNotifyMs < NOTIFY_INTERVAL_MS) return;
        check().thenAccept(r -> {
            if (r.error() != null || !r.outdated()) return;
            class_310.method_1551().execute(() -> {
                AnvilChat.send("[Anvil] ⚠ Anvil " + r.latest() + " is available (you have " + currentVersion()
                        + ") — /anvil config → About");
                AnvilSettings settings = AnvilSettings.get();
                settings.lastUpdateNotifyMs = now;
                settings.save();
            });
        });
    }

    private static Result read(HttpResponse<String> response) {
        if (response.statusCode() != 200) return new Result(null, null, false, "HTTP " + response.statusCode());
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        if (!json.has("version") || !json.has("url")) {
            return new Result(null, null, false, "the release server's answer has no version or url");
        }
        String latest = json.get("version").getAsString();
        return new Result(latest, json.get("url").getAsString(), newer(latest, currentVersion()), null);
    }

    private static Result failed(Throwable e) {
        Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
        return new Result(null, null, false,
                cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
    }

    /** Whether {@code latest} is a higher dotted version than {@code current}; "dev" never is. */
    private static boolean newer(String latest, String current) {
        int[] a = numbers(latest), b = numbers(current);
        if (a.length == 0 || b.length == 0) return false;
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /** "v1.2.3-beta+7" gives {1, 2, 3}; a version that is not dotted numbers gives none. */
    private static int[] numbers(String version) {
        String core = version.replaceFirst("^v", "").replaceFirst("[-+].*$", "");
        if (!core.matches("\\d+(\\.\\d+)*")) return new int[0];
        return Arrays.stream(core.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
}
