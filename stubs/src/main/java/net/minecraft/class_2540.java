// Stand-in for Minecraft's PacketByteBuf (class_2540): a growable big-endian byte buffer with the
// read and write calls Velvotor's payload codecs use (VarInts and VarInt-prefixed UTF-8 strings).
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class class_2540 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /**
     * Copies the bytes into its own array; the game's buffer wraps a Netty ByteBuf passed in.
     */
    public class_2540(byte[] contents) {
        data = contents.clone();
        writerIndex = data.length;
    }

    /** The bytes not read yet. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public int readUnsignedByte() {
        return read(1).get() & 0xff;
    }

    public boolean readBoolean() {
        return read(1).get() != 0;
    }

    public int readInt() {
        return read(4).getInt();
    }

    public long readLong() {
        return read(8).getLong();
    }

    public class_2540 method_52979(byte[] target) {
        read(target.length).get(target);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int current = readUnsignedByte();
            value |= (current & 0x7f) << shift;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public String method_10800(int maxLength) {
        int length = method_10816();
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalArgumentException("String of " + length + " bytes is longer than allowed");
        }
        byte[] bytes = new byte[length];
        method_52979(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String of " + value.length() + " characters is longer than " + maxLength);
        }
        return value;
    }

    public class_2540 method_52964(boolean value) {
        write(1).put((byte) (value ? 1 : 0));
        return this;
    }

    public class_2540 method_52997(int value) {
        write(1).put((byte) value);
        return this;
    }

    public class_2540 method_53002(int value) {
        write(4).putInt(value);
        return this;
    }

    public class_2540 method_52974(long value) {
        write(8).putLong(value);
        return this;
    }

    public class_2540 method_52983(byte[] bytes) {
        write(bytes.length).put(bytes);
        return this;
    }

    public class_2540 method_10804(int value) {
        int remaining = value;
        while ((remaining & ~0x7f) != 0) {
            method_52997(remaining & 0x7f | 0x80);
            remaining >>>= 7;
        }
        return method_52997(remaining);
    }

    public class_2540 method_10788(String value, int maxLength) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (value.length() > maxLength || bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String is longer than " + maxLength + " characters");
        }
        method_10804(bytes.length);
        return method_52983(bytes);
    }

    private ByteBuffer read(int length) {
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("Needs " + length + " bytes, " + readableBytes() + " left");
        }
        ByteBuffer view = ByteBuffer.wrap(data, readerIndex, length);
        readerIndex += length;
        return view;
    }

    private ByteBuffer write(int length) {
        if (writerIndex + length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + length));
        }
        ByteBuffer view = ByteBuffer.wrap(data, writerIndex, length);
        writerIndex += length;
        return view;
    }
}
