/*
 * Produces string fingerprints of the runtime config, the configured mod source and the live mods
 * folder, which callers can compare to detect changes. Each public source or liveMods method
 * delegates to a private variant that picks file, directory or mrpack hashing; the Exact variants
 * pass exact=true, which selects Hashes.sha1Fresh and bypasses the shared directory cache.
 * Directory hashing first builds a cheap listing hash from jar names, sizes and modification
 * times, and in non-exact mode returns a stored full hash for the same path when that listing hash
 * is unchanged. Exceptions are returned as prefixed error strings rather than thrown.
 */
package com.elteren.msu.util;

import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.SourcePaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Fast local source/mod fingerprints.
 */
public final class StateFingerprints {
    private static final int DIRECTORY_CACHE_MAX_ENTRIES = 256;
    /**
     * Keyed by the absolute, normalized directory path and shared by every non-exact directory()
     * call; exact calls neither read nor write it.
     */
    private static final BoundedCache<Path, CachedDirectoryFingerprint> DIRECTORY_CACHE =
            new BoundedCache<>(DIRECTORY_CACHE_MAX_ENTRIES);

    private StateFingerprints() {
    }

    /**
     * Null yields an empty string; otherwise the config is rebuilt with the first constructor
     * argument fixed to false and the other five sections copied, so two configs differing only in
     * that leading value hash to the same result.
     */
    public static String config(MsuRuntimeConfig config) {
        if (config == null) {
            return "";
        }
        MsuRuntimeConfig applyRelevant = new MsuRuntimeConfig(
                false,
                config.mods,
                config.server,
                config.self,
                config.automation,
                config.advanced
        );
        return Hashes.sha256Text(ConfigFile.toCompactJson(applyRelevant));
    }

    public static String source(Path serverDir, MsuRuntimeConfig config) {
        return source(serverDir, config, false);
    }

    public static String sourceExact(Path serverDir, MsuRuntimeConfig config) {
        return source(serverDir, config, true);
    }

    private static String source(Path serverDir, MsuRuntimeConfig config, boolean exact) {
        if (serverDir == null || config == null || config.mods == null) {
            return "";
        }
        // A null type becomes "" and falls to the default branch, yielding "unsupported:";
        // trimming and lowercasing let " Mods-Folder " match "mods-folder".
        String type = config.mods.sourceType == null ? "" : config.mods.sourceType.trim().toLowerCase(Locale.ROOT);
        try {
            return switch (type) {
                case "mod-list" -> file(SourcePaths.resolveModListFile(serverDir, config.mods), exact);
                case "mods-folder" -> directory(SourcePaths.resolveModsFolder(serverDir, config.mods), exact);
                case "mrpack" -> mrpack(serverDir, config, exact);
                default -> "unsupported:" + type;
            };
        } catch (Exception e) {
            // Returning the exception class and message as a fingerprint means a failure still
            // compares as different from a successful hash.
            return "source-error:" + e.getClass().getSimpleName() + ":" + nullToEmpty(e.getMessage());
        }
    }

    public static String liveMods(Path serverDir, String modsDir) {
        return liveMods(serverDir, modsDir, false);
    }

    public static String liveModsExact(Path serverDir, String modsDir) {
        return liveMods(serverDir, modsDir, true);
    }

    private static String liveMods(Path serverDir, String modsDir, boolean exact) {
        if (serverDir == null) {
            return "";
        }
        try {
            String normalized = PathsUtil.safeRelative(modsDir, "mods");
            return directory(PathsUtil.safeResolve(serverDir, normalized), exact);
        } catch (Exception e) {
            return "live-mods-error:" + e.getClass().getSimpleName() + ":" + nullToEmpty(e.getMessage());
        }
    }

