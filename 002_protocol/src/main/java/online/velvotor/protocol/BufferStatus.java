/*
 * Reported buffering state of one display; the id must be non-null, and a negative generation or
 * buffered-until time in microseconds is rejected.
 */
package online.velvotor.protocol;

import java.util.Objects;
import java.util.UUID;

public record BufferStatus(
        UUID displayId,
        long generation,
        long bufferedUntilMicros,
        boolean ready
) {
    public BufferStatus {
        Objects.requireNonNull(displayId, "displayId");
        if (generation < 0 || bufferedUntilMicros < 0) {
            throw new IllegalArgumentException("Invalid buffer status values");
        }
    }
}
