// Stand-in for the game's MenuType: the kinds of container menu the server can open.
package net.minecraft;

import java.util.List;

/**
 * A menu type with its registry id and slot layout (container columns × rows). Host-facing: the
 * constants, {@link #ALL}, {@link #id} and {@link #create}.
 */
public final class class_3917<T extends class_1703> {

    public static final class_3917<class_1703> GENERIC_9x1 = new class_3917<>("minecraft:generic_9x1", 9, 1);
    public static final class_3917<class_1703> GENERIC_9x2 = new class_3917<>("minecraft:generic_9x2", 9, 2);
    public static final class_3917<class_1703> GENERIC_9x3 = new class_3917<>("minecraft:generic_9x3", 9, 3);
    public static final class_3917<class_1703> GENERIC_9x4 = new class_3917<>("minecraft:generic_9x4", 9, 4);
    public static final class_3917<class_1703> GENERIC_9x5 = new class_3917<>("minecraft:generic_9x5", 9, 5);
    public static final class_3917<class_1703> GENERIC_9x6 = new class_3917<>("minecraft:generic_9x6", 9, 6);
    public static final class_3917<class_1703> GENERIC_3x3 = new class_3917<>("minecraft:generic_3x3", 3, 3);
    public static final class_3917<class_1703> HOPPER = new class_3917<>("minecraft:hopper", 5, 1);
    public static final class_3917<class_1703> SHULKER_BOX = new class_3917<>("minecraft:shulker_box", 9, 3);
    /** Two inputs and the result. */
    public static final class_3917<class_1703> ANVIL = new class_3917<>("minecraft:anvil", 3, 1);

    /** Every type, for the MENU registry. */
    public static final List<class_3917<?>> ALL = List.of(GENERIC_9x1, GENERIC_9x2, GENERIC_9x3, GENERIC_9x4,
            GENERIC_9x5, GENERIC_9x6, GENERIC_3x3, HOPPER, SHULKER_BOX, ANVIL);

    /** The registry id, "namespace:path". */
    public final String id;
    public final int columns;
    public final int rows;

    private class_3917(String id, int columns, int rows) {
        this.id = id;
        this.columns = columns;
        this.rows = rows;
    }

    /** A new menu of this type: its container slots, then the player's 27 main and 9 hotbar slots. */
    public class_1703 create(int containerId, class_1661 inventory) {
        return class_1703.container(this, containerId, inventory);
    }
}
