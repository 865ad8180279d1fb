/*
 * Handles the mods-folder update target. Check and stage both resolve the mods folder from config
 * and pick the target Minecraft version, then evaluate readiness of the managed list against that
 * folder. Check passes the readiness to `ManagedModOperations.checkManaged` with a
 * version-labelled prefix. Stage obtains readiness through `ModStageSupport.readinessForStage` and
 * builds a `StagedPlan` from it. It then reports the number of files staged.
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

public final class ModsFolderTargetHandler implements UpdateTargetHandler {
    @Override
    public UpdateTargetId id() {
        return UpdateTargetId.MODS_FOLDER;
    }

    @Override
    public CheckResult check(UpdateContext context) throws Exception {
        Path referenceDir = SourcePaths.resolveModsFolder(context.serverDir(), context.config().mods);
        String targetMinecraft = MinecraftVersionResolver.resolveModsCheckTarget(context);
        ManagedModReadiness.Readiness readiness = ManagedModReadiness.evaluateManagedList(
            context.serverDir(),
            context.config(),
            referenceDir,
            targetMinecraft
        );
        String prefix = "Mods-folder check for Minecraft " + readiness.inspection().minecraftVersion;
        return ManagedModOperations.checkManaged(id(), context, readiness, prefix, false);
    }

    @Override
    public StageResult stage(UpdateContext context) throws Exception {
        Path referenceDir = SourcePaths.resolveModsFolder(context.serverDir(), context.config().mods);
        String targetMinecraft = MinecraftVersionResolver.resolveModsCheckTarget(context);
        // The evaluation is passed as a supplier, so it runs only if `readinessForStage` invokes
        // it.
        ManagedModReadiness.Readiness readiness = ModStageSupport.readinessForStage(
            context,
            targetMinecraft,
            () -> ManagedModReadiness.evaluateManagedList(context.serverDir(), context.config(), referenceDir, targetMinecraft)
        );
        // The folder path fills the source-version slot that the mrpack handler fills with the
        // pack version.
        StagedPlan plan = InstalledModsSource.stageFromReadiness(
            context.serverDir(),
            context.config(),
            readiness,
            "mods-folder",
            referenceDir.toString(),
            context.reporter()::info
        );
        // The count in the message covers only `plan.files`, not any removals the plan may carry.
        return ManagedModOperations.stageManaged(
            id(),
            context,
            readiness,
            plan,
            "Staged " + plan.files.size() + " mods-folder update(s) for Minecraft " + readiness.inspection().minecraftVersion + "."
        );
    }
}
