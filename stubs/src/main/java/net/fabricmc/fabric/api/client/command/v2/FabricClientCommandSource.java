// Stand-in for Fabric API's FabricClientCommandSource: client command feedback and errors for the player.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.client.main.Console;

public class FabricClientCommandSource {
    public void sendFeedback(class_2561 message) {
        Console.print("[feedback] " + message.getString());
    }

    public void sendError(class_2561 message) {
        Console.print("[error] " + message.getString());
    }
}
