/*
 * Holds the settings of one display session as SessionTicketWireCodec carries them: stream
 * address, certificate fingerprint, generation, codecs, page URL, world bounds, facing,
 * resolution, frame rate and buffer length.
 */
package online.velvotor.protocol;

import java.util.UUID;

public record SessionTicket(
        UUID displayId,
        String streamUrl,
        String certificateSha256,
        long generation,
        MediaCodec videoCodec,
        MediaCodec audioCodec,
        String pageUrl,
        boolean control,
        String worldName,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        DisplayFacing facing,
        int width,
        int height,
        int fps,
        int bufferSeconds
) {
}
