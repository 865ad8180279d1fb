/*
 * Handles the mrpack update target in two modes: exact-pack and tracking. Exact-pack is used
 * unless `advanced.mrpackMode` is "tracking". In exact mode, check builds a report from
 * `MrpackSource.inspect`, and stage throws when any of the same blocking conditions holds before
 * calling `MrpackSource.stage`. In tracking mode, check and stage load the managed pack and
 * validate the pack's Minecraft and loader versions against the running server unless following
 * the server version. They then evaluate readiness for the pack's managed projects and delegate to
 * `ManagedModOperations`.
 */
package com.elteren.msu;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.target.mods.ManagedModOperations;
import com.elteren.msu.target.mods.ModStageSupport;
import com.elteren.msu.target.server.MinecraftVersionResolver;

import java.util.List;

public final class MrpackTargetHandler implements UpdateTargetHandler {
    @Override
    public UpdateTargetId id() {
        return UpdateTargetId.MRPACK;
    }

    @Override
    public CheckResult check(UpdateContext context) throws Exception {
        if (isExactMode(context.config())) {
            return checkExact(context);
        }
        MrpackSource.ManagedPack pack = MrpackSource.loadManagedPack(context.serverDir(), context.config(), context.reporter()::info);
        // Throws before any readiness work when the pack and server disagree, so a mismatched pack
        // is never evaluated.
        validateMinecraftTarget(pack, context.config());
        // Check follows the server version when configured, as stage does through
        // MrpackSource.resolveManagedMinecraftVersion.
        String targetMinecraft = resolveCheckMinecraft(context, pack);
        ManagedModReadiness.Readiness readiness = ManagedModReadiness.evaluate(
            context.serverDir(),
            context.config(),
            pack.managedProjects(),
            targetMinecraft
        );
        String prefix = pack.sourceName() + " check for Minecraft " + readiness.inspection().minecraftVersion + ".";
        return ManagedModOperations.checkManaged(id(), context, readiness, prefix, true);
    }

    @Override
    public StageResult stage(UpdateContext context) throws Exception {
        if (isExactMode(context.config())) {
            return stageExact(context);
        }
        MrpackSource.ManagedPack pack = MrpackSource.loadManagedPack(context.serverDir(), context.config(), context.reporter()::info);
        validateMinecraftTarget(pack, context.config());
        // Stage always takes the managed version from the pack resolver, unlike check, which
        // branches on `followServerMinecraftVersion` itself.
        String targetMinecraft = MrpackSource.resolveManagedMinecraftVersion(context.config(), pack);
        ManagedModReadiness.Readiness readiness = ModStageSupport.readinessForStage(
            context,
            targetMinecraft,
            () -> ManagedModReadiness.evaluate(context.serverDir(), context.config(), pack.managedProjects(), targetMinecraft)
        );
        StagedPlan plan = InstalledModsSource.stageFromReadiness(
            context.serverDir(),
            context.config(),
            readiness,
            pack.sourceName(),
            pack.sourceVersion(),
            context.reporter()::info
        );
        return ManagedModOperations.stageMrpack(id(), context, readiness, plan, pack.sourceName(), pack.sourceVersion());
    }

    /**
     * Reports file totals, release-type counts and compatibility counts, then per-status sections
     * and any blocking lists. It finally marks staging safe or blocked using the same five
     * conditions that `stageExact` enforces.
     */
    private static CheckResult checkExact(UpdateContext context) throws java.io.IOException {
        MrpackSource.Inspection inspection = MrpackSource.inspect(context.serverDir(), context.config(), context.reporter()::info);
        MsuOutputBuilder builder = new MsuOutputBuilder();
        builder.commandHeader("check mods");
        builder.plain("Mrpack exact-pack check for Minecraft " + nullToUnknown(inspection.minecraftVersion) + ".");
        builder.item(inspection.sourceName + " [" + inspection.sourceVersion + "]");
        builder.detail("Mode", "exact-pack");
        builder.detail(loaderDisplayName(), nullToUnknown(inspection.loaderVersion));
        builder.detail("Server files", String.valueOf(inspection.totalFiles));
        builder.detail("Release", String.valueOf(inspection.releaseFiles));
        builder.detail("Beta", String.valueOf(inspection.betaFiles));
        builder.detail("Alpha", String.valueOf(inspection.alphaFiles));
        builder.detail("Unknown type", String.valueOf(inspection.unknownVersionTypeFiles));
        builder.detail(
            "Compatibility",
            inspection.strictCompatibleFiles + " strict, "
                + inspection.patchCompatibleFiles + " patch-compatible, "
                + inspection.overrideCompatibleFiles + " override, "
                + inspection.externalHashFiles + " external, "
                + inspection.missingCompatibilityFiles + " missing, "
                + inspection.unknownCompatibilityFiles + " unknown"
        );
        appendExactFileStatus(builder, inspection, context.config().debug);
        if (!inspection.disallowedFiles.isEmpty()) {
            builder.section("Blocked mrpack files");
            // Blocked files and metadata failures are each capped at 12 entries, and no omission
            // warning is printed for them.
            inspection.disallowedFiles.stream().limit(12).forEach(builder::item);
        }
        if (!inspection.loaderMismatchReason.isBlank()) {
            builder.section("Loader mismatch");
            builder.item(inspection.loaderMismatchReason);
        }
        if (!inspection.metadataErrors.isEmpty()) {
            builder.section("Metadata lookup failures");
            inspection.metadataErrors.entrySet().stream()
                .limit(12)
                .forEach(entry -> builder.item(entry.getKey() + ": " + entry.getValue()));
        }
        // Patch-compatible, override and external-hash files do not block staging. Only disallowed
        // files, missing or unknown compatibility, a loader mismatch or metadata errors do.
        boolean safe = inspection.disallowedFiles.isEmpty()
            && inspection.missingCompatibilityFiles == 0
            && inspection.unknownCompatibilityFiles == 0
            && inspection.loaderMismatchReason.isBlank()
            && inspection.metadataErrors.isEmpty();
        builder.detail("Staging", safe ? "safe" : "blocked");
        return CheckResult.of(
            UpdateTargetId.MRPACK,
            safe ? "Mrpack exact-pack check complete." : "Mrpack exact-pack check blocked.",
            builder.lines(),
            inspection.totalFiles > 0,
            safe
        );
    }

