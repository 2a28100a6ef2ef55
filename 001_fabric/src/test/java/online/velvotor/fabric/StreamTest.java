package online.velvotor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import online.velvotor.fabric.audio.BrowserAudioSettings;
import online.velvotor.fabric.media.ClientFfmpegRuntime;
import online.velvotor.protocol.DisplayFacing;
import online.velvotor.protocol.MediaCodec;
import online.velvotor.protocol.MediaPacket;
import online.velvotor.protocol.MediaPacketWireCodec;
import online.velvotor.protocol.MediaTrack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Streams from the stand-in media server; audio goes to target/played.raw (see src/test/alsa). */
class StreamTest {
    private static final String DISPLAY = "remote display tafel 10 64 5 12 66 5 NORTH 64 123-456";
    /**
     * The stream texture is looked up as velvotor:stream/ followed by this name-derived UUID, so
     * tests read the display's frames directly.
     */
    private static final UUID TAFEL = UUID.nameUUIDFromBytes("tafel".getBytes());
    /**
     * Relative to the working folder; each test reads it only after "quit" closes the audio
     * device.
     */
    private static final Path PLAYED = Path.of("target/played.raw");

    @TempDir
    static Path run;

    @BeforeAll
    static void media() throws Exception {
        // Places a link to the system FFmpeg under velvotor/runtime; the H.264 test moves that
        // folder away to make setup fail.
        Path ffmpeg = run.resolve("velvotor/runtime/ffmpeg-4.1.0-linux-x64/ffmpeg");
        Files.createDirectories(ffmpeg.getParent());
        Files.createSymbolicLink(ffmpeg, Path.of("/usr/bin/ffmpeg"));
        BufferedImage blue = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = blue.createGraphics();
        graphics.setColor(Color.BLUE);
        graphics.fillRect(0, 0, 320, 180);
        ImageIO.write(blue, "jpg", run.resolve("blue.jpg").toFile());
        // 44 header bytes plus 96,000 frames of 4 bytes each: two 16-bit channels at 48 kHz, so
        // two seconds of sound.
        ByteBuffer wav = ByteBuffer.allocate(44 + 96_000 * 4).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 96_000 * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(48_000).putInt(96_000 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(96_000 * 4);
        while (wav.hasRemaining()) {
            // Each frame is left 8000 and right -4000, so volume and mono mixing give predictable
            // sample values.
            wav.putShort((short) 8000).putShort((short) -4000);
        }
        Files.write(run.resolve("level.wav"), wav.array());
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=320x180:r=30", "-t", "6", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "h264", "red.h264");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", "3", "-ac", "2", "-c:a", "libopus", "-f", "ogg", "tone.ogg");
    }

    private static void ffmpeg(String... arguments) throws Exception {
        // Prepends the binary and "-loglevel error"; the run fails the test unless FFmpeg exits
        // with 0.
        String[] command = new String[arguments.length + 3];
        command[0] = "/usr/bin/ffmpeg";
        command[1] = "-loglevel";
        command[2] = "error";
        System.arraycopy(arguments, 0, command, 3, arguments.length);
        assertEquals(0, new ProcessBuilder(command).directory(run.toFile()).inheritIO().start().waitFor());
    }

    private static String frames(int count) {
        // Each copy starts with a space, so the result can be appended straight after "remote
        // stream tafel".
        return (" " + run.resolve("blue.jpg")).repeat(count);
    }

    /** Ticks until the condition holds for what was shown, or about fifteen seconds went by. */
    private static String until(Game game, String line, Predicate<String> condition) {
        String output = "";
        // At most 30 rounds of 10 ticks each, accumulating all output so the condition can look at
        // earlier lines too.
        for (int attempt = 0; attempt < 30 && !condition.test(output); attempt++) {
            output += game.play("tick 10", line);
        }
        return output;
    }

