/*
 * Keeps volume, mode and output device for each display UUID in memory, loaded once from
 * velvotor-audio.json in the Fabric config directory when constructed and rewritten in full after
 * every change. Lookups for unknown displays return Setting.DEFAULT without storing it. Each
 * setter copies the current setting with one field replaced and is synchronized with get, so
 * concurrent updates do not interleave, and the Setting constructor normalises every value,
 * whether it comes from a setter or from the file.
 */
package online.velvotor.fabric.audio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/** Client-side per-display audio settings for browser streams. */
@Environment(EnvType.CLIENT)
public final class BrowserAudioSettings {
    @Environment(EnvType.CLIENT)
    public enum Mode { STEREO, MONO, OFF }
    @Environment(EnvType.CLIENT)
    public record Setting(int volumePercent, Mode mode, String deviceName) {
        public static final String DEFAULT_DEVICE = "default";
        /**
         * 10% volume, stereo, system default device.
         */
        public static final Setting DEFAULT =
                new Setting(10, Mode.STEREO, DEFAULT_DEVICE);

        public Setting {
            volumePercent = Math.max(0, Math.min(100, volumePercent));
            mode = mode == null ? Mode.STEREO : mode;
            deviceName = deviceName == null || deviceName.isBlank()
                    ? DEFAULT_DEVICE : deviceName;
        }
    }

    private final Path file = FabricLoader.getInstance().getConfigDir()
            .resolve("velvotor-audio.json");
    private final Logger logger;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keyed by the UUID's string form, so file keys and lookup keys match.
     */
    private final Map<String, Setting> displays = new HashMap<>();

    public BrowserAudioSettings(Logger logger) {
        this.logger = logger;
        load();
    }

    public synchronized Setting get(UUID displayId) {
        return displays.getOrDefault(displayId.toString(), Setting.DEFAULT);
    }

    /**
     * Saved right away; returns the normalised value, so a request of -5 is stored and returned as
     * 0.
     */
    public synchronized Setting setVolume(UUID displayId, int percent) {
        Setting current = get(displayId);
        Setting updated = new Setting(percent, current.mode(), current.deviceName());
        displays.put(displayId.toString(), updated);
        save();
        return updated;
    }

    public synchronized Setting setMode(UUID displayId, Mode mode) {
        Setting current = get(displayId);
        Setting updated = new Setting(current.volumePercent(), mode, current.deviceName());
        displays.put(displayId.toString(), updated);
        save();
        return updated;
    }

    public synchronized Setting setDevice(UUID displayId, String deviceName) {
        Setting current = get(displayId);
        Setting updated = new Setting(current.volumePercent(), current.mode(), deviceName);
        displays.put(displayId.toString(), updated);
        save();
        return updated;
    }

    /**
     * A missing file leaves the map empty; on a parse error a warning is logged and the entries
     * read so far are kept. Missing fields fall back to 10% volume, STEREO and the default device;
     * the mode is matched without regard to case, and an unknown mode becomes STEREO.
     */
    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject values = root.getAsJsonObject("displays");
            if (values == null) return;
            for (String id : values.keySet()) {
                JsonObject value = values.getAsJsonObject(id);
                int volume = value.has("volume-percent")
                        ? value.get("volume-percent").getAsInt() : 10;
                Mode mode;
                try {
                    mode = Mode.valueOf(value.has("mode")
                            ? value.get("mode").getAsString().toUpperCase() : "STEREO");
                } catch (IllegalArgumentException exception) { mode = Mode.STEREO; }
                String device = value.has("device")
                        ? value.get("device").getAsString() : Setting.DEFAULT_DEVICE;
                displays.put(id, new Setting(volume, mode, device));
            }
        } catch (Exception exception) {
            logger.warn("Could not load Velvotor audio settings: {}",
                    exception.getMessage());
        }
    }

    /**
     * Writes version 1 and lower-case mode names, which load upper-cases again; on a write failure
     * a warning is logged and the in-memory values stay in effect.
     */
    private void save() {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonObject values = new JsonObject();
        for (Map.Entry<String, Setting> entry : displays.entrySet()) {
            JsonObject value = new JsonObject();
            value.addProperty("volume-percent", entry.getValue().volumePercent());
            value.addProperty("mode", entry.getValue().mode().name().toLowerCase());
            value.addProperty("device", entry.getValue().deviceName());
            values.add(entry.getKey(), value);
        }
        root.add("displays", values);
        try {
            // Creates the config directory if it does not exist yet, so the first save can
            // succeed.
            Files.createDirectories(file.getParent());
            Files.writeString(file, gson.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.warn("Could not save Velvotor audio settings: {}",
                    exception.getMessage());
        }
    }
}
