/*
 * Immutable input or navigation event for one display, checked on construction: non-null id and
 * type, finite deltas, and text of at most 4096 characters.
 */
package online.velvotor.protocol;

import java.util.Objects;
import java.util.UUID;

public record BrowserAction(
        UUID displayId,
        BrowserActionType type,
        int x,
        int y,
        double deltaX,
        double deltaY,
        String value,
        boolean down
) {
    public BrowserAction {
        Objects.requireNonNull(displayId, "displayId");
        Objects.requireNonNull(type, "type");
        // Null text becomes empty, so the codec can encode it without a null check.
        value = value == null ? "" : value;
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY)) {
            throw new IllegalArgumentException("Browser action delta must be finite");
        }
        if (value.length() > 4096) {
            throw new IllegalArgumentException("Browser action text is too long");
        }
    }
}
