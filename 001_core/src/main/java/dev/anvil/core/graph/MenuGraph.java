package dev.anvil.core.graph;

import java.util.List;

/**
 * The menus seen while observing, one node per distinct menu. A null {@code nodes} becomes an
 * empty list; otherwise the list is copied.
 */
public record MenuGraph(List<Node> nodes) {

    public MenuGraph {
        nodes = nodes == null ? List.of() : List.copyOf(nodes);
    }

    /**
     * One menu: its registry menu type (such as {@code minecraft:generic_9x6}), its chest size and
     * the profile of each of its slots. A null {@code slots} becomes an empty list.
     */
    public record Node(String id, String menuType, int chestSize, List<SlotProfile> slots) {
        public Node {
            slots = slots == null ? List.of() : List.copyOf(slots);
        }
    }
}
