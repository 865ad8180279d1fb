/*
 * Works out which Minecraft version the server runs and which version mod checks should target. A
 * process-wide cached version takes priority over every other source; it is set by
 * cacheServerMinecraftVersion or as a side effect of resolveModsCheckTarget. Without it, lookups
 * fall back to the platform's reported version (or, for the wrapper, to server jars under the
 * versions directory first) and finally to the literal "unknown". Configured targets are sanitized
 * first, and the latest aliases are expanded through a supplier that defaults to ServerUpdater's
 * cached latest-release lookup.
 */
package com.elteren.msu.target.server;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.platform.PlatformIntrospection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class MinecraftVersionResolver {

    /**
     * Empty string means nothing is cached; volatile so a value set on one thread is seen by later
     * lookups on others.
     */
    private static volatile String cachedServerMinecraftVersion = "";

    private MinecraftVersionResolver() {}

    public static void cacheServerMinecraftVersion(String version) {
        // Null or blank input leaves any earlier cached value in place;
        // clearCachedServerMinecraftVersion is the only way back to unset.
        if (version != null && !version.isBlank()) {
            cachedServerMinecraftVersion = version.trim();
        }
    }

    public static void clearCachedServerMinecraftVersion() {
        cachedServerMinecraftVersion = "";
    }

    public static String currentMinecraftVersion() {
        if (!cachedServerMinecraftVersion.isBlank()) {
            return cachedServerMinecraftVersion;
        }
        return readRuntimeMinecraftVersion();
    }

    /**
     * Unlike currentMinecraftVersion, consults the jars on disk before the platform, and only
     * accepts a disk result that is neither blank nor "unknown".
     */
    public static String resolveForWrapper(Path serverDir) {
        if (!cachedServerMinecraftVersion.isBlank()) {
            return cachedServerMinecraftVersion;
        }
        String fromDisk = detectFromServerVersionsDir(serverDir);
        if (!isUnreliableMinecraftVersion(fromDisk)) {
            return fromDisk;
        }
        return readRuntimeMinecraftVersion();
    }

    public static String sanitizeConfigTarget(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        // A value written as an empty quoted pair, such as "" or '', counts as unset, the same as
        // blank input.
        if (trimmed.isEmpty() || "\"\"".equals(trimmed) || "''".equals(trimmed)) {
            return "";
        }
        return trimmed;
    }

    public static String resolveModsCheckTarget(UpdateContext context) {
        String running = context.runningMinecraftVersion();
        if (!running.isBlank()) {
            // Caching the running version here makes later currentMinecraftVersion and
            // resolveForWrapper calls return it without asking the platform or the disk.
            cacheServerMinecraftVersion(running);
            return running;
        }
        return currentMinecraftVersion();
    }

    public static String resolveUpgradePreflightTarget(MsuRuntimeConfig config, String upgradeMinecraftVersion) {
        return normalizeModCheckTarget(config, upgradeMinecraftVersion);
    }

    public static String normalizeModCheckTarget(MsuRuntimeConfig config, String raw) {
        return normalizeModCheckTarget(config, raw, ServerUpdater::resolveLatestReleaseMinecraftCached);
    }

    public static String normalizeModCheckTarget(MsuRuntimeConfig config, String raw, Supplier<String> latestResolver) {
        raw = sanitizeConfigTarget(raw);
        if (raw.isBlank()) {
            return currentMinecraftVersion();
        }
        // A non-alias target comes back trimmed but otherwise unchanged, with no check that such a
        // version exists.
        if (!isLatestAlias(raw)) {
            return raw;
        }
        // An UncheckedIOException from the resolver propagates unchanged, and a null or blank
        // result ends in a new UncheckedIOException below, so a latest alias never resolves to an
        // empty target.
        try {
            String latest = latestResolver.get();
            if (latest != null && !latest.isBlank()) {
                return latest.trim();
            }
        } catch (UncheckedIOException exception) {
            throw exception;
        }
        throw new UncheckedIOException(new IOException("Latest Minecraft release lookup returned no version."));
    }

    public static boolean isLatestAlias(String value) {
        if (value == null) {
            return false;
        }
        // Matching is trimmed and case-insensitive, so " Latest-Release " counts as an alias.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return "latest".equals(normalized) || "latest-release".equals(normalized);
    }

    private static String readRuntimeMinecraftVersion() {
        String version = PlatformIntrospection.minecraftVersion();
        if (version != null && !version.isBlank()) {
            return version;
        }
        return "unknown";
    }

    public static boolean isUnreliableMinecraftVersion(String version) {
        if (version == null || version.isBlank()) {
            return true;
        }
        return "unknown".equalsIgnoreCase(version.trim());
    }

    private static String detectFromServerVersionsDir(Path serverDir) {
        if (serverDir == null) {
            return "unknown";
        }
        Path versionsDir = serverDir.resolve("versions");
        if (!Files.isDirectory(versionsDir)) {
            return "unknown";
        }
        List<String> candidates = new ArrayList<>();
        try (Stream<Path> stream = Files.list(versionsDir)) {
            var iterator = stream
                    .filter(Files::isDirectory)
                    .iterator();
            while (iterator.hasNext()) {
                Path child = iterator.next();
                String name = child.getFileName().toString();
                // A subdirectory counts only when it holds a regular file named after it, e.g.
                // versions/1.20.1/server-1.20.1.jar; a failed listing yields "unknown" rather than
                // an exception.
                if (Files.isRegularFile(child.resolve("server-" + name + ".jar"))) {
                    candidates.add(name);
                }
            }
        } catch (IOException ignored) {
            return "unknown";
        }
        if (candidates.isEmpty()) {
            return "unknown";
        }
        // Ascending sort, so the last element is the highest version id.
        candidates.sort(MinecraftVersionResolver::compareVersionIds);
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Compares piece by piece: two numeric pieces numerically, any other pair by the string order
     * of their text, so 1.20.10 beats 1.20.9 because 10 > 9. When all shared pieces tie, the key
     * with more pieces is greater, e.g. 1.20.1 sorts after 1.20.
     */
    private static int compareVersionIds(String left, String right) {
        List<Object> leftKey = parseVersionKey(left);
        List<Object> rightKey = parseVersionKey(right);
        int len = Math.min(leftKey.size(), rightKey.size());
        for (int index = 0; index < len; index++) {
            Object av = leftKey.get(index);
            Object bv = rightKey.get(index);
            int cmp;
            if (av instanceof Integer ai && bv instanceof Integer bi) {
                cmp = ai.compareTo(bi);
            } else {
                cmp = av.toString().compareTo(bv.toString());
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return Integer.compare(leftKey.size(), rightKey.size());
    }

    private static List<Object> parseVersionKey(String name) {
        List<Object> parts = new ArrayList<>();
        // Splits on dots and hyphens; an all-digit piece becomes an Integer, others (including
        // empty pieces from doubled separators) stay strings, e.g. 1.21-rc1 gives [1, 21, "rc1"].
        for (String piece : name.split("[.\\-]")) {
            if (!piece.isEmpty() && piece.chars().allMatch(Character::isDigit)) {
                parts.add(Integer.parseInt(piece));
            } else {
                parts.add(piece);
            }
        }
        return parts;
    }
}
