/*
 * Defines a client-side message that carries one display UUID, plus the codec that turns it into
 * bytes and back. The codec writes the protocol version first, then the UUID's most- and
 * least-significant 64-bit halves, and decoding checks that version before it reads the UUID.
 */
package online.velvotor.fabric;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import online.velvotor.protocol.ProtocolConstants;

@Environment(EnvType.CLIENT)
public record SessionClosePayload(UUID displayId) implements class_8710 {

    public static final class_2960 IDENTIFIER = class_2960.method_60655("velvotor", "session_close");
    public static final class_8710.class_9154<SessionClosePayload> TYPE = new class_8710.class_9154<>(IDENTIFIER);
    public static final class_9139<class_9129, SessionClosePayload> STREAM_CODEC =
        new class_9139<>() {
            @Override
            public SessionClosePayload decode(class_9129 buffer) {
                // A version mismatch throws instead of returning, so bytes from another protocol
                // version never become a payload.
                if (buffer.readInt() != ProtocolConstants.PROTOCOL_VERSION) {
                    throw new IllegalArgumentException("Unsupported Velvotor session-close protocol");
                }
                return new SessionClosePayload(new UUID(buffer.readLong(), buffer.readLong()));
            }

            @Override
            public void encode(class_9129 buffer, SessionClosePayload payload) {
                // Must write the same fields in the same order decode reads them: version, then
                // high half, then low half.
                buffer.method_53002(ProtocolConstants.PROTOCOL_VERSION);
                buffer.method_52974(payload.displayId().getMostSignificantBits());
                buffer.method_52974(payload.displayId().getLeastSignificantBits());
            }
        };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