    private static StageResult stageExact(UpdateContext context) throws java.io.IOException {
        MrpackSource.Inspection inspection = MrpackSource.inspect(context.serverDir(), context.config(), context.reporter()::info);
        // These five conditions must stay in step with the safe flag in `checkExact`, so that
        // check and stage agree on what blocks.
        if (!inspection.disallowedFiles.isEmpty()
            || inspection.missingCompatibilityFiles > 0
            || inspection.unknownCompatibilityFiles > 0
            || !inspection.loaderMismatchReason.isBlank()
            || !inspection.metadataErrors.isEmpty()) {
            throw new java.io.IOException("Mrpack exact-pack staging blocked. Run /msu check mods for blocked file details.");
        }
        StagedPlan plan = MrpackSource.stage(context.serverDir(), context.config(), context.reporter()::info);
        MsuOutputBuilder builder = new MsuOutputBuilder();
        builder.commandHeader("stage mrpack");
        builder.plain("Mod updates staged.");
        builder.item(plan.sourceName + " [" + plan.sourceVersion + "]");
        builder.detail("Mode", "exact-pack");
        builder.detail(loaderDisplayName(), nullToUnknown(plan.loaderVersion));
        builder.detail("Files", plan.files.size() + " staged");
        appendStagedFiles(builder, plan.files);
        builder.plain("Wrapper apply is required to install the staged mrpack files.");
        // The first boolean is true when there are files to stage, files to remove, or
        // unmanaged-mod removal is on with a non-empty keep list.
        return StageResult.of(
            UpdateTargetId.MRPACK,
            "Mrpack exact-pack staging complete.",
            builder.lines(),
            !plan.files.isEmpty() || !plan.removeFiles.isEmpty() || (plan.removeUnmanagedMods && !plan.keepFiles.isEmpty()),
            true,
            false
        );
    }

    /**
     * A null config, a null advanced block or any mrpackMode other than "tracking"
     * (case-insensitive) selects exact mode.
     */
    private static boolean isExactMode(MsuRuntimeConfig config) {
        return config == null
            || config.advanced == null
            || !"tracking".equalsIgnoreCase(config.advanced.mrpackMode);
    }

    /**
     * Reads `advanced` without a null check. This is reached only in tracking mode, where
     * `isExactMode` has already shown `advanced` to be non-null.
     */
    private static String resolveCheckMinecraft(UpdateContext context, MrpackSource.ManagedPack pack) {
        if (context.config().advanced.followServerMinecraftVersion) {
            return MinecraftVersionResolver.resolveModsCheckTarget(context);
        }
        return MrpackSource.resolveManagedMinecraftVersion(context.config(), pack);
    }

