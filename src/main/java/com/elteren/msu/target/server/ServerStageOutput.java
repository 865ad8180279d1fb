/*
 * Renders the "stage server" report, reusing the check-output candidate helpers with staged set,
 * so rows show staged status and loader versions compare as raw strings.
 */
package com.elteren.msu.target.server;

import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.plan.StagedPlan;

final class ServerStageOutput {
    private ServerStageOutput() {}

    static void formatUpgradeStage(MsuOutputBuilder builder, ServerUpdater.Result check, StagedPlan plan) {
        builder.commandHeader("stage server");
        builder.plain("Server updating.");
        builder.section("Staged server updates");
        // Upgrade staging can list Minecraft, loader and Fabric API rows, while formatSyncStage
        // lists at most the loader row.
        ServerCheckOutput.appendUpgradeCandidates(builder, check, true);
        builder.plain("Server files will be installed on restart.");
    }

    static void formatSyncStage(MsuOutputBuilder builder, ServerUpdater.Result check) {
        builder.commandHeader("stage server");
        builder.plain("Server updating.");
        builder.section("Staged server updates");
        ServerCheckOutput.appendSyncLoaderCandidate(builder, check, true);
        builder.plain("Server files will be installed on restart.");
    }
}
