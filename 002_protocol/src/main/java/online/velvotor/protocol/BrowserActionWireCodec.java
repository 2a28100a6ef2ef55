/*
 * Converts a BrowserAction to and from a fixed-order big-endian byte layout: protocol version,
 * display id as two longs, type ordinal byte, x, y, both deltas, the down flag, then
 * length-prefixed UTF-8 text. encode turns any stream failure or size breach into
 * IllegalArgumentException. decode reports malformed input as IOException, including record
 * validation failures rethrown with their message. decode rejects packets that are oversized,
 * truncated, of another version, or that carry bytes after the text.
 */
package online.velvotor.protocol;

import static online.velvotor.protocol.ProtocolConstants.PROTOCOL_VERSION;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class BrowserActionWireCodec {
    /**
     * Cap on a whole encoded action; the fixed fields take 50 bytes, so 10 text bytes give a
     * 60-byte packet.
     */
    public static final int MAX_PACKET_BYTES = 16 * 1024;
    /**
     * Byte cap on the UTF-8 text, checked separately from the record's character limit because one
     * character can take several bytes.
     */
    private static final int MAX_VALUE_BYTES = 8192;

    private BrowserActionWireCodec() {
    }

    public static byte[] encode(BrowserAction action) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(PROTOCOL_VERSION);
            output.writeLong(action.displayId().getMostSignificantBits());
            output.writeLong(action.displayId().getLeastSignificantBits());
            output.writeByte(action.type().ordinal());
            output.writeInt(action.x());
            output.writeInt(action.y());
            output.writeDouble(action.deltaX());
            output.writeDouble(action.deltaY());
            output.writeBoolean(action.down());
            byte[] value = action.value().getBytes(StandardCharsets.UTF_8);
            if (value.length > MAX_VALUE_BYTES) {
                throw new IOException("Browser action text is too long");
            }
            output.writeInt(value.length);
            output.write(value);
            byte[] encoded = bytes.toByteArray();
            if (encoded.length > MAX_PACKET_BYTES) {
                throw new IOException("Browser action packet is too large");
            }
            return encoded;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Could not encode browser action", exception);
        }
    }

    public static BrowserAction decode(byte[] payload) throws IOException {
        if (payload.length > MAX_PACKET_BYTES) {
            throw new IOException("Browser action packet is too large");
        }
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        // A payload shorter than four bytes fails here with EOFException from readInt, and a
        // mismatched version fails before any other field is read.
        if (input.readInt() != PROTOCOL_VERSION) {
            throw new IOException("Unsupported protocol version");
        }
        UUID displayId = new UUID(input.readLong(), input.readLong());
        // The type is read as an unsigned byte, so only the upper bound needs checking against the
        // enum size.
        int typeId = input.readUnsignedByte();
        if (typeId >= BrowserActionType.values().length) {
            throw new IOException("Invalid browser action type");
        }
        int x = input.readInt();
        int y = input.readInt();
        double deltaX = input.readDouble();
        double deltaY = input.readDouble();
        boolean down = input.readBoolean();
        int length = input.readInt();
        if (length < 0 || length > MAX_VALUE_BYTES) {
            throw new IOException("Invalid browser action text length");
        }
        byte[] value = input.readNBytes(length);
        if (value.length != length) {
            throw new EOFException("Truncated browser action text");
        }
        // Bytes left after the text mean the layout does not match, so the packet is rejected
        // rather than partly read.
        if (input.available() != 0) {
            throw new IOException("Unexpected trailing browser action data");
        }
        try {
            return new BrowserAction(
                    displayId,
                    BrowserActionType.values()[typeId],
                    x,
                    y,
                    deltaX,
                    deltaY,
                    new String(value, StandardCharsets.UTF_8),
                    down
            );
        } catch (IllegalArgumentException exception) {
            // Record checks such as non-finite deltas or over-long text surface as IOException, so
            // decode has a single failure type.
            throw new IOException(exception.getMessage(), exception);
        }
    }
}
