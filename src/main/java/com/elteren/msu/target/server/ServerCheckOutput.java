/*
 * Renders the operator-facing report for "check server" in two shapes: upgrade checks against a
 * target Minecraft version, which also report mod preflight, and sync checks that keep the running
 * version's files in step. Both print a headline, current and target Minecraft and loader
 * versions, a scope line, the server files status, update candidates when an update exists and
 * debug details when config.debug is set. Both end with the safe-to-stage line from
 * ServerTargetHandler. The candidate helpers are shared with the stage output, where the staged
 * flag switches statuses to staged.
 */
package com.elteren.msu.target.server;

import com.elteren.msu.InstalledModsSource;
import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.output.UpdateStatus;
import com.elteren.msu.target.mods.ModsOutput;

import java.util.List;

final class ServerCheckOutput {
    private ServerCheckOutput() {}

    static void formatUpgradeCheck(
        MsuOutputBuilder builder,
        ServerUpdater.Result result,
        boolean modPreflightOk,
        List<InstalledModsSource.Result> blockingMods,
        ManagedModReadiness.Readiness readiness,
        MsuRuntimeConfig config,
        boolean safeToStage
    ) {
        builder.commandHeader("check server");
        // The headline picks one of four messages from the two flags, e.g. an update with
        // preflight ok gives "Server update available.", and no update with preflight blocked
        // gives the files-current-but-blocked message.
        if (result.updateAvailable() && !modPreflightOk) {
            builder.plain("Server update available, but staging is blocked.");
        } else if (result.updateAvailable()) {
            builder.plain("Server update available.");
        } else if (!modPreflightOk) {
            builder.plain("Server check complete: server files are current; mod preflight blocks staging.");
        } else {
            builder.plain("Server check complete: no updates found.");
        }
        builder.keyValue("Current", "Minecraft " + result.currentMinecraftVersion() + " / " + result.loaderDisplayName() + " " + result.currentFabricLoaderVersion());
        builder.keyValue("Target", "Minecraft " + result.targetMinecraftVersion() + " / " + result.loaderDisplayName() + " " + result.targetFabricLoaderVersion());
        // Upgrade checks scope to the target version; sync checks scope to the running version
        // instead.
        builder.keyValue("Scope", "target Minecraft " + result.targetMinecraftVersion());
        String serverFilesStatus = result.updateAvailable() ? "update-available" : "current";
        builder.keyValue("Server files", OperatorMessages.displayStatus(serverFilesStatus));
        builder.keyValue("Mod preflight", modPreflightOk ? "ok" : "blocked");
        // Readiness details appear only when preflight failed and readiness was supplied.
        if (!modPreflightOk && readiness != null) {
            builder.keyValue("Mods stage blocked", ManagedModReadiness.stageBlockReasonForCheck(config, readiness, result.updateAvailable(), false));
            if (readiness.ignoredFailureCount() > 0) {
                // Ignored failures are still reported because they keep staging blocked while
                // inspection is degraded.
                builder.keyValue("Ignored mod failures", readiness.ignoredFailureCount() + " non-required failure(s); staging still blocked while inspection is degraded");
            }
        }
        if (result.updateAvailable()) {
            builder.section("Server update candidates");
            appendUpgradeCandidates(builder, result, false);
        }
        // A null or empty blockingMods list simply skips the blocked-mods listing.
        if (!modPreflightOk && blockingMods != null && !blockingMods.isEmpty()) {
            ModsOutput.appendBlockedForTarget(builder, blockingMods, result.targetMinecraftVersion(), config.debug);
        }
        if (config.debug) {
            appendDebugDetails(builder, result);
        }
        // Printed last on every path, so each upgrade check ends with the stage verdict.
        builder.keyValue("Server safe to stage", ServerTargetHandler.formatServerSafeToStageLine(safeToStage, result, readiness, config));
    }

    static void formatSyncCheck(
        MsuOutputBuilder builder,
        ServerUpdater.Result result,
        MsuRuntimeConfig config,
        boolean safeToStage
    ) {
        builder.commandHeader("check server");
        if (result.updateAvailable()) {
            builder.plain("Server file sync available.");
        } else {
            builder.plain("Server maintenance: no file updates needed.");
            builder.plain("Server check complete: server files are current.");
        }
        builder.keyValue("Current", "Minecraft " + result.currentMinecraftVersion() + " / " + result.loaderDisplayName() + " " + result.currentFabricLoaderVersion());
        builder.keyValue("Target", "Minecraft " + result.targetMinecraftVersion() + " / " + result.loaderDisplayName() + " " + result.targetFabricLoaderVersion());
        builder.keyValue("Scope", "running Minecraft " + result.currentMinecraftVersion());
        builder.keyValue("Server files", OperatorMessages.displayStatus(result.updateAvailable() ? "update-available" : "current"));
        // Drift reasons print only when an update exists and the drift carries at least one
        // reason, joined with commas.
        if (result.updateAvailable() && result.syncDrift() != null && !result.syncDrift().reasons().isEmpty()) {
            builder.keyValue("Reason", String.join(", ", result.syncDrift().reasons()));
        }
        if (result.updateAvailable()) {
            builder.section("Server update candidates");
            appendSyncLoaderCandidate(builder, result, false);
        }
        if (config.debug) {
            appendDebugDetails(builder, result);
        }
        // No readiness is passed because no mod preflight runs on the sync path.
        builder.keyValue("Server safe to stage", ServerTargetHandler.formatServerSafeToStageLine(safeToStage, result, null, config));
    }

