// Stand-in for a Velvotor server (a separate program, not this project): it speaks the 002_protocol
// formats on the Velvotor channels of the stand-in game's connection, prints what the client sends it
// and sends what the `remote ...` lines of the stand-in game ask for.
package online.velvotor.remote;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.impl.networking.Connection;
import net.minecraft.class_2960;
import net.minecraft.client.main.Console;

import online.velvotor.protocol.BrowserAction;
import online.velvotor.protocol.BrowserActionType;
import online.velvotor.protocol.BrowserActionWireCodec;
import online.velvotor.protocol.ControlModeAction;
import online.velvotor.protocol.ControlModeWireCodec;
import online.velvotor.protocol.DisplayDefinition;
import online.velvotor.protocol.DisplayFacing;
import online.velvotor.protocol.DisplaySyncMessage;
import online.velvotor.protocol.DisplaySyncWireCodec;
import online.velvotor.protocol.HandshakeMessage;
import online.velvotor.protocol.HandshakeWireCodec;
import online.velvotor.protocol.MediaCodec;
import online.velvotor.protocol.ProtocolConstants;
import online.velvotor.protocol.SessionCloseWireCodec;
import online.velvotor.protocol.SessionTicket;
import online.velvotor.protocol.SessionTicketWireCodec;

public final class RemoteServer implements Connection.Server {
    private static final Set<String> LISTENED = Set.of(ProtocolConstants.HANDSHAKE_CHANNEL,
            ProtocolConstants.CONTROL_MODE_CHANNEL, ProtocolConstants.BROWSER_ACTION_CHANNEL);
    private final Map<UUID, DisplayDefinition> displays = new HashMap<>();
    private long generation;
    private MediaServer media;

    @Override
    public boolean listens(class_2960 channel) {
        return LISTENED.contains(channel.toString());
    }

    @Override
    public void receive(class_2960 channel, byte[] data) {
        try {
            switch (channel.toString()) {
                case ProtocolConstants.HANDSHAKE_CHANNEL -> {
                    HandshakeMessage handshake = HandshakeWireCodec.decode(data);
                    Console.print("[remote] handshake protocol " + handshake.protocolVersion() + ", mod " + handshake.modVersion()
                            + ", minecraft " + handshake.minecraftVersion() + ", capabilities " + handshake.capabilities()
                            + ", compatible " + handshake.isCompatible());
                }
                case ProtocolConstants.CONTROL_MODE_CHANNEL -> Console.print("[remote] control mode " + ControlModeWireCodec.decode(data));
                default -> {
                    BrowserAction action = BrowserActionWireCodec.decode(data);
                    Console.print("[remote] browser action " + action.type() + " " + action.x() + " " + action.y() + " "
                            + action.deltaX() + " " + action.deltaY() + " '" + action.value() + "' " + action.down());
                }
            }
        } catch (Exception exception) {
            Console.print("[remote] could not decode " + channel + ": " + exception.getMessage());
        }
    }

