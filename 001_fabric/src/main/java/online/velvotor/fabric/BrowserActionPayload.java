/*
 * Wraps one BrowserAction as a client-side network payload whose body is exactly the bytes
 * produced by BrowserActionWireCodec, with no length prefix or framing of its own. Decoding takes
 * every remaining readable byte as the action, and encoding writes the codec's output unchanged.
 * Errors from the shared codec surface as IllegalArgumentException.
 */
package online.velvotor.fabric;

import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import online.velvotor.protocol.BrowserAction;
import online.velvotor.protocol.BrowserActionWireCodec;

/**
 * Carries a browser action. The payload has its own identifier and uses the
 * shared protocol codec for its contents.
 */
@Environment(EnvType.CLIENT)
public record BrowserActionPayload(BrowserAction action) implements class_8710 {
    public static final class_2960 IDENTIFIER = class_2960.method_60655("velvotor", "browser_action");
    public static final class_8710.class_9154<BrowserActionPayload> TYPE = new class_8710.class_9154<>(IDENTIFIER);
    public static final class_9139<class_9129, BrowserActionPayload> STREAM_CODEC =
            new class_9139<>() {
                @Override public BrowserActionPayload decode(class_9129 buffer) {
                    int size = buffer.readableBytes();
                    // The size is bounded before the array is allocated, so an oversized buffer is
                    // rejected without being copied.
                    if (size < 0 || size > BrowserActionWireCodec.MAX_PACKET_BYTES) {
                        throw new IllegalArgumentException("Invalid Velvotor browser action size");
                    }
                    byte[] bytes = new byte[size];
                    buffer.method_52979(bytes);
                    try {
                        return new BrowserActionPayload(BrowserActionWireCodec.decode(bytes));
                    } catch (IOException exception) {
                        throw new IllegalArgumentException("Invalid Velvotor browser action", exception);
                    }
                }

                @Override public void encode(class_9129 buffer, BrowserActionPayload payload) {
                    // A single last field can use exactly the remaining bytes as its length.
                    buffer.method_52983(BrowserActionWireCodec.encode(payload.action()));
                }
            };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
