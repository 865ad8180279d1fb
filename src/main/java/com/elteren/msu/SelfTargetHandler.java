package com.elteren.msu;

import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.output.UpdateStatus;
import com.elteren.msu.plan.StagedPlan;

import java.nio.file.Path;

/**
 * Drives the self target: a check for a newer MSU build and a stage that installs it on the next
 * wrapper restart. Stage throws instead of returning a blocked result.
 */
public final class SelfTargetHandler implements UpdateTargetHandler {
    @Override
    public UpdateTargetId id() {
        return UpdateTargetId.SELF;
    }

    @Override
    public CheckResult check(UpdateContext context) throws Exception {
        SelfUpdater.Result result = SelfUpdater.check(context.serverDir(), context.config());
        boolean safe = result.enabled && result.updateAvailable;
        MsuOutputBuilder builder = new MsuOutputBuilder();
        builder.commandHeader("check self");
        if (!result.enabled) {
            builder.warning("Blocked: " + result.message);
        } else if (result.latestVersion.isBlank()) {
            builder.plain(result.message);
        } else {
            builder.versionUpdate("Minecraft Server Updater", result.currentVersion, result.latestVersion,
                    result.updateAvailable ? UpdateStatus.UPDATE_AVAILABLE : UpdateStatus.CURRENT);
        }
        builder.keyValue(OperatorMessages.SELF_SAFE_TO_STAGE, safe);
        String summary = result.updateAvailable
                ? "Self update available."
                : "Self check complete: " + result.message;
        return CheckResult.of(id(), summary, builder.lines(), result.updateAvailable, safe);
    }

    @Override
    public StageResult stage(UpdateContext context) throws Exception {
        Path serverDir = context.serverDir();
        SelfUpdater.Result result = SelfUpdater.check(serverDir, context.config());
        if (!result.enabled) {
            throw new IllegalStateException("Blocked: " + result.message);
        }
        if (!result.updateAvailable) {
            throw new IllegalStateException("No MSU self-update is available: " + result.message);
        }
        Path stagedRoot = StagedPlan.prepareTemporaryStagedFiles(serverDir);
        try {
            StagedPlan plan = SelfUpdater.buildStage(serverDir, context.config(), result, stagedRoot, context.reporter()::info);
            plan.populateContext(serverDir, context.config(), "self");
            // Promotion runs the staging gate with this thread's trigger.
            plan.writePromoted(serverDir, stagedRoot);
        } catch (Exception exception) {
            // A cleanup failure is dropped so that the staging failure is what propagates.
            try {
                StagedPlan.cleanupStagingState(serverDir, stagedRoot);
            } catch (Exception ignored) {
            }
            throw exception;
        }
        MsuOutputBuilder builder = new MsuOutputBuilder();
        builder.commandHeader("stage self");
        builder.versionUpdate("Minecraft Server Updater", result.currentVersion, result.latestVersion, UpdateStatus.STAGED);
        builder.plain("The new MSU jar will be installed on restart.");
        return StageResult.of(id(), "Self updating.", builder.lines(), true, true, false);
    }
}
