/*
 * Decodes a media stream through two FFmpeg processes, one turning H.264 into raw RGBA frames and
 * one turning Ogg/Opus into 48 kHz stereo 16-bit PCM. Construction asks ClientFfmpegRuntime for
 * the executable and starts the processes once it is ready; until then acceptH264 and acceptOpus
 * drop packets, and ready reports whether both inputs exist. Each process's output is read on its
 * own virtual thread and pushed to the matching sink. The shared closed flag stops start, writes
 * and readers, and silences their error logs once close has run.
 */
package online.velvotor.fabric.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.slf4j.Logger;

/** Streams encoded bytes to FFmpeg and reads decoded RGBA/PCM bytes back. */
@Environment(EnvType.CLIENT)
public final class FfmpegMediaDecoder implements AutoCloseable {
    private final class_310 client;
    private final Logger logger;
    private final int width;
    private final int height;
    private final VideoSink videoSink;
    private final AudioSink audioSink;
    private volatile Process video;
    private volatile Process audio;
    private volatile OutputStream videoInput;
    private volatile OutputStream audioInput;
    private final AtomicBoolean closed = new AtomicBoolean();

    public FfmpegMediaDecoder(class_310 client, Logger logger, int width, int height,
                              VideoSink videoSink, AudioSink audioSink) {
        this.client = client;
        this.logger = logger;
        this.width = width;
        this.height = height;
        this.videoSink = videoSink;
        this.audioSink = audioSink;
        // If setup has already finished, whenComplete runs start right here in the constructor;
        // otherwise it runs later on the setup thread. A decoder closed in the meantime never
        // starts processes.
        ClientFfmpegRuntime.ensure(client, logger).whenComplete((path, error) -> {
            if (error != null) {
                logger.warn("Velvotor FFmpeg setup failed: {}", error.getMessage());
            } else if (!closed.get()) {
                start(path);
            }
        });
    }

    public boolean ready() {
        return videoInput != null && audioInput != null;
    }

    public void acceptH264(byte[] packet) {
        write(videoInput, packet);
    }

    public void acceptOpus(byte[] packet) {
        write(audioInput, packet);
    }

    /**
     * Synchronized with close, so close cannot interleave with half-started processes; the closed
     * check catches a close that happened before setup finished.
     */
    private synchronized void start(Path ffmpeg) {
        if (closed.get()) {
            return;
        }
        try {
            ProcessBuilder videoBuilder = new ProcessBuilder(
                    ffmpeg.toString(), "-loglevel", "error",
                    "-f", "h264", "-i", "pipe:0",
                    "-f", "rawvideo", "-pix_fmt", "rgba", "pipe:1");
            // stderr is discarded so an unread error pipe cannot fill up and stall FFmpeg.
            videoBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
            video = videoBuilder.start();
            videoInput = video.getOutputStream();
            Thread.ofVirtual().name("Velvotor H264 decoder").start(() -> readFrames(video.getInputStream()));

            ProcessBuilder audioBuilder = new ProcessBuilder(
                    ffmpeg.toString(), "-loglevel", "error",
                    "-f", "ogg", "-i", "pipe:0",
                    "-f", "s16le", "-acodec", "pcm_s16le",
                    "-ar", "48000", "-ac", "2", "pipe:1");
            audioBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
            audio = audioBuilder.start();
            // ready turns true only after this assignment, so if starting audio fails it stays
            // false and the close call below also shuts down the video process.
            audioInput = audio.getOutputStream();
            Thread.ofVirtual().name("Velvotor Opus decoder").start(() -> readAudio(audio.getInputStream()));
        } catch (IOException exception) {
            logger.warn("Could not start Velvotor FFmpeg decoder: {}", exception.getMessage());
            close();
        }
    }

    private void readFrames(InputStream input) {
        // One RGBA frame is width × height × 4 bytes, e.g. 1280×720 gives 3,686,400; a product
        // beyond int range throws ArithmeticException and ends this thread before any read.
        int size = Math.multiplyExact(Math.multiplyExact(width, height), 4);
        try (input) {
            while (!closed.get()) {
                byte[] frame = input.readNBytes(size);
                // readNBytes blocks until a full frame or end of stream, so a short array means
                // FFmpeg's output ended and the loop stops.
                if (frame.length != size) {
                    return;
                }
                videoSink.frame(frame);
            }
        } catch (IOException exception) {
            if (!closed.get()) {
                logger.warn("H.264 decoder stopped: {}", exception.getMessage());
            }
        }
    }

    private void readAudio(InputStream input) {
        try (input) {
            // At 48000 Hz, two channels and two bytes per sample, 3840 bytes hold 960 sample
            // frames, which is 20 ms.
            byte[] buffer = new byte[3840];
            int read;
            while (!closed.get() && (read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    // read may return fewer bytes than the buffer holds, and the buffer is reused,
                    // so each sink call gets its own trimmed copy.
                    audioSink.pcm(Arrays.copyOf(buffer, read));
                }
            }
        } catch (IOException exception) {
            if (!closed.get()) {
                logger.warn("Opus decoder stopped: {}", exception.getMessage());
            }
        }
    }

    private void write(OutputStream output, byte[] packet) {
        // Packets arriving before start or after close are silently dropped.
        if (output == null || closed.get()) {
            return;
        }
        try {
            output.write(packet);
            // Flushing each packet hands it to FFmpeg at once instead of leaving it in a buffer.
            output.flush();
        } catch (IOException exception) {
            if (!closed.get()) {
                logger.warn("Could not feed FFmpeg decoder: {}", exception.getMessage());
            }
        }
    }

    @Override
    public synchronized void close() {
        // compareAndSet makes the body run only once, even when close is reached both from start's
        // failure path and from the owner.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            // Closing stdin first signals end of input; the processes are then killed without
            // waiting, so readers may hit an IOException or a short read, which closed keeps from
            // being logged.
            if (videoInput != null) {
                videoInput.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (audioInput != null) {
                audioInput.close();
            }
        } catch (IOException ignored) {
        }
        if (video != null) {
            video.destroyForcibly();
        }
        if (audio != null) {
            audio.destroyForcibly();
        }
    }

    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface VideoSink {
        void frame(byte[] rgba);
    }

    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface AudioSink {
        void pcm(byte[] data);
    }
}
