/*
 * Matches the currently tracked menu against the menu graph in the game directory, reading the
 * graph file again on each call. Matching uses the menu type id, chest size and slot identities.
 * Each failing step returns early with one line: no open menu, a missing graph file or an
 * unreadable graph gives a "!"-prefixed line. On a match it returns two lines: title, node, score
 * and anchor counts, then a count of the node's slots per role.
 */
package dev.anvil.mod.discovery;

import dev.anvil.core.graph.Fingerprints;
import dev.anvil.core.graph.GraphFormatException;
import dev.anvil.core.graph.GraphIO;
import dev.anvil.core.graph.MenuGraph;
import dev.anvil.core.graph.SlotProfile;
import dev.anvil.core.graph.SlotRole;
import dev.anvil.mod.menu.MenuIdentities;
import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.MenuView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Live fingerprint test — matches the open menu against
 * {@code anvil/menu-graph.json} via {@link Fingerprints} and reports the node,
 * score, and anchor coverage. Pure value shaping, no menu action and no chat
 * formatting.
 */
public final class MenuMatchReport {

    private MenuMatchReport() {
    }

    /** The match report as lines — "!"-prefixed when the report can't be produced. */
    public static List<String> run(MenuTracker tracker) {
        Optional<MenuView> current = tracker.current();
        if (current.isEmpty()) {
            return List.of("!no container menu is open.");
        }
        Path graphFile = FabricLoader.getInstance().getGameDir().resolve("anvil").resolve("menu-graph.json");
        if (!Files.isRegularFile(graphFile)) {
            return List.of("!no graph at " + graphFile
                    + " — build one with: anvil graph build -o menu-graph.json <observations>");
        }
        MenuGraph graph;
        try {
            // Reading the file on every call means a rebuilt graph is used on the next run without
            // restarting.
            graph = GraphIO.fromJson(Files.readString(graphFile, StandardCharsets.UTF_8));
        } catch (IOException | GraphFormatException e) {
            return List.of("!failed loading graph: " + e.getMessage());
        }
        MenuView view = current.get();
        Optional<Fingerprints.Match> match = Fingerprints.match(graph, view.menuTypeId(),
                view.chestSize(), MenuIdentities.of(view));
        // No "!" here: an unmatched menu is a valid report, not a failure to produce one.
        if (match.isEmpty()) {
            return List.of("no node in the graph matches this menu.");
        }
        Fingerprints.Match best = match.get();
        // EnumMap prints roles in enum order; merge adds one per slot, so two slots of one role
        // and one of another give counts 2 and 1.
        Map<SlotRole, Integer> roles = new EnumMap<>(SlotRole.class);
        for (SlotProfile slot : best.node().slots()) {
            roles.merge(slot.role(), 1, Integer::sum);
        }
        // Score prints to two decimals, so 0.8765 shows as 0.88.
        return List.of(
                "%s → %s (score %.2f, %d/%d anchors)%s".formatted(view.titlePlain(),
                        best.node().id(), best.score(), best.matchedAnchors(), best.totalAnchors(),
                        best.usable() ? "" : " — below threshold, treat as unrecognized"),
                "node slots: " + roles);
    }
}
