// Stand-in for Minecraft's CustomPayload (class_8710) and its Id (class_9154): a payload on a named channel.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    record class_9154<T extends class_8710>(class_2960 id) {
    }
}
