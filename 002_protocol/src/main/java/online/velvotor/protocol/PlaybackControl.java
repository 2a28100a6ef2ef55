/*
 * Playback command for one display's generation, carrying a server epoch time and a target buffer
 * in milliseconds; negative values and buffers above 30,000 ms are rejected.
 */
package online.velvotor.protocol;

import java.util.Objects;
import java.util.UUID;

public record PlaybackControl(
        UUID displayId,
        long generation,
        PlaybackAction action,
        long serverEpochMillis,
        int targetBufferMillis
) {
    public PlaybackControl {
        Objects.requireNonNull(displayId, "displayId");
        Objects.requireNonNull(action, "action");
        if (generation < 0
                || serverEpochMillis < 0
                || targetBufferMillis < 0
                || targetBufferMillis > 30_000) {
            throw new IllegalArgumentException("Invalid playback control values");
        }
    }
}
