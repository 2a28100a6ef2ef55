// Stand-in for Minecraft's MinecraftServer: the integrated server's world folder.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.class_5218;

public class MinecraftServer {
    private final Path worldDirectory;

    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
    }

    public Path method_27050(class_5218 savePath) {
        return worldDirectory.resolve(savePath.relativePath());
    }
}
