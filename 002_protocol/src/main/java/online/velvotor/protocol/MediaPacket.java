/*
 * Immutable media chunk for one display, tagged with generation, track, codec, sequence and
 * presentation time. The constructor copies the payload and rejects negative counters, payloads
 * over MAX_MEDIA_PACKET_BYTES and codec-track mismatches. Since the array is copied in and out,
 * equals and hashCode compare payload contents.
 */
package online.velvotor.protocol;

import static online.velvotor.protocol.ProtocolConstants.MAX_MEDIA_PACKET_BYTES;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public record MediaPacket(
        UUID displayId,
        long generation,
        MediaTrack track,
        MediaCodec codec,
        long sequence,
        long presentationTimeMicros,
        boolean keyframe,
        byte[] payload
) {
    public MediaPacket {
        Objects.requireNonNull(displayId, "displayId");
        Objects.requireNonNull(track, "track");
        Objects.requireNonNull(codec, "codec");
        payload = Objects.requireNonNull(payload, "payload").clone();
        if (generation < 0 || sequence < 0 || presentationTimeMicros < 0) {
            throw new IllegalArgumentException("Media counters must not be negative");
        }
        if (payload.length > MAX_MEDIA_PACKET_BYTES) {
            throw new IllegalArgumentException("Media payload is too large");
        }
        // Video must use JPEG or H264 and audio must use one of the others, so AUDIO with H264 or
        // VIDEO with OPUS fails.
        if ((track == MediaTrack.VIDEO) != (codec == MediaCodec.JPEG || codec == MediaCodec.H264)) {
            throw new IllegalArgumentException("Codec does not match media track");
        }
    }

    @Override
    public byte[] payload() {
        // Returning a copy keeps callers from altering the stored bytes.
        return payload.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaPacket packet && displayId.equals(packet.displayId)
                && generation == packet.generation
                && track == packet.track
                && codec == packet.codec
                && sequence == packet.sequence
                && presentationTimeMicros == packet.presentationTimeMicros
                && keyframe == packet.keyframe
                && Arrays.equals(payload, packet.payload);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(displayId, generation, track, codec, sequence, presentationTimeMicros, keyframe);
        // Array contents are mixed in separately because Objects.hash would use only the array's
        // identity.
        return 31 * result + Arrays.hashCode(payload);
    }
}
