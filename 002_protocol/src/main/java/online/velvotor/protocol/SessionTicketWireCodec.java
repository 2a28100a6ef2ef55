/*
 * Converts a SessionTicket to and from bytes. The layout is a four-byte protocol version followed
 * by every record field in declaration order. Strings travel as a four-byte length followed by
 * UTF-8 bytes, and each string has its own byte cap. Enums travel as one-byte ordinals, and
 * numbers as big-endian ints and longs. Encoding enforces only the string caps. Decoding also
 * checks the version, enum ranges, codec pairing, generation sign, resolution, frame rate, buffer
 * length and trailing bytes, and throws IOException on any violation.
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

public final class SessionTicketWireCodec {
    /**
     * 36 bytes is the length of a UUID in canonical hyphenated text form, which is how the display
     * id is sent.
     */
    private static final int MAX_DISPLAY_ID_BYTES = 36;
    private static final int MAX_STREAM_URL_BYTES = 16 * 1024;
    private static final int MAX_FINGERPRINT_BYTES = 128;
    private static final int MAX_PAGE_URL_BYTES = 16 * 1024;
    private static final int MAX_WORLD_NAME_BYTES = 128;

    private SessionTicketWireCodec() {
    }

    /**
     * An over-long string makes writeString throw IOException. That surfaces here as
     * IllegalStateException, so the caller gets an unchecked failure rather than a truncated
     * ticket.
     */
    public static byte[] encode(SessionTicket ticket) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(PROTOCOL_VERSION);
            writeString(output, ticket.displayId().toString(), MAX_DISPLAY_ID_BYTES);
            writeString(output, ticket.streamUrl(), MAX_STREAM_URL_BYTES);
            writeString(output, ticket.certificateSha256(), MAX_FINGERPRINT_BYTES);
            output.writeLong(ticket.generation());
            // Codecs and facing are written as one-byte ordinals, so the order of the enum
            // constants is part of the wire format.
            output.writeByte(ticket.videoCodec().ordinal());
            output.writeByte(ticket.audioCodec().ordinal());
            writeString(output, ticket.pageUrl(), MAX_PAGE_URL_BYTES);
            output.writeBoolean(ticket.control());
            writeString(output, ticket.worldName(), MAX_WORLD_NAME_BYTES);
            output.writeInt(ticket.minX());
            output.writeInt(ticket.minY());
            output.writeInt(ticket.minZ());
            output.writeInt(ticket.maxX());
            output.writeInt(ticket.maxY());
            output.writeInt(ticket.maxZ());
            output.writeByte(ticket.facing().ordinal());
            output.writeInt(ticket.width());
            output.writeInt(ticket.height());
            output.writeInt(ticket.fps());
            output.writeInt(ticket.bufferSeconds());
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not encode session ticket", exception);
        }
    }

    public static SessionTicket decode(byte[] payload) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        int protocolVersion = input.readInt();
        if (protocolVersion != PROTOCOL_VERSION) {
            throw new IOException("Unsupported protocol version: " + protocolVersion);
        }

        final UUID displayId;
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text. It is rethrown as
            // IOException so every decode failure has one type.
            displayId = UUID.fromString(readString(input, MAX_DISPLAY_ID_BYTES));
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid display id", exception);
        }
        String streamUrl = readString(input, MAX_STREAM_URL_BYTES);
        String certificateSha256 = readString(input, MAX_FINGERPRINT_BYTES);
        long generation = input.readLong();
        if (generation < 0L) {
            throw new IOException("Invalid stream generation");
        }
        int videoCodecId = input.readUnsignedByte();
        int audioCodecId = input.readUnsignedByte();
        // Both ids are checked before indexing values(), so a bad byte gives an IOException
        // instead of ArrayIndexOutOfBoundsException.
        if (videoCodecId >= MediaCodec.values().length || audioCodecId >= MediaCodec.values().length) {
            throw new IOException("Invalid media codec");
        }
        MediaCodec videoCodec = MediaCodec.values()[videoCodecId];
        MediaCodec audioCodec = MediaCodec.values()[audioCodecId];
        // The video track must carry a video codec and the audio track an audio codec
        if (videoCodec != MediaCodec.JPEG && videoCodec != MediaCodec.H264
                || audioCodec != MediaCodec.PCM16 && audioCodec != MediaCodec.OPUS) {
            throw new IOException("Session codecs do not match their tracks");
        }
        String pageUrl = readString(input, MAX_PAGE_URL_BYTES);
        boolean control = input.readBoolean();
        String worldName = readString(input, MAX_WORLD_NAME_BYTES);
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

        DisplayFacing facing = DisplayFacing.values()[facingId];
        int width = input.readInt();
        int height = input.readInt();
        int fps = input.readInt();
        int bufferSeconds = input.readInt();
        // All bounds are inclusive: width 320 to 3840, height 180 to 2160, and 1 to 60 fps. A 1920
        // by 1080 stream at 30 fps passes; a width of 4096 or a rate of 0 fps fails.
        if (width < 320 || width > 3840 || height < 180 || height > 2160 || fps < 1 || fps > 60) {
            throw new IOException("Invalid stream dimensions or frame rate");
        }
        // 0 through 30 seconds are accepted; -1 or 31 fails.
        if (bufferSeconds < 0 || bufferSeconds > 30) {
            throw new IOException("Invalid buffer duration");
        }
        // Every byte the encoder wrote must be consumed. Extra bytes mean the layouts differ, and
        // the whole ticket is rejected.
        if (input.available() != 0) {
            throw new IOException("Unexpected trailing session data");
        }

        return new SessionTicket(displayId, streamUrl, certificateSha256, generation,
                videoCodec, audioCodec, pageUrl, control, worldName,
                minX, minY, minZ, maxX, maxY, maxZ, facing, width, height,
                fps, bufferSeconds);
    }

    /**
     * The cap counts UTF-8 bytes, not characters. A 100-character world name made of letters like
     * é takes 200 bytes and exceeds the 128-byte limit.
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
        // The length is checked before reading, so a corrupt or negative prefix cannot make decode
        // allocate or read more than the field's cap.
        int length = input.readInt();
        if (length < 0 || length > maximumBytes) {
            throw new IOException("Invalid string length");
        }
        byte[] value = input.readNBytes(length);
        // readNBytes returns fewer bytes at the end of the stream instead of throwing, so a short
        // read is turned into EOFException here.
        if (value.length != length) {
            throw new EOFException("Truncated string");
        }
        return new String(value, StandardCharsets.UTF_8);
    }
}
