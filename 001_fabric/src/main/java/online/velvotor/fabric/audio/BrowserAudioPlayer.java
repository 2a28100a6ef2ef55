/*
 * Plays 16-bit signed little-endian PCM packets on a Java Sound output line from its own daemon
 * worker thread, using its own volume setting. Producers call accept, acceptMillis or acceptAt,
 * which tag each packet with a due time and the current generation and evict the oldest entry when
 * the 1024-slot queue is full. The worker waits until a packet is due, then resamples, remixes and
 * scales it to whatever format line() managed to open, and writes it. Bumping the generation in
 * configure, reset or close makes the worker drop every packet queued or waiting from before the
 * bump, and lineLock guards the shared line fields.
 */
package online.velvotor.fabric.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;

/** Plays PCM packets independently from Minecraft's master volume. */
@Environment(EnvType.CLIENT)
public final class BrowserAudioPlayer implements AutoCloseable {
    /**
     * Bounded to 1024 packets so a stalled output cannot grow memory; producers evict the oldest
     * packet instead of blocking.
     */
    private final BlockingQueue<Packet> queue = new ArrayBlockingQueue<>(1024);
    private final Logger logger;
    private final Object lineLock = new Object();
    /**
     * Read by producers and by the worker and replaced as a whole by configure, so each reader
     * sees one complete setting.
     */
    private volatile BrowserAudioSettings.Setting setting = BrowserAudioSettings.Setting.DEFAULT;
    /**
     * Open output line, or null; this field and the line fields below it are only read and written
     * inside lineLock.
     */
    private SourceDataLine line;
    /**
     * Rate and channel count the line was actually opened with, which can differ from what was
     * asked for.
     */
    private int lineRate;
    private int lineChannels;
    /**
     * The input rate and preferred channel count the line was opened for, which line() compares to
     * decide whether to reuse it.
     */
    private int lineInputRate;
    private int linePreferredChannels;
    private String lineDevice = BrowserAudioSettings.Setting.DEFAULT_DEVICE;
    private boolean warned;
    /**
     * Epoch counter; the worker drops any packet whose stored generation no longer matches this
     * value.
     */
    private volatile long generation;
    private final Object scheduleLock = new Object();
    /**
     * Generation the running schedule belongs to; -1 after resetSchedule, so the next scheduled
     * packet restarts the timing.
     */
    private long scheduledGeneration = -1;
    /**
     * Due time of the next packet in the current back-to-back schedule; 0 means no schedule is
     * running.
     */
    private long nextPacketDueNanos;
    private volatile boolean playbackAllowed = true;
    private final Thread worker;
    private volatile boolean closed;

