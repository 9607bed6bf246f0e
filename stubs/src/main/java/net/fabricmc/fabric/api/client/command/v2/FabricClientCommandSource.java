// Stand-in for the Fabric API's FabricClientCommandSource: who runs a client-side command.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/** The source of client commands; its messages go to the chat. */
public interface FabricClientCommandSource {

    void sendFeedback(class_2561 message);

    void sendError(class_2561 message);

    class_310 getClient();
}
