/*
 * Round-trip and rejection tests for the protocol's wire codecs. Each test encodes a valid message
 * and checks that decoding gives an equal value, then hands decode altered copies of the bytes and
 * expects a failure. The helpers at the end copy an array before changing a byte or an int,
 * trimming it, or adding or inserting a byte, so one valid array serves many cases. Decode
 * failures are IOException for most codecs, checked through rejects; the handshake and
 * control-mode codecs and the BrowserAction and MediaPacket constructors throw
 * IllegalArgumentException instead.
 */
package online.velvotor.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ProtocolCodecTest {
    /**
     * Fixed so every round trip compares against the same id; it is also the whole payload of the
     * session-close codec.
     */
    private static final UUID ID = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
    /**
     * Shared valid display for the display-sync round trip and for the corrupted copies built from
     * its encoding.
     */
    private static final DisplayDefinition DISPLAY = new DisplayDefinition(ID, "minecraft:overworld",
            10, 64, -5, 13, 66, -5, DisplayFacing.NORTH, 64, "123-456");

    @Test
    void handshakeRoundTripAndCompatibility() {
        HandshakeMessage message = new HandshakeMessage(10, "1.0.0", "1.21.11", "handshake-v1,jpeg-v1");
        assertEquals(message, HandshakeWireCodec.decode(HandshakeWireCodec.encode(message)));
        assertTrue(message.isCompatible());
        // Changing only the first number to 9, or only the game version to 1.21.10, makes an
        // otherwise similar message incompatible.
        assertFalse(new HandshakeMessage(9, "1.0.0", "1.21.11", "").isCompatible());
        assertFalse(new HandshakeMessage(10, "1.0.0", "1.21.10", "").isCompatible());
    }

    @Test
    void handshakeRejectsBadInput() {
        byte[] valid = HandshakeWireCodec.encode(new HandshakeMessage(10, "1.0.0", "1.21.11", "x"));
        // Empty input, 1025 zero bytes, a valid encoding with one extra trailing byte and one with
        // its last byte cut off must each fail.
        assertThrows(IllegalArgumentException.class, () -> HandshakeWireCodec.decode(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> HandshakeWireCodec.decode(new byte[1025]));
        assertThrows(IllegalArgumentException.class, () -> HandshakeWireCodec.decode(append(valid, 0)));
        assertThrows(IllegalArgumentException.class, () -> HandshakeWireCodec.decode(Arrays.copyOf(valid, valid.length - 1)));
        assertThrows(IllegalArgumentException.class, () -> HandshakeWireCodec.decode(new byte[] {(byte) 0x80}));
        // Encode checks length too: 33 characters in the second field throw, so the decode-side
        // check below has to be reached by editing a 32-character encoding.
        assertThrows(IllegalArgumentException.class, () -> HandshakeWireCodec.encode(
                new HandshakeMessage(10, "x".repeat(33), "1.21.11", "")));
        // 33 characters on the wire where 32 are allowed
        byte[] tooLong = HandshakeWireCodec.encode(new HandshakeMessage(10, "x".repeat(32), "1.21.11", ""));
        // The 'x' inserted at index 2 supplies the 33rd character, so the bytes really hold 33
        // characters rather than ending one short.
        tooLong[1] = 33;
        assertThrows(IllegalArgumentException.class, () -> HandshakeWireCodec.decode(
                insert(tooLong, 2, (byte) 'x')));
    }

    @Test
    void displaySyncRoundTrip() throws IOException {
        // The clear message must survive a round trip as well as an upsert carrying DISPLAY.
        assertEquals(DisplaySyncMessage.clear(), DisplaySyncWireCodec.decode(DisplaySyncWireCodec.encode(DisplaySyncMessage.clear())));
        DisplaySyncMessage upsert = DisplaySyncMessage.upsert(DISPLAY);
        assertEquals(upsert, DisplaySyncWireCodec.decode(DisplaySyncWireCodec.encode(upsert)));
    }

    @Test
    void displaySyncRejectsBadInput() {
        byte[] valid = DisplaySyncWireCodec.encode(DisplaySyncMessage.upsert(DISPLAY));
        // facing counts 16 bytes back from the end (4 + 7 + 4 + 1); the cases below write a byte
        // at that offset and ints just after it.
        int facing = valid.length - 4 - 7 - 4 - 1;
        // Each case changes one thing in its own copy of valid: the first int, the byte at index
        // 4, the facing byte, the int after it (1 and 129 both fail), a byte four from the end, or
        // the length.
        rejects(() -> DisplaySyncWireCodec.decode(putInt(valid, 0, 9)));
        rejects(() -> DisplaySyncWireCodec.decode(put(valid, 4, 2)));
        rejects(() -> DisplaySyncWireCodec.decode(put(valid, facing, 4)));
        rejects(() -> DisplaySyncWireCodec.decode(putInt(valid, facing + 1, 1)));
        rejects(() -> DisplaySyncWireCodec.decode(putInt(valid, facing + 1, 129)));
        rejects(() -> DisplaySyncWireCodec.decode(put(valid, valid.length - 4, 'x')));
        rejects(() -> DisplaySyncWireCodec.decode(append(valid, 0)));
        rejects(() -> DisplaySyncWireCodec.decode(Arrays.copyOf(valid, valid.length - 2)));
        // Over-long values fail at encode with IllegalStateException, not IllegalArgumentException
        // as in the handshake codec; 129 characters in the second field are enough.
        assertThrows(IllegalStateException.class, () -> DisplaySyncWireCodec.encode(DisplaySyncMessage.upsert(
                new DisplayDefinition(ID, "x".repeat(129), 0, 0, 0, 0, 0, 0, DisplayFacing.EAST, 2, "000-000"))));
    }

    @Test
    void sessionTicketRoundTrip() throws IOException {
        // 1920x1080 at 60 with 30 as the last argument must pass, which sets the bounds below: 61
        // and 31 fail, each one above a value accepted here.
        SessionTicket ticket = ticket(MediaCodec.H264, MediaCodec.OPUS, 1920, 1080, 60, 30);
        assertEquals(ticket, SessionTicketWireCodec.decode(SessionTicketWireCodec.encode(ticket)));
    }

    @Test
    void sessionTicketRejectsBadInput() {
        // The baseline is JPEG with PCM16, 1280x720, 30 and 2; each case varies one thing, here
        // the first int set to 11.
        rejects(() -> SessionTicketWireCodec.decode(putInt(encode(ticket(MediaCodec.JPEG, MediaCodec.PCM16, 1280, 720, 30, 2)), 0, 11)));
        // These tickets are built and encoded without error, since an unchecked exception there
        // would fail assertThrows(IOException); only decode refuses PCM16 as video, H264 as audio,
        // width 319, height 2161 and 0 frames.
        rejects(() -> SessionTicketWireCodec.decode(encode(ticket(MediaCodec.PCM16, MediaCodec.PCM16, 1280, 720, 30, 2))));
        rejects(() -> SessionTicketWireCodec.decode(encode(ticket(MediaCodec.JPEG, MediaCodec.H264, 1280, 720, 30, 2))));
        rejects(() -> SessionTicketWireCodec.decode(encode(ticket(MediaCodec.JPEG, MediaCodec.PCM16, 319, 720, 30, 2))));
        rejects(() -> SessionTicketWireCodec.decode(encode(ticket(MediaCodec.JPEG, MediaCodec.PCM16, 1280, 2161, 30, 2))));
        rejects(() -> SessionTicketWireCodec.decode(encode(ticket(MediaCodec.JPEG, MediaCodec.PCM16, 1280, 720, 0, 2))));
        rejects(() -> SessionTicketWireCodec.decode(encode(ticket(MediaCodec.JPEG, MediaCodec.PCM16, 1280, 720, 61, 2))));
        rejects(() -> SessionTicketWireCodec.decode(encode(ticket(MediaCodec.JPEG, MediaCodec.PCM16, 1280, 720, 30, 31))));
        byte[] valid = encode(ticket(MediaCodec.JPEG, MediaCodec.PCM16, 1280, 720, 30, 2));
        rejects(() -> SessionTicketWireCodec.decode(append(valid, 0)));
        rejects(() -> SessionTicketWireCodec.decode(Arrays.copyOf(valid, valid.length - 1)));
        rejects(() -> SessionTicketWireCodec.decode(put(valid, 8, 'z')));
    }

    @Test
    void sessionCloseAndControlModeRoundTripAndChecks() throws IOException {
        // Session close carries only the id: a changed first int, an extra byte and ten zero bytes
        // all fail.
        assertEquals(ID, SessionCloseWireCodec.decode(SessionCloseWireCodec.encode(ID)));
        rejects(() -> SessionCloseWireCodec.decode(putInt(SessionCloseWireCodec.encode(ID), 0, 9)));
        rejects(() -> SessionCloseWireCodec.decode(append(SessionCloseWireCodec.encode(ID), 0)));
        rejects(() -> SessionCloseWireCodec.decode(new byte[10]));
        // Every action value must round trip, so a new ControlModeAction constant needs matching
        // codec support.
        for (ControlModeAction action : ControlModeAction.values()) {
            assertEquals(action, ControlModeWireCodec.decode(ControlModeWireCodec.encode(action)));
        }
        byte[] start = ControlModeWireCodec.encode(ControlModeAction.START);
        // Control-mode decode reports bad input with IllegalArgumentException rather than
        // IOException: four bytes, a changed first int and 3 at index 4 all fail.
        assertThrows(IllegalArgumentException.class, () -> ControlModeWireCodec.decode(Arrays.copyOf(start, 4)));
        assertThrows(IllegalArgumentException.class, () -> ControlModeWireCodec.decode(putInt(start, 0, 9)));
        assertThrows(IllegalArgumentException.class, () -> ControlModeWireCodec.decode(put(start, 4, 3)));
    }

    @Test
    void browserActionRoundTripAndChecks() throws IOException {
        // Zero and negative scroll deltas and an empty string must come back exactly.
        BrowserAction action = new BrowserAction(ID, BrowserActionType.SCROLL, 640, 360, 0.0, -120.0, "", false);
        assertEquals(action, BrowserActionWireCodec.decode(BrowserActionWireCodec.encode(action)));
        byte[] valid = BrowserActionWireCodec.encode(new BrowserAction(ID, BrowserActionType.TEXT, 1, 2, 0, 0, "hallo", true));
        rejects(() -> BrowserActionWireCodec.decode(putInt(valid, 0, 9)));
        rejects(() -> BrowserActionWireCodec.decode(put(valid, 20, 9)));
        rejects(() -> BrowserActionWireCodec.decode(putInt(valid, 46, -1)));
        rejects(() -> BrowserActionWireCodec.decode(Arrays.copyOf(valid, valid.length - 1)));
        rejects(() -> BrowserActionWireCodec.decode(append(valid, 0)));
        // The NaN written at offset 29 must be refused by decode as IOException, while the
        // constructor refuses infinity with IllegalArgumentException; the buffer is a new array,
        // so valid stays intact.
        rejects(() -> BrowserActionWireCodec.decode(ByteBuffer.allocate(valid.length).put(valid).putLong(29, Double.doubleToLongBits(Double.NaN)).array()));
        // 16 KiB plus one zero bytes must fail.
        rejects(() -> BrowserActionWireCodec.decode(new byte[16 * 1024 + 1]));
        assertThrows(IllegalArgumentException.class, () -> new BrowserAction(ID, BrowserActionType.TEXT, 0, 0, 0, 0, "x".repeat(4097), true));
        assertThrows(IllegalArgumentException.class, () -> new BrowserAction(ID, BrowserActionType.SCROLL, 0, 0, Double.POSITIVE_INFINITY, 0, "", true));
        // 4000 characters stay under the 4097 that the constructor refuses, so this failure comes
        // from encode.
        assertThrows(IllegalArgumentException.class, () -> BrowserActionWireCodec.encode(
                new BrowserAction(ID, BrowserActionType.TEXT, 0, 0, 0, 0, "\u20ac".repeat(4000), true)));
    }

    @Test
    void mediaPacketRoundTripAndChecks() throws IOException {
        MediaPacket packet = new MediaPacket(ID, 3, MediaTrack.AUDIO, MediaCodec.PCM16, 7, 20_000, true, new byte[] {1, 2, 3, 4});
        assertEquals(packet, MediaPacketWireCodec.decode(MediaPacketWireCodec.encode(packet)));
        byte[] valid = MediaPacketWireCodec.encode(packet);
        // Each case alters one place in a copy: the first int, the int at 4, the bytes at 32 and
        // 33, or the int at 51 set to one more than 16 MiB.
        rejects(() -> MediaPacketWireCodec.decode(putInt(valid, 0, 0x12345678)));
        rejects(() -> MediaPacketWireCodec.decode(putInt(valid, 4, 9)));
        rejects(() -> MediaPacketWireCodec.decode(put(valid, 32, 0)));
        rejects(() -> MediaPacketWireCodec.decode(put(valid, 33, 4)));
        rejects(() -> MediaPacketWireCodec.decode(putInt(valid, 51, 16 * 1024 * 1024 + 1)));
        rejects(() -> MediaPacketWireCodec.decode(Arrays.copyOf(valid, valid.length - 1)));
        rejects(() -> MediaPacketWireCodec.decode(append(valid, 0)));
        // VIDEO with OPUS, and a negative sixth argument, are refused by the constructor itself.
        assertThrows(IllegalArgumentException.class, () -> new MediaPacket(ID, 0, MediaTrack.VIDEO, MediaCodec.OPUS, 0, 0, false, new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> new MediaPacket(ID, 0, MediaTrack.VIDEO, MediaCodec.JPEG, 0, -1, false, new byte[0]));
    }

    @Test
    void playbackControlAndBufferStatusRoundTripAndChecks() throws IOException {
        PlaybackControl control = new PlaybackControl(ID, 2, PlaybackAction.START, 1_700_000_000_000L, 2000);
        BufferStatus status = new BufferStatus(ID, 2, 1_500_000, true);
        assertEquals(control, PlaybackWireCodec.decodeControl(PlaybackWireCodec.encode(control)));
        assertEquals(status, PlaybackWireCodec.decodeBuffer(PlaybackWireCodec.encode(status)));
        byte[] valid = PlaybackWireCodec.encode(control);
        // Decoding with the wrong method fails in both directions, so a control and a buffer
        // status can be told apart by their bytes.
        rejects(() -> PlaybackWireCodec.decodeBuffer(valid));
        rejects(() -> PlaybackWireCodec.decodeControl(PlaybackWireCodec.encode(status)));
        rejects(() -> PlaybackWireCodec.decodeControl(putInt(valid, 0, 9)));
        rejects(() -> PlaybackWireCodec.decodeControl(put(valid, 29, 5)));
        // An int of 30_001 at offset 38 must fail.
        rejects(() -> PlaybackWireCodec.decodeControl(putInt(valid, 38, 30_001)));
        rejects(() -> PlaybackWireCodec.decodeControl(append(valid, 0)));
        // wrap writes into the freshly encoded array itself, which needs no copy because no other
        // case reads that array.
        rejects(() -> PlaybackWireCodec.decodeBuffer(ByteBuffer.wrap(PlaybackWireCodec.encode(status)).putLong(29, -1).array()));
    }

    /**
     * Builds a ticket from fixed location and connection values, varying only the codecs, size,
     * frame rate and last number.
     */
    private static SessionTicket ticket(MediaCodec video, MediaCodec audio, int width, int height, int fps, int buffer) {
        return new SessionTicket(ID, "wss://127.0.0.1:8443/stream", "ab:cd", 4, video, audio, "https://example.org",
                true, "world", 10, 64, -5, 13, 66, -5, DisplayFacing.SOUTH, width, height, fps, buffer);
    }

    private static byte[] encode(SessionTicket ticket) {
        return SessionTicketWireCodec.encode(ticket);
    }

    /**
     * Expects the checked IOException; any other exception type, including an unchecked one from
     * encode, fails the test.
     */
    private static void rejects(Executable decode) {
        assertThrows(IOException.class, decode);
    }

    /**
     * Works on a clone, so the shared valid array never changes between cases; ByteBuffer writes
     * big-endian, so 9 becomes bytes 0, 0, 0, 9.
     */
    private static byte[] putInt(byte[] bytes, int offset, int value) {
        return ByteBuffer.wrap(bytes.clone()).putInt(offset, value).array();
    }

    /**
     * Keeps only the low eight bits of value, so 'x' and 129 both fit in one byte; offset must lie
     * inside the array.
     */
    private static byte[] put(byte[] bytes, int offset, int value) {
        byte[] copy = bytes.clone();
        copy[offset] = (byte) value;
        return copy;
    }

    /**
     * Copies into an array one byte longer and fills the new last byte.
     */
    private static byte[] append(byte[] bytes, int value) {
        byte[] copy = Arrays.copyOf(bytes, bytes.length + 1);
        copy[bytes.length] = (byte) value;
        return copy;
    }

    /**
     * Shifts bytes from offset one place right; offset may run from 0 to bytes.length, so
     * inserting at 2 in a 5-byte array gives 0, 1, new, 2, 3, 4.
     */
    private static byte[] insert(byte[] bytes, int offset, byte value) {
        byte[] copy = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, copy, 0, offset);
        copy[offset] = value;
        System.arraycopy(bytes, offset, copy, offset + 1, bytes.length - offset);
        return copy;
    }
}