    public BrowserAudioPlayer(Logger logger) {
        this.logger = logger;
        // The worker starts right away and consumes the queue until close; as a daemon it never
        // keeps the JVM alive by itself.
        this.worker = new Thread(this::playbackLoop, "Velvotor browser audio");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public void configure(BrowserAudioSettings.Setting setting) {
        // Device change is checked against the old setting before it is replaced; only then is the
        // line closed, so the worker reopens it on the new device for the next packet.
        boolean deviceChanged = !this.setting.deviceName().equals(setting.deviceName());
        this.setting = setting;
        // Any new setting, even a volume-only change, drops queued packets and restarts the
        // schedule.
        generation++;
        resetSchedule();
        queue.clear();
        if (deviceChanged) closeLine();
    }

    public void accept(int sampleRate, int channels, byte[] pcm, int bufferSeconds) {
        // Negative seconds clamp to 0, which makes the packet due immediately; 2 seconds becomes a
        // 2000 ms initial delay.
        acceptMillis(sampleRate, channels, pcm, Math.max(0, bufferSeconds) * 1000L);
    }

    public void acceptMillis(int sampleRate, int channels, byte[] pcm, long bufferMillis) {
        // Packets are dropped silently when the player is closed, the mode is OFF, volume is 0,
        // the channel count is not 1 or 2, or the data is shorter than one 16-bit sample.
        if (closed || setting.mode() == BrowserAudioSettings.Mode.OFF
                || setting.volumePercent() == 0
                || channels != 1 && channels != 2 || pcm.length < 2) return;
        // Generation is read once so the schedule and the packet use the same value even if a
        // reset happens meanwhile.
        long currentGeneration = generation;
        long dueNanos = schedule(sampleRate, channels, pcm.length, bufferMillis, currentGeneration);
        Packet packet = new Packet(sampleRate, channels, pcm, dueNanos, currentGeneration);
        // Full queue: the oldest packet is dropped so fresh audio wins over stale audio.
        if (!queue.offer(packet)) {
            queue.poll();
            queue.offer(packet);
        }
    }

    /**
     * Same filters as acceptMillis, but the caller supplies an absolute System.nanoTime deadline
     * and the shared schedule is not used or advanced.
     */
    public void acceptAt(int sampleRate, int channels, byte[] pcm, long dueNanos) {
        if (closed || setting.mode() == BrowserAudioSettings.Mode.OFF
                || setting.volumePercent() == 0
                || channels != 1 && channels != 2 || pcm.length < 2) return;
        Packet packet = new Packet(sampleRate, channels, pcm, dueNanos, generation);
        if (!queue.offer(packet)) {
            queue.poll();
            queue.offer(packet);
        }
    }

    /**
     * Drops all pending audio and closes the line; the next packet opens a new line.
     */
    public void reset() {
        generation++;
        resetSchedule();
        queue.clear();
        closeLine();
    }

    /** Holds queued packets back while playback is not allowed. */
    public void setPlaybackAllowed(boolean allowed) {
        playbackAllowed = allowed;
    }

    /**
     * Gives packets back-to-back due times so consecutive packets play without gaps after an
     * initial delay of bufferMillis. Example: a 48 kHz stereo packet of 19200 bytes is 4800
     * frames, so the next due time moves forward by 4800 * 1e9 / 48000 = 100,000,000 ns (100 ms).
     */
    private long schedule(int sampleRate, int channels, int pcmBytes, long bufferMillis,
                          long currentGeneration) {
        long now = System.nanoTime();
        // With no buffer the packet is due now and the shared schedule is left alone.
        if (bufferMillis <= 0) return now;
        long due;
        synchronized (scheduleLock) {
            // Restart when the generation changed, nothing is scheduled yet, or the schedule has
            // fallen more than 100 ms behind now, so a stream that resumes after a gap gets a
            // fresh buffer delay instead of deadlines in the past.
            if (scheduledGeneration != currentGeneration || nextPacketDueNanos == 0
                    || nextPacketDueNanos < now - 100_000_000L) {
                scheduledGeneration = currentGeneration;
                nextPacketDueNanos = now + bufferMillis * 1_000_000L;
            }
            due = nextPacketDueNanos;
            // For 1 or 2 channels the divisor equals bytes per frame; the Math.max guards keep a
            // zero rate from dividing by zero and make due times strictly increase even for tiny
            // packets.
            long frames = pcmBytes / Math.max(2, channels * 2);
            nextPacketDueNanos += Math.max(1L, frames * 1_000_000_000L
                            / Math.max(1, sampleRate));
        }
        return due;
    }

    private void resetSchedule() {
        synchronized (scheduleLock) {
            scheduledGeneration = -1;
            nextPacketDueNanos = 0L;
        }
    }

    /**
     * Runs only on the worker thread, so conversion and blocking writes never run on a producer
     * thread.
     */
    private void playbackLoop() {
        while (!closed) {
            try {
                Packet packet = queue.take();
                // Waits until the packet is due, checking the generation at least every 20 ms
                // (every 10 ms while held back), so a reset abandons a waiting packet quickly; a
                // held packet stays queued even after its due time passes.
                while (packet.generation() == generation) {
                    if (!playbackAllowed) {
                        LockSupport.parkNanos(10_000_000L);
                        continue;
                    }
                    long remaining = packet.dueNanos() - System.nanoTime();
                    if (remaining <= 0) break;
                    LockSupport.parkNanos(Math.min(remaining, 20_000_000L));
                }
                // Generation changed while waiting: the packet belongs to a discarded stream.
                if (packet.generation() != generation) continue;
                // Setting is read once so the mute check and the conversion use one consistent
                // value.
                BrowserAudioSettings.Setting current = setting;
                if (current.mode() == BrowserAudioSettings.Mode.OFF
                        || current.volumePercent() == 0) continue;
                int preferredChannels =
                        current.mode() == BrowserAudioSettings.Mode.MONO ? 1 : 2;
                // May close and reopen the line when the input rate, mode or device differs from
                // the one the line was opened for.
                OutputLine outputLine = line(packet.sampleRate(), preferredChannels,
                        current.deviceName());
                // No line could be opened; the packet is dropped, and line() has already logged a
                // warning.
                if (outputLine == null) continue;
                byte[] output = convert(packet, outputLine.channels(),
                        current.volumePercent() / 100.0, outputLine.sampleRate());
                // SourceDataLine.write blocks until the line's buffer accepts the data, which also
                // paces the worker.
                outputLine.line().write(output, 0, output.length);
            } catch (InterruptedException exception) {
                // close interrupts the worker while it waits in take; the flag is restored and the
                // thread ends.
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException exception) {
                // Any other failure is logged once and the loop continues with the next packet.
                warn(exception);
            }
        }
    }

    /** Lists the system default followed by every output mixer exposed by the JVM. */
    public static List<String> availableDevices() {
        List<String> devices = new ArrayList<>();
        devices.add(BrowserAudioSettings.Setting.DEFAULT_DEVICE);
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            // Only mixers that offer source lines count; a name already in the list, including the
            // default entry, is not added twice.
            if (mixer.getSourceLineInfo().length > 0 && !devices.contains(info.getName()))
                devices.add(info.getName());
        }
        return List.copyOf(devices);
    }

