/*
 * Placement and settings of one display with no checks of its own; DisplaySyncWireCodec validates
 * distance and code on decode.
 */
package online.velvotor.protocol;

import java.util.UUID;

public record DisplayDefinition(
        UUID displayId,
        String dimensionKey,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        DisplayFacing facing,
        int interactionDistance,
        String connectionCode
) {
}
