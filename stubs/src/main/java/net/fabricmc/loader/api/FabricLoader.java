// Stand-in for Fabric Loader: the config folder of the run directory and the mod read from fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.class_310;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return class_310.method_1551().field_1697.toPath().resolve("config");
    }

    /**
     * Knows only the one mod in fabric.mod.json, reread on each call; Fabric Loader finds any
     * loaded mod by its id.
     */
    public Optional<ModContainer> getModContainer(String id) {
        JsonObject mod = modJson();
        return mod.get("id").getAsString().equals(id)
                ? Optional.of(new ModContainer(new ModContainer.Metadata(new ModContainer.Version(mod.get("version").getAsString()))))
                : Optional.empty();
    }

    /** The mod's fabric.mod.json from the class path. */
    public JsonObject modJson() {
        try (InputStream input = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (input == null) {
                throw new IllegalStateException("No fabric.mod.json on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
