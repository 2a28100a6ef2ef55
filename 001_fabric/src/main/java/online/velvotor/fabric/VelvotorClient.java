/*
 * Sets up the client side of Velvotor: it registers payload types and receivers, the key bindings,
 * the /velvotor commands, a world render hook, connection events and a per-tick loop. Each
 * receiver reads connectionEpoch on arrival and compares it again inside client.execute, so a
 * packet queued before a join or disconnect is dropped instead of reaching the fresh stream and
 * display state. Joining clears that state and opens a 40-tick window in which the tick loop sends
 * one handshake once the server's channel can accept it. The static fields controlMode and input
 * let the static handle* methods route raw keyboard, mouse and scroll input to the browser, and
 * those methods return false until initialization has built them.
 */
package online.velvotor.fabric;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;

import online.velvotor.fabric.audio.BrowserAudioScreen;
import online.velvotor.fabric.audio.BrowserAudioSettings;
import online.velvotor.protocol.ControlModeAction;
import online.velvotor.protocol.DisplaySyncWireCodec;
import online.velvotor.protocol.ProtocolConstants;
import online.velvotor.protocol.SessionTicket;
import online.velvotor.protocol.SessionTicketWireCodec;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class VelvotorClient implements ClientModInitializer {
    public static final String MOD_ID = "velvotor";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Sent as a single comma-separated string inside the handshake payload.
     */
    private static final String CAPABILITIES = "handshake-v1,display-sync-v1,session-ticket-v3,multistream-v1,"
            + "jpeg-v1,h264-v1,pcm16-v1,opus-v1,buffer-clock-v1,embedded-chromium-v1,"
            + "control-mode-v1,remote-input-v1";

    /**
     * Static so the static input hooks at the bottom can reach it; it is null until
     * onInitializeClient runs, which those hooks check for.
     */
    private static BrowserControlMode controlMode;
    private static BrowserInputHandler input;
    private BrowserStreamManager streams;
    private ClientDisplayRegistry displays;
    private class_304 audioMenuKey;
    /**
     * Ticks left to try the handshake: join sets it to 40, and 0 means no handshake is pending.
     */
    private static int handshakeAttemptsRemaining;
    // Bumped on every connection change so packets queued from an earlier connection are ignored.
    private static volatile long connectionEpoch;

    @Override
    public void onInitializeClient() {
        BrowserAudioSettings audioSettings = new BrowserAudioSettings(LOGGER);
        // The stream manager and display registry are built before any receiver or renderer is
        // registered, because those lambdas and constructors use these fields.
        streams = new BrowserStreamManager(class_310.method_1551(), LOGGER, audioSettings);
        displays = new ClientDisplayRegistry(class_310.method_1551());
        class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655(MOD_ID, "controls"));
        class_304 exitKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.velvotor.exit_one", GLFW.GLFW_KEY_LEFT_BRACKET, category));
        audioMenuKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.velvotor.audio_menu", GLFW.GLFW_KEY_RIGHT_BRACKET, category));
        // ControlModePayload and BrowserActionPayload are registered in both directions, so they
        // can be sent to the server as well as received.
        PayloadTypeRegistry.playC2S().register(HandshakePayload.TYPE, HandshakePayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(BrowserSessionPayload.TYPE, BrowserSessionPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(SessionClosePayload.TYPE, SessionClosePayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(DisplaySyncPayload.TYPE, DisplaySyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ControlModePayload.TYPE, ControlModePayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ControlModePayload.TYPE, ControlModePayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(BrowserActionPayload.TYPE, BrowserActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(BrowserActionPayload.TYPE, BrowserActionPayload.STREAM_CODEC);
        controlMode = new BrowserControlMode(class_310.method_1551(), streams, exitKey);
        ClientPlayNetworking.registerGlobalReceiver(ControlModePayload.TYPE, (payload, context) -> {
            // The epoch is read before the hand-off to client.execute, so the check inside
            // compares the connection that was current when the packet arrived with the current
            // one.
            long epoch = connectionEpoch;
            context.client().execute(() -> {
                if (epoch != connectionEpoch) return;
                // Any action other than START resets control mode.
                if (payload.action() == ControlModeAction.START) controlMode.start();
                else controlMode.reset();
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(DisplaySyncPayload.TYPE, (payload, context) -> {
            long epoch = connectionEpoch;
            context.client().execute(() -> {
                if (epoch == connectionEpoch) displays.apply(payload.message());
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(LocalSyncPayload.TYPE, (payload, context) -> {
            long epoch = connectionEpoch;
            context.client().execute(() -> {
                if (epoch != connectionEpoch) return;
                // A malformed body makes the decoders or UUID parsing throw; the catch below logs
                // a warning and drops that payload.
                try {
                    if (payload.kind() == LocalSyncPayload.Kind.DISPLAY) {
                        displays.apply(DisplaySyncWireCodec.decode(payload.data()));
                    } else if (payload.kind() == LocalSyncPayload.Kind.SESSION) {
                        SessionTicket ticket = SessionTicketWireCodec.decode(payload.data());
                        // Repackages the decoded ticket as a BrowserSessionPayload, so both
                        // session paths end in the same streams.open call.
                        streams.open(new BrowserSessionPayload(ticket.displayId(), ticket.streamUrl(),
                                ticket.certificateSha256(), ticket.generation(), ticket.videoCodec(),
                                ticket.audioCodec(), ticket.pageUrl(), ticket.control(), ticket.worldName(),
                                ticket.minX(), ticket.minY(), ticket.minZ(), ticket.maxX(), ticket.maxY(), ticket.maxZ(),
                                ticket.facing(), ticket.width(), ticket.height(), ticket.fps(), ticket.bufferSeconds()));
                    } else {
                        // Any kind other than DISPLAY or SESSION is treated as close, and its body
                        // is the display UUID as UTF-8 text.
                        streams.close(UUID.fromString(new String(payload.data(), StandardCharsets.UTF_8)));
                    }
                } catch (IOException | IllegalArgumentException exception) {
                    LOGGER.warn("Rejected local Velvotor payload: {}", exception.getMessage());
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BrowserActionPayload.TYPE, (payload, context) -> {
            long epoch = connectionEpoch;
            context.client().execute(() -> {
                if (epoch == connectionEpoch) streams.applyRemoteAction(payload.action());
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BrowserSessionPayload.TYPE, (payload, context) -> {
            long epoch = connectionEpoch;
            context.client().execute(() -> {
                if (epoch != connectionEpoch) return;
                LOGGER.info("Received browser session {} ({}x{} at {} FPS, {}s buffer)",
                        payload.displayId(), payload.width(), payload.height(), payload.fps(),
                        payload.bufferSeconds());
                streams.open(payload);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(SessionClosePayload.TYPE, (payload, context) -> {
            long epoch = connectionEpoch;
            context.client().execute(() -> {
                if (epoch == connectionEpoch) streams.close(payload.displayId());
            });
        });
        // Display drawing runs in the after-entities stage of world rendering, using the same
        // registry and stream manager the receivers update.
        WorldRenderEvents.AFTER_ENTITIES.register(
                new DisplayRenderer(displays, streams)::render);
        input = new BrowserInputHandler(class_310.method_1551(), displays, streams);
        registerAudioCommands();
        ClientPlayConnectionEvents.JOIN.register((ignored, sender, client) -> {
            // The epoch is bumped before cleanup, so packets still queued from the previous
            // connection fail their epoch check.
            connectionEpoch++;
            cleanupClientState(client);
            // Gives the tick loop 40 end-of-tick chances to find the handshake channel open.
            handshakeAttemptsRemaining = 40;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((ignored, client) -> {
            connectionEpoch++;
            // Cancels any pending handshake attempts after leaving the server.
            handshakeAttemptsRemaining = 0;
            cleanupClientState(client);
        });
        // Also clears streams, displays and control mode when the client shuts down.
        ClientLifecycleEvents.CLIENT_STOPPING.register(this::cleanupClientState);
        // Each tick advances streams, control mode and remote movement first, then handles the
        // audio key, and only then runs the handshake step, which returns early.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            streams.tick();
            controlMode.tick();
            input.remoteMove();
            // Repeats for as long as the key binding's check returns true, so each reported press
            // is handled in turn.
            while (audioMenuKey.method_1436()) {
                // A null audio setting means no display is connected, so a chat notice is shown
                // instead of the screen.
                if (streams.audioSetting() == null) {
                    if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(
                            "Velvotor: Kein Browserdisplay verbunden."), false);
                } else {
                    client.method_1507(new BrowserAudioScreen(client.field_1755, streams, displays));
                }
            }
            // Nothing more to do once the handshake has been sent or the window has run out.
            if (handshakeAttemptsRemaining <= 0) return;
            // While the server has not opened the handshake channel, one attempt is used up per
            // tick; after 40 such ticks the counter reaches 0 and a single debug line is logged.
            if (!ClientPlayNetworking.canSend(HandshakePayload.TYPE)) {
                handshakeAttemptsRemaining--;
                if (handshakeAttemptsRemaining == 0) {
                    LOGGER.debug("Server does not advertise the Velvotor handshake channel");
                }
                return;
            }
            // orElseThrow fails only if the loader has no container under MOD_ID.
            String modVersion = FabricLoader.getInstance().getModContainer(MOD_ID).orElseThrow()
                    .getMetadata().getVersion().getFriendlyString();
            ClientPlayNetworking.send(new HandshakePayload(
                    ProtocolConstants.PROTOCOL_VERSION,
                    modVersion,
                    ProtocolConstants.MINECRAFT_VERSION,
                    CAPABILITIES));
            // Reset to 0 so the handshake goes out at most once per join.
            handshakeAttemptsRemaining = 0;
            LOGGER.info("Sent Velvotor handshake to server");
        });
    }

    private void cleanupClientState(class_310 client) {
        // When the check fails, the same cleanup is queued through client.execute and returns
        // here, so the state is only cleared in code run by the client's executor.
        if (!client.method_18854()) {
            client.execute(() -> cleanupClientState(client));
            return;
        }
        // Each part is null-checked before it is closed, cleared or reset.
        if (streams != null) streams.close();
        if (displays != null) displays.clear();
        if (controlMode != null) controlMode.reset();
        LOGGER.info("Cleared Velvotor displays and audio for connection change");
    }

    private void registerAudioCommands() {
        // Builds /velvotor volume <percent>, /velvotor audio stereo|mono|off and /velvotor
        // audiostatus; each command returns 0 with an error message when no display is connected,
        // and 1 on success.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommandManager.literal("velvotor")
                        .then(ClientCommandManager.literal("volume")
                                .then(ClientCommandManager.argument("percent", IntegerArgumentType.integer(0, 100))
                                        .executes(context -> {
                                            // The argument type already limits the value to 0
                                            // through 100, so out-of-range input is rejected
                                            // before this code runs.
                                            int percent = IntegerArgumentType.getInteger(context, "percent");
                                            BrowserAudioSettings.Setting setting = streams.setVolume(percent);
                                            if (setting == null) {
                                                context.getSource().sendError(class_2561.method_43470(
                                                        "Kein Velvotor-Display verbunden."));
                                                return 0;
                                            }
                                            context.getSource().sendFeedback(class_2561.method_43470(
                                                    "Velvotor-Lautstärke: "
                                                            + setting.volumePercent() + "%"));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("audio")
                                .then(audioModeCommand("stereo", BrowserAudioSettings.Mode.STEREO))
                                .then(audioModeCommand("mono", BrowserAudioSettings.Mode.MONO))
                                .then(audioModeCommand("off", BrowserAudioSettings.Mode.OFF)))
                        .then(ClientCommandManager.literal("audiostatus").executes(context -> {
                            BrowserAudioSettings.Setting setting = streams.audioSetting();
                            if (setting == null) {
                                context.getSource().sendError(class_2561.method_43470(
                                        "Kein Velvotor-Display verbunden."));
                                return 0;
                            }
                            // The mode name is lowercased, so for example STEREO at 75 gives
                            // "Velvotor-Audio: stereo · 75%".
                            context.getSource().sendFeedback(class_2561.method_43470("Velvotor-Audio: "
                                    + setting.mode().name().toLowerCase() + " · "
                                    + setting.volumePercent() + "%"));
                            return 1;
                        }))));
    }

    private com.mojang.brigadier.builder.LiteralArgumentBuilder<FabricClientCommandSource> audioModeCommand(
            String name, BrowserAudioSettings.Mode mode) {
        // Shared builder for the three mode literals, so each one applies its own mode through
        // streams.setAudioMode.
        return ClientCommandManager.literal(name).executes(context -> {
            BrowserAudioSettings.Setting setting = streams.setAudioMode(mode);
            if (setting == null) {
                context.getSource().sendError(class_2561.method_43470("Kein Velvotor-Display verbunden."));
                return 0;
            }
            // Reports the mode that was requested rather than setting.mode(), together with the
            // volume from the returned setting.
            context.getSource().sendFeedback(class_2561.method_43470("Velvotor-Audio: "
                    + mode.name().toLowerCase() + " · " + setting.volumePercent() + "%"));
            return 1;
        });
    }

    /**
     * Returns false before initialization has built controlMode; after that, control mode decides
     * whether the key is consumed.
     */
    public static boolean handleRawKey(class_11908 input, int action) {
        return controlMode != null && controlMode.handleKey(input, action);
    }

    public static boolean handleRawCharacter(class_11905 input) {
        return controlMode != null && controlMode.handleCharacter(input);
    }

    /**
     * Returns false until initialization has built the input handler.
     */
    public static boolean handleRemoteClick(String button) {
        return input != null && input.remoteClick(button);
    }

    /**
     * Returns true when the click is consumed. Only left and right buttons are handled, and only
     * while client.field_1755 is null; a release is consumed only while control mode is active.
     */
    public static boolean handleRawMouseButton(int button, int action) {
        if (class_310.method_1551().field_1755 != null) return false;
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT && button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return false;
        if (action != GLFW.GLFW_PRESS) return controlMode != null && controlMode.active();
        String browserButton = button == GLFW.GLFW_MOUSE_BUTTON_LEFT ? "left" : "right";
        // A press becomes a "left" or "right" remote click, and it is recorded with control mode
        // only when it was actually sent.
        boolean sent = input != null && input.remoteClick(browserButton);
        if (sent && controlMode != null) controlMode.registerDisplayClick(browserButton);
        return sent || controlMode != null && controlMode.active();
    }

    public static void handleBrowserKeyboardFocus(boolean gameInput) {
        // Keyboard focus from the browser passes its gameInput flag on, while toolbar focus below
        // always passes false.
        if (controlMode != null) controlMode.activateFromBrowser(gameInput);
    }

    public static void handleBrowserToolbarFocus() {
        if (controlMode != null) controlMode.activateFromBrowser(false);
    }

    /**
     * Ignored while client.field_1755 is non-null. Otherwise the input handler gets the scroll
     * first, and control mode only gets it if that handler did not consume it.
     */
    public static boolean handleRawScroll(double horizontal, double vertical) {
        if (class_310.method_1551().field_1755 != null) return false;
        if (input != null && input.remoteScroll(horizontal, vertical)) return true;
        return controlMode != null && controlMode.handleScroll(horizontal, vertical);
    }
}
