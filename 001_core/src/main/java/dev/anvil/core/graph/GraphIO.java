package dev.anvil.core.graph;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON codec for {@code menu-graph.json}: <pre>
 * {"nodes": [{"id": "n1", "menuType": "minecraft:generic_9x3", "chestSize": 27,
 *             "slots": [{"slot": 13, "role": "ANCHOR", "itemId": "minecraft:oak_sign", "namePlain": "Rename"}]}]}
 * </pre>
 */
public final class GraphIO {
    private static final Gson GSON = new Gson();

    private GraphIO() {
    }

    /**
     * Decodes a whole graph file. Throws {@link GraphFormatException} for text that isn't a graph
     * object, a node without an id, or a slot whose role is missing or unknown.
     */
    public static MenuGraph fromJson(String json) {
        MenuGraph graph;
        try {
            graph = GSON.fromJson(json, MenuGraph.class);
        } catch (JsonParseException e) {
            throw new GraphFormatException("malformed menu graph: " + e.getMessage(), e);
        }
        // Gson returns null for empty input.
        if (graph == null) {
            throw new GraphFormatException("empty menu graph");
        }
        for (MenuGraph.Node node : graph.nodes()) {
            if (node == null || node.id() == null) {
                throw new GraphFormatException("menu graph node without an id");
            }
            for (SlotProfile slot : node.slots()) {
                // Gson reads a role name that is no SlotRole constant as null.
                if (slot == null || slot.role() == null) {
                    throw new GraphFormatException("node '" + node.id() + "' has a slot with no known role");
                }
            }
        }
        return graph;
    }
}
