/*
 * Lets players mark a vertical, one-block-thick rectangle with a named wand item, turn it into a
 * stored browser display, and control it through /display subcommands. All players share one
 * in-memory display list, capped by a config value. The list is saved as JSON in the world folder
 * after each change and when the server stops, and is reloaded when the server starts. Clients
 * learn about displays through LocalSyncPayload messages of kinds DISPLAY, SESSION and CLOSE. Per
 * player, the mod tracks the two wand corners and a current display id, which quality, fps, range
 * and session clear act on. loadConfig runs at init, before the server exists; save does nothing
 * until SERVER_STARTED has set the server.
 */
package online.velvotor.fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import online.velvotor.protocol.DisplayDefinition;
import online.velvotor.protocol.DisplayFacing;
import online.velvotor.protocol.DisplaySyncMessage;
import online.velvotor.protocol.DisplaySyncWireCodec;
import online.velvotor.protocol.MediaCodec;
import online.velvotor.protocol.SessionTicket;
import online.velvotor.protocol.SessionTicketWireCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelvotorMod implements ModInitializer {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A TypeToken is needed because generic types are erased at runtime; without it Gson could not
     * build StoredDisplay entries for the list.
     */
    private static final Type DISPLAY_LIST = new TypeToken<List<StoredDisplay>>() { }.getType();

    /**
     * Keyed by player UUID; a Selection is created on the first wand click and removed after a
     * successful create.
     */
    private final Map<UUID, Selection> selections = new HashMap<>();
    /**
     * Maps a player UUID to the id of their current display; create, open and connect set it, and
     * delete drops every entry that points at the removed display.
     */
    private final Map<UUID, UUID> currentDisplay = new HashMap<>();
    /**
     * Holds at most maxLocalDisplays entries, enforced both in create and in load.
     */
    private final List<StoredDisplay> displays = new ArrayList<>();
    /**
     * Null until SERVER_STARTED; storageFile dereferences it, so save checks it first.
     */
    private MinecraftServer server;
    /**
     * Replaced by loadConfig with a value clamped to 1..16.
     */
    private int maxLocalDisplays = 4;

    @Override
    public void onInitialize() {
        loadConfig();
        // The payload type must be registered before any LocalSyncPayload is sent to a client.
        PayloadTypeRegistry.playS2C().register(LocalSyncPayload.TYPE, LocalSyncPayload.STREAM_CODEC);

        ServerLifecycleEvents.SERVER_STARTED.register(startedServer -> {
            // Assigned before load because storageFile needs the server to resolve the save path.
            server = startedServer;
            load();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(stoppingServer -> save());
        // A joining player is sent every stored display, so their client knows all screens without
        // running a command.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, joinedServer) -> {
            for (StoredDisplay display : displays) {
                sendDisplay(handler.field_14140, display);
            }
        });

        // Brigadier enforces the integer bounds before the handlers run: fps 15–60 and range
        // 2–128. greedyString takes the rest of the input, so names and URLs may contain spaces;
        // quality takes one word.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.method_9247("display")
                .then(class_2170.method_9247("wand").executes(context -> wand(context.getSource().method_9207())))
                .then(class_2170.method_9247("create").then(class_2170.method_9244("name", StringArgumentType.greedyString())
                    .executes(context -> create(context.getSource().method_9207(),
                        StringArgumentType.getString(context, "name")))))
                .then(class_2170.method_9247("open").then(class_2170.method_9244("url", StringArgumentType.greedyString())
                    .executes(context -> open(context.getSource().method_9207(),
                        StringArgumentType.getString(context, "url")))))
                .then(class_2170.method_9247("connect").then(class_2170.method_9244("display", StringArgumentType.greedyString())
                    .executes(context -> connect(context.getSource().method_9207(),
                        StringArgumentType.getString(context, "display")))))
                .then(class_2170.method_9247("quality").then(class_2170.method_9244("resolution", StringArgumentType.word())
                    .executes(context -> quality(context.getSource().method_9207(),
                        StringArgumentType.getString(context, "resolution")))))
                .then(class_2170.method_9247("fps").then(class_2170.method_9244("fps", IntegerArgumentType.integer(15, 60))
                    .executes(context -> fps(context.getSource().method_9207(),
                        IntegerArgumentType.getInteger(context, "fps")))))
                .then(class_2170.method_9247("range").then(class_2170.method_9244("blocks", IntegerArgumentType.integer(2, 128))
                    .executes(context -> range(context.getSource().method_9207(),
                        IntegerArgumentType.getInteger(context, "blocks")))))
                .then(class_2170.method_9247("delete").then(class_2170.method_9244("display", StringArgumentType.greedyString())
                    .executes(context -> delete(context.getSource().method_9207(),
                        StringArgumentType.getString(context, "display")))))
                .then(class_2170.method_9247("session").then(class_2170.method_9247("clear")
                    .executes(context -> sessionClear(context.getSource().method_9207()))))
                .then(class_2170.method_9247("list").executes(context -> list(context.getSource().method_9207())))));

        // A left-click counts only when a server-side player holds the wand in the main hand; it
        // records corner 1 and creates the player's Selection on first use.
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            if (!(player instanceof class_3222 serverPlayer) || !isWand(player.method_6047())) {
                return class_1269.field_5811;
            }
            selections.computeIfAbsent(player.method_5667(), ignored -> new Selection()).first = pos.method_10062();
            serverPlayer.method_7353(class_2561.method_43470("Velvotor: Ecke 1 = " + pos.method_23854()), true);
            return class_1269.field_5812;
        });

        // Checks the hand the event fired for, so a wand held in the off hand also sets corner 2,
        // unlike the left-click path.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!(player instanceof class_3222 serverPlayer) || !isWand(player.method_5998(hand))) {
                return class_1269.field_5811;
            }
            selections.computeIfAbsent(player.method_5667(), ignored -> new Selection()).second = hit.method_17777().method_10062();
            serverPlayer.method_7353(class_2561.method_43470("Velvotor: Ecke 2 = " + hit.method_17777().method_23854()), true);
            return class_1269.field_5812;
        });
    }

    /**
     * The stack gets the exact custom name that isWand compares against; any other name makes it
     * an ordinary item. Returns 1 as the command result.
     */
    private int wand(class_3222 player) {
        class_1799 wand = new class_1799(class_1802.field_8406);
        wand.method_57379(class_9334.field_49631, class_2561.method_43470("Velvotor Display-Auswahl"));
        player.method_31548().method_7394(wand);
        player.method_64398(class_2561.method_43470("Linksklick: Ecke 1 · Rechtsklick: Ecke 2"));
        return 1;
    }

    private int create(class_3222 player, String name) {
        // The cap is checked before the selection, so at the limit the player gets the limit
        // message even without corners.
        if (displays.size() >= maxLocalDisplays) {
            player.method_64398(class_2561.method_43470("Maximal " + maxLocalDisplays + " lokale Browserdisplays sind aktiv."));
            return 0;
        }
        Selection selection = selections.get(player.method_5667());
        if (selection == null || selection.first == null || selection.second == null) {
            player.method_64398(class_2561.method_43470("Wähle zuerst zwei Ecken mit /display wand."));
            return 0;
        }
        // Corners are normalised per axis, so click order does not matter: (10,64,5) and (10,60,8)
        // give min (10,60,5) and max (10,64,8).
        class_2338 min = new class_2338(Math.min(selection.first.method_10263(), selection.second.method_10263()),
            Math.min(selection.first.method_10264(), selection.second.method_10264()), Math.min(selection.first.method_10260(), selection.second.method_10260()));
        class_2338 max = new class_2338(Math.max(selection.first.method_10263(), selection.second.method_10263()),
            Math.max(selection.first.method_10264(), selection.second.method_10264()), Math.max(selection.first.method_10260(), selection.second.method_10260()));
        // Exactly one horizontal axis must have zero extent, and the height must span more than
        // one block. The example above passes (xPlane true, zPlane false, y 60..64). A 1x1 column
        // (both true), a box thick on both axes (both false) and a single row (equal y) are
        // rejected.
        boolean xPlane = min.method_10263() == max.method_10263();
        boolean zPlane = min.method_10260() == max.method_10260();
        if (xPlane == zPlane || min.method_10264() == max.method_10264()) {
            player.method_64398(class_2561.method_43470("Das Display muss eine senkrechte, genau einen Block tiefe Fläche sein."));
            return 0;
        }
        // The facing is the side of the plane the creator stands on, measured from the block
        // centre. A plane at x=10 has its centre at 10.5, so a player at x=8 gives WEST.
        DisplayFacing facing = xPlane
            ? (player.method_23317() < min.method_10263() + 0.5D ? DisplayFacing.WEST : DisplayFacing.EAST)
            : (player.method_23321() < min.method_10260() + 0.5D ? DisplayFacing.NORTH : DisplayFacing.SOUTH);

        // The code is two random numbers from 0 to 999, zero-padded; 7 and 42 give "007-042". New
        // displays start at 1280x720, 30 fps and range 64.
        StoredDisplay display = new StoredDisplay(UUID.randomUUID(), name, player.method_51469().method_27983().method_29177().toString(),
            min.method_10263(), min.method_10264(), min.method_10260(), max.method_10263(), max.method_10264(), max.method_10260(), facing,
            String.format("%03d-%03d", (int) (Math.random() * 1000), (int) (Math.random() * 1000)),
            "https://www.google.com", 1280, 720, 30, 64);
        // Only the creator is sent the new display here; other players receive it later through
        // join, list, connect or delete.
        displays.add(display);
        currentDisplay.put(player.method_5667(), display.id);
        save();
        sendDisplay(player, display);
        // One wand is consumed only if it is still in the main hand; the wand is not required
        // there for create to succeed.
        if (isWand(player.method_6047())) {
            player.method_6047().method_7934(1);
        }
        // The selection is cleared, so the next display needs two new corners.
        selections.remove(player.method_5667());
        player.method_64398(class_2561.method_43470("Lokales Display '" + name + "' erstellt."));
        return 1;
    }

    private int open(class_3222 player, String rawUrl) {
        URI url;
        try {
            url = URI.create(rawUrl.matches("(?i)^https?://.*") ? rawUrl : "https://" + rawUrl);
            if (!"http".equalsIgnoreCase(url.getScheme()) && !"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException exception) {
            player.method_64398(class_2561.method_43470("Verwendung: /display open <http(s)://URL>"));
            return 0;
        }
        UUID selected = currentDisplay.get(player.method_5667());
        // Uses the player's current display if it still exists; otherwise it picks the display
        // whose centre is closest by squared distance.
        StoredDisplay display = displays.stream().filter(value -> value.id.equals(selected)).findFirst()
            .orElse(displays.stream().min(Comparator.comparingDouble(value -> value.distanceSquared(player))).orElse(null));
        if (display == null) {
            player.method_64398(class_2561.method_43470("Erstelle zuerst ein Display."));
            return 0;
        }
        // The URL is stored and persisted, and the chosen display becomes current, so later
        // commands act on the same display.
        display.url = url.toString();
        currentDisplay.put(player.method_5667(), display.id);
        save();
        // Builds a ticket with a local address derived from the display id, JPEG video and PCM16
        // audio, and the display's URL, bounds, facing, size and fps. The encoded ticket is sent
        // only to this player, as a SESSION message.
        SessionTicket ticket = new SessionTicket(display.id, "velvotor-local://display/" + display.id, "", 0L,
            MediaCodec.JPEG, MediaCodec.PCM16, display.url, true, display.dimension, display.minX, display.minY,
            display.minZ, display.maxX, display.maxY, display.maxZ, display.facing, display.width, display.height,
            display.fps, 0);
        ServerPlayNetworking.send(player, new LocalSyncPayload(LocalSyncPayload.Kind.SESSION,
            SessionTicketWireCodec.encode(ticket)));
        player.method_64398(class_2561.method_43470("Lokaler Browser wird geöffnet …"));
        return 1;
    }

    /**
     * Prints name and code and also re-sends each definition to the caller. The command result is
     * the display count, so an empty list returns 0.
     */
    private int list(class_3222 player) {
        if (displays.isEmpty()) {
            player.method_64398(class_2561.method_43470("Keine lokalen Displays vorhanden."));
        }
        for (StoredDisplay display : displays) {
            player.method_64398(class_2561.method_43470("- " + display.name + " · " + display.code));
            sendDisplay(player, display);
        }
        return displays.size();
    }

    /**
     * Matches the code or the name, ignoring case; the first match wins. The display then becomes
     * current and its definition is re-sent.
     */
    private int connect(class_3222 player, String query) {
        StoredDisplay display = find(query);
        if (display == null) {
            player.method_64398(class_2561.method_43470("Lokales Display nicht gefunden."));
            return 0;
        }
        currentDisplay.put(player.method_5667(), display.id);
        sendDisplay(player, display);
        player.method_64398(class_2561.method_43470("Mit '" + display.name + "' verbunden."));
        return 1;
    }

    private int quality(class_3222 player, String value) {
        StoredDisplay display = current(player);
        if (display == null) {
            return 0;
        }
        int width;
        int height;
        // Lowercasing lets "1080P" and "1920X1080" match.
        String normalized = value.toLowerCase();
        if (normalized.equals("360p")) { width = 640; height = 360; }
        else if (normalized.equals("hd") || normalized.equals("720p")) { width = 1280; height = 720; }
        else if (normalized.equals("fullhd") || normalized.equals("1080p")) { width = 1920; height = 1080; }
        else if (normalized.matches("\\d{3,4}x\\d{3,4}")) {
            String[] parts = normalized.split("x", 2);
            width = Integer.parseInt(parts[0]);
            height = Integer.parseInt(parts[1]);
            if (width < 320 || width > 3840 || height < 180 || height > 2160) {
                return 0;
            }
        } else { return 0; }
        display.width = width;
        display.height = height;
        save();
        sendDisplay(player, display);
        player.method_64398(class_2561.method_43470("Lokale Auflösung: " + width + "x" + height));
        return 1;
    }

    private int fps(class_3222 player, int fps) {
        // Brigadier allows 15–60, but only 15, 30 and 60 are accepted here; 45 returns 0 without a
        // message.
        if (fps != 15 && fps != 30 && fps != 60) {
            return 0;
        }
        StoredDisplay display = current(player);
        if (display == null) {
            return 0;
        }
        // fps only reaches the client inside the session ticket built by open, so nothing is sent
        // here; the new value takes effect on the next open.
        display.fps = fps;
        save();
        player.method_64398(class_2561.method_43470("Lokale FPS: " + fps));
        return 1;
    }

    private int range(class_3222 player, int blocks) {
        StoredDisplay display = current(player);
        if (display == null) {
            return 0;
        }
        // The new range is saved and re-sent in the display definition.
        display.range = blocks;
        save();
        sendDisplay(player, display);
        player.method_64398(class_2561.method_43470("Lokale Reichweite: " + blocks + " Blöcke"));
        return 1;
    }

    private int delete(class_3222 player, String query) {
        StoredDisplay display = find(query);
        if (display == null) {
            return 0;
        }
        // Every player's current pointer to the removed display is dropped, so current() reports
        // no display for them instead of resolving a stale id.
        displays.remove(display);
        currentDisplay.values().removeIf(display.id::equals);
        save();
        // Only the calling player is told. They get the close message, then a clear, then every
        // remaining display; the clear must come before the re-sends or it would wipe them.
        closeLocal(player, display.id);
        ServerPlayNetworking.send(player, new LocalSyncPayload(LocalSyncPayload.Kind.DISPLAY, DisplaySyncWireCodec.encode(DisplaySyncMessage.clear())));
        displays.forEach(value -> sendDisplay(player, value));
        player.method_64398(class_2561.method_43470("Lokales Display '" + display.name + "' gelöscht."));
        return 1;
    }

    /**
     * Closes only the browser session of the current display; the stored display and its pointer
     * stay.
     */
    private int sessionClear(class_3222 player) {
        StoredDisplay display = current(player);
        if (display == null) {
            return 0;
        }
        closeLocal(player, display.id);
        player.method_64398(class_2561.method_43470("Lokale Browsersitzung geschlossen. Das Display bleibt erhalten."));
        return 1;
    }

    private void closeLocal(class_3222 player, UUID displayId) {
        // The body is the display id as its canonical UUID string in UTF-8.
        ServerPlayNetworking.send(player, new LocalSyncPayload(LocalSyncPayload.Kind.CLOSE,
            displayId.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * With no current id, the filter compares against null and finds nothing. The message is sent
     * here, so callers can just return 0.
     */
    private StoredDisplay current(class_3222 player) {
        UUID id = currentDisplay.get(player.method_5667());
        StoredDisplay display = displays.stream().filter(value -> value.id.equals(id)).findFirst().orElse(null);
        if (display == null) {
            player.method_64398(class_2561.method_43470("Verbinde dich zuerst mit einem Display."));
        }
        return display;
    }

    /**
     * Searches codes and names together, ignoring case, and returns the first display in list
     * order that matches either.
     */
    private StoredDisplay find(String query) {
        return displays.stream().filter(value -> value.code.equalsIgnoreCase(query) || value.name.equalsIgnoreCase(query))
            .findFirst().orElse(null);
    }

    private void sendDisplay(class_3222 player, StoredDisplay display) {
        // A range of zero or less is sent as 64; stored values loaded from disk are already moved
        // into 2..128 by applyDefaults.
        DisplayDefinition definition = new DisplayDefinition(display.id, display.dimension, display.minX, display.minY,
            display.minZ, display.maxX, display.maxY, display.maxZ, display.facing, display.range <= 0 ? 64 : display.range, display.code);
        ServerPlayNetworking.send(player, new LocalSyncPayload(LocalSyncPayload.Kind.DISPLAY,
            DisplaySyncWireCodec.encode(DisplaySyncMessage.upsert(definition))));
    }

    private void load() {
        // Clearing first means a second server start in the same process does not duplicate
        // entries; a missing file leaves the list empty.
        displays.clear();
        Path file = storageFile();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            List<StoredDisplay> loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), DISPLAY_LIST);
            if (loaded != null) {
                // Entries beyond the cap are dropped, and the next save overwrites the file with
                // the shorter list. applyDefaults then repairs fields that are out of range or
                // missing.
                displays.addAll(loaded.stream().limit(maxLocalDisplays).toList());
                displays.forEach(StoredDisplay::applyDefaults);
            }
        } catch (Exception exception) {
            VelvotorLog.warn("Could not load local displays", exception);
        }
    }

    private void save() {
        if (server == null) {
            return;
        }
        try {
            Path file = storageFile();
            Files.createDirectories(file.getParent());
            // The whole list is rewritten on every save, with the same TypeToken that load uses.
            Files.writeString(file, GSON.toJson(displays, DISPLAY_LIST), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            VelvotorLog.warn("Could not save local displays", exception);
        }
    }

    private void loadConfig() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("velvotor-local.json");
        try {
            // If the file is missing, a default file with a cap of 4 is written and the built-in
            // default is kept.
            if (!Files.isRegularFile(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, "{\n  \"max-local-displays\": 4\n}\n", StandardCharsets.UTF_8);
                return;
            }
            JsonObject config = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (config.has("max-local-displays")) {
                // Clamped to 1..16: 0 becomes 1 and 40 becomes 16. A non-object file or a
                // non-numeric value throws, and the cap stays 4.
                maxLocalDisplays = Math.max(1, Math.min(16, config.get("max-local-displays").getAsInt()));
            }
        } catch (Exception exception) {
            VelvotorLog.warn("Could not load local Velvotor config", exception);
        }
    }

    private Path storageFile() {
        // Resolves a relative path against the directory the server returns for field_24188; the
        // server must already be set.
        return server.method_27050(class_5218.field_24188).resolve("data/velvotor-displays.json");
    }

    private static boolean isWand(class_1799 stack) {
        // Both the item type and the exact custom name from wand() must match.
        return stack.method_31574(class_1802.field_8406)
            && class_2561.method_43470("Velvotor Display-Auswahl").equals(stack.method_58694(class_9334.field_49631));
    }

    /**
     * Either corner stays null until the matching click; create requires both.
     */
    private static final class Selection {
        private class_2338 first;
        private class_2338 second;
    }

    /**
     * A Gson-mapped record of one display. Its field names are the JSON keys, and the no-argument
     * constructor lets Gson create instances. min and max are inclusive block coordinates.
     */
    private static final class StoredDisplay {
        private UUID id;
        private String name;
        private String dimension;
        private int minX;
        private int minY;
        private int minZ;
        private int maxX;
        private int maxY;
        private int maxZ;
        private DisplayFacing facing;
        private String code;
        private String url;
        private int width;
        private int height;
        private int fps;
        private int range;

        private StoredDisplay() {
        }

        private StoredDisplay(UUID id, String name, String dimension, int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ, DisplayFacing facing, String code, String url,
            int width, int height, int fps, int range) {
            this.id = id;
            this.name = name;
            this.dimension = dimension;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.facing = facing;
            this.code = code;
            this.url = url;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.range = range;
        }

        /**
         * Only lower bounds are checked for size: width 3840 stays, while width 100 becomes 1280.
         * fps 45 becomes 30, and range 0 or 200 becomes 64.
         */
        private void applyDefaults() {
            if (width < 320) width = 1280;
            if (height < 180) height = 720;
            if (fps != 15 && fps != 30 && fps != 60) fps = 30;
            if (range < 2 || range > 128) range = 64;
            if (url == null || url.isBlank()) url = "https://www.google.com";
        }

        private double distanceSquared(class_3222 player) {
            // The +1 is needed because max is an inclusive block coordinate: min 10 and max 10
            // give a centre of 10.5.
            double x = (minX + maxX + 1) / 2.0D - player.method_23317();
            double y = (minY + maxY + 1) / 2.0D - player.method_23318();
            double z = (minZ + maxZ + 1) / 2.0D - player.method_23321();
            return x * x + y * y + z * z;
        }
    }

    /**
     * Wraps one SLF4J logger named "velvotor" for the warnings from load, save and loadConfig.
     */
    private static final class VelvotorLog {
        private static final Logger LOGGER = LoggerFactory.getLogger("velvotor");
        static void warn(String message, Throwable error) { LOGGER.warn(message, error); }
    }
}