    /** What the game played, once it quit (the audio device writes its buffer out when closed). */
    private static short[] played() throws IOException {
        // A missing file means nothing was played and yields zero samples.
        byte[] bytes = Files.exists(PLAYED) ? Files.readAllBytes(PLAYED) : new byte[0];
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static int streamColor() {
        class_1043 texture = (class_1043) class_310.method_1551().method_1531()
                .getTexture(class_2960.method_60655("velvotor", "stream/" + TAFEL));
        // Reads the middle pixel, 160 90 of the 320x180 frame.
        return texture.getImage().getColor(160, 90);
    }

    @Test
    void jpegFramesAndPcmAudioPlayOnceTheBufferIsReady() throws IOException {
        Game game = new Game(run);
        String output = game.play("remote", DISPLAY, "remote stream tafel" + frames(20) + " " + run.resolve("level.wav"),
                "/velvotor volume 50");
        output += until(game, "render", shown -> shown.contains("quad velvotor:stream/" + TAFEL));
        assertTrue(output.contains("[stream] buffer status generation 1, 0 ms buffered\n"), output);
        assertTrue(output.contains("ms buffered, ready"), output);
        int abgr = streamColor();
        // The colour is read as ABGR, so bits 16 to 23 hold blue and the low byte red: a blue
        // frame needs blue above 200 and red below 60.
        assertTrue((abgr >> 16 & 0xff) > 200 && (abgr & 0xff) < 60, Integer.toHexString(abgr));
        game.play("tick 40", "quit");
        short[] samples = played();
        assertTrue(samples.length > 96_000, "played " + samples.length);
        // samples.length / 2 & ~1 rounds the middle index down to an even one, a left sample. At
        // 50% volume the left 8000 becomes 4000, and the right -4000 after it becomes -2000.
        assertEquals(4000, samples[samples.length / 2 & ~1]);
        assertEquals(-2000, samples[(samples.length / 2 & ~1) + 1]);
    }

    @Test
    void monoModeMixesTheChannels() throws IOException {
        Game game = new Game(run);
        game.play("remote", DISPLAY, "remote stream tafel " + run.resolve("level.wav"), "/velvotor volume 50", "/velvotor audio mono",
                "tick 50", "quit");
        short[] samples = played();
        assertTrue(samples.length > 48_000, "played " + samples.length);
        // Mono averages both channels, (8000 - 4000) / 2 = 2000, and 50% volume halves that to
        // 1000 on either channel, so any middle sample works.
        assertEquals(1000, samples[samples.length / 2]);
    }

    @Test
    void h264VideoAndOpusAudioGoThroughFfmpeg() throws IOException {
        Game game = new Game(run);
        // A failed FFmpeg setup (a file stands where its folder belongs) is tried again by the next session.
        Path runtime = run.resolve("velvotor/runtime");
        // A plain file now sits where the runtime folder belongs, so starting the H.264 stream
        // makes FFmpeg setup fail.
        Files.move(runtime, run.resolve("runtime.away"));
        Files.createFile(runtime);
        game.play("remote", DISPLAY, "remote stream tafel " + run.resolve("red.h264"));
        // The failed setup surfaces as a CompletionException on join.
        assertThrows(CompletionException.class, ClientFfmpegRuntime.ensure(class_310.method_1551(), LoggerFactory.getLogger("test"))::join);
        Files.delete(runtime);
        // With the folder restored, the next session sets FFmpeg up again instead of keeping the
        // failure.
        Files.move(run.resolve("runtime.away"), runtime);
        game.play("remote", DISPLAY, "remote stream tafel " + run.resolve("red.h264") + " " + run.resolve("tone.ogg"), "/velvotor volume 100");
        assertTrue(until(game, "render", shown -> shown.contains("quad velvotor:stream/")).contains("velvotor:stream/" + TAFEL));
        int abgr = streamColor();
        // The opposite check for red: the low byte above 200 and blue below 60.
        assertTrue((abgr & 0xff) > 200 && (abgr >> 16 & 0xff) < 60, Integer.toHexString(abgr));
        // The audio screen reports PCM being received, the decoded Opus tone.
        assertTrue(game.play("key 93", "screen").contains("Stream-Ton: PCM wird empfangen"));
        game.play("quit");
        int loudest = 0;
        for (short sample : played()) {
            loudest = Math.max(loudest, Math.abs(sample));
        }
        // The decoded sine must reach the output file with real loudness, not silence.
        assertTrue(loudest > 1000, "loudest sample " + loudest);
    }

    @Test
    void playbackWaitsForStartWhileTheBufferIsShort() {
        Game game = new Game(run);
        // A single frame keeps the buffer below the start threshold, so it never becomes ready and
        // the placeholder stays.
        String output = game.play("remote", DISPLAY, "remote stream tafel" + frames(1), "tick 20", "render");
        assertTrue(output.contains("[stream] buffer status generation 1, 0 ms buffered\n"), output);
        assertFalse(output.contains("ready"));
        assertTrue(output.contains("quad velvotor:placeholder/"));
        game.play("quit");
    }

    @Test
    void aWrongCertificateFingerprintIsRefused() {
        Game game = new Game(run);
        String served = game.play("remote", DISPLAY, "remote stream tafel" + frames(1));
        String url = served.replaceAll("(?s).*serving (\\S+) with.*", "$1");
        // Pins a 64-hex-digit SHA-256 fingerprint that differs from the server's certificate.
        String output = game.play("remote session tafel " + url + " https://example.org true 320 180 30 0 " + "ab".repeat(32), "tick 20");
        assertTrue(output.contains("[chat] Velvotor: Stream-Verbindung fehlgeschlagen: Server certificate does not match the pinned SHA-256 fingerprint"), output);
        // The refused connection never reports a buffer status for a second generation.
        assertFalse(output.contains("generation 2"));
        game.play("quit");
    }

    @Test
    void packetsOfAnotherDisplayAnOlderGenerationOrNoFormatAreDropped() throws IOException {
        new Game(run);
        BrowserStreamSession session = new BrowserStreamSession(class_310.method_1551(), LoggerFactory.getLogger("test"),
                new BrowserAudioSettings(LoggerFactory.getLogger("test")));
        // Opens a JPEG and PCM16 session for TAFEL with the value 5 in the position that the
        // matching packet below also carries as its generation.
        session.open(new BrowserSessionPayload(TAFEL, "wss://127.0.0.1:9/stream", "", 5, MediaCodec.JPEG, MediaCodec.PCM16,
                "https://example.org", false, "world", 10, 64, 5, 12, 66, 5, DisplayFacing.NORTH, 320, 180, 30, 0));
        byte[] frame = Files.readAllBytes(run.resolve("blue.jpg"));
        // Addressed to a random display, so it is dropped.
        session.receive(MediaPacketWireCodec.encode(new MediaPacket(UUID.randomUUID(), 5, MediaTrack.VIDEO, MediaCodec.JPEG, 0, 0, true, frame)));
        // Carries generation 4, older than the session's 5, so it is dropped.
        session.receive(MediaPacketWireCodec.encode(new MediaPacket(TAFEL, 4, MediaTrack.VIDEO, MediaCodec.JPEG, 0, 0, true, frame)));
        // These two raw byte arrays do not form packets that produce a frame; the null texture
        // after the tick shows that none of the four packets made one.
        session.receive(new byte[] {0x4d, 0x42, 0x52, 0x4d, 0, 0, 0, 10});
        session.receive(new byte[] {1, 2, 3});
        session.tick();
        assertNull(session.textureId(TAFEL));
        // Only a packet with both the right display and the right generation yields a texture
        // after the next tick.
        session.receive(MediaPacketWireCodec.encode(new MediaPacket(TAFEL, 5, MediaTrack.VIDEO, MediaCodec.JPEG, 0, 0, true, frame)));
        session.tick();
        assertNotNull(session.textureId(TAFEL));
        session.close();
    }
}
