package dev.anvil.core.graph;

import java.util.Map;
import java.util.Optional;

/**
 * Recognizes an open menu as a node of a {@link MenuGraph} by its anchor slots. Only nodes with the
 * menu's type and chest size are candidates; a candidate's score is the share of its anchors whose
 * item id and name the menu shows at the same slot.
 */
public final class Fingerprints {
    /** A best match scoring below this is reported but should be treated as unrecognized. */
    static final double USABLE_SCORE = 0.75;

    /** What a menu shows in one slot: registry item id and plain display name. */
    public record SlotIdentity(String itemId, String namePlain) {
    }

    /** The best-scoring node, with {@code matchedAnchors} of its {@code totalAnchors} present. */
    public record Match(MenuGraph.Node node, double score, int matchedAnchors, int totalAnchors) {
        public boolean usable() {
            return score >= USABLE_SCORE;
        }
    }

    private Fingerprints() {
    }

    /**
     * The best-scoring node for a menu, with {@code identities} keyed by chest slot (a missing key
     * is an empty slot). Empty when no candidate has a single matching anchor. On equal scores the
     * node listed first wins.
     */
    public static Optional<Match> match(MenuGraph graph, String menuTypeId, int chestSize,
                                        Map<Integer, SlotIdentity> identities) {
        Match best = null;
        for (MenuGraph.Node node : graph.nodes()) {
            if (!menuTypeId.equals(node.menuType()) || node.chestSize() != chestSize) {
                continue;
            }
            int total = 0;
            int matched = 0;
            for (SlotProfile slot : node.slots()) {
                if (slot.role() != SlotRole.ANCHOR) {
                    continue;
                }
                total++;
                if (new SlotIdentity(slot.itemId(), slot.namePlain()).equals(identities.get(slot.slot()))) {
                    matched++;
                }
            }
            if (matched == 0) {
                continue;
            }
            double score = (double) matched / total;
            if (best == null || score > best.score()) {
                best = new Match(node, score, matched, total);
            }
        }
        return Optional.ofNullable(best);
    }
}
