/*
 * Turns the configured mods source value into filesystem locations under a server directory, and
 * separately detects when that value is an http or https URL. Every resolver reads the same
 * sourcePath field: a non-blank value wins and is resolved against the server directory when
 * relative, while a null or blank value falls back to a default that differs per method.
 */
package com.elteren.msu.config;

import java.nio.file.Path;

public final class SourcePaths {
    private SourcePaths() {}

    public static Path resolveSourcePath(Path serverDir, MsuRuntimeConfig.ModsSection mods) {
        if (mods.sourcePath != null && !mods.sourcePath.isBlank()) {
            Path sourcePath = Path.of(mods.sourcePath);
            // A relative value such as mods/pack.mrpack becomes serverDir/mods/pack.mrpack, while
            // an absolute value is returned unchanged.
            return sourcePath.isAbsolute() ? sourcePath : serverDir.resolve(sourcePath);
        }
        // With no configured value the server directory itself is the result.
        return serverDir;
    }

    public static Path resolveModListFile(Path serverDir, MsuRuntimeConfig.ModsSection mods) {
        if (mods.sourcePath == null || mods.sourcePath.isBlank()) {
            // The mod-list default differs from resolveSourcePath, which would return the bare
            // server directory.
            return serverDir.resolve(MsuConstants.DEFAULT_MOD_LIST_FILE);
        }
        return resolveSourcePath(serverDir, mods);
    }

    public static Path resolveModListDir(Path serverDir, MsuRuntimeConfig.ModsSection mods) {
        return resolveModListFile(serverDir, mods);
    }

    public static Path resolveModsFolder(Path serverDir, MsuRuntimeConfig.ModsSection mods) {
        if (mods.sourcePath != null && !mods.sourcePath.isBlank()) {
            Path sourcePath = Path.of(mods.sourcePath);
            return sourcePath.isAbsolute() ? sourcePath : serverDir.resolve(sourcePath);
        }
        // This relative default matches the folder named in SourceSetFeedback's default
        // confirmation.
        return serverDir.resolve(".minecraft-server-updater/mods-folder");
    }

    public static Path resolveMrpackFile(Path serverDir, MsuRuntimeConfig.ModsSection mods) {
        return resolveSourcePath(serverDir, mods);
    }

    public static String mrpackUrl(MsuRuntimeConfig.ModsSection mods) {
        String value = mods.sourcePath == null ? "" : mods.sourcePath.trim();
        String lower = value.toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://")) ? value : "";
    }

    public static boolean isMrpackUrl(MsuRuntimeConfig.ModsSection mods) {
        return !mrpackUrl(mods).isBlank();
    }
}
