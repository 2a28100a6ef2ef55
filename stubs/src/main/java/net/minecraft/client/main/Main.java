// Stand-in for Minecraft's client main class: the stand-in game. It loads Velvotor the way Fabric
// does (the entrypoints and mixins of fabric.mod.json), starts an integrated server with one world and
// one player, joins it, and then reads typed lines, running one client tick after each line.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.Connection;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11658;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_12075;
import net.minecraft.class_1268;
import net.minecraft.class_1921;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

import online.velvotor.remote.RemoteServer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixins;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("game");
    /**
     * A fixed window handle; the game passes its GLFW window's handle to these input calls.
     */
    private static final long WINDOW = 1L;
    private static final long TICK_NANOS = 50_000_000L;
    private static final class_5321 OVERWORLD = new class_5321(class_2960.method_60655("minecraft", "overworld"));
    private final class_310 client;
    private final class_309 keyboard;
    private final class_312 mouse = new class_312();
    private final class_3222 player;
    private final MinecraftServer server;
    private final CommandDispatcher<class_2168> serverCommands = new CommandDispatcher<>();
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    private final Connection.Server integratedServer = new Connection.Server() {
        @Override
        public boolean listens(class_2960 channel) {
            // Listens on no channel and drops what it gets, so no client payload reaches this
            // integrated server, unlike the game's.
            return false;
        }

        @Override
        public void receive(class_2960 channel, byte[] data) {
        }
    };
    private final RemoteServer remote = new RemoteServer();
    private long lastTick;
    private boolean running = true;

    public static void main(String[] args) throws IOException {
        // Takes only the run directory as its first argument, where the game's Main parses options
        // such as --gameDir.
        Main game = new Main(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.running && (line = input.readLine()) != null) {
            if (!line.isBlank()) {
                game.run(line);
            }
        }
        if (game.running) {
            game.run("quit");
        }
    }

    /** Starts the game in the run directory; the tests play it through {@link #run(String)}. */
    public Main(Path runDirectory) {
        this(runDirectory, null);
    }

    private Main(Path runDirectory, PrintStream echo) {
        Console.echoTo(echo);
        // Clears static events and registries left by an earlier Main in this JVM, so each start
        // registers afresh.
        Event.clearAll();
        PayloadTypeRegistry.clearAll();
        ClientPlayNetworking.clearAll();
        class_304.clearAll();
        Mixins.clearAll();
        Connection.close();
        try {
            Files.createDirectories(runDirectory);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        client = new class_310(runDirectory.toFile());
        keyboard = new class_309(client);
        // A UUID fixed from a name, where the game takes the player's from the login session.
        UUID uuid = UUID.nameUUIDFromBytes("Spieler".getBytes(StandardCharsets.UTF_8));
        client.field_1687 = new class_638(OVERWORLD);
        client.field_1724 = new class_746(uuid);
        player = new class_3222(uuid, new class_3218(OVERWORLD));
        server = new MinecraftServer(runDirectory.resolve("saves").resolve("world"));
        loadMod();
        // Passes null for the registry access and environment, which the game always supplies to
        // these callbacks.
        CommandRegistrationCallback.EVENT.invoker().register(serverCommands, null, null);
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        look(0.5, 64, 0.5, 0, 0);
        join(integratedServer);
        tick();
    }

    public class_3222 player() {
        return player;
    }

    public RemoteServer remote() {
        return remote;
    }

    /** Runs one typed line and one client tick after it; returns what the player was shown meanwhile. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+");
        int ticks = 1;
        try {
            switch (words[0]) {
                case "tick" -> ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                case "attack" -> AttackBlockCallback.EVENT.invoker().interact(player, player.method_51469(),
                        class_1268.field_5808, position(words), class_2350.UP);
                case "use" -> UseBlockCallback.EVENT.invoker().interact(player, player.method_51469(),
                        class_1268.field_5808, new class_3965(position(words)));
                case "look" -> look(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Float.parseFloat(words[4]), Float.parseFloat(words[5]));
                case "key" -> keyboard.method_1466(WINDOW, action(words, 2),
                        new class_11908(Integer.parseInt(words[1]), 0, words.length > 3 ? Integer.parseInt(words[3]) : 0));
                case "type" -> line.substring(line.indexOf("type") + 5).codePoints()
                        .forEach(codepoint -> keyboard.method_1457(WINDOW, new class_11905(codepoint, 0)));
                case "mouse" -> mouse.method_1601(WINDOW, new class_11910("right".equals(words[1]) ? 1 : 0, 0), action(words, 2));
                case "scroll" -> mouse.method_1598(WINDOW, Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                case "render" -> render();
                case "screen" -> printScreen();
                case "click" -> ((class_339) widget(words[1])).click();
                case "slide" -> ((class_357) widget(words[1])).slide(Double.parseDouble(words[2]));
                case "remote" -> {
                    if (words.length > 1) {
                        remote.command(words);
                    } else {
                        disconnect();
                        join(remote);
                    }
                }
                case "rejoin" -> {
                    disconnect();
                    join(integratedServer);
                }
                case "quit" -> {
                    quit();
                    ticks = 0;
                }
                default -> {
                    if (line.startsWith("/")) {
                        command(line.substring(1));
                    } else {
                        Console.print("[error] Unknown line: " + line);
                    }
                }
            }
        } catch (RuntimeException exception) {
            LOGGER.warn("Line '{}' failed", line, exception);
            Console.print("[error] " + exception);
        }
        for (int tick = 0; tick < ticks; tick++) {
            tick();
        }
        return Console.drain();
    }

    private void command(String command) {
        try {
            if (clientCommands.knows(command)) {
                clientCommands.execute(command, new FabricClientCommandSource());
            } else if (Connection.current() != null && Connection.current().server() == integratedServer) {
                serverCommands.execute(command, new class_2168(player));
            } else {
                throw new CommandSyntaxException("Unknown or incomplete command");
            }
        } catch (CommandSyntaxException exception) {
            Console.print("[error] " + exception.getMessage());
        }
    }

    private void loadMod() {
        JsonObject mod = FabricLoader.getInstance().modJson();
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(entrypoint.getAsString())).onInitialize();
        }
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(entrypoint.getAsString())).onInitializeClient();
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create entrypoint " + className, exception);
        }
    }

    private void join(Connection.Server target) {
        Connection connection = Connection.open(target);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(), ClientPlayNetworking::send, client);
        if (target == integratedServer) {
            player.field_13987 = new class_3244(player, connection);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987,
                    payload -> ServerPlayNetworking.send(player, payload), server);
        }
    }

    private void disconnect() {
        Connection.close();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), client);
    }

    private void quit() {
        disconnect();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        remote.stopStream();
        running = false;
    }

    /** One client tick, at most twenty a second: queued tasks first, then the end-of-tick listeners. */
    private void tick() {
        // The game ticks twenty times a second on its own; here a tick follows each typed line,
        // and this wait keeps ticks at least 50 ms apart.
        long wait = lastTick + TICK_NANOS - System.nanoTime();
        if (wait > 0) {
            LockSupport.parkNanos(wait);
        }
        lastTick = System.nanoTime();
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    private void look(double x, double y, double z, float yaw, float pitch) {
        player.moveTo(x, y, z, yaw, pitch);
        client.field_1724.moveTo(x, y, z, yaw, pitch);
    }

    private static class_2338 position(String[] words) {
        return new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private static int action(String[] words, int index) {
        String action = words.length > index ? words[index] : "press";
        return switch (action) {
            case "release" -> 0;
            case "press" -> 1;
            case "repeat" -> 2;
            default -> throw new IllegalArgumentException("Unknown key action " + action);
        };
    }

    /** Draws the world once; prints each quad with its texture and its corners in world coordinates. */
    private void render() {
        class_243 camera = client.field_1724.method_33571();
        class_11658 state = new class_11658();
        state.field_63082 = new class_12075();
        state.field_63082.field_63078 = camera;
        List<Surface> surfaces = new ArrayList<>();
        // Nothing is drawn: the vertices are collected and printed, and colour, texture
        // coordinates, light and normals are dropped.
        class_4597 consumers = layer -> {
            Surface surface = new Surface(layer, new ArrayList<>());
            surfaces.add(surface);
            return surface.consumer();
        };
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext(state, new class_4587(), consumers));
        if (surfaces.isEmpty()) {
            Console.print("[render] nothing drawn");
        }
        for (Surface surface : surfaces) {
            for (int first = 0; first + 3 < surface.vertices().size(); first += 4) {
                StringBuilder quad = new StringBuilder("[render] quad " + surface.layer().texture());
                for (Vector3f vertex : surface.vertices().subList(first, first + 4)) {
                    quad.append(' ').append(coordinate(vertex.x + camera.field_1352)).append(',')
                            .append(coordinate(vertex.y + camera.field_1351)).append(',')
                            .append(coordinate(vertex.z + camera.field_1350));
                }
                Console.print(quad.toString());
            }
        }
    }

    private static String coordinate(double value) {
        return String.format(Locale.ROOT, "%.3f", Math.round(value * 1000.0) / 1000.0 + 0.0);
    }

    private void printScreen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            Console.print("[screen] none");
            return;
        }
        Console.print("[screen] " + screen.field_22785.getString());
        List<class_364> widgets = screen.children();
        for (int index = 0; index < widgets.size(); index++) {
            Console.print("[screen] " + index + ": " + ((class_339) widgets.get(index)).getMessage().getString());
        }
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0.0F);
        context.texts().forEach(text -> Console.print("[screen] text: " + text));
    }

    private class_364 widget(String index) {
        if (client.field_1755 == null) {
            throw new IllegalStateException("No screen is open");
        }
        return client.field_1755.children().get(Integer.parseInt(index));
    }

    /** The vertices drawn into one render layer. */
    private record Surface(class_1921 layer, List<Vector3f> vertices) {
        class_4588 consumer() {
            return new class_4588() {
                @Override
                public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
                    vertices.add(matrix.transformPosition(new Vector3f(x, y, z)));
                    return this;
                }

                @Override
                public class_4588 method_1336(int red, int green, int blue, int alpha) {
                    return this;
                }

                @Override
                public class_4588 method_22913(float u, float v) {
                    return this;
                }

                @Override
                public class_4588 method_22922(int overlay) {
                    return this;
                }

                @Override
                public class_4588 method_60803(int light) {
                    return this;
                }

                @Override
                public class_4588 method_22914(float x, float y, float z) {
                    return this;
                }
            };
        }
    }
}