    private static String mrpack(Path serverDir, MsuRuntimeConfig config, boolean exact) throws Exception {
        String url = SourcePaths.mrpackUrl(config.mods);
        // A non-blank URL takes precedence over any local file, and the hash covers the URL plus
        // the SHA-1 of the cached download or "not-cached", so it changes when the URL changes or
        // the cache appears or changes.
        if (!url.isBlank()) {
            Path cached = serverDir.resolve(".minecraft-server-updater")
                    .resolve("cache")
                    .resolve("mrpack-url.mrpack");
            String cachedHash = Files.isRegularFile(cached) ? sha1(cached, exact) : "not-cached";
            return Hashes.sha256Text("mrpack-url\n" + url + "\n" + cachedHash);
        }
        Path file = SourcePaths.resolveMrpackFile(serverDir, config.mods);
        // A missing file hashes only its path, giving a stable value until the file shows up.
        if (Files.notExists(file)) {
            return Hashes.sha256Text("mrpack-missing\n" + file.toAbsolutePath().normalize());
        }
        return Hashes.sha256Text("mrpack-file\n" + file.toAbsolutePath().normalize() + "\n" + sha1(file, exact));
    }

    /**
     * Null gives "", and a missing directory hashes only its path; only direct children
     * (Files.list does not recurse) that are regular files ending in ".jar", in any case, are
     * counted.
     */
    private static String directory(Path dir, boolean exact) throws Exception {
        if (dir == null) {
            return "";
        }
        Path normalized = dir.toAbsolutePath().normalize();
        if (Files.notExists(normalized)) {
            return Hashes.sha256Text("missing-dir\n" + normalized);
        }

        List<JarSnapshot> jars = new ArrayList<>();
        List<String> quickEntries = new ArrayList<>();
        try (Stream<Path> stream = Files.list(normalized)) {
            Iterator<Path> iterator = stream
                    .filter(Files::isRegularFile)
                    .iterator();
            while (iterator.hasNext()) {
                Path path = iterator.next();
                String name = path.getFileName().toString();
                if (!name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    continue;
                }
                long size = Files.size(path);
                long modified = Files.getLastModifiedTime(path).toMillis();
                jars.add(new JarSnapshot(path, name, size, modified));
                quickEntries.add(name + "\t" + size + "\t" + modified);
            }
        }
        // Sorting makes the listing hash independent of the order Files.list returns entries.
        quickEntries.sort(Comparator.naturalOrder());
        String quickFingerprint = Hashes.sha256Text("dir-quick\n" + normalized + "\n" + String.join("\n", quickEntries));

        if (!exact) {
            CachedDirectoryFingerprint cached = DIRECTORY_CACHE.get(normalized);
            if (cached != null && cached.quickFingerprint.equals(quickFingerprint)) {
                return cached.fullFingerprint;
            }
        }

        List<String> entries = new ArrayList<>();
        jars.sort(Comparator.comparing(JarSnapshot::name));
        for (JarSnapshot jar : jars) {
            // The full entry uses content SHA-1 instead of modification time, so touching a jar
            // without changing its bytes alters the quick hash and forces a rehash, but the full
            // fingerprint stays the same.
            entries.add(jar.name + "\t" + jar.size + "\t" + sha1(jar.path, exact));
        }
        entries.sort(Comparator.naturalOrder());
        String fullFingerprint = Hashes.sha256Text("dir\n" + normalized + "\n" + String.join("\n", entries));
        if (!exact) {
            // Exact results are never stored, so a later non-exact call still holds only what
            // earlier non-exact calls computed.
            DIRECTORY_CACHE.put(normalized, new CachedDirectoryFingerprint(quickFingerprint, fullFingerprint));
        }
        return fullFingerprint;
    }

    private static String file(Path file, boolean exact) throws Exception {
        if (file == null) {
            return "";
        }
        Path normalized = file.toAbsolutePath().normalize();
        if (Files.notExists(normalized)) {
            return Hashes.sha256Text("missing-file\n" + normalized);
        }
        // The hash includes path, size and SHA-1, so a rename, move or content change each alter
        // it.
        return Hashes.sha256Text("file\n" + normalized + "\n" + Files.size(normalized) + "\n" + sha1(normalized, exact));
    }

    private static String sha1(Path path, boolean exact) throws Exception {
        return exact ? Hashes.sha1Fresh(path) : Hashes.sha1(path);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds the stat results from the listing pass so the hashing pass reuses them without
     * querying the file again.
     */
    private record JarSnapshot(
            Path path,
            String name,
            long size,
            long modified
    ) {
    }

    private record CachedDirectoryFingerprint(
            String quickFingerprint,
            String fullFingerprint
    ) {
    }
}
