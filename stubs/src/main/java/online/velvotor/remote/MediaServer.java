// Stand-in for a Velvotor server's media stream: a WebSocket server over TLS on 127.0.0.1 with a
// self-signed certificate made with the JDK's keytool. It streams files in real time as media
// packets (.jpg frames at the ticket's fps, .h264 and .ogg byte chunks, .wav of 48 kHz stereo
// 16-bit as 20 ms PCM16 packets), sends PREPARE first and START once a buffer status says ready,
// and prints the statuses it gets.
package online.velvotor.remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.minecraft.client.main.Console;

import online.velvotor.protocol.BufferStatus;
import online.velvotor.protocol.MediaCodec;
import online.velvotor.protocol.MediaPacket;
import online.velvotor.protocol.MediaPacketWireCodec;
import online.velvotor.protocol.MediaTrack;
import online.velvotor.protocol.PlaybackAction;
import online.velvotor.protocol.PlaybackControl;
import online.velvotor.protocol.PlaybackWireCodec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

final class MediaServer extends WebSocketServer {
    static final int WIDTH = 320;
    static final int HEIGHT = 180;
    static final int FPS = 30;
    private static final int TARGET_BUFFER_MILLIS = 500;
    private static final char[] PASSWORD = "velvotor".toCharArray();
    private static KeyStore keyStore;
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<MediaPacket> packets;
    private final UUID displayId;
    private long generation;
    private volatile long streamStartMillis;
    private volatile boolean playing;

