/*
 * Serializes two kinds of playback message to and from byte arrays: control commands and
 * buffer-status reports. Each message starts with the protocol version as a four-byte int and a
 * one-byte type tag. The write method adds this header and input checks it. The message's fields
 * follow in a fixed order. The decoders read the fields in the same order the encoders write them,
 * then reject leftover bytes. So a control message is always 42 bytes long and a buffer message is
 * always 38.
 */
package online.velvotor.protocol;

import static online.velvotor.protocol.ProtocolConstants.PROTOCOL_VERSION;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class PlaybackWireCodec {
    /**
     * Type tags stop a control payload from being decoded as a buffer report, and the other way
     * round. input compares this byte with the tag the caller expects.
     */
    private static final int CONTROL = 1;
    private static final int BUFFER = 2;

    private PlaybackWireCodec() {
    }

    public static byte[] encode(PlaybackControl value) {
        return write(CONTROL, stream -> {
            writeUuid(stream, value.displayId());
            stream.writeLong(value.generation());
            // The action is sent as its enum ordinal in one byte, so the order of the
            // PlaybackAction constants is part of the wire format.
            stream.writeByte(value.action().ordinal());
            stream.writeLong(value.serverEpochMillis());
            stream.writeInt(value.targetBufferMillis());
        });
    }

    public static PlaybackControl decodeControl(byte[] bytes) throws IOException {
        DataInputStream in = input(bytes, CONTROL);
        UUID id = readUuid(in);
        long generation = in.readLong();
        int action = in.readUnsignedByte();
        // The ordinal is checked before indexing values(), so an out-of-range byte gives an
        // IOException instead of an array index error.
        if (action >= PlaybackAction.values().length) {
            throw new IOException("Invalid playback action");
        }
        PlaybackControl value;
        try {
            value = new PlaybackControl(
                    id,
                    generation,
                    PlaybackAction.values()[action],
                    in.readLong(),
                    in.readInt()
            );
        } catch (IllegalArgumentException exception) {
            // If the constructor rejects a field value, that is reported as an IOException, so
            // callers handle every kind of bad input through one exception type.
            throw new IOException(exception.getMessage(), exception);
        }
        requireEnd(in);
        return value;
    }

    public static byte[] encode(BufferStatus value) {
        return write(BUFFER, stream -> {
            writeUuid(stream, value.displayId());
            stream.writeLong(value.generation());
            stream.writeLong(value.bufferedUntilMicros());
            stream.writeBoolean(value.ready());
        });
    }

    public static BufferStatus decodeBuffer(byte[] bytes) throws IOException {
        DataInputStream in = input(bytes, BUFFER);
        BufferStatus value;
        try {
            value = new BufferStatus(
                    readUuid(in),
                    in.readLong(),
                    in.readLong(),
                    in.readBoolean()
            );
        } catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
        requireEnd(in);
        return value;
    }

    /**
     * Writer is used instead of a java.util.function type so that the field-writing lambdas can
     * throw IOException. Writing into a ByteArrayOutputStream does not fail with I/O errors, so
     * any IOException is rethrown unchecked.
     */
    private static byte[] write(int type, Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(PROTOCOL_VERSION);
            out.writeByte(type);
            writer.write(out);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static DataInputStream input(byte[] bytes, int expectedType) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readInt() != PROTOCOL_VERSION) {
            throw new IOException("Unsupported protocol version");
        }
        if (in.readUnsignedByte() != expectedType) {
            throw new IOException("Unexpected playback message type");
        }
        return in;
    }

    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void requireEnd(DataInputStream in) throws IOException {
        // On a byte-array stream, available() is exactly the number of unread bytes, so any byte
        // after the last field fails the decode.
        if (in.available() != 0) {
            throw new IOException("Unexpected trailing playback data");
        }
    }

    @FunctionalInterface
    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }
}