    /**
     * Reuses the open line only if it was opened for the same input rate, preferred channels and
     * device; otherwise it closes it and tries channel candidates, then rate candidates, then
     * mixers, keeping the first line that opens. Example: a 32000 Hz mono request tries 1 channel
     * at 32000, 48000, 44100 and 22050 Hz, then 2 channels at those rates.
     */
    private OutputLine line(int sampleRate, int channels, String deviceName) {
        synchronized (lineLock) {
            if (line != null && lineInputRate == sampleRate
                    && linePreferredChannels == channels
                    && lineDevice.equals(deviceName))
                return new OutputLine(line, lineRate, lineChannels);
            closeLineLocked();
            Exception lastFailure = null;
            for (int candidateChannels : channelCandidates(channels))
                for (int candidateRate : rateCandidates(sampleRate)) {
                    AudioFormat format = new AudioFormat(candidateRate, 16,
                            candidateChannels, true, false);
                    DataLine.Info lineInfo = new DataLine.Info(
                            SourceDataLine.class, format);
                    for (Mixer mixer : mixerCandidates(deviceName)) {
                        try {
                            SourceDataLine candidate = mixer == null
                                    ? (SourceDataLine) AudioSystem.getLine(lineInfo)
                                    : (SourceDataLine) mixer.getLine(lineInfo);
                            // Buffer is one second of audio or 16384 bytes, whichever is larger;
                            // for 48000 Hz stereo that is 48000 * 2 * 2 = 192000 bytes.
                            candidate.open(format,
                                    Math.max(16_384, candidateRate * candidateChannels * 2));
                            candidate.start();
                            line = candidate;
                            lineRate = candidateRate;
                            lineChannels = candidateChannels;
                            lineInputRate = sampleRate;
                            linePreferredChannels = channels;
                            lineDevice = deviceName;
                            // Clearing the flag lets a later failure be logged again.
                            warned = false;
                            logger.info("Velvotor audio output active: {} Hz, {} channel(s), device {}",
                                    candidateRate, candidateChannels,
                                    mixer == null ? "system default"
                                            : mixer.getMixerInfo().getName());
                            return new OutputLine(line, lineRate, lineChannels);
                        } catch (Exception exception) {
                            lastFailure = exception;
                        }
                    }
                }
            // All combinations failed; the last exception is reported, or a generic one if no
            // mixer was even tried.
            warn(lastFailure == null
                    ? new IllegalStateException("no compatible output device") : lastFailure);
            return null;
        }
    }

    private static int[] rateCandidates(int preferred) {
        return IntStream.of(preferred, 48_000, 44_100, 22_050).distinct().toArray();
    }

    private static int[] channelCandidates(int preferred) {
        return IntStream.of(preferred, 2, 1).distinct().toArray();
    }

