/*
 * Runs one display's page in one of two ways, chosen once in open: a local session drives an
 * embedded browser directly, while a streamed session plays what the server sends. Both share the
 * toolbar, the pointer position and the control check, and player input goes through input(),
 * which applies it locally and forwards it whenever the action channel is open. For a streamed
 * session, tick opens the WebSocket once; StreamListener assembles each message on the socket's
 * thread and receive() routes it. Video frames go into a bounded deque that tick drains through
 * showDueFrame, and audio goes to the audio player or is held for START. State touched from both
 * threads is guarded by synchronizing on this (playback, counters, held audio) and on frames (the
 * queue).
 */
package online.velvotor.fabric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import online.velvotor.fabric.audio.BrowserAudioPlayer;
import online.velvotor.fabric.audio.BrowserAudioSettings;
import online.velvotor.fabric.media.FfmpegMediaDecoder;
import online.velvotor.protocol.BrowserAction;
import online.velvotor.protocol.BrowserActionType;
import online.velvotor.protocol.BufferStatus;
import online.velvotor.protocol.MediaCodec;
import online.velvotor.protocol.MediaPacket;
import online.velvotor.protocol.MediaPacketWireCodec;
import online.velvotor.protocol.MediaTrack;
import online.velvotor.protocol.PlaybackControl;
import online.velvotor.protocol.PlaybackWireCodec;

import org.slf4j.Logger;

/**
 * One display's browser session: a local session runs the page in the embedded browser, any other
 * session's page runs on the Velvotor server, which takes its input as browser actions and streams
 * the page over a WebSocket (media packets and playback controls, answered with buffer statuses).
 * Keeps the display's textures and toolbar, applies the player's input and sends it on as browser
 * actions whenever the server listens for them.
 */
@Environment(EnvType.CLIENT)
final class BrowserStreamSession {
    /**
     * open tests only this prefix to pick a local session; the rest of the stream URL is not read
     * here.
     */
    private static final String LOCAL_PREFIX = "velvotor-local://";
    /**
     * Leading big-endian int that receive(byte[]) checks to tell media packets from playback
     * controls. Messages shorter than four bytes, or with any other first int, go to the control
     * decoder.
     */
    private static final int MEDIA_MAGIC = 0x4d42524d;
    /**
     * queueFrame drops the oldest frame once 60 are waiting, so at 30 fps about two seconds of
     * video can wait to be shown.
     */
    private static final int MAX_QUEUED_FRAMES = 60;
    /**
     * Sample rate given to the audio player for all PCM; decodedAudio also uses it to turn byte
     * counts into time.
     */
    private static final int PCM_RATE = 48_000;

