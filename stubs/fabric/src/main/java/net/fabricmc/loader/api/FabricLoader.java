// Stand-in for the Fabric loader and Fabric API (net.fabricmc), which no registry here serves: only the members MSU calls, and the host part of a Fabric server.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded mods by id: minecraft, fabricloader and each mod found in mods/. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public void addMod(String id, String version, List<Path> origin) {
        mods.put(id, new ModContainer(id, version, origin));
    }

    public static final class ModContainer {
        private final ModMetadata metadata;
        private final ModOrigin origin;

        ModContainer(String id, String version, List<Path> paths) {
            this.metadata = new ModMetadata(id, new Version(version));
            this.origin = new ModOrigin(paths);
        }

        public ModMetadata getMetadata() {
            return metadata;
        }

        public ModOrigin getOrigin() {
            return origin;
        }
    }

    public record ModMetadata(String getId, Version getVersion) {
    }

    public record Version(String getFriendlyString) {
    }

    public record ModOrigin(List<Path> getPaths) {
    }
}
