/*
 * Chooses the readiness path for the configured mod source before a server upgrade. Mod-list and
 * mods-folder sources go straight to ManagedModReadiness. An mrpack source in tracking mode loads
 * the pack's managed project map and inspects those projects like other managed mods. Any other
 * mrpack mode treats the pack as an exact file set and builds an inspection itself, adding one
 * error result for each mismatch the pack inspection reports, so readiness then fails on those
 * errors.
 */
package com.elteren.msu;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.SourcePaths;
import com.elteren.msu.platform.PlatformIntrospection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

public final class ManagedModSources {
    private ManagedModSources() {}

    /**
     * Returns false for a null config. An mrpack source also needs a non-blank sourcePath, and any
     * other source type is unsupported.
     */
    public static boolean supportsManagedPreflight(MsuRuntimeConfig config) {
        if (config == null) return false;
        String type = config.mods.sourceType == null ? "" : config.mods.sourceType.trim().toLowerCase(Locale.ROOT);
        if ("mods-folder".equals(type)) return true;
        if ("mod-list".equals(type)) return true;
        return config.mods.sourcePath != null && !config.mods.sourcePath.isBlank() && "mrpack".equals(type);
    }

    public static ManagedModReadiness.Readiness readinessForServerTarget(
        Path serverDir,
        MsuRuntimeConfig config,
        String targetMinecraftVersion
    ) throws IOException {
        // Passes an empty loader target, which makes the exact-mode loader comparison below always
        // skip.
        return readinessForServerTarget(serverDir, config, targetMinecraftVersion, "");
    }

    public static ManagedModReadiness.Readiness readinessForServerTarget(
        Path serverDir,
        MsuRuntimeConfig config,
        String targetMinecraftVersion,
        String targetFabricLoaderVersion
    ) throws IOException {
        if (!supportsManagedPreflight(config)) return null;
        // sourceType cannot be null here, because supportsManagedPreflight returns false when the
        // type is null.
        String type = config.mods.sourceType.trim().toLowerCase(Locale.ROOT);
        if ("mod-list".equals(type)) {
            Path listFile = SourcePaths.resolveModListFile(serverDir, config.mods);
            return ManagedModReadiness.evaluateManagedProjectFile(serverDir, config, listFile, targetMinecraftVersion);
        }
        if ("mods-folder".equals(type)) {
            Path modsDir = SourcePaths.resolveModsFolder(serverDir, config.mods);
            return ManagedModReadiness.evaluateManagedList(serverDir, config, modsDir, targetMinecraftVersion);
        }
        // Any mrpackMode other than "tracking", compared case-insensitively, takes the exact path,
        // including a null mode.
        if (!"tracking".equalsIgnoreCase(config.advanced.mrpackMode)) {
            // The progress callback does nothing, so pack inspection reports no steps during
            // preflight.
            MrpackSource.Inspection pack = MrpackSource.inspect(serverDir, config, step -> {});
            InstalledModsSource.Inspection inspection = new InstalledModsSource.Inspection();
            inspection.modsDir = "mods";
            inspection.minecraftVersion = targetMinecraftVersion;
            inspection.loaderVersion = "fabric";
            // scanned is at least one even when the pack lists no files.
            inspection.scanned = Math.max(1, pack.totalFiles);
            String packMinecraft = pack.minecraftVersion == null ? "" : pack.minecraftVersion.trim();
            String targetMinecraft = targetMinecraftVersion == null ? "" : targetMinecraftVersion.trim();
            String packLoader = pack.loaderVersion == null ? "" : pack.loaderVersion.trim();
            String targetLoader = targetFabricLoaderVersion == null ? "" : targetFabricLoaderVersion.trim();
            // The check runs only when both values are non-blank. It compares exact strings, so
            // "1.21" against "1.21.0" counts as a mismatch.
            if (!packMinecraft.isBlank() && !targetMinecraft.isBlank() && !packMinecraft.equals(targetMinecraft)) {
                inspection.add(InstalledModsSource.Result.error(pack.sourceName,
                    "mrpack exact mode targets Minecraft " + packMinecraft + ", not " + targetMinecraft));
            }
            if (!packLoader.isBlank() && !targetLoader.isBlank() && !packLoader.equals(targetLoader)) {
                inspection.add(InstalledModsSource.Result.error(pack.sourceName,
                    "mrpack exact mode requires " + PlatformIntrospection.loaderDisplayName() + " " + packLoader
                        + ", but the server upgrade will stage " + targetLoader));
            }
            for (String disallowed : pack.disallowedFiles) {
                inspection.add(InstalledModsSource.Result.error(disallowed, "mrpack exact file is blocked by release-channel policy"));
            }
            for (Map.Entry<String, String> error : pack.metadataErrors.entrySet()) {
                inspection.add(InstalledModsSource.Result.error(error.getKey(), "mrpack metadata lookup failed: " + error.getValue()));
            }
            // Missing and unknown compatibility files are reported as one combined error with
            // their total count.
            if (pack.missingCompatibilityFiles > 0 || pack.unknownCompatibilityFiles > 0) {
                inspection.add(InstalledModsSource.Result.error(pack.sourceName,
                    "mrpack exact compatibility could not be proven for "
                        + (pack.missingCompatibilityFiles + pack.unknownCompatibilityFiles) + " file(s)"));
            }
            // When no errors were added, one up-to-date result stands for the whole pack, so the
            // inspection is never empty and has no failures.
            if (inspection.results.isEmpty()) {
                InstalledModsSource.Result ok = new InstalledModsSource.Result();
                ok.status = "up-to-date";
                ok.oldFilename = pack.sourceName;
                ok.project = pack.sourceName;
                ok.reason = "mrpack exact file set is compatible with target Minecraft";
                inspection.add(ok);
            }
            // fromInspection compares against the running version, so a target that differs from
            // it is judged as a preflight.
            return ManagedModReadiness.fromInspection(config, inspection, targetMinecraftVersion);
        }
        MrpackSource.ManagedPack pack = MrpackSource.loadManagedPack(serverDir, config, step -> {});
        // In tracking mode, the pack only supplies the project map, and each project is then
        // inspected as a managed mod.
        return ManagedModReadiness.evaluate(serverDir, config, pack.managedProjects(), targetMinecraftVersion);
    }
}
