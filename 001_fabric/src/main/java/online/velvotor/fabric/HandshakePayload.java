/*
 * Carries a handshake under the id velvotor:handshake: the protocol version, the mod and Minecraft
 * version strings, and a capabilities string. The codec reads the four fields in the same order it
 * writes them, and each string is capped at a ProtocolConstants length when written and when read.
 */
package online.velvotor.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import online.velvotor.protocol.ProtocolConstants;

@Environment(EnvType.CLIENT)
public record HandshakePayload(
        int protocolVersion,
        String modVersion,
        String minecraftVersion,
        String capabilities
) implements class_8710 {
    public static final class_2960 IDENTIFIER = class_2960.method_60655("velvotor", "handshake");

    public static final class_8710.class_9154<HandshakePayload> TYPE =
            new class_8710.class_9154<>(IDENTIFIER);

    public static final class_9139<class_9129, HandshakePayload> STREAM_CODEC =
            new class_9139<>() {
                @Override
                public HandshakePayload decode(class_9129 buffer) {
                    return new HandshakePayload(
                            buffer.method_10816(),
                            buffer.method_10800(ProtocolConstants.MAX_VERSION_LENGTH),
                            buffer.method_10800(ProtocolConstants.MAX_VERSION_LENGTH),
                            buffer.method_10800(ProtocolConstants.MAX_CAPABILITIES_LENGTH)
                    );
                }

                @Override
                public void encode(class_9129 buffer, HandshakePayload payload) {
                    // Keep this order matched with decode; the two version strings share
                    // MAX_VERSION_LENGTH, while capabilities has its own cap.
                    buffer.method_10804(payload.protocolVersion());
                    buffer.method_10788(payload.modVersion(), ProtocolConstants.MAX_VERSION_LENGTH);
                    buffer.method_10788(payload.minecraftVersion(), ProtocolConstants.MAX_VERSION_LENGTH);
                    buffer.method_10788(payload.capabilities(), ProtocolConstants.MAX_CAPABILITIES_LENGTH);
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
