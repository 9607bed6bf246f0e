// Stand-in for the minigame's server: the item stacks and styled text its menus are built from.
package dev.anvil.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;
import dev.anvil.core.item.ItemText;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2509;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_8824;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Text is built as JSON runs (the component codec's form) so every legacy style survives; a run
 * without a colour takes the base colour it is shown over, and no run is italic unless its code says
 * so.
 */
final class Items {

    private Items() {
    }

    /** The runs of a legacy {@code &}-coded value; uncoloured runs get {@code baseColor}. */
    static JsonArray runs(String legacy, String baseColor) {
        JsonArray runs = new JsonArray();
        for (ItemText.Segment segment : ItemText.parseLegacy(legacy)) {
            JsonObject run = ItemText.toJson(List.of(segment)).getAsJsonObject();
            if (segment.style().color() == null) run.addProperty("color", baseColor);
            if (!run.has("italic")) run.addProperty("italic", false);
            runs.add(run);
        }
        return runs;
    }

    /** One plain run in a colour. */
    static JsonObject run(String text, String color) {
        JsonObject run = new JsonObject();
        run.addProperty("text", text);
        run.addProperty("color", color);
        run.addProperty("italic", false);
        return run;
    }

    /** The runs as one text component. */
    static class_2561 line(JsonArray runs) {
        JsonObject root = new JsonObject();
        root.addProperty("text", "");
        root.add("extra", runs);
        return class_8824.field_46597.parse(JsonOps.INSTANCE, root).getOrThrow();
    }

    /** A plain line in a colour. */
    static class_2561 line(String text, String color) {
        JsonArray runs = new JsonArray();
        runs.add(run(text, color));
        return line(runs);
    }

    /** A stack of {@code itemId} named {@code name} (plain, white; null keeps the item's own name) with the given lore. */
    static class_1799 item(String itemId, String name, List<class_2561> lore) {
        class_1799 stack = new class_1799(class_7923.field_41178.method_17966(class_2960.method_12829(itemId)).orElseThrow(), 1);
        if (name != null) stack.set(class_9334.field_49631, line(name, "white"));
        if (!lore.isEmpty()) stack.set(class_9334.field_49632, new class_9290(lore));
        return stack;
    }

    /** A stack read from its SNBT. */
    static class_1799 stack(String snbt) {
        try {
            return class_1799.field_24671.parse(class_2509.field_11560, class_2522.method_67315(snbt)).getOrThrow();
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException("bad item SNBT: " + e.getMessage(), e);
        }
    }

    /** A stack's SNBT. */
    static String snbt(class_1799 stack) {
        return class_1799.field_24671.encodeStart(class_2509.field_11560, stack).getOrThrow().toString();
    }
}