    private final class_310 client;
    private final Logger logger;
    private final BrowserAudioSettings audioSettings;
    /**
     * Set by open; most methods read it without a null check, so open must run first.
     */
    private BrowserSessionPayload session;
    /**
     * Created only for local sessions; whether it is null decides the path taken in textureId,
     * applyLocally and applyAudio.
     */
    private EmbeddedBrowserManager browser;
    private boolean local;
    private String url = "";
    /**
     * Toolbar text while editing; it starts as a copy of url and is only navigated to on Enter.
     */
    private String typed = "";
    private boolean editing;
    /**
     * Makes tick apply the stored audio setting to the embedded browser once, on the first tick it
     * reports ready.
     */
    private boolean volumeApplied;
    /**
     * Last pointer position that was accepted; -1 until the first move or click, which sendScroll
     * clamps to 0.
     */
    private int pointerX = -1;
    private int pointerY = -1;
    private class_2960 toolbarTexture;
    /**
     * Key of the last drawn toolbar (text, editing flag, status), used to skip redrawing unchanged
     * content.
     */
    private String drawnToolbar;
    // Streamed sessions
    private final Deque<Frame> frames = new ArrayDeque<>();
    /**
     * PCM received while PREPARED; START replays it against the new epoch and clearQueued drops
     * it.
     */
    private final List<MediaPacket> heldAudio = new ArrayList<>();
    private BrowserAudioPlayer audioPlayer;
    /**
     * Stays null unless the video or audio codec needs it; H264 and Opus packets are then ignored.
     */
    private FfmpegMediaDecoder decoder;
    /**
     * Set before the one call to connect and never cleared here, so tick opens the socket at most
     * once per session, even after a failure.
     */
    private boolean connecting;
    /**
     * Volatile because the WebSocket listener and completion handlers read it on other threads.
     */
    private volatile boolean closed;
    /**
     * Replaced in buffered by a future chained on each status send, so sends run one after
     * another; close and that chain read the latest one.
     */
    private volatile CompletableFuture<WebSocket> socket;
    private class_2960 streamTexture;
    private class_1011 streamImage;
    private class_1043 streamImageTexture;
    private int streamWidth;
    private int streamHeight;
    private volatile boolean receivedAudio;
    /**
     * Packets and controls with a lower generation are dropped; only PREPARE raises it, and open
     * sets its start value.
     */
    private volatile long generation;
    private volatile Playback playback = Playback.NONE;
    /**
     * Local wall-clock millis that presentation time 0 maps to, set by START; frames and audio are
     * due at epoch plus their presentation time.
     */
    private volatile long epochMillis;
    private int targetBufferMillis;
    /**
     * Highest presentation time seen since the last PREPARE.
     */
    private long bufferedUntilMicros;
    /**
     * Starts one report interval below zero so the first packet, even at time 0, gives 0 -
     * (-250000) = 250000, which is not below 250000, and a status is sent.
     */
    private long reportedMicros = -250_000;
    private boolean reportedReady;
    /**
     * H264 frames get their presentation time from this count, as they arrive without one.
     */
    private long decodedFrames;
    /**
     * Decoded Opus output in bytes; decodedAudio turns it into the time at which the next chunk
     * starts.
     */
    private long decodedOpusBytes;

    BrowserStreamSession(class_310 client, Logger logger, BrowserAudioSettings audioSettings) {
        this.client = client;
        this.logger = logger;
        this.audioSettings = audioSettings;
    }

    /**
     * A local session hands the payload to the embedded browser and never creates the audio player
     * or decoder. A streamed one only prepares them here, and the socket is opened later by tick.
     */
    void open(BrowserSessionPayload payload) {
        this.session = payload;
        this.url = payload.pageUrl();
        this.local = payload.streamUrl().startsWith(LOCAL_PREFIX);
        if (this.local) {
            this.browser = new EmbeddedBrowserManager(this.client, this.logger);
            this.browser.open(payload);
            return;
        }
        this.generation = payload.generation();
        this.audioPlayer = new BrowserAudioPlayer(this.logger);
        this.audioPlayer.configure(audioSetting());
        // JPEG video and PCM audio are handled in this class, so a decoder is built only when one
        // track is H264 or Opus; its two callbacks feed decoded frames and PCM back in.
        if (payload.videoCodec() == MediaCodec.H264 || payload.audioCodec() == MediaCodec.OPUS) {
            this.decoder = new FfmpegMediaDecoder(this.client, this.logger, payload.width(), payload.height(),
                    this::decodedFrame, this::decodedAudio);
        }
    }

    /**
     * closed is set first so listener callbacks arriving meanwhile drop their messages and errors,
     * and a socket that finishes opening later is aborted by connect's completion handler.
     */
    void close() {
        this.closed = true;
        if (this.browser != null) this.browser.close();
        if (this.socket != null) {
            // The close frame goes out only once the socket future completes; if it fails, nothing
            // is sent.
            this.socket.thenAccept(open -> open.sendClose(WebSocket.NORMAL_CLOSURE, "closed"));
        }
        if (this.decoder != null) this.decoder.close();
        if (this.audioPlayer != null) this.audioPlayer.close();
        if (this.toolbarTexture != null) this.client.method_1531().method_4615(this.toolbarTexture);
        if (this.streamTexture != null) this.client.method_1531().method_4615(this.streamTexture);
        this.toolbarTexture = null;
        this.streamTexture = null;
    }

