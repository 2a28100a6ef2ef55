/*
 * Packs a HandshakeMessage as a VarInt protocol version and three strings, each a VarInt byte
 * length followed by UTF-8 bytes, with no fixed-width header. Strings are limited by character
 * count and by three bytes per character in encoded size. decode rejects empty or over-1024-byte
 * payloads and leftover bytes, and every failure in either direction is an
 * IllegalArgumentException.
 */
package online.velvotor.protocol;

import static online.velvotor.protocol.ProtocolConstants.MAX_CAPABILITIES_LENGTH;
import static online.velvotor.protocol.ProtocolConstants.MAX_VERSION_LENGTH;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class HandshakeWireCodec {
    private static final int MAX_PACKET_SIZE = 1024;

    private HandshakeWireCodec() {
    }

    public static byte[] encode(HandshakeMessage message) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeVarInt(output, message.protocolVersion());
        writeString(output, message.modVersion(), MAX_VERSION_LENGTH);
        writeString(output, message.minecraftVersion(), MAX_VERSION_LENGTH);
        writeString(output, message.capabilities(), MAX_CAPABILITIES_LENGTH);
        return output.toByteArray();
    }

    public static HandshakeMessage decode(byte[] payload) {
        // An empty payload cannot hold even the one-byte version VarInt, so it is refused before
        // parsing.
        if (payload.length == 0 || payload.length > MAX_PACKET_SIZE) {
            throw new IllegalArgumentException("Handshake packet size is invalid");
        }
        ByteArrayInputStream input = new ByteArrayInputStream(payload);
        HandshakeMessage message = new HandshakeMessage(
                readVarInt(input),
                readString(input, MAX_VERSION_LENGTH),
                readString(input, MAX_VERSION_LENGTH),
                readString(input, MAX_CAPABILITIES_LENGTH)
        );
        if (input.available() != 0) {
            throw new IllegalArgumentException("Handshake contains trailing bytes");
        }
        return message;
    }

    private static void writeString(ByteArrayOutputStream output, String value, int maxCharacters) {
        if (value.length() > maxCharacters) {
            throw new IllegalArgumentException("String exceeds " + maxCharacters + " characters");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // One UTF-16 unit needs at most three UTF-8 bytes, so this bound matches the byte count
        // that readString accepts.
        if (bytes.length > maxCharacters * 3) {
            throw new IllegalArgumentException("Encoded string is too long");
        }
        writeVarInt(output, bytes.length);
        output.writeBytes(bytes);
    }

    private static String readString(ByteArrayInputStream input, int maxCharacters) {
        int length = readVarInt(input);
        // Checking against available stops a large declared length from allocating past the actual
        // payload.
        if (length < 0 || length > maxCharacters * 3 || length > input.available()) {
            throw new IllegalArgumentException("Encoded string length is invalid");
        }
        byte[] bytes = new byte[length];
        if (input.read(bytes, 0, length) != length) {
            throw new IllegalArgumentException("Unexpected end of encoded string");
        }
        String value = new String(bytes, StandardCharsets.UTF_8);
        // The byte cap alone admits too many single-byte characters, so the decoded length is
        // checked as well.
        if (value.length() > maxCharacters) {
            throw new IllegalArgumentException("Decoded string exceeds character limit");
        }
        return value;
    }

    /**
     * Emits seven bits per byte, low group first, setting the high bit while more bytes follow;
     * for example 300 becomes 0xAC 0x02.
     */
    private static void writeVarInt(ByteArrayOutputStream output, int value) {
        int remaining = value;
        do {
            int current = remaining & 0x7f;
            // The unsigned shift makes negative values finish after five bytes instead of looping
            // forever.
            remaining >>>= 7;
            if (remaining != 0) {
                current |= 0x80;
            }
            output.write(current);
        } while (remaining != 0);
    }

    private static int readVarInt(ByteArrayInputStream input) {
        int value = 0;
        // Positions 0, 7, 14, 21 and 28 allow five bytes; a fifth byte with its continuation bit
        // set fails as too large.
        for (int position = 0; position < 32; position += 7) {
            int current = input.read();
            if (current == -1) {
                throw new IllegalArgumentException("Unexpected end of VarInt");
            }
            value |= (current & 0x7f) << position;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt is too large");
    }
}