    /**
     * The whole check is skipped when following the server version. Minecraft versions compare as
     * exact trimmed strings, so pack "1.20.1" against server "1.20.4" throws. A blank pack value
     * skips its comparison.
     */
    private static void validateMinecraftTarget(MrpackSource.ManagedPack pack, MsuRuntimeConfig config) throws java.io.IOException {
        if (config.advanced.followServerMinecraftVersion) {
            return;
        }
        String packMinecraft = pack.packMinecraftVersion() == null ? "" : pack.packMinecraftVersion().trim();
        String serverMinecraft = currentMinecraftVersion();
        if (!packMinecraft.isBlank() && !packMinecraft.equals(serverMinecraft)) {
            throw new java.io.IOException(
                "Modpack targets Minecraft " + packMinecraft + ", but server is " + serverMinecraft + ". "
                    + "Set followServerMinecraftVersion=true to manage pack projects for the running server version, "
                    + "or upgrade the server to match the pack."
            );
        }
        String packLoader = pack.packLoaderVersion() == null ? "" : pack.packLoaderVersion().trim();
        String currentLoader = currentLoaderVersion();
        // The loader comparison is skipped when the running loader reports "unknown", so an
        // undetectable loader never blocks.
        if (!packLoader.isBlank() && !currentLoader.equals("unknown") && !packLoader.equals(currentLoader)) {
            String label = loaderDisplayName();
            throw new java.io.IOException(
                "Modpack requires " + label + " " + packLoader + ", but server is " + currentLoader + ". "
                    + "Upgrade or align the server loader before managing this pack."
            );
        }
    }

    private static String loaderDisplayName() {
        return com.elteren.msu.platform.PlatformIntrospection.loaderDisplayName();
    }

    /**
     * Counts four statuses, and shows "Unknown file state" only when it is nonzero. Missing and
     * update sections always appear when non-empty, while current and unknown sections appear only
     * in debug.
     */
    private static void appendExactFileStatus(MsuOutputBuilder builder, MrpackSource.Inspection inspection, boolean debug) {
        long current = countFileStatus(inspection, "current");
        long updates = countFileStatus(inspection, "update-available");
        long missing = countFileStatus(inspection, "not-installed");
        long unknown = countFileStatus(inspection, "unknown");
        builder.detail("Current", String.valueOf(current));
        builder.detail("Updates available", String.valueOf(updates));
        builder.detail("Missing", String.valueOf(missing));
        if (unknown > 0) {
            builder.detail("Unknown file state", String.valueOf(unknown));
        }
        appendFileStatusSection(builder, inspection, "not-installed", "Missing from mods/", debug);
        appendFileStatusSection(builder, inspection, "update-available", "File updates", debug);
        if (debug) {
            appendFileStatusSection(builder, inspection, "current", "Current mrpack files", true);
            appendFileStatusSection(builder, inspection, "unknown", "Unknown mrpack file state", true);
        }
    }

    private static long countFileStatus(MrpackSource.Inspection inspection, String status) {
        return inspection.fileStatuses.stream()
            .filter(file -> status.equals(file.status))
            .count();
    }

    private static void appendFileStatusSection(
        MsuOutputBuilder builder,
        MrpackSource.Inspection inspection,
        String status,
        String title,
        boolean debug
    ) {
        List<MrpackSource.Inspection.FileStatus> files = inspection.fileStatuses.stream()
            .filter(file -> status.equals(file.status))
            .toList();
        if (files.isEmpty()) {
            return;
        }
        // Debug lists every file; otherwise at most 12 are listed. For example, 20 files without
        // debug show 12 followed by "... 8 more file(s) omitted".
        int limit = debug ? files.size() : Math.min(files.size(), 12);
        builder.section(title);
        for (int index = 0; index < limit; index++) {
            MrpackSource.Inspection.FileStatus file = files.get(index);
            builder.item(file.displayName);
            builder.detail("Status", OperatorMessages.displayStatus(file.status));
            builder.detail("File", file.path);
            builder.detail("Version", file.version);
            builder.detail("Type", file.versionType);
            builder.detail("Compatibility", file.compatibility);
            // The pack path is shown only in debug, and only when it differs from the resolved
            // file path.
            if (debug && !file.packPath.equals(file.path)) {
                builder.detail("Pack path", file.packPath);
            }
            builder.detail("Reason", file.reason);
            builder.blank();
        }
        if (files.size() > limit) {
            builder.warning("... " + (files.size() - limit)
                + " more file(s) omitted. Use /msu config set debug on, then rerun the check for full detail.");
        }
    }

    private static void appendStagedFiles(MsuOutputBuilder builder, List<StagedPlan.FileEntry> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        // The staged-file list is always capped at 12, whatever the debug setting.
        int limit = Math.min(files.size(), 12);
        builder.section("Staged mrpack files");
        for (int index = 0; index < limit; index++) {
            StagedPlan.FileEntry file = files.get(index);
            builder.item(InstalledModsSource.simplifiedJarLabel(file.path));
            builder.detail("Status", OperatorMessages.displayStatus("staged"));
            builder.detail("File", file.path);
            builder.blank();
        }
        if (files.size() > limit) {
            builder.warning("... " + (files.size() - limit)
                + " more staged file(s) omitted. Use /msu status or inspect staged-plan.json for the full plan.");
        }
    }

    private static String currentMinecraftVersion() {
        return com.elteren.msu.platform.PlatformIntrospection.minecraftVersion();
    }

    private static String currentLoaderVersion() {
        return com.elteren.msu.platform.PlatformIntrospection.loaderVersion();
    }

    /**
     * Null and blank values both display as "unknown".
     */
    private static String nullToUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