    BrowserSessionPayload session() {
        return this.session;
    }

    /**
     * displayId is not read. A streamed session has no texture until showDueFrame uploads its
     * first frame, so this gives null until then.
     */
    class_2960 textureId(UUID displayId) {
        return this.browser == null ? this.streamTexture : this.browser.textureId();
    }

    /**
     * Sessions without control get no toolbar. The first draw happens here, since tick redraws
     * only once toolbarTexture is set.
     */
    class_2960 toolbarTextureId(UUID displayId) {
        if (!this.session.control()) return null;
        drawToolbar();
        return this.toolbarTexture;
    }

    boolean canControl() {
        return this.session.control() && ready();
    }

    /**
     * The pointer position is kept only when the click was accepted.
     */
    boolean sendClick(UUID displayId, int x, int y, String button) {
        if (!input(BrowserActionType.CLICK, x, y, 0.0, 0.0, button, false)) return false;
        this.pointerX = x;
        this.pointerY = y;
        return true;
    }

    boolean sendMove(UUID displayId, int x, int y) {
        // An unchanged position sends nothing and only reports whether control is possible, so
        // repeated move events cause no traffic.
        if (x == this.pointerX && y == this.pointerY) return canControl();
        if (!input(BrowserActionType.MOVE, x, y, 0.0, 0.0, "", false)) return false;
        this.pointerX = x;
        this.pointerY = y;
        return true;
    }

    boolean sendScroll(double deltaX, double deltaY) {
        // Before any move or click the pointer is -1, so the scroll goes to (0, 0).
        return input(BrowserActionType.SCROLL, Math.max(0, this.pointerX), Math.max(0, this.pointerY), deltaX, deltaY, "", false);
    }

    boolean sendHistoryBack() {
        return input(BrowserActionType.BACK, 0, 0, 0.0, 0.0, "", false);
    }

    boolean sendHistoryForward() {
        return input(BrowserActionType.FORWARD, 0, 0, 0.0, 0.0, "", false);
    }

    boolean sendReload() {
        return input(BrowserActionType.RELOAD, 0, 0, 0.0, 0.0, "", false);
    }

    boolean sendText(String text) {
        return input(BrowserActionType.TEXT, 0, 0, 0.0, 0.0, text, false);
    }

    boolean sendKey(String key) {
        // && sends the release only when the press was accepted.
        return sendKeyEvent(key, true) && sendKeyEvent(key, false);
    }

    boolean sendKeyEvent(String key, boolean down) {
        return input(BrowserActionType.KEY, 0, 0, 0.0, 0.0, key, down);
    }

    boolean beginToolbarInput() {
        if (!canControl()) return false;
        this.editing = true;
        // Editing starts from the current page address, not from earlier typed text.
        this.typed = this.url;
        return true;
    }

    boolean toolbarEditing() {
        return this.editing;
    }

    void appendToolbarText(String text) {
        if (this.editing) this.typed += text;
    }

    /**
     * Keys other than these three are ignored. Enter ends editing even when navigate refuses the
     * target.
     */
    void handleToolbarKey(String key) {
        if (!this.editing) return;
        switch (key) {
            case "Backspace" -> {
                // Removes the last char of the typed text and does nothing on empty text.
                if (!this.typed.isEmpty()) this.typed = this.typed.substring(0, this.typed.length() - 1);
            }
            case "Escape" -> this.editing = false;
            case "Enter" -> {
                this.editing = false;
                navigate(this.typed.strip());
            }
            default -> {
            }
        }
    }

    BrowserAudioSettings.Setting setVolume(int percent) {
        return setVolume(this.session.displayId(), percent);
    }

