/*
 * Defines a record that carries one Velvotor message of kind display sync, session or close as a
 * byte array, plus a codec that writes it as a kind byte, a length and then the raw bytes.
 */
package online.velvotor.fabric;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record LocalSyncPayload(Kind kind, byte[] data) implements class_8710 {
    public enum Kind { DISPLAY, SESSION, CLOSE }

    /**
     * Upper bound of 32768 bytes, checked on both encode and decode so neither side handles a
     * larger body.
     */
    private static final int MAX_BYTES = 32 * 1024;
    public static final class_2960 IDENTIFIER = class_2960.method_60655("velvotor", "local_sync");
    public static final class_8710.class_9154<LocalSyncPayload> TYPE = new class_8710.class_9154<>(IDENTIFIER);
    public static final class_9139<class_9129, LocalSyncPayload> STREAM_CODEC =
            new class_9139<>() {
                @Override
                public LocalSyncPayload decode(class_9129 buffer) {
                    int kind = buffer.readUnsignedByte();
                    int length = buffer.method_10816();
                    // The kind is read unsigned, so only 0 to 2 pass: kind 3, or a length of
                    // 40000, is rejected before any array is allocated.
                    if (kind >= Kind.values().length || length < 0 || length > MAX_BYTES) {
                        throw new IllegalArgumentException("Invalid local Velvotor payload");
                    }
                    byte[] data = new byte[length];
                    buffer.method_52979(data);
                    return new LocalSyncPayload(Kind.values()[kind], data);
                }

                @Override
                public void encode(class_9129 buffer, LocalSyncPayload payload) {
                    // Writes kind, length and bytes in the same order decode reads them back.
                    if (payload.data.length > MAX_BYTES) throw new IllegalArgumentException("Local Velvotor payload is too large");
                    buffer.method_52997(payload.kind.ordinal());
                    buffer.method_10804(payload.data.length);
                    buffer.method_52983(payload.data);
                }
            };

    public LocalSyncPayload {
        // Copies the array here and again in data(), so no caller shares the bytes stored in the
        // record.
        data = data.clone();
    }

    @Override public byte[] data() { return data.clone(); }
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
