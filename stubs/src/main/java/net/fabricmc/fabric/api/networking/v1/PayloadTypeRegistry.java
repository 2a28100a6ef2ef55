// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each channel, one registry per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>();
    private final Map<class_2960, class_9139<? super B, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return C2S;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) {
            throw new IllegalArgumentException("Channel " + id.id() + " is already registered");
        }
    }

    /** Encodes a payload with the codec of its channel. */
    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload, B buffer) {
        class_2960 channel = payload.method_56479().id();
        class_9139<? super B, class_8710> codec = (class_9139<? super B, class_8710>) codecs.get(channel);
        if (codec == null) {
            throw new IllegalArgumentException("No codec registered for " + channel);
        }
        codec.encode(buffer, payload);
        return buffer.toByteArray();
    }

    /** Decodes the bytes of a channel, or returns null when this side knows no codec for it. */
    public class_8710 decode(class_2960 channel, B buffer) {
        class_9139<? super B, ? extends class_8710> codec = codecs.get(channel);
        return codec == null ? null : codec.decode(buffer);
    }

    /** Forgets every codec, so the stand-in game can load the mod afresh. */
    public static void clearAll() {
        S2C.codecs.clear();
        C2S.codecs.clear();
    }
}
