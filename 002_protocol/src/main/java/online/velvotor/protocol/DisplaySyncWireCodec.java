/*
 * Serializes a DisplaySyncMessage as the protocol version int and an action byte. For UPSERT only,
 * the display fields follow: the id as its 36-character text form, the dimension key, six bound
 * ints, the facing byte, the interaction distance and the connection code, each string written as
 * an int length plus UTF-8 bytes. decode reads in the same order and adds checks the record lacks:
 * facing range, a distance from 2 to 128, a code of three digits, a dash and three digits, and no
 * trailing bytes. Encode failures become IllegalStateException; decode failures are IOException.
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

public final class DisplaySyncWireCodec {
    private static final int MAX_DIMENSION_BYTES = 128;
    /**
     * Byte cap on the connection code; the ddd-ddd form that decode accepts is seven bytes.
     */
    private static final int MAX_CODE_BYTES = 16;

    private DisplaySyncWireCodec() {
    }

    public static byte[] encode(DisplaySyncMessage message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(PROTOCOL_VERSION);
            output.writeByte(message.action().ordinal());

            // CLEAR stops after the action byte, so its encoding is five bytes.
            if (message.action() == DisplaySyncMessage.Action.UPSERT) {
                DisplayDefinition display = message.display();
                // The id goes as text, so its limit is the 36 characters of a standard UUID
                // string.
                writeString(output, display.displayId().toString(), 36);
                writeString(output, display.dimensionKey(), MAX_DIMENSION_BYTES);
                output.writeInt(display.minX());
                output.writeInt(display.minY());
                output.writeInt(display.minZ());
                output.writeInt(display.maxX());
                output.writeInt(display.maxY());
                output.writeInt(display.maxZ());
                output.writeByte(display.facing().ordinal());
                output.writeInt(display.interactionDistance());
                writeString(output, display.connectionCode(), MAX_CODE_BYTES);
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not encode display sync", exception);
        }
    }

    public static DisplaySyncMessage decode(byte[] payload) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        if (input.readInt() != PROTOCOL_VERSION) {
            throw new IOException("Unsupported protocol version");
        }
        int actionId = input.readUnsignedByte();
        if (actionId >= DisplaySyncMessage.Action.values().length) {
            throw new IOException("Invalid display sync action");
        }
        DisplaySyncMessage.Action action = DisplaySyncMessage.Action.values()[actionId];
        DisplaySyncMessage result;
        if (action == DisplaySyncMessage.Action.CLEAR) {
            result = DisplaySyncMessage.clear();
        } else {
            final UUID id;
            try {
                // UUID.fromString rejects malformed text with IllegalArgumentException, which is
                // converted here to the decoder's IOException.
                id = UUID.fromString(readString(input, 36));
            } catch (IllegalArgumentException exception) {
                throw new IOException("Invalid display id", exception);
            }
            String dimension = readString(input, MAX_DIMENSION_BYTES);
            int minX = input.readInt();
            int minY = input.readInt();
            int minZ = input.readInt();
            int maxX = input.readInt();
            int maxY = input.readInt();
            int maxZ = input.readInt();
            int facingId = input.readUnsignedByte();
            if (facingId >= DisplayFacing.values().length) {
                throw new IOException("Invalid display facing");
            }
            int interactionDistance = input.readInt();
            // Accepts 2 through 128 inclusive; 1 or 129 is rejected.
            if (interactionDistance < 2 || interactionDistance > 128) {
                throw new IOException("Invalid interaction distance");
            }
            String code = readString(input, MAX_CODE_BYTES);
            // matches needs the whole string to fit the pattern, so 123-456 passes while 1234-567
            // and 123456 fail.
            if (!code.matches("\\d{3}-\\d{3}")) {
                throw new IOException("Invalid connection code");
            }
            result = DisplaySyncMessage.upsert(new DisplayDefinition(
                    id,
                    dimension,
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ,
                    DisplayFacing.values()[facingId],
                    interactionDistance,
                    code
            ));
        }
        // Applied to both actions, so a CLEAR followed by extra bytes fails too.
        if (input.available() != 0) {
            throw new IOException("Unexpected trailing display data");
        }
        return result;
    }

    /**
     * Writes an int byte count and then the UTF-8 bytes; the limit is in encoded bytes, so a
     * multi-byte character uses more than one unit of it.
     */
    private static void writeString(DataOutputStream output, String value, int maximumBytes) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        if (encoded.length > maximumBytes) {
            throw new IOException("String exceeds maximum length");
        }
        output.writeInt(encoded.length);
        output.write(encoded);
    }

    private static String readString(DataInputStream input, int maximumBytes) throws IOException {
        // Negative or over-limit lengths are rejected first, so a corrupt prefix never asks
        // readNBytes for more than the cap.
        int length = input.readInt();
        if (length < 0 || length > maximumBytes) {
            throw new IOException("Invalid string length");
        }
        byte[] value = input.readNBytes(length);
        // readNBytes returns fewer bytes at end of input instead of throwing, so the short read is
        // checked here.
        if (value.length != length) {
            throw new EOFException("Truncated string");
        }
        return new String(value, StandardCharsets.UTF_8);
    }
}
