// Stand-in for the game's network connection: one in-memory link between the client and the server
// it joined, carrying each custom payload as its channel id and bytes.
package net.fabricmc.fabric.impl.networking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger("connection");
    private static volatile Connection current;
    private final Server server;

    private Connection(Server server) {
        this.server = server;
    }

    /** Connects the client to a server, ending its previous connection. */
    public static Connection open(Server server) {
        current = new Connection(server);
        return current;
    }

    /** The client's connection, or null while it is not in a world. */
    public static Connection current() {
        return current;
    }

    public static void close() {
        current = null;
    }

    public boolean isOpen() {
        return current == this;
    }

    public Server server() {
        return server;
    }

    /** Sends a client payload: the server gets its bytes when it listens on the channel. */
    public void toServer(class_8710 payload) {
        class_2960 channel = payload.method_56479().id();
        byte[] data = PayloadTypeRegistry.playC2S().encode(payload, new class_9129());
        if (isOpen() && server.listens(channel)) {
            server.receive(channel, data);
        }
    }

    /** Delivers server bytes: decoded with the client's codec of the channel and handed to its receiver. */
    public void toClient(class_2960 channel, byte[] data) {
        if (!isOpen()) {
            return;
        }
        class_8710 payload;
        try {
            class_9129 buffer = new class_9129(data);
            payload = PayloadTypeRegistry.playS2C().decode(channel, buffer);
            if (payload != null && buffer.readableBytes() != 0) {
                throw new IllegalArgumentException(buffer.readableBytes() + " bytes left over");
            }
        } catch (RuntimeException exception) {
            LOGGER.warn("Dropped payload on {}: {}", channel, exception.getMessage());
            return;
        }
        if (payload != null) {
            ClientPlayNetworking.receive(payload);
        }
    }

    /** The server side of a connection. */
    public interface Server {
        boolean listens(class_2960 channel);

        void receive(class_2960 channel, byte[] data);
    }
}
