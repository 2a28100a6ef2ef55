/*
 * Carries one display sync message under the id velvotor:display and converts it to and from
 * bytes. Every message starts with the protocol version and an action ordinal. A CLEAR message
 * ends there, and any other action carries a full display definition. Decoding reads fields in
 * exactly the order encoding writes them, and it rejects a bad version, ordinal, length, distance
 * or code by throwing IllegalArgumentException. Strings use a 4-byte length prefix followed by
 * UTF-8 bytes, with a cap for each field.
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

import online.velvotor.protocol.DisplayDefinition;
import online.velvotor.protocol.DisplayFacing;
import online.velvotor.protocol.DisplaySyncMessage;
import online.velvotor.protocol.ProtocolConstants;

@Environment(EnvType.CLIENT)
public record DisplaySyncPayload(DisplaySyncMessage message) implements class_8710 {
    /**
     * These are byte caps, not character caps, because a non-ASCII character takes more than one
     * UTF-8 byte.
     */
    private static final int MAX_DIMENSION_BYTES = 128;
    private static final int MAX_CODE_BYTES = 16;

    public static final class_2960 IDENTIFIER = class_2960.method_60655("velvotor", "display");

    public static final class_8710.class_9154<DisplaySyncPayload> TYPE =
            new class_8710.class_9154<>(IDENTIFIER);

    public static final class_9139<class_9129, DisplaySyncPayload> STREAM_CODEC =
            new class_9139<>() {
                @Override
                public DisplaySyncPayload decode(class_9129 buffer) {
                    // A version mismatch rejects the whole packet before any other field is read.
                    if (buffer.readInt() != ProtocolConstants.PROTOCOL_VERSION) {
                        throw new IllegalArgumentException("Unsupported Velvotor protocol");
                    }

                    // Action and facing travel as enum ordinals in one unsigned byte, so both
                    // sides need the same enum order; reordering the constants changes what the
                    // bytes mean.
                    int actionId = buffer.readUnsignedByte();
                    if (actionId >= DisplaySyncMessage.Action.values().length) {
                        throw new IllegalArgumentException("Invalid Velvotor display action");
                    }

                    DisplaySyncMessage.Action action = DisplaySyncMessage.Action.values()[actionId];
                    // CLEAR carries no display data, which matches the early return in encode.
                    if (action == DisplaySyncMessage.Action.CLEAR) {
                        return new DisplaySyncPayload(DisplaySyncMessage.clear());
                    }

                    // The canonical text form of a UUID is 36 characters, hence the cap; a
                    // malformed string makes UUID.fromString throw.
                    UUID displayId = UUID.fromString(readString(buffer, 36));
                    String dimension = readString(buffer, MAX_DIMENSION_BYTES);
                    int minX = buffer.readInt();
                    int minY = buffer.readInt();
                    int minZ = buffer.readInt();
                    int maxX = buffer.readInt();
                    int maxY = buffer.readInt();
                    int maxZ = buffer.readInt();
                    int facingId = buffer.readUnsignedByte();
                    if (facingId >= DisplayFacing.values().length) {
                        throw new IllegalArgumentException("Invalid Velvotor display facing");
                    }

                    int interactionDistance = buffer.readInt();
                    // Accepts 2 to 128 inclusive.
                    if (interactionDistance < 2 || interactionDistance > 128) {
                        throw new IllegalArgumentException("Invalid Velvotor interaction distance");
                    }

                    String code = readString(buffer, MAX_CODE_BYTES);
                    // Requires three digits, a hyphen and three digits, such as 123-456, which is
                    // seven bytes and fits the 16-byte cap.
                    if (!code.matches("\\d{3}-\\d{3}")) {
                        throw new IllegalArgumentException("Invalid Velvotor connection code");
                    }

                    return new DisplaySyncPayload(
                            DisplaySyncMessage.upsert(new DisplayDefinition(
                                    displayId,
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
                            ))
                    );
                }

                @Override
                public void encode(class_9129 buffer, DisplaySyncPayload payload) {
                    // Writes in the same order decode reads, so a field added here must be added
                    // at the same position there.
                    buffer.method_53002(ProtocolConstants.PROTOCOL_VERSION);
                    buffer.method_52997(payload.message().action().ordinal());
                    if (payload.message().action() == DisplaySyncMessage.Action.CLEAR) {
                        return;
                    }

                    DisplayDefinition display = payload.message().display();
                    writeString(buffer, display.displayId().toString(), 36);
                    writeString(buffer, display.dimensionKey(), MAX_DIMENSION_BYTES);
                    buffer.method_53002(display.minX());
                    buffer.method_53002(display.minY());
                    buffer.method_53002(display.minZ());
                    buffer.method_53002(display.maxX());
                    buffer.method_53002(display.maxY());
                    buffer.method_53002(display.maxZ());
                    buffer.method_52997(display.facing().ordinal());
                    buffer.method_53002(display.interactionDistance());
                    writeString(buffer, display.connectionCode(), MAX_CODE_BYTES);
                }
            };

    /**
     * Reads a 4-byte length, then that many bytes as UTF-8. The length is checked against 0 and
     * the cap before the array is allocated, so a bad prefix cannot request a large allocation.
     */
    private static String readString(class_9129 buffer, int maximumBytes) {
        int length = buffer.readInt();
        if (length < 0 || length > maximumBytes) {
            throw new IllegalArgumentException("Invalid string length");
        }

        byte[] value = new byte[length];
        buffer.method_52979(value);
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Measures the UTF-8 byte length, not the character count, and throws before writing anything
     * when it exceeds the cap, so a partial field is never written.
     */
    private static void writeString(class_9129 buffer, String value, int maximumBytes) {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        if (encoded.length > maximumBytes) {
            throw new IllegalArgumentException("String exceeds maximum length");
        }

        buffer.method_53002(encoded.length);
        buffer.method_52983(encoded);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