    /**
     * The setting is stored for any display, but applyAudio applies it to this session only when
     * the id is this session's display.
     */
    BrowserAudioSettings.Setting setVolume(UUID displayId, int percent) {
        return applyAudio(displayId, this.audioSettings.setVolume(displayId, percent));
    }

    BrowserAudioSettings.Setting setAudioMode(BrowserAudioSettings.Mode mode) {
        return setAudioMode(this.session.displayId(), mode);
    }

    BrowserAudioSettings.Setting setAudioMode(UUID displayId, BrowserAudioSettings.Mode mode) {
        return applyAudio(displayId, this.audioSettings.setMode(displayId, mode));
    }

    BrowserAudioSettings.Setting setAudioDevice(UUID displayId, String device) {
        return applyAudio(displayId, this.audioSettings.setDevice(displayId, device));
    }

    BrowserAudioSettings.Setting audioSetting() {
        return audioSetting(this.session.displayId());
    }

    BrowserAudioSettings.Setting audioSetting(UUID displayId) {
        return this.audioSettings.get(displayId);
    }

    /**
     * Set by any audio-track packet, even one dropped because there is no decoder.
     */
    boolean hasReceivedAudio() {
        return this.receivedAudio;
    }

    /**
     * Goes straight to applyLocally, skipping the control check and send, so actions relayed from
     * the server are not sent back; deltaX is not passed on.
     */
    void applyRemoteAction(BrowserAction action) {
        applyLocally(action.type(), action.x(), action.y(), action.deltaY(), action.value(), action.down());
    }

    /**
     * Order per tick: browser work, toolbar redraw, a one-time connect, then the due frame upload.
     */
    void tick() {
        if (this.browser != null) {
            this.browser.tick();
            if (!this.volumeApplied && this.browser.ready()) {
                this.volumeApplied = true;
                applyAudio(this.session.displayId(), audioSetting());
            }
        }
        if (this.toolbarTexture != null) drawToolbar();
        // The socket opens only after the decoder, when there is one, reports ready.
        if (!this.local && !this.connecting && (this.decoder == null || this.decoder.ready())) {
            this.connecting = true;
            connect();
        }
        showDueFrame();
    }

    /** A local session is ready with its browser; any other takes input through the server. */
    private boolean ready() {
        // A streamed session counts as ready whenever the client can send browser actions.
        return this.local ? this.browser.ready() : ClientPlayNetworking.canSend(BrowserActionPayload.TYPE);
    }

    private void navigate(String target) {
        if (target.isEmpty() || !canControl()) return;
        this.url = target.matches("(?i)^https?://.*") ? target : "https://" + target;
        input(BrowserActionType.NAVIGATE, 0, 0, 0.0, 0.0, this.url, false);
    }

    /** Player input: a local session's browser gets it, and a server listening for browser actions too. */
    private boolean input(BrowserActionType type, int x, int y, double deltaX, double deltaY, String value, boolean down) {
        if (!canControl()) return false;
        applyLocally(type, x, y, deltaY, value, down);
        send(type, x, y, deltaX, deltaY, value, down);
        return true;
    }

    /** Applies an input to the embedded browser; sessions without one (streamed) ignore it. */
    private void applyLocally(BrowserActionType type, int x, int y, double deltaY, String value, boolean down) {
        // Streamed sessions have no browser, so their input only reaches the server through send.
        if (this.browser == null) return;
        switch (type) {
            case NAVIGATE -> {
                this.url = value;
                this.browser.navigate(this.url);
            }
            case BACK -> this.browser.back();
            case FORWARD -> this.browser.forward();
            case RELOAD -> this.browser.reload();
            case MOVE -> this.browser.move(x, y);
            case CLICK -> this.browser.click(x, y, value);
            // Horizontal scroll is not passed to the browser; only send carries deltaX.
            case SCROLL -> this.browser.scroll(x, y, deltaY);
            case TEXT -> this.browser.text(value);
            case KEY -> this.browser.key(value, down);
        }
    }

