/*
 * Implements the update target for two managed-mod sources that differ only in their labels, how
 * the source path is resolved, and how readiness is evaluated; modsFolder and modList set up these
 * differences. check resolves the source path and the target Minecraft version, evaluates
 * readiness, and passes the result to ManagedModOperations.checkManaged. stage gets readiness
 * through ModStageSupport, builds and writes the plan with InstalledModsSource.stageFromReadiness,
 * and hands it to ManagedModOperations.stageManaged with a summary line.
 */
package com.elteren.msu;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.SourcePaths;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.target.mods.ManagedModOperations;
import com.elteren.msu.target.mods.ModStageSupport;
import com.elteren.msu.target.server.MinecraftVersionResolver;

import java.nio.file.Path;

public final class ManagedSourceTargetHandler implements UpdateTargetHandler {
    @FunctionalInterface
    interface SourcePath {
        Path resolve(Path serverDir, MsuRuntimeConfig.ModsSection modsSection);
    }

    /**
     * Any exception it throws propagates out of check and stage unchanged.
     */
    @FunctionalInterface
    interface ReadinessEvaluator {
        ManagedModReadiness.Readiness evaluate(
                Path serverDir,
                MsuRuntimeConfig config,
                Path sourcePath,
                String targetMinecraft) throws Exception;
    }

    private final UpdateTargetId targetId;
    private final String stageLabel;
    /**
     * The inspected Minecraft version is appended right after this prefix to form the check
     * heading.
     */
    private final String checkPrefix;
    /**
     * Placed between the staged file count and the Minecraft version; with 3 files from modList
     * the summary reads "Staged 3 managed mod update(s) for Minecraft " followed by the version
     * and a period.
     */
    private final String stageSummaryPrefix;
    private final SourcePath sourcePath;
    private final ReadinessEvaluator readinessEvaluator;

    private ManagedSourceTargetHandler(
            UpdateTargetId targetId,
            String stageLabel,
            String checkPrefix,
            String stageSummaryPrefix,
            SourcePath sourcePath,
            ReadinessEvaluator readinessEvaluator
    ) {
        this.targetId = targetId;
        this.stageLabel = stageLabel;
        this.checkPrefix = checkPrefix;
        this.stageSummaryPrefix = stageSummaryPrefix;
        this.sourcePath = sourcePath;
        this.readinessEvaluator = readinessEvaluator;
    }

    public static ManagedSourceTargetHandler modsFolder() {
        return new ManagedSourceTargetHandler(
                UpdateTargetId.MODS_FOLDER,
                "mods-folder",
                "Mods-folder check for Minecraft ",
                " mods-folder update(s) for Minecraft ",
                SourcePaths::resolveModsFolder,
                ManagedModReadiness::evaluateManagedList);
    }

    public static ManagedSourceTargetHandler modList() {
        return new ManagedSourceTargetHandler(
                UpdateTargetId.MOD_LIST,
                "mod-list",
                "Managed mod-list check for Minecraft ",
                " managed mod update(s) for Minecraft ",
                SourcePaths::resolveModListFile,
                ManagedModReadiness::evaluateManagedProjectFile);
    }

    @Override
    public UpdateTargetId id() {
        return targetId;
    }

    @Override
    public CheckResult check(UpdateContext context) throws Exception {
        Path sourcePath = this.sourcePath.resolve(context.serverDir(), context.config().mods);
        String targetMinecraft = MinecraftVersionResolver.resolveModsCheckTarget(context);
        ManagedModReadiness.Readiness readiness =
                readinessEvaluator.evaluate(context.serverDir(), context.config(), sourcePath, targetMinecraft);
        // Uses the version the inspection reports, not the targetMinecraft that was requested.
        String prefix = checkPrefix + readiness.inspection().minecraftVersion;
        return ManagedModOperations.checkManaged(id(), context, readiness, prefix, false);
    }

    @Override
    public StageResult stage(UpdateContext context) throws Exception {
        Path sourcePath = this.sourcePath.resolve(context.serverDir(), context.config().mods);
        String targetMinecraft = MinecraftVersionResolver.resolveModsCheckTarget(context);
        // Evaluation is passed as a supplier, so the evaluator runs only if readinessForStage
        // calls it.
        ManagedModReadiness.Readiness readiness = ModStageSupport.readinessForStage(
                context,
                targetMinecraft,
                () -> readinessEvaluator.evaluate(context.serverDir(), context.config(), sourcePath, targetMinecraft));
        // stageLabel becomes the plan's source name and the source path string becomes its source
        // version.
        StagedPlan plan = InstalledModsSource.stageFromReadiness(
                context.serverDir(),
                context.config(),
                readiness,
                stageLabel,
                sourcePath.toString(),
                context.reporter());
        // The count is plan.files.size(), which includes companion jars and auto-staged
        // dependencies, so it can exceed the number of mod updates.
        return ManagedModOperations.stageManaged(
                id(),
                context,
                readiness,
                plan,
                "Staged "
                        + plan.files.size()
                        + stageSummaryPrefix
                        + readiness.inspection().minecraftVersion
                        + ".");
    }
}
