/*
 * Encodes a ControlModeAction as exactly five big-endian bytes, the protocol version int followed
 * by the action ordinal, and decodes it back, throwing IllegalArgumentException for a wrong
 * length, version or ordinal.
 */
package online.velvotor.protocol;

import static online.velvotor.protocol.ProtocolConstants.PROTOCOL_VERSION;

import java.nio.ByteBuffer;

public final class ControlModeWireCodec {
    private ControlModeWireCodec() {
    }

    public static byte[] encode(ControlModeAction action) {
        return ByteBuffer.allocate(5)
                .putInt(PROTOCOL_VERSION)
                .put((byte) action.ordinal())
                .array();
    }

    public static ControlModeAction decode(byte[] payload) {
        if (payload.length != 5) {
            throw new IllegalArgumentException("Invalid control mode payload length");
        }
        ByteBuffer input = ByteBuffer.wrap(payload);
        if (input.getInt() != PROTOCOL_VERSION) {
            throw new IllegalArgumentException("Unsupported control mode protocol");
        }
        // The byte is read unsigned, so a high byte becomes a large index that is rejected below
        // instead of a negative one.
        int action = Byte.toUnsignedInt(input.get());
        if (action >= ControlModeAction.values().length) {
            throw new IllegalArgumentException("Invalid control mode action");
        }
        return ControlModeAction.values()[action];
    }
}
