/*
 * Carries the data for one browser media stream and the block area of the display it plays on, and
 * defines the binary layout used to read and write it. The layout starts with the protocol version
 * and then the fields in record order. Strings are an int byte count followed by UTF-8 bytes, each
 * under its own limit. Enums are one unsigned byte ordinal, generation is a long, control is a
 * boolean, and coordinates and settings are ints. Decoding stops at the first invalid value with
 * IllegalArgumentException, so encoding must keep exactly the same order.
 */
package online.velvotor.fabric;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import online.velvotor.protocol.DisplayFacing;
import online.velvotor.protocol.MediaCodec;
import online.velvotor.protocol.ProtocolConstants;

/** Session data describing a browser media stream and the display it is shown on. */
@Environment(EnvType.CLIENT)
public record BrowserSessionPayload(
        UUID displayId, String streamUrl, String certificateSha256, long generation,
        MediaCodec videoCodec, MediaCodec audioCodec, String pageUrl, boolean control,
        String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
        DisplayFacing facing, int width, int height, int fps, int bufferSeconds) implements class_8710 {
    /**
     * Exactly the length of UUID.toString output: 36 ASCII characters.
     */
    private static final int MAX_DISPLAY_ID_BYTES = 36;
    /**
     * These limits count bytes, not characters, so a non-ASCII character uses two to four of them.
     */
    private static final int MAX_STREAM_URL_BYTES = 16_384;
    private static final int MAX_FINGERPRINT_BYTES = 128;
    private static final int MAX_PAGE_URL_BYTES = 16_384;
    private static final int MAX_WORLD_NAME_BYTES = 128;
    public static final class_2960 IDENTIFIER = class_2960.method_60655("velvotor", "session");
    public static final class_8710.class_9154<BrowserSessionPayload> TYPE = new class_8710.class_9154<>(IDENTIFIER);
    public static final class_9139<class_9129, BrowserSessionPayload> STREAM_CODEC =
            new class_9139<>() {
                @Override public BrowserSessionPayload decode(class_9129 buffer) {
                    int protocol = buffer.readInt();
                    // The version is checked first, so an incompatible sender fails before any
                    // other field is interpreted.
                    if (protocol != ProtocolConstants.PROTOCOL_VERSION) {
                        throw new IllegalArgumentException("Unsupported Velvotor protocol: " + protocol);
                    }
                    // UUID.fromString throws IllegalArgumentException for text that is not a UUID,
                    // which matches the other decode failures.
                    UUID displayId = UUID.fromString(readString(buffer, MAX_DISPLAY_ID_BYTES));
                    String url = readString(buffer, MAX_STREAM_URL_BYTES);
                    String fingerprint = readString(buffer, MAX_FINGERPRINT_BYTES);
                    long generation = buffer.readLong();
                    // Codec ordinals arrive as unsigned bytes from 0 to 255 and are checked
                    // against the enum size before indexing values(); a negative generation fails
                    // in the same check.
                    int videoIndex = buffer.readUnsignedByte();
                    int audioIndex = buffer.readUnsignedByte();
                    if (generation < 0L || videoIndex >= MediaCodec.values().length
                            || audioIndex >= MediaCodec.values().length) {
                        throw new IllegalArgumentException("Invalid Velvotor stream metadata");
                    }
                    MediaCodec videoCodec = MediaCodec.values()[videoIndex];
                    MediaCodec audioCodec = MediaCodec.values()[audioIndex];
                    String pageUrl = readString(buffer, MAX_PAGE_URL_BYTES);
                    boolean control = buffer.readBoolean();
                    String worldName = readString(buffer, MAX_WORLD_NAME_BYTES);
                    int minX = buffer.readInt();
                    int minY = buffer.readInt();
                    int minZ = buffer.readInt();
                    int maxX = buffer.readInt();
                    int maxY = buffer.readInt();
                    int maxZ = buffer.readInt();
                    int facingOrdinal = buffer.readUnsignedByte();
                    if (facingOrdinal >= DisplayFacing.values().length) {
                        throw new IllegalArgumentException("Invalid Velvotor display facing");
                    }
                    DisplayFacing facing = DisplayFacing.values()[facingOrdinal];
                    int width = buffer.readInt();
                    int height = buffer.readInt();
                    int fps = buffer.readInt();
                    int bufferSeconds = buffer.readInt();
                    // Accepted stream settings are 320 to 3840 by 180 to 2160 pixels at 1 to 60
                    // fps. So 1920x1080 at 30 fps passes, while a width of 4096 fails.
                    if (width < 320 || width > 3840 || height < 180 || height > 2160
                            || fps < 1 || fps > 60) {
                        throw new IllegalArgumentException("Invalid Velvotor stream settings");
                    }
                    // bufferSeconds may range from 0 up to 30.
                    if (bufferSeconds < 0 || bufferSeconds > 30) {
                        throw new IllegalArgumentException("Invalid Velvotor buffer duration");
                    }
                    return new BrowserSessionPayload(displayId, url, fingerprint, generation, videoCodec,
                            audioCodec, pageUrl, control, worldName, minX, minY, minZ, maxX, maxY, maxZ, facing,
                            width, height, fps, bufferSeconds);
                }

                // Only the string byte limits are enforced here; the numeric ranges are checked on
                // decode.
                @Override public void encode(class_9129 buffer, BrowserSessionPayload payload) {
                    buffer.method_53002(ProtocolConstants.PROTOCOL_VERSION);
                    writeString(buffer, payload.displayId().toString(), MAX_DISPLAY_ID_BYTES);
                    writeString(buffer, payload.streamUrl(), MAX_STREAM_URL_BYTES);
                    writeString(buffer, payload.certificateSha256(), MAX_FINGERPRINT_BYTES);
                    buffer.method_52974(payload.generation());
                    // Ordinals are written as single bytes, matching the unsigned-byte reads in
                    // decode.
                    buffer.method_52997(payload.videoCodec().ordinal());
                    buffer.method_52997(payload.audioCodec().ordinal());
                    writeString(buffer, payload.pageUrl(), MAX_PAGE_URL_BYTES);
                    buffer.method_52964(payload.control());
                    writeString(buffer, payload.worldName(), MAX_WORLD_NAME_BYTES);
                    buffer.method_53002(payload.minX());
                    buffer.method_53002(payload.minY());
                    buffer.method_53002(payload.minZ());
                    buffer.method_53002(payload.maxX());
                    buffer.method_53002(payload.maxY());
                    buffer.method_53002(payload.maxZ());
                    buffer.method_52997(payload.facing().ordinal());
                    buffer.method_53002(payload.width());
                    buffer.method_53002(payload.height());
                    buffer.method_53002(payload.fps());
                    buffer.method_53002(payload.bufferSeconds());
                }
            };

    /**
     * The length prefix is validated before allocation, so a negative or oversized count fails
     * without further reading. The bytes are then decoded as UTF-8, and invalid sequences become
     * replacement characters.
     */
    private static String readString(class_9129 buffer, int maximumBytes) {
        int length = buffer.readInt();
        if (length < 0 || length > maximumBytes) {
            throw new IllegalArgumentException("Invalid string length");
        }
        byte[] bytes = new byte[length];
        buffer.method_52979(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Writes an int length prefix followed by the UTF-8 bytes, rejecting values over the limit. */
    private static void writeString(class_9129 buffer, String value, int maximumBytes) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // A 129-byte world name throws here, after the earlier fields have already been written to
        // the buffer.
        if (bytes.length > maximumBytes) {
            throw new IllegalArgumentException("String exceeds maximum length");
        }
        buffer.method_53002(bytes.length);
        buffer.method_52983(bytes);
    }

    /**
     * Returns the TYPE built from IDENTIFIER.
     */
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