    /**
     * When the server channel is closed the action is skipped without error, so a local session
     * then acts only on its own browser.
     */
    private void send(BrowserActionType type, int x, int y, double deltaX, double deltaY, String value, boolean down) {
        if (ClientPlayNetworking.canSend(BrowserActionPayload.TYPE)) {
            ClientPlayNetworking.send(new BrowserActionPayload(new BrowserAction(
                    this.session.displayId(), type, x, y, deltaX, deltaY, value, down)));
        }
    }

    /**
     * Settings for other displays are returned unchanged without touching this session. Mode OFF
     * gives the browser volume 0, while the audio player receives the whole setting.
     */
    private BrowserAudioSettings.Setting applyAudio(UUID displayId, BrowserAudioSettings.Setting setting) {
        if (displayId.equals(this.session.displayId()) && this.browser != null) {
            this.browser.setVolume(setting.mode() == BrowserAudioSettings.Mode.OFF ? 0 : setting.volumePercent());
        }
        if (displayId.equals(this.session.displayId()) && this.audioPlayer != null) {
            this.audioPlayer.configure(setting);
        }
        return setting;
    }

    /** Opens the stream's WebSocket; a certificate fingerprint pins TLS to exactly that certificate. */
    private void connect() {
        try {
            HttpClient.Builder http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10));
            // With an empty fingerprint the HttpClient keeps its default TLS trust.
            if (!this.session.certificateSha256().isEmpty()) {
                http.sslContext(pinnedContext(this.session.certificateSha256()));
            }
            this.socket = http.build().newWebSocketBuilder()
                    .buildAsync(URI.create(this.session.streamUrl()), new StreamListener());
            // Failures are reported through failed. A socket that opens after close ran is
            // aborted, since nothing else would release it.
            this.socket.whenComplete((open, error) -> {
                if (error != null) {
                    failed(error);
                } else if (this.closed) {
                    open.abort();
                }
            });
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            failed(exception);
        }
    }

    private void failed(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        String reason = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        this.logger.warn("Velvotor stream {} failed: {}", this.session.streamUrl(), reason);
        // The chat message is posted through client.execute and is skipped when client.field_1724
        // is null.
        this.client.execute(() -> {
            if (this.client.field_1724 != null) this.client.field_1724.method_7353(
                    class_2561.method_43470("Velvotor: Stream-Verbindung fehlgeschlagen: " + reason), false);
        });
    }

    private static SSLContext pinnedContext(String fingerprint) throws GeneralSecurityException {
        // A fingerprint like "AB:CD:..." becomes "abcd...", the form HexFormat.of().formatHex
        // produces.
        String expected = fingerprint.replace(":", "").toLowerCase(Locale.ROOT);
        X509ExtendedTrustManager pinned = new X509ExtendedTrustManager() {
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain);
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                check(chain);
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                check(chain);
            }

            // This context only ever acts as a client, so any request to trust a client
            // certificate is refused.
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted");
            }

            @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted");
            }

            @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted");
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            // Only the first certificate of the chain is hashed, over its DER encoding; the rest
            // of the chain is not examined.
            private void check(X509Certificate[] chain) throws CertificateException {
                try {
                    // An empty chain is rejected before chain[0] is read.
                    if (chain.length == 0 || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(chain[0].getEncoded())).equals(expected)) {
                        throw new CertificateException("Server certificate does not match the pinned SHA-256 fingerprint");
                    }
                } catch (GeneralSecurityException exception) {
                    // A missing SHA-256 algorithm or an unencodable certificate becomes a
                    // CertificateException, the only checked type these methods may throw.
                    throw new CertificateException(exception);
                }
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers give the context no client key material; the null random source makes
        // the context use its default.
        context.init(null, new TrustManager[] {pinned}, null);
        return context;
    }

    /** One binary message of the stream: a media packet or a playback control. */
    void receive(byte[] message) {
        try {
            if (message.length >= 4 && ByteBuffer.wrap(message).getInt() == MEDIA_MAGIC) {
                receive(MediaPacketWireCodec.decode(message));
            } else {
                receive(PlaybackWireCodec.decodeControl(message));
            }
        } catch (IOException exception) {
            this.logger.warn("Dropped undecodable Velvotor stream message: {}", exception.getMessage());
        }
    }

    /**
     * Newer generations are accepted without raising generation; only PREPARE does that. buffered
     * runs for every accepted packet, so reported progress follows packet timestamps, even for
     * H264 and Opus packets still being decoded.
     */
    private synchronized void receive(MediaPacket packet) throws IOException {
        if (!packet.displayId().equals(this.session.displayId()) || packet.generation() < this.generation) return;
        if (packet.track() == MediaTrack.VIDEO) {
            if (packet.codec() == MediaCodec.H264) {
                if (this.decoder != null) this.decoder.acceptH264(packet.payload());
            } else {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(packet.payload()));
                // ImageIO.read gives null when no installed reader recognises the bytes.
                if (image == null) throw new IOException("Not a JPEG frame");
                int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
                for (int index = 0; index < pixels.length; index++) {
                    int argb = pixels[index];
                    // Swaps the red and blue bytes of each ARGB pixel, e.g. 0xFF112233 becomes
                    // 0xFF332211, the layout decodedFrame also builds from RGBA bytes.
                    pixels[index] = argb & 0xff00ff00 | (argb & 0x00ff0000) >> 16 | (argb & 0x000000ff) << 16;
                }
                queueFrame(new Frame(image.getWidth(), image.getHeight(), pixels, packet.presentationTimeMicros()));
            }
        } else {
            this.receivedAudio = true;
            if (packet.codec() == MediaCodec.OPUS) {
                if (this.decoder != null) this.decoder.acceptOpus(packet.payload());
            } else {
                // Any audio codec other than Opus is treated as raw PCM.
                playAudio(packet.presentationTimeMicros(), packet.payload());
            }
        }
        buffered(packet.presentationTimeMicros());
    }

    /**
     * Runs under the same lock as media packets, so a PREPARE cannot interleave with a packet
     * being queued. Only streamed sessions receive controls, as audioPlayer is used without a null
     * check.
     */
    private synchronized void receive(PlaybackControl control) {
        if (!control.displayId().equals(this.session.displayId()) || control.generation() < this.generation) return;
        switch (control.action()) {
            case PREPARE -> {
                // Adopting the generation here makes older packets still in flight be dropped from
                // now on.
                this.generation = control.generation();
                this.playback = Playback.PREPARED;
                this.targetBufferMillis = control.targetBufferMillis();
                this.bufferedUntilMicros = 0;
                this.reportedMicros = -250_000;
                this.reportedReady = false;
                this.decodedFrames = 0;
                this.decodedOpusBytes = 0;
                clearQueued();
                this.audioPlayer.reset();
                this.audioPlayer.setPlaybackAllowed(false);
            }
            case START -> {
                this.epochMillis = control.serverEpochMillis();
                this.playback = Playback.STARTED;
                this.audioPlayer.setPlaybackAllowed(true);
                // Held packets are replayed after playback becomes STARTED, so playAudio schedules
                // them by time instead of holding them again.
                List<MediaPacket> held = List.copyOf(this.heldAudio);
                this.heldAudio.clear();
                held.forEach(packet -> playAudio(packet.presentationTimeMicros(), packet.payload()));
            }
            case PAUSE -> {
                this.playback = Playback.PAUSED;
                this.audioPlayer.setPlaybackAllowed(false);
            }
            case RESUME -> {
                this.playback = Playback.STARTED;
                this.audioPlayer.setPlaybackAllowed(true);
            }
            case STOP -> {
                this.playback = Playback.NONE;
                clearQueued();
                this.audioPlayer.reset();
                // Playback returns to NONE, so later PCM plays at once with the session's buffer
                // instead of being scheduled.
                this.audioPlayer.setPlaybackAllowed(true);
            }
        }
    }

    /**
     * heldAudio relies on callers holding this; frames takes its own lock because showDueFrame
     * runs on the client thread without holding this.
     */
    private void clearQueued() {
        this.heldAudio.clear();
        synchronized (this.frames) {
            this.frames.clear();
        }
    }

    /** PCM of 48 kHz stereo: played late by the ticket's buffer, held until START, or due at its time. */
    private synchronized void playAudio(long presentationMicros, byte[] pcm) {
        switch (this.playback) {
            case NONE -> this.audioPlayer.accept(PCM_RATE, 2, pcm, this.session.bufferSeconds());
            case PREPARED -> this.heldAudio.add(new MediaPacket(this.session.displayId(), this.generation, MediaTrack.AUDIO,
                    MediaCodec.PCM16, 0, presentationMicros, false, pcm));
            default -> this.audioPlayer.acceptAt(PCM_RATE, 2, pcm, System.nanoTime()
                    + (this.epochMillis + presentationMicros / 1000 - System.currentTimeMillis()) * 1_000_000L);
        }
    }

    /**
     * Packs each RGBA quad as alpha<<24 | blue<<16 | green<<8 | red. Size comes from the session,
     * not from the decoder.
     */
    private void decodedFrame(byte[] rgba) {
        int[] pixels = new int[rgba.length / 4];
        for (int index = 0; index < pixels.length; index++) {
            pixels[index] = (rgba[index * 4 + 3] & 0xff) << 24 | (rgba[index * 4 + 2] & 0xff) << 16
                    | (rgba[index * 4 + 1] & 0xff) << 8 | rgba[index * 4] & 0xff;
        }
        long presentationMicros;
        synchronized (this) {
            // Frame n is due at n * 1000000 / fps µs; at 30 fps frame 3 is at 100000 µs. The
            // counter is locked because PREPARE resets it.
            presentationMicros = this.decodedFrames++ * 1_000_000L / this.session.fps();
        }
        queueFrame(new Frame(this.session.width(), this.session.height(), pixels, presentationMicros));
    }

    private synchronized void decodedAudio(byte[] pcm) {
        // Four bytes per 16-bit stereo sample frame: after 192000 bytes, 48000 frames have passed,
        // so this chunk starts at 1000000 µs. The counter is advanced after the time is taken.
        long presentationMicros = this.decodedOpusBytes / 4 * 1_000_000L / PCM_RATE;
        this.decodedOpusBytes += pcm.length;
        playAudio(presentationMicros, pcm);
    }

    private void queueFrame(Frame frame) {
        synchronized (this.frames) {
            // A full queue drops its oldest frame, so newly arriving video is never refused.
            if (this.frames.size() >= MAX_QUEUED_FRAMES) this.frames.pollFirst();
            this.frames.addLast(frame);
        }
    }

    /** While the server prepares playback, reports how far the stream is buffered. */
    private void buffered(long presentationMicros) {
        // Runs inside the synchronized receive, so the report fields change only under that lock.
        if (this.playback != Playback.PREPARED) return;
        this.bufferedUntilMicros = Math.max(this.bufferedUntilMicros, presentationMicros);
        // With a target of 2000 ms the session reports ready once a packet at 2000000 µs or later
        // has arrived.
        boolean ready = this.bufferedUntilMicros >= this.targetBufferMillis * 1000L;
        // A status is sent only when readiness flips or buffering has advanced at least 250 ms
        // since the last report.
        if (ready == this.reportedReady && this.bufferedUntilMicros - this.reportedMicros < 250_000) return;
        this.reportedReady = ready;
        this.reportedMicros = this.bufferedUntilMicros;
        byte[] status = PlaybackWireCodec.encode(new BufferStatus(this.session.displayId(), this.generation,
                this.bufferedUntilMicros, ready));
        // Chaining each send on the previous one keeps at most one send outstanding, which
        // WebSocket requires. If a send fails, the chain stays failed and later statuses and the
        // close frame are skipped.
        this.socket = this.socket.thenCompose(open -> open.sendBinary(ByteBuffer.wrap(status), true));
    }

    /** Uploads the newest frame that is due into the display's stream texture. */
    private void showDueFrame() {
        Frame due = null;
        long now = System.currentTimeMillis();
        synchronized (this.frames) {
            while (!this.frames.isEmpty() && (this.playback == Playback.NONE || this.playback == Playback.STARTED
                    && this.epochMillis + this.frames.peekFirst().presentationMicros() / 1000 <= now)) {
                due = this.frames.pollFirst();
            }
        }
        if (due == null) return;
        // The image and texture are rebuilt when the frame size changes, registered again under
        // the same identifier.
        if (this.streamImage == null || this.streamWidth != due.width() || this.streamHeight != due.height()) {
            this.streamWidth = due.width();
            this.streamHeight = due.height();
            this.streamTexture = class_2960.method_60655("velvotor", "stream/" + this.session.displayId());
            this.streamImage = new class_1011(due.width(), due.height(), false);
            this.streamImageTexture = new class_1043(() -> "Velvotor stream " + this.session.displayId(), this.streamImage);
            this.client.method_1531().method_4616(this.streamTexture, this.streamImageTexture);
        }
        for (int y = 0; y < due.height(); y++) {
            for (int x = 0; x < due.width(); x++) {
                this.streamImage.method_4305(x, y, due.pixels()[y * due.width() + x]);
            }
        }
        // Uploads the filled image to the GPU texture; until then the new pixels are not shown.
        this.streamImageTexture.method_4524();
    }

    /** Collects the parts of each binary message. */
    @Environment(EnvType.CLIENT)
    private final class StreamListener implements WebSocket.Listener {
        /**
         * Used only from listener callbacks, which WebSocket invokes one at a time, so it needs no
         * lock.
         */
        private final ByteArrayOutputStream message = new ByteArrayOutputStream();

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            byte[] part = new byte[data.remaining()];
            data.get(part);
            this.message.writeBytes(part);
            if (last) {
                byte[] complete = this.message.toByteArray();
                this.message.reset();
                // After close, a completed message is still collected but then dropped.
                if (!closed) receive(complete);
            }
            // The socket delivers no more messages until another is requested, so this call keeps
            // data flowing.
            webSocket.request(1);
            // Returning null tells the WebSocket the data buffer can be reused at once; part was
            // already copied out.
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            if (!closed) failed(error);
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Playback { NONE, PREPARED, STARTED, PAUSED }

    @Environment(EnvType.CLIENT)
    private record Frame(int width, int height, int[] pixels, long presentationMicros) {}

    /** Draws the toolbar texture again when what it shows has changed. */
    private void drawToolbar() {
        String shown = this.editing ? this.typed : this.url;
        String status = ready() ? "" : "lädt";
        String drawn = shown + '\n' + this.editing + '\n' + status;
        if (drawn.equals(this.drawnToolbar) && this.toolbarTexture != null) return;
        this.drawnToolbar = drawn;
        int width = BrowserToolbarImage.widthFor(this.session.facing(), this.session.minX(), this.session.minZ(),
                this.session.maxX(), this.session.maxZ());
        class_1011 image = BrowserToolbarImage.create(shown, this.editing, width, status);
        class_2960 id = class_2960.method_60655("velvotor", "toolbar/" + this.session.displayId());
        class_1043 texture = new class_1043(() -> "Velvotor toolbar " + this.session.displayId(), image);
        this.client.method_1531().method_4616(id, texture);
        texture.method_4524();
        this.toolbarTexture = id;
    }
}
