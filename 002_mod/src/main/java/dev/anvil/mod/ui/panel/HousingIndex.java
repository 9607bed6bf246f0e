/*
 * Caches one list of names per Category, filled by requests sent over the client connection and
 * replies routed back through onSuggestions by suggestion id. tick sends at most one request per
 * call, and only while no other request is in flight, or once the in-flight one is 3s old. A
 * category is requested when it was never loaded or is marked stale, and at most once per 5s.
 * refresh and refreshAll mark categories stale and may lift that 5s wait. The remaining methods
 * send commands or open chat for a chosen entry.
 */
package dev.anvil.mod.ui.panel;

import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.export.AllSystemsExportSession;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2805;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_465;
import net.minecraft.class_634;

public final class HousingIndex {
    /**
     * Minimum gap between two requests for the same category. RETRY_NANOS minus 3s, which is 2s,
     * is the refresh window.
     */
    private static final long RETRY_NANOS = 5_000_000_000L;
    /**
     * After this long without a reply, tick stops waiting and may send the next request.
     */
    private static final long INFLIGHT_TIMEOUT_NANOS = 3_000_000_000L;

    /**
     * Each constant carries a display label, a noun, a request command, an optional open-command
     * format and a distinct id. The id is what matches replies back to the constant.
     */
    public enum Category {
        REGIONS("Regions", "regions",
                AllSystemsExportSession.SystemSpec.REGIONS.suggestCommand(),
                AllSystemsExportSession.SystemSpec.REGIONS.openCommandFmt(), 991101),
        COMMANDS("Commands", "commands",
                AllSystemsExportSession.SystemSpec.COMMANDS.suggestCommand(),
                AllSystemsExportSession.SystemSpec.COMMANDS.openCommandFmt(), 991102),
        FUNCTIONS("Functions", "functions",
                AllSystemsExportSession.SystemSpec.FUNCTIONS.suggestCommand(),
                AllSystemsExportSession.SystemSpec.FUNCTIONS.openCommandFmt(), 991103),
        MENUS("Custom Menus", "custom menus",
                AllSystemsExportSession.SystemSpec.MENUS.suggestCommand(),
                AllSystemsExportSession.SystemSpec.MENUS.openCommandFmt(), 991104),
        /**
         * PLAYERS has no open format, so openable is false and open refuses it.
         */
        PLAYERS("Player Listings", "players", "/tp ", null, 991105);

        private final String label;
        private final String noun;
        private final String suggestCommand;
        private final String openCommandFmt;
        private final int suggestionId;

        Category(String label, String noun, String suggestCommand, String openCommandFmt, int suggestionId) {
            this.label = label;
            this.noun = noun;
            this.suggestCommand = suggestCommand;
            this.openCommandFmt = openCommandFmt;
            this.suggestionId = suggestionId;
        }

        public String label() {
            return label;
        }

        public String noun() {
            return noun;
        }

        public boolean openable() {
            return openCommandFmt != null;
        }
    }

    /**
     * Absent until a category's first reply arrives, so names returns null before then.
     */
    private static final Map<Category, List<String>> loaded = new EnumMap<>(Category.class);

    /**
     * Last send time per category, used for the retry gap. refresh may delete an entry so the
     * category can be resent at once.
     */
    private static final Map<Category, Long> requestedAt = new EnumMap<>(Category.class);

    private static final Set<Category> stale = EnumSet.noneOf(Category.class);
    /**
     * The single category awaiting a reply, or null; it blocks further sends until answered or
     * timed out.
     */
    private static Category inFlight;
    private static long inFlightAt;
    private static long lastRefreshAllNanos;

    private HousingIndex() {}

    public static void tick() {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) return;
        long now = System.nanoTime();
        if (inFlight != null) {
            // Example: REGIONS is sent at t=0 and never answered. At t=3s it is cleared here.
            // REGIONS is skipped because 3 < 5, so COMMANDS goes next.
            if (now - inFlightAt < INFLIGHT_TIMEOUT_NANOS) return;
            inFlight = null;
        }
        // Walks in declaration order, so earlier categories are fetched first. The return below
        // limits each tick to one send.
        for (Category c : Category.values()) {
            if (loaded.containsKey(c) && !stale.contains(c)) continue;
            Long last = requestedAt.get(c);
            if (last != null && now - last < RETRY_NANOS) continue;
            requestedAt.put(c, now);
            inFlight = c;
            inFlightAt = now;
            connection.method_52787(new class_2805(c.suggestionId, c.suggestCommand));
            return;
        }
    }

    /**
     * An unknown id is ignored. A reply for a category other than inFlight is still stored, but it
     * leaves inFlight set.
     */
    public static void onSuggestions(int id, java.util.List<String> texts) {
        for (Category c : Category.values()) {
            if (c.suggestionId != id) continue;
            // Example: texts " a ", "a" and "" become ["a"]. The result of toList cannot be
            // modified.
            loaded.put(c, texts.stream().map(String::strip)
                    .filter(s -> !s.isEmpty()).distinct().toList());
            stale.remove(c);
            if (c == inFlight) inFlight = null;
            return;
        }
    }

    public static List<String> names(Category category) {
        return loaded.get(category);
    }

    /**
     * Leaves lastRefreshAllNanos untouched, so refreshAll's 2s throttle still applies after a
     * clear.
     */
    public static void clear() {
        loaded.clear();
        requestedAt.clear();
        stale.clear();
        inFlight = null;
    }

    /**
     * The category is refetched on a later tick. If its last send is more than 2s old, the send
     * time is dropped so the resend can happen immediately. Example: a send 1s ago keeps its time,
     * so the resend waits until 5s after that send. A send 2.5s ago is dropped.
     */
    public static void refresh(Category category) {
        stale.add(category);
        Long last = requestedAt.get(category);
        if (last == null || System.nanoTime() - last > RETRY_NANOS - 3_000_000_000L) {
            requestedAt.remove(category);
        }
    }

    public static void refreshAll() {
        long now = System.nanoTime();
        // Runs at most once per 2s. Calls inside that window do nothing at all.
        if (now - lastRefreshAllNanos < RETRY_NANOS - 3_000_000_000L) return;
        lastRefreshAllNanos = now;
        for (Category c : Category.values()) refresh(c);
    }

    public static void messagePlayer(String name) {
        class_310 minecraft = class_310.method_1551();
        minecraft.method_63588(() -> {
            if (minecraft.field_1724 != null) minecraft.field_1724.method_7346();
            // Prefills "/msg <name> " with a trailing space, ready for the message text. Both
            // steps run inside the runnable given to method_63588.
            minecraft.method_1507(new class_408("/msg " + name + " ", false));
        });
    }

    public static void sendAndClose(String command) {
        class_310 minecraft = class_310.method_1551();
        class_634 connection = minecraft.method_1562();
        // Without a connection nothing is sent and nothing is closed.
        if (connection == null) return;
        connection.method_45730(command);
        minecraft.method_63588(() -> {
            // The close step runs only when field_1755 is a class_465.
            if (minecraft.field_1724 != null && minecraft.field_1755 instanceof class_465) {
                minecraft.field_1724.method_7346();
            }
        });
    }

    public static boolean open(Category category, String name) {
        class_634 connection = class_310.method_1551().method_1562();
        // Returns false without sending for PLAYERS or when there is no connection.
        if (!category.openable() || connection == null) return false;
        // The name is inserted through String.formatted into the category's format.
        connection.method_45730(category.openCommandFmt.formatted(name));
        if (AnvilSettings.get().debugMode) {
            AnvilChat.send("[Anvil] housing search: opening '" + name + "'");
        }
        return true;
    }
}