    private MediaServer(UUID displayId, List<MediaPacket> packets) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.displayId = displayId;
        this.packets = packets;
        setReuseAddr(true);
    }

    /** Starts a server streaming the files to the display; its packets carry the generation set later. */
    static MediaServer start(UUID displayId, List<Path> files) throws Exception {
        MediaServer server = new MediaServer(displayId, packets(displayId, files));
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        tls.init(keys.getKeyManagers(), null, null);
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("Media server did not start");
        }
        return server;
    }

    void generation(long generation) {
        this.generation = generation;
    }

    /** The SHA-256 fingerprint of the server certificate, as hex. */
    static String fingerprint() throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(keyStore().getCertificate("velvotor").getEncoded()));
    }

    static MediaCodec videoCodec(List<Path> files) {
        return files.stream().anyMatch(file -> file.toString().endsWith(".h264")) ? MediaCodec.H264 : MediaCodec.JPEG;
    }

    static MediaCodec audioCodec(List<Path> files) {
        return files.stream().anyMatch(file -> file.toString().endsWith(".ogg")) ? MediaCodec.OPUS : MediaCodec.PCM16;
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            Path directory = Files.createTempDirectory("velvotor-media-server");
            Path file = directory.resolve("server.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "velvotor", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", "velvotor", "-keypass", "velvotor")
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(file)) {
                store.load(input, PASSWORD);
            }
            keyStore = store;
        }
        return keyStore;
    }

    /**
     * The files as media packets in presentation order, each track timed from zero: a JPEG is one
     * frame, H.264 goes NAL unit by NAL unit (a slice ends a frame), Ogg page by page (timed by the
     * granule position, 48 kHz) and WAVE in 20 ms packets.
     */
    private static List<MediaPacket> packets(UUID displayId, List<Path> files) throws IOException {
        List<MediaPacket> packets = new ArrayList<>();
        Map<MediaCodec, Long> next = new EnumMap<>(MediaCodec.class);
        Map<MediaTrack, Long> sequences = new EnumMap<>(MediaTrack.class);
        for (Path file : files) {
            String name = file.getFileName().toString();
            byte[] data = Files.readAllBytes(file);
            MediaCodec codec = name.endsWith(".jpg") ? MediaCodec.JPEG : name.endsWith(".h264") ? MediaCodec.H264
                    : name.endsWith(".ogg") ? MediaCodec.OPUS : MediaCodec.PCM16;
            long start = next.getOrDefault(codec, 0L);
            long end = start;
            if (codec == MediaCodec.JPEG) {
                add(packets, sequences, displayId, codec, data, start);
                end = start + 1_000_000L / FPS;
            } else if (codec == MediaCodec.PCM16) {
                byte[] pcm = wavData(data);
                for (int offset = 0; offset < pcm.length; offset += 3840, end += 20_000) {
                    add(packets, sequences, displayId, codec, Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + 3840)), end);
                }
            } else if (codec == MediaCodec.H264) {
                List<Integer> units = new ArrayList<>();
                for (int index = 0; index + 3 < data.length; index++) {
                    if (data[index] == 0 && data[index + 1] == 0 && data[index + 2] == 1) {
                        units.add(index);
                    }
                }
                for (int unit = 0; unit < units.size(); unit++) {
                    int from = units.get(unit);
                    add(packets, sequences, displayId, codec, Arrays.copyOfRange(data, from, unit + 1 < units.size() ? units.get(unit + 1) : data.length), end);
                    int type = data[from + 3] & 0x1f;
                    end += type == 1 || type == 5 ? 1_000_000L / FPS : 0;
                }
            } else {
                ByteBuffer pages = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                for (int offset = 0; offset + 27 <= data.length; ) {
                    int size = 27 + (data[offset + 26] & 0xff);
                    for (int segment = 0; segment < (data[offset + 26] & 0xff); segment++) {
                        size += data[offset + 27 + segment] & 0xff;
                    }
                    add(packets, sequences, displayId, codec, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + size)), end);
                    end = Math.max(end, start + pages.getLong(offset + 6) * 1_000_000L / 48_000);
                    offset += size;
                }
            }
            next.put(codec, end);
        }
        packets.sort(Comparator.comparingLong(MediaPacket::presentationTimeMicros));
        return packets;
    }

    private static void add(List<MediaPacket> packets, Map<MediaTrack, Long> sequences, UUID displayId, MediaCodec codec,
                            byte[] payload, long presentationMicros) {
        MediaTrack track = codec == MediaCodec.JPEG || codec == MediaCodec.H264 ? MediaTrack.VIDEO : MediaTrack.AUDIO;
        long sequence = sequences.merge(track, 1L, Long::sum) - 1;
        packets.add(new MediaPacket(displayId, 0, track, codec, sequence, presentationMicros, sequence == 0, payload));
    }

    /** The samples of a RIFF WAVE file's data chunk. */
    private static byte[] wavData(byte[] wav) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        for (int offset = 12; offset + 8 <= wav.length; offset += 8 + buffer.getInt(offset + 4) + (buffer.getInt(offset + 4) & 1)) {
            if (new String(wav, offset, 4).equals("data")) {
                return Arrays.copyOfRange(wav, offset + 8, Math.min(wav.length, offset + 8 + buffer.getInt(offset + 4)));
            }
        }
        throw new IOException("No data chunk in the WAVE file");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        Thread.ofPlatform().daemon().name("Velvotor media server").start(() -> stream(connection));
    }

    private void stream(WebSocket connection) {
        connection.send(PlaybackWireCodec.encode(new PlaybackControl(displayId, generation, PlaybackAction.PREPARE, 0, TARGET_BUFFER_MILLIS)));
        streamStartMillis = System.currentTimeMillis();
        try {
            for (MediaPacket packet : packets) {
                long wait = streamStartMillis + packet.presentationTimeMicros() / 1000 - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                if (!connection.isOpen()) {
                    return;
                }
                connection.send(MediaPacketWireCodec.encode(new MediaPacket(displayId, generation, packet.track(), packet.codec(),
                        packet.sequence(), packet.presentationTimeMicros(), packet.keyframe(), packet.payload())));
            }
            Console.print("[stream] sent " + packets.size() + " packets");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException exception) {
            Console.print("[stream] stopped: " + exception.getMessage());
        }
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        try {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            BufferStatus status = PlaybackWireCodec.decodeBuffer(bytes);
            Console.print("[stream] buffer status generation " + status.generation() + ", "
                    + status.bufferedUntilMicros() / 1000 + " ms buffered" + (status.ready() ? ", ready" : ""));
            if (status.ready() && !playing) {
                playing = true;
                connection.send(PlaybackWireCodec.encode(new PlaybackControl(displayId, generation, PlaybackAction.START,
                        streamStartMillis + TARGET_BUFFER_MILLIS, TARGET_BUFFER_MILLIS)));
            }
        } catch (IOException exception) {
            Console.print("[stream] could not decode a client message: " + exception.getMessage());
        }
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        Console.print("[stream] unexpected text message");
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        Console.print("[stream] client closed the stream (" + code + ")");
    }

    @Override
    public void onError(WebSocket connection, Exception exception) {
        Console.print("[stream] " + exception.getMessage());
    }
}
