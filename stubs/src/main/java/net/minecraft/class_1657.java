// Stand-in for Minecraft's PlayerEntity (class_1657): inventory, held items and the messages the player sees.
package net.minecraft;

import java.util.UUID;

import net.minecraft.client.main.Console;

public abstract class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661();

    protected class_1657(UUID uuid) {
        super(uuid);
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        // Off hand always empty here, unlike the game's off-hand slot.
        return hand == class_1268.field_5808 ? inventory.selected() : class_1799.field_8037;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        Console.print((overlay ? "[overlay] " : "[chat] ") + message.getString());
    }
}
