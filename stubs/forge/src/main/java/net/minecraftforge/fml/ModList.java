// Stand-in for Minecraft Forge (net.minecraftforge), which no registry here serves: only the members MSU calls, and the host part of a Forge server.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded mods by id, looked up statically as MSU's reflective calls do. */
public final class ModList {
    private static final Map<String, ModContainer> MODS = new ConcurrentHashMap<>();

    private ModList() {
    }

    public static boolean isLoaded(String modId) {
        return MODS.containsKey(modId);
    }

    public static Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(MODS.get(modId));
    }

    public static void add(String modId, String version, Path file) {
        MODS.put(modId, new ModContainer(new ModInfo(version, new ModFileInfo(new ModFile(file)))));
    }

    public record ModContainer(ModInfo getModInfo) {
    }

    public record ModInfo(String getVersion, ModFileInfo getOwningFile) {
    }

    public record ModFileInfo(ModFile getFile) {
    }

    public record ModFile(Path getFilePath) {
    }
}
