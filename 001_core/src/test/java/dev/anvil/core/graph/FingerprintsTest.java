/*
 * Checks Fingerprints.match, which picks the MenuGraph node whose ANCHOR slots agree with what an
 * open menu shows, given the menu type, size and each slot's item id and plain name. The score is
 * the share of a node's anchors found, and the match reports whether that share is enough to act
 * on. GraphIO parsing failures are covered too, since the fixture graph comes from it.
 */
package dev.anvil.core.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class FingerprintsTest {
    private static final String CHEST = "minecraft:generic_9x3";
    /**
     * Two nodes with the same menu type and size that differ only in their anchors; slot 0 holds
     * paper in both, so the names must tell them apart. Slot 5 of settings is VARIABLE and has no
     * item or name.
     */
    private static final MenuGraph GRAPH = GraphIO.fromJson("""
            {"nodes": [
              {"id": "settings", "menuType": "minecraft:generic_9x3", "chestSize": 27, "slots": [
                {"slot": 0, "role": "ANCHOR", "itemId": "minecraft:paper", "namePlain": "Name"},
                {"slot": 1, "role": "ANCHOR", "itemId": "minecraft:clock", "namePlain": "Time"},
                {"slot": 5, "role": "VARIABLE"}]},
              {"id": "actions", "menuType": "minecraft:generic_9x3", "chestSize": 27, "slots": [
                {"slot": 0, "role": "ANCHOR", "itemId": "minecraft:paper", "namePlain": "Add Action"},
                {"slot": 1, "role": "ANCHOR", "itemId": "minecraft:arrow", "namePlain": "Go Back"}]}]}
            """);

    /**
     * The slot 5 stone matches no anchor in either node, yet the score below stays 1.0, so extra
     * slots cost nothing.
     */
    private static final Map<Integer, Fingerprints.SlotIdentity> ACTIONS_MENU = Map.of(
            0, new Fingerprints.SlotIdentity("minecraft:paper", "Add Action"),
            1, new Fingerprints.SlotIdentity("minecraft:arrow", "Go Back"),
            5, new Fingerprints.SlotIdentity("minecraft:stone", "Anything"));

    @Test
    void matchesTheNodeWhoseAnchorsTheMenuShows() {
        Fingerprints.Match match = Fingerprints.match(GRAPH, CHEST, 27, ACTIONS_MENU).orElseThrow();
        assertEquals("actions", match.node().id());
        assertEquals(1.0, match.score());
        assertEquals(2, match.matchedAnchors());
        assertEquals(2, match.totalAnchors());
        assertTrue(match.usable());

        // Half the anchors is a match, but too weak to act on.
        Fingerprints.Match half = Fingerprints.match(GRAPH, CHEST, 27,
                Map.of(1, new Fingerprints.SlotIdentity("minecraft:arrow", "Go Back"))).orElseThrow();
        // One of actions' two anchors gives 1 / 2 = 0.5.
        assertEquals(0.5, half.score());
        assertFalse(half.usable());
    }

    @Test
    void menuMatchingNoNodeGivesEmpty() {
        // Paper named 'Other' matches neither node's slot 0 anchor, so a right item with a wrong
        // name counts for nothing and no node is returned.
        assertEquals(Optional.empty(), Fingerprints.match(GRAPH, CHEST, 27,
                Map.of(0, new Fingerprints.SlotIdentity("minecraft:paper", "Other"))));
        // The right anchors in a menu of another type and size.
        assertEquals(Optional.empty(), Fingerprints.match(GRAPH, "minecraft:generic_9x6", 54, ACTIONS_MENU));
    }

    @Test
    void malformedGraphIsAFormatError() {
        // Truncated JSON and an unknown role name both surface as GraphFormatException.
        assertThrows(GraphFormatException.class, () -> GraphIO.fromJson("{\"nodes\": [{\"id\": "));
        assertThrows(GraphFormatException.class, () -> GraphIO.fromJson(
                "{\"nodes\": [{\"id\": \"n\", \"slots\": [{\"slot\": 0, \"role\": \"NOPE\"}]}]}"));
    }
}