    /** Runs a {@code remote ...} line of the stand-in game (the words after "remote"). */
    public void command(String[] words) {
        switch (words[1]) {
            case "display" -> {
                DisplayDefinition display = new DisplayDefinition(id(words[2]), "minecraft:overworld",
                        Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]),
                        Integer.parseInt(words[6]), Integer.parseInt(words[7]), Integer.parseInt(words[8]),
                        DisplayFacing.valueOf(words[9]), Integer.parseInt(words[10]), words[11]);
                displays.put(display.displayId(), display);
                send(ProtocolConstants.DISPLAY_CHANNEL, DisplaySyncWireCodec.encode(DisplaySyncMessage.upsert(display)));
            }
            case "clear" -> {
                displays.clear();
                send(ProtocolConstants.DISPLAY_CHANNEL, DisplaySyncWireCodec.encode(DisplaySyncMessage.clear()));
            }
            case "session" -> {
                int[] settings = words.length > 6
                        ? new int[] {Integer.parseInt(words[6]), Integer.parseInt(words[7]), Integer.parseInt(words[8]), Integer.parseInt(words[9])}
                        : new int[] {1280, 720, 30, 0};
                send(ProtocolConstants.SESSION_CHANNEL, SessionTicketWireCodec.encode(
                        ticket(id(words[2]), words[3], words.length > 10 ? words[10] : "", MediaCodec.JPEG, MediaCodec.PCM16, words[4], Boolean.parseBoolean(words[5]), settings)));
            }
            case "stream" -> stream(id(words[2]), Arrays.stream(words, 3, words.length).map(Path::of).toList());
            case "close" -> send(ProtocolConstants.SESSION_CLOSE_CHANNEL, SessionCloseWireCodec.encode(id(words[2])));
            case "control" -> send(ProtocolConstants.CONTROL_MODE_CHANNEL,
                    ControlModeWireCodec.encode("start".equals(words[2]) ? ControlModeAction.START : ControlModeAction.STOP));
            case "action" -> send(ProtocolConstants.BROWSER_ACTION_CHANNEL, BrowserActionWireCodec.encode(new BrowserAction(
                    id(words[2]), BrowserActionType.valueOf(words[3]), integer(words, 4), integer(words, 5),
                    words.length > 6 ? Double.parseDouble(words[6]) : 0.0, words.length > 7 ? Double.parseDouble(words[7]) : 0.0,
                    words.length > 8 ? words[8] : "", words.length > 9 && Boolean.parseBoolean(words[9]))));
            default -> throw new IllegalArgumentException("Unknown remote line: " + String.join(" ", words));
        }
    }

    /** Starts the media server for the files and sends a session pinned to its certificate. */
    private void stream(UUID displayId, List<Path> files) {
        stopStream();
        try {
            media = MediaServer.start(displayId, files);
            SessionTicket ticket = ticket(displayId, "wss://127.0.0.1:" + media.getPort() + "/stream", MediaServer.fingerprint(),
                    MediaServer.videoCodec(files), MediaServer.audioCodec(files), "https://example.org/stream", true,
                    new int[] {MediaServer.WIDTH, MediaServer.HEIGHT, MediaServer.FPS, 0});
            media.generation(ticket.generation());
            Console.print("[stream] serving " + ticket.streamUrl() + " with certificate SHA-256 " + ticket.certificateSha256());
            send(ProtocolConstants.SESSION_CHANNEL, SessionTicketWireCodec.encode(ticket));
        } catch (Exception exception) {
            stopStream();
            throw new IllegalStateException("Could not start the media server: " + exception.getMessage(), exception);
        }
    }

    /** Stops the media server, if one runs. */
    public void stopStream() {
        if (media != null) {
            try {
                media.stop(1000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            media = null;
        }
    }

    /** A session ticket for a display this server sent, with its geometry. */
    SessionTicket ticket(UUID displayId, String streamUrl, String certificateSha256, MediaCodec video, MediaCodec audio,
                         String pageUrl, boolean control, int[] settings) {
        DisplayDefinition display = displays.get(displayId);
        if (display == null) {
            throw new IllegalArgumentException("Send the display " + displayId + " first");
        }
        return new SessionTicket(displayId, streamUrl, certificateSha256, ++generation, video, audio, pageUrl, control, "world",
                display.minX(), display.minY(), display.minZ(), display.maxX(), display.maxY(), display.maxZ(), display.facing(),
                settings[0], settings[1], settings[2], settings[3]);
    }

    void send(String channel, byte[] data) {
        Connection connection = Connection.current();
        if (connection == null || connection.server() != this) {
            throw new IllegalStateException("Not connected to the remote server: type 'remote' first");
        }
        String[] parts = channel.split(":", 2);
        connection.toClient(class_2960.method_60655(parts[0], parts[1]), data);
    }

    /** A display id: a UUID, or any other word standing for the UUID made from it. */
    static UUID id(String word) {
        try {
            return UUID.fromString(word);
        } catch (IllegalArgumentException exception) {
            return UUID.nameUUIDFromBytes(word.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int integer(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : 0;
    }
}
