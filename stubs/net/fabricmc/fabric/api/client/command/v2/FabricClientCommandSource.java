// Stand-in for the Fabric API, which cannot be had here: only what the mod and the example host call.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

/** Where a client command's answers go; the host decides how they are shown. */
public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);

    void sendError(class_2561 message);
}