    /**
     * For the default device the list is null first (meaning AudioSystem's own choice), then every
     * mixer with source lines; a named device gives only that mixer, or an empty list if no mixer
     * has that name, so line() then fails.
     */
    private static List<Mixer> mixerCandidates(String deviceName) {
        List<Mixer> result = new ArrayList<>();
        if (BrowserAudioSettings.Setting.DEFAULT_DEVICE.equals(deviceName)) {
            result.add(null);
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                Mixer mixer = AudioSystem.getMixer(info);
                if (mixer.getSourceLineInfo().length > 0) result.add(mixer);
            }
            return result;
        }
        Mixer selected = selectedMixer(deviceName);
        if (selected != null) result.add(selected);
        return result;
    }

    private static Mixer selectedMixer(String deviceName) {
        if (BrowserAudioSettings.Setting.DEFAULT_DEVICE.equals(deviceName)) return null;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // Matches the exact mixer name and returns the first match.
            if (info.getName().equals(deviceName))
                return AudioSystem.getMixer(info);
        }
        return null;
    }

    /**
     * Resamples by linear interpolation from the packet rate to the line rate, then averages to
     * mono or copies mono to both channels, scales by volume and clamps to 16 bits. Example: 4800
     * frames from 48000 to 44100 Hz gives 4410 output frames, and output frame 1 reads input
     * position 1.088, blending input frames 1 and 2 with fraction 0.088.
     */
    private static byte[] convert(Packet packet, int outputChannels, double volume,
                                  int outputSampleRate) {
        int inputFrames = packet.pcm().length / (packet.channels() * 2);
        int outputFrames = Math.max(1, (int) Math.round(
                inputFrames * (double) outputSampleRate / packet.sampleRate()));
        byte[] output = new byte[outputFrames * outputChannels * 2];
        for (int frame = 0; frame < outputFrames; frame++) {
            double inputPosition = frame * (double) packet.sampleRate() / outputSampleRate;
            // Positions are clamped to the last input frame, so the tail repeats the final sample
            // instead of reading past the buffer.
            int firstFrame = Math.min(inputFrames - 1, (int) inputPosition);
            int secondFrame = Math.min(inputFrames - 1, firstFrame + 1);
            double fraction = inputPosition - firstFrame;
            int left = interpolate(channelSample(packet, firstFrame, 0),
                    channelSample(packet, secondFrame, 0), fraction);
            int right = packet.channels() == 2
                    ? interpolate(channelSample(packet, firstFrame, 1),
                            channelSample(packet, secondFrame, 1), fraction)
                    : left;
            if (outputChannels == 1)
                writeSample(output, frame * 2, (int) (((left + right) / 2.0) * volume));
            else {
                writeSample(output, frame * 4, (int) (left * volume));
                writeSample(output, frame * 4 + 2, (int) (right * volume));
            }
        }
        return output;
    }

    private static int channelSample(Packet packet, int frame, int channel) {
        return sample(packet.pcm(), (frame * packet.channels() + channel) * 2);
    }

    private static int interpolate(int first, int second, double fraction) {
        return (int) Math.round(first + (second - first) * fraction);
    }

    private static int sample(byte[] pcm, int offset) {
        // Low byte masked to 0..255, high byte shifted with its sign, and the result cast to short
        // to give the signed little-endian value.
        return (short) ((pcm[offset] & 0xff) | (pcm[offset + 1] << 8));
    }

    private static void writeSample(byte[] target, int offset, int value) {
        // Clamped to the 16-bit range, then written low byte first to match the little-endian line
        // format.
        int clamped = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        target[offset] = (byte) clamped;
        target[offset + 1] = (byte) (clamped >>> 8);
    }

    private void closeLine() {
        synchronized (lineLock) { closeLineLocked(); }
    }

    /**
     * Caller must hold lineLock; pending audio is flushed so a reopened line does not play stale
     * data.
     */
    private void closeLineLocked() {
        if (line != null) {
            line.stop();
            line.flush();
            line.close();
            line = null;
        }
    }

    /**
     * Logs only once until a line opens again, so a missing device does not flood the log for
     * every packet.
     */
    private void warn(Exception exception) {
        if (!warned) {
            warned = true;
            logger.warn("Velvotor browser audio is unavailable: {}", exception.getMessage());
        }
    }

    @Override
    public void close() {
        // A second close does nothing; reset drops packets and the line, and the interrupt wakes
        // the worker so it can exit.
        if (closed) return;
        closed = true;
        reset();
        worker.interrupt();
    }

    /**
     * dueNanos uses the System.nanoTime clock; generation is the epoch when the packet was
     * enqueued.
     */
    @Environment(EnvType.CLIENT)
    private record Packet(int sampleRate, int channels, byte[] pcm, long dueNanos, long generation) {}

    /**
     * The line plus the rate and channel count it was really opened with, which convert targets.
     */
    @Environment(EnvType.CLIENT)
    private record OutputLine(SourceDataLine line, int sampleRate, int channels) {}
}
