/*
 * Version and capability details exchanged at handshake; all three strings must be non-null.
 * isCompatible reports a match only when both the protocol number and the MINECRAFT_VERSION string
 * equal this build's constants.
 */
package online.velvotor.protocol;

import static online.velvotor.protocol.ProtocolConstants.MINECRAFT_VERSION;
import static online.velvotor.protocol.ProtocolConstants.PROTOCOL_VERSION;

import java.util.Objects;

public record HandshakeMessage(
        int protocolVersion,
        String modVersion,
        String minecraftVersion,
        String capabilities
) {
    public HandshakeMessage {
        Objects.requireNonNull(modVersion, "modVersion");
        Objects.requireNonNull(minecraftVersion, "minecraftVersion");
        Objects.requireNonNull(capabilities, "capabilities");
    }

    public boolean isCompatible() {
        return protocolVersion == PROTOCOL_VERSION
                && MINECRAFT_VERSION.equals(minecraftVersion);
    }
}
