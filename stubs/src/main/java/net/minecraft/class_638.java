// Stand-in for the game's ClientLevel: the world the client joined, reduced to its placed blocks.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The client's world: its registry access and the blocks placed in it (air elsewhere). */
public class class_638 {

    private final class_5455 registryAccess = new class_5455() {
    };
    private final Map<class_2338, class_2248> blocks = new HashMap<>();

    /** registryAccess */
    public class_5455 method_30349() {
        return registryAccess;
    }

    /** getBlockState */
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.AIR).defaultBlockState();
    }

    /** Host-facing: places a block (the login packet's blocks come here). */
    public void setBlock(class_2338 pos, class_2248 block) {
        blocks.put(pos, block);
    }
}
