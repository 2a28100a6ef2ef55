/*
 * Frames a MediaPacket as a fixed marker int, the protocol version, display id, generation, track
 * and codec bytes, sequence, presentation time and keyframe flag, then an int length and the raw
 * payload. decode checks the marker, version, enum bytes, payload length and leftover bytes before
 * building the record. The record's own checks for negative counters and codec-track pairing come
 * out of decode as IOException. Encode failures become IllegalStateException.
 */
package online.velvotor.protocol;

import static online.velvotor.protocol.ProtocolConstants.MAX_MEDIA_PACKET_BYTES;
import static online.velvotor.protocol.ProtocolConstants.PROTOCOL_VERSION;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.UUID;

public final class MediaPacketWireCodec {
    /**
     * Leading marker that decode compares before the version, so payloads in another format fail
     * at the first int.
     */
    private static final int MAGIC = 0x4d42524d;

    private MediaPacketWireCodec() {
    }

    public static byte[] encode(MediaPacket packet) {
        try {
            // The fixed fields take 55 bytes, so the payload length plus 64 sizes the buffer with
            // room to spare.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(packet.payload().length + 64);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(PROTOCOL_VERSION);
            out.writeLong(packet.displayId().getMostSignificantBits());
            out.writeLong(packet.displayId().getLeastSignificantBits());
            out.writeLong(packet.generation());
            out.writeByte(packet.track().ordinal());
            out.writeByte(packet.codec().ordinal());
            out.writeLong(packet.sequence());
            out.writeLong(packet.presentationTimeMicros());
            out.writeBoolean(packet.keyframe());
            byte[] payload = packet.payload();
            out.writeInt(payload.length);
            out.write(payload);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not encode media packet", exception);
        }
    }

    public static MediaPacket decode(byte[] encoded) throws IOException {
        // Allows the payload cap plus slack for the 55-byte header.
        if (encoded.length > MAX_MEDIA_PACKET_BYTES + 128) {
            throw new IOException("Media packet is too large");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded));
        if (in.readInt() != MAGIC) {
            throw new IOException("Invalid media packet magic");
        }
        if (in.readInt() != PROTOCOL_VERSION) {
            throw new IOException("Unsupported protocol version");
        }
        UUID displayId = new UUID(in.readLong(), in.readLong());
        long generation = in.readLong();
        int trackId = in.readUnsignedByte();
        int codecId = in.readUnsignedByte();
        // Both bytes are unsigned, so only upper bounds are checked; a codec that does not fit the
        // track is left to MediaPacket to reject.
        if (trackId >= MediaTrack.values().length || codecId >= MediaCodec.values().length) {
            throw new IOException("Invalid media packet type");
        }
        long sequence = in.readLong();
        long presentationTime = in.readLong();
        boolean keyframe = in.readBoolean();
        int length = in.readInt();
        if (length < 0 || length > MAX_MEDIA_PACKET_BYTES) {
            throw new IOException("Invalid media payload length");
        }
        // readNBytes stops short at end of input without throwing, hence the length comparison.
        byte[] payload = in.readNBytes(length);
        if (payload.length != length) {
            throw new EOFException("Truncated media payload");
        }
        // Leftover bytes mean the framing is wrong, so the whole packet is refused.
        if (in.available() != 0) {
            throw new IOException("Unexpected trailing media data");
        }
        try {
            return new MediaPacket(
                    displayId,
                    generation,
                    MediaTrack.values()[trackId],
                    MediaCodec.values()[codecId],
                    sequence,
                    presentationTime,
                    keyframe,
                    payload
            );
        } catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
    }
}