    static void appendUpgradeCandidates(MsuOutputBuilder builder, ServerUpdater.Result result, boolean staged) {
        UpdateStatus status = staged ? UpdateStatus.STAGED : UpdateStatus.UPDATE_AVAILABLE;
        // The Minecraft row is listed only when the current and target versions differ as exact
        // strings.
        if (!result.currentMinecraftVersion().equals(result.targetMinecraftVersion())) {
            builder.versionUpdate("Minecraft server", result.currentMinecraftVersion(), result.targetMinecraftVersion(), status);
            builder.detail("Status", staged ? "staged" : OperatorMessages.displayStatus("update-available"));
        }
        String currentLoader = result.currentFabricLoaderVersion();
        String targetLoader = result.targetFabricLoaderVersion();
        // check path: compare trimmed loader versions; stage path: compare raw strings.
        boolean loaderDiffers = staged
            ? !currentLoader.equals(targetLoader)
            : !normalizeLoader(currentLoader).equals(normalizeLoader(targetLoader));
        if (loaderDiffers) {
            builder.versionUpdate(result.loaderDisplayName(), currentLoader, targetLoader, status);
            builder.detail("Status", staged ? "staged" : OperatorMessages.displayStatus("update-available"));
        }
        // Fabric API is offered as a new install from "missing" only on a Minecraft version change
        // outside Forge mode, and only with a non-blank version available for the target.
        if (!result.currentMinecraftVersion().equals(result.targetMinecraftVersion()) && !result.forgeMode() && result.fabricApiAvailableForTarget() && !result.fabricApiVersion().isBlank()) {
            builder.versionUpdate("Fabric API", "missing", result.fabricApiVersion(), status, "release");
            builder.detail("Status", staged ? "staged" : OperatorMessages.displayStatus("missing"));
            builder.detail("Type", "release");
        }
    }

    static void appendSyncLoaderCandidate(MsuOutputBuilder builder, ServerUpdater.Result result, boolean staged) {
        String currentLoader = result.currentFabricLoaderVersion();
        String targetLoader = result.targetFabricLoaderVersion();
        // Same loader comparison as in appendUpgradeCandidates: at check time " 0.16.0" and
        // "0.16.0" count as equal, while staged they differ.
        boolean loaderDiffers = staged
            ? !currentLoader.equals(targetLoader)
            : !normalizeLoader(currentLoader).equals(normalizeLoader(targetLoader));
        // Forge mode with any sync drift still lists the loader row even when loader versions
        // match, so a Forge file resync shows as a candidate.
        if (!loaderDiffers && !(result.forgeMode() && result.syncDrift() != null && result.syncDrift().any())) {
            return;
        }
        UpdateStatus status = staged ? UpdateStatus.STAGED : UpdateStatus.UPDATE_AVAILABLE;
        builder.versionUpdate(result.loaderDisplayName(), currentLoader, targetLoader, status);
        builder.detail("Status", staged ? "staged" : OperatorMessages.displayStatus("update-available"));
    }

    private static String normalizeLoader(String value) {
        // Null maps to empty so the check-path comparison cannot throw.
        return value == null ? "" : value.trim();
    }

    private static void appendDebugDetails(MsuOutputBuilder builder, ServerUpdater.Result result) {
        builder.section("Server target");
        builder.item(result.summary());
        builder.keyValue("Server jar", result.serverJarPath());
        // In Forge mode the launcher path field is shown under the Forge args label, and the
        // installer version under Forge installer.
        builder.keyValue(result.forgeMode() ? "Forge args" : "Fabric launcher", result.fabricLauncherPath());
        builder.keyValue(result.forgeMode() ? "Forge installer" : "Fabric installer", result.fabricInstallerVersion());
        builder.section("Required compatibility");
        builder.item(result.msuAvailableForTarget()
            ? "MSU target support: " + result.msuVersion() + " (" + result.msuCompatibilityMode() + ")"
            : "MSU target support: missing.");
        // Fabric API compatibility is reported only outside Forge mode.
        if (!result.forgeMode()) {
            builder.item(result.fabricApiAvailableForTarget()
                ? "Fabric API target: " + result.fabricApiVersion() + " (" + result.fabricApiCompatibilityMode() + ")"
                : "Fabric API target: missing. Server update will be blocked.");
        }
    }
}
