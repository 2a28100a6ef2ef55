/*
 * Encodes the close notice for one display as the protocol version followed by the display UUID's
 * two longs. Decoding reverses this and rejects a version mismatch, a payload too short to hold
 * both longs, or extra bytes.
 */
package online.velvotor.protocol;

import static online.velvotor.protocol.ProtocolConstants.PROTOCOL_VERSION;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class SessionCloseWireCodec {
    private SessionCloseWireCodec() {
    }

    public static byte[] encode(UUID displayId) {
        try {
            // A capacity of 20 is the exact output size: 4 bytes of version plus 16 bytes of UUID.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(20);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(PROTOCOL_VERSION);
            out.writeLong(displayId.getMostSignificantBits());
            out.writeLong(displayId.getLeastSignificantBits());
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static UUID decode(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readInt() != PROTOCOL_VERSION) {
            throw new IOException("Unsupported protocol version");
        }
        UUID id = new UUID(in.readLong(), in.readLong());
        // On a byte-array stream, available() counts the unread bytes, so any payload longer than
        // 20 bytes fails.
        if (in.available() != 0) {
            throw new IOException("Unexpected session-close data");
        }
        return id;
    }
}
