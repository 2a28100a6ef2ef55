package online.velvotor.protocol;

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
        return protocolVersion == 10
                && "1.21.11".equals(minecraftVersion);
    }
}
