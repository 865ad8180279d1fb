/*
 * Update-target handler for the mod-list source. check and stage both resolve the list file and
 * the target Minecraft version the same way and build readiness from the project file. They then
 * hand it to ManagedModOperations. stage gets readiness through ModStageSupport.readinessForStage,
 * which receives a supplier that evaluates the project file, and turns the result into a staged
 * plan before recording it.
 */
package com.elteren.msu;

import com.elteren.msu.config.SourcePaths;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.target.mods.ManagedModOperations;
import com.elteren.msu.target.mods.ModStageSupport;
import com.elteren.msu.target.server.MinecraftVersionResolver;

import java.nio.file.Path;

public final class ManagedModsTargetHandler implements UpdateTargetHandler {
    @Override
    public UpdateTargetId id() {
        return UpdateTargetId.MOD_LIST;
    }

    @Override
    public CheckResult check(UpdateContext context) throws Exception {
        Path listFile = SourcePaths.resolveModListFile(context.serverDir(), context.config().mods);
        String targetMinecraft = MinecraftVersionResolver.resolveModsCheckTarget(context);
        ManagedModReadiness.Readiness readiness = ManagedModReadiness.evaluateManagedProjectFile(
            context.serverDir(), context.config(), listFile, targetMinecraft);
        // The title uses the inspection's version, which fromInspection also copies into the
        // readiness.
        String title = "Managed mod-list check for Minecraft " + readiness.inspection().minecraftVersion;
        return ManagedModOperations.checkManaged(id(), context, readiness, title, false);
    }

    @Override
    public StageResult stage(UpdateContext context) throws Exception {
        Path listFile = SourcePaths.resolveModListFile(context.serverDir(), context.config().mods);
        String targetMinecraft = MinecraftVersionResolver.resolveModsCheckTarget(context);
        ManagedModReadiness.Readiness readiness = ModStageSupport.readinessForStage(context,
            targetMinecraft,
            () -> ManagedModReadiness.evaluateManagedProjectFile(context.serverDir(), context.config(), listFile, targetMinecraft));
        // The plan is labelled "mod-list", uses the list file path as its source, and sends
        // progress to the reporter's info output.
        StagedPlan plan = InstalledModsSource.stageFromReadiness(
            context.serverDir(), context.config(), readiness, "mod-list", listFile.toString(), context.reporter()::info);
        // The summary count is the number of files in the plan.
        return ManagedModOperations.stageManaged(id(), context, readiness, plan,
            "Staged " + plan.files.size() + " managed mod update(s) for Minecraft " + readiness.inspection().minecraftVersion + ".");
    }
}
