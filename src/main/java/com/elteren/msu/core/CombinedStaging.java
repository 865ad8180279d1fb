/*
 * Builds one combined staged plan from the server, configured-mod and self targets. Each check is
 * reused from the command session when it offers one, and run otherwise. Nothing is built unless
 * at least one check reports an update that is safe to stage. The server part is merged first
 * because it fixes the Minecraft version and loader that the mods part must match. A self update
 * required by the server result goes in with it and replaces the separate self step. When the
 * server upgrade is held back, a separate maintenance sync check can still add current-version
 * server fixes. The merged plan is then labelled, checked by StagingGate, given its context and
 * written, and any exception after the builder exists cleans up the staged files before it is
 * rethrown.
 */
package com.elteren.msu.core;

import com.elteren.msu.InstalledModsSource;
import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.MrpackSource;
import com.elteren.msu.SelfUpdater;
import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.SourcePaths;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.StagedPlanBuilder;
import com.elteren.msu.plan.StagingGate;
import com.elteren.msu.platform.PlatformIntrospection;
import com.elteren.msu.target.mods.ModStageSupport;
import com.elteren.msu.target.server.ServerBootCritical;
import com.elteren.msu.target.server.ServerTargetHandler;
import com.elteren.msu.target.server.ServerTargetOrchestrator;
import com.elteren.msu.target.server.ServerUpdater;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Combined {@code /msu stage all} staging — merges server, managed mod and self plans into one staged plan.
 */
public final class CombinedStaging {
    /**
     * Holds only static methods, so no instances are made.
     */
    private CombinedStaging() {
    }

    /**
     * The three trailing booleans passed to StageResult.of are all false on the two returns that
     * stage nothing, and all true only after the plan has been written.
     */
    public static StageResult stageAll(
        UpdateContext context,
        UpdateService updateService,
        ConfigSourceResolver sourceResolver,
        ServerTargetOrchestrator serverOrchestrator
    ) throws Exception {
        MsuRuntimeConfig config = context.config();
        Path serverDir = context.serverDir();

        CheckResult serverCheck = null;
        // The server is checked when either maintenance or upgrade is enabled; the upgrade-only
        // and maintenance-only branches below pick which plan is built.
        boolean serverEnabled = config.server.maintenance.enabled || config.server.upgrade.enabled;
        if (serverEnabled) {
            // On a session miss the orchestrator check runs and is recorded with the current
            // context. Checked exceptions are wrapped in RuntimeException because the supplier
            // cannot throw them, so callers see the wrapper rather than the original type.
            serverCheck = context.commandSession().get(UpdateTargetId.SERVER, context).orElseGet(() -> {
                try {
                    CheckResult checked = serverOrchestrator.check(context);
                    context.commandSession().record(UpdateTargetId.SERVER, checked, context);
                    return checked;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
        }

        // True only when the upgrade is enabled, the server check found updates, and it was judged
        // not safe to stage.
        boolean serverUpgradeDeferred = serverUpgradeDeferred(config, serverCheck);
        // Maintenance must still stage same-target server fixes when the server upgrade is
        // deferred. This performs an extra maintenance probe only in that narrow case;
        // it never lets the upgrade probe block current-version maintenance.
        CheckResult syncCheck = resolveMaintenanceSyncCheck(
            context,
            serverOrchestrator,
            serverUpgradeDeferred && config.server.maintenance.enabled
        );
        CheckResult modsCheck = null;
        if (sourceResolver.isConfigured(config)) {
            // On a miss the fresh mods check is returned without being recorded in the session,
            // unlike the server check above.
            modsCheck = context.commandSession().get(UpdateTargetId.CONFIGURED, context).orElseGet(() -> {
                try {
                    return updateService.checkMods(context);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
        }
        CheckResult selfCheck = null;
        if (config.self.enabled) {
            selfCheck = context.commandSession().get(UpdateTargetId.SELF, context).orElseGet(() -> {
                try {
                    return updateService.checkSelf(context);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
        }

        // A check counts only when it is both safe and has updates; the maintenance syncCheck also
        // counts, so a held-back upgrade can still let staging proceed.
        boolean anySafe = (serverCheck != null && serverCheck.safeToStage() && serverCheck.updatesAvailable())
            || (syncCheck != null && syncCheck.safeToStage() && syncCheck.updatesAvailable())
            || (modsCheck != null && modsCheck.safeToStage() && modsCheck.updatesAvailable())
            || (selfCheck != null && selfCheck.safeToStage() && selfCheck.updatesAvailable());

        if (!anySafe) {
            MsuOutputBuilder builder = new MsuOutputBuilder();
            builder.commandHeader("stage all");
            // anyUpdatesFound ignores syncCheck. For example, an unsafe server upgrade with no
            // other updates gives "No safe updates are ready to stage." rather than "up to date".
            String message = anyUpdatesFound(serverCheck, modsCheck, selfCheck)
                ? "No safe updates are ready to stage."
                : "All selected targets are up to date.";
            builder.plain(message);
            appendPerTargetSafety(builder, serverCheck, modsCheck, selfCheck, context.config());
            return StageResult.of(UpdateTargetId.CONFIGURED, message, builder.lines(), false, false, false);
        }

        // From here on every exit either writes the plan or calls cleanup, so staged files under
        // stagedRoot are not left behind on failure.
        StagedPlanBuilder planBuilder = new StagedPlanBuilder(serverDir);
        try {
            List<String> parts = new ArrayList<>();
            // The target starts as the running version and changes only when a non-sync server
            // upgrade is staged, which makes the mods part build for the new version.
            String targetMc = context.runningMinecraftVersion();
            String targetLoader = "";
            boolean targetSelfHandled = false;

            if (serverCheck != null && serverCheck.safeToStage() && serverCheck.updatesAvailable()) {
                // A safe server check is expected to carry a server attachment; if it does not,
                // the IllegalStateException is caught below and the staged root is cleaned.
                ServerUpdater.Result serverResult = CommandSession.serverResultFrom(serverCheck)
                    .orElseThrow(() -> new IllegalStateException("Missing server check attachment."));
                targetLoader = serverResult.targetFabricLoaderVersion();
                // For example, running 1.20.1 with an upgrade target of 1.20.4 sets targetMc to
                // 1.20.4. Sync-mode results keep the running version.
                if (config.server.upgrade.enabled && !serverResult.syncMode()) {
                    targetMc = serverResult.targetMinecraftVersion();
                }
                StagedPlan serverPlan = null;
                // The boot-critical check comes first, so it wins over an enabled upgrade and
                // yields a sync-style plan.
                if (ServerBootCritical.isRequired(serverDir, config, serverResult)) {
                    serverPlan = ServerUpdater.buildSyncStageFromResult(
                        serverDir, config, serverResult, planBuilder.stagedRoot(), context.reporter()::info);
                    parts.add("server boot-critical");
                } else if (config.server.upgrade.enabled && !serverResult.syncMode()) {
                    ManagedModReadiness.Readiness readiness = null;
                    // readiness stays null when the attachment is of another type, and
                    // buildStageFromResult receives it as null.
                    if (serverCheck.attachment() instanceof CheckAttachment.ServerCheckAttachment attachment) {
                        readiness = attachment.modReadiness();
                    }
                    serverPlan = ServerUpdater.buildStageFromResult(
                        serverDir,
                        config,
                        serverResult,
                        readiness,
                        planBuilder.stagedRoot(),
                        context.reporter()::info
                    );
                    parts.add("server upgrade");
                } else if (config.server.maintenance.enabled && serverResult.updateAvailable()) {
                    serverPlan = ServerUpdater.buildSyncStageFromResult(
                        serverDir, config, serverResult, planBuilder.stagedRoot(), context.reporter()::info);
                    parts.add("server sync");
                }
                // serverPlan is null when no branch matched, e.g. maintenance is enabled but the
                // result reports no update available.
                if (serverPlan != null) {
                    planBuilder.merge(serverPlan);
                }
                // A server result that requires a self-update stages it together with the server plan;
                // the separate self target below is then skipped.
                if (ServerTargetHandler.requiresAtomicSelfUpdate(serverResult)) {
                    boolean stagedSelf = ServerTargetHandler.mergeRequiredSelfUpdate(
                        serverDir, config, serverResult, planBuilder, context.reporter()::info);
                    // Set even when nothing was merged, so the separate self step below is skipped
                    // whenever the server result demands an atomic self update.
                    targetSelfHandled = true;
                    if (stagedSelf) {
                        parts.add("self");
                    }
                }
            } else if (serverUpgradeDeferred && config.server.maintenance.enabled && syncCheck != null) {
                // Current-version maintenance does not need the deferred Minecraft upgrade to
                // be stageable; its fixes may be staged together with mods for the current version.
                mergeDeferredMaintenanceServerPlan(
                    serverDir, config, syncCheck, planBuilder, parts, context.reporter()::info);
            }

            boolean targetMinecraftDiffers = targetMinecraftDiffers(context, targetMc);
            // A Minecraft version change forces a mods plan even when the mods check found no
            // updates, since the installed mods must match the new server jar.
            if (modsCheck != null
                && modsCanStageForCombinedTarget(config, serverCheck, modsCheck, targetMinecraftDiffers)
                && (modsCheck.updatesAvailable() || targetMinecraftDiffers)) {
                StagedPlan modsPlan = buildModsPlanIfNeeded(
                    context, targetMc, targetLoader, targetMinecraftDiffers, planBuilder.stagedRoot());
                // A null plan comes from the swallowed "no updates" case. The label counts only
                // added or replaced files, so a removal-only plan reads "0 mods".
                if (modsPlan != null && planHasChanges(modsPlan)) {
                    planBuilder.merge(modsPlan);
                    parts.add(modsPlan.files.size() + " mods");
                }
            }

            if (!targetSelfHandled && selfCheck != null && selfCheck.safeToStage() && selfCheck.updatesAvailable()) {
                // The self part re-runs SelfUpdater.check for a fresh result rather than reading
                // anything out of selfCheck.
                SelfUpdater.Result selfResult = SelfUpdater.check(serverDir, config);
                StagedPlan selfPlan = SelfUpdater.buildStage(
                    serverDir, config, selfResult, planBuilder.stagedRoot(), context.reporter()::info);
                planBuilder.merge(selfPlan);
                parts.add("self");
            }

            // A blank target leaves whatever minecraftVersion the merged plans set.
            if (targetMc != null && !targetMc.isBlank()) {
                planBuilder.plan().minecraftVersion = targetMc;
            }
            planBuilder.plan().sourceName = "combined";
            // For example, parts of server upgrade, 12 mods and self give the label "server
            // upgrade + 12 mods + self".
            planBuilder.plan().sourceVersion = parts.isEmpty() ? "" : String.join(" + ", parts);

            // Checks can report updates while the merged plan is still empty, e.g. a server branch
            // that built nothing and a mods plan without changes; the staged root is then cleaned
            // and nothing is written.
            if (!planHasChanges(planBuilder.plan())) {
                MsuOutputBuilder builder = new MsuOutputBuilder();
                builder.commandHeader("stage all");
                builder.plain("No file changes to stage.");
                appendPerTargetSafety(builder, serverCheck, modsCheck, selfCheck, context.config());
                planBuilder.cleanup();
                return StageResult.of(
                    UpdateTargetId.CONFIGURED, "No file changes to stage.", builder.lines(), false, false, false);
            }

            // The gate runs before populateContext and write, so a refusal throws into the catch
            // and leaves no written plan.
            StagingGate.requireAllowed(serverDir, planBuilder.plan(), context.trigger());
            planBuilder.plan().populateContext(serverDir, config, "combined");
            planBuilder.write();

            String summary = buildStageSummary(parts, serverUpgradeDeferred, serverCheck);
            MsuOutputBuilder output = new MsuOutputBuilder();
            output.commandHeader("stage all");
            output.plain(summary);
            if (serverUpgradeDeferred) {
                output.plain(deferredUpgradeDetail(serverCheck));
            }
            appendPerTargetSafety(output, serverCheck, modsCheck, selfCheck, context.config());
            return StageResult.of(UpdateTargetId.CONFIGURED, summary, output.lines(), true, true, true);
        } catch (Exception ex) {
            planBuilder.cleanup();
            throw ex;
        }
    }

    /**
     * For example, upgrade enabled with a server check reporting updates but unsafe gives true. A
     * null serverCheck, or maintenance-only config, gives false.
     */
    static boolean serverUpgradeDeferred(MsuRuntimeConfig config, CheckResult serverCheck) {
        return config.server.upgrade.enabled
            && serverCheck != null
            && serverCheck.updatesAvailable()
            && !serverCheck.safeToStage();
    }

    /**
     * The maintenance probe lives in its own session slot, separate from the SERVER entry, so it
     * does not overwrite the upgrade check; it returns null unless the caller says it is needed.
     */
    private static CheckResult resolveMaintenanceSyncCheck(
        UpdateContext context,
        ServerTargetOrchestrator serverOrchestrator,
        boolean needed
    ) {
        if (!needed) {
            return null;
        }

        return context.commandSession().getMaintenanceCheck(context).orElseGet(() -> {
            try {
                CheckResult checked = serverOrchestrator.checkSync(context);
                context.commandSession().recordMaintenanceCheck(checked, context);
                return checked;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Mirrors the maintenance part of the main server branch, without the upgrade case. A missing
     * server attachment returns silently here instead of throwing, and both branches build the
     * same sync stage, differing only in their label.
     */
    private static void mergeDeferredMaintenanceServerPlan(
        Path serverDir,
        MsuRuntimeConfig config,
        CheckResult syncCheck,
        StagedPlanBuilder planBuilder,
        List<String> parts,
        ServerUpdater.Reporter reporter
    ) throws IOException {
        // Unsafe or update-free maintenance results add nothing, leaving parts unchanged.
        if (!syncCheck.safeToStage() || !syncCheck.updatesAvailable()) {
            return;
        }

        ServerUpdater.Result syncResult = CommandSession.serverResultFrom(syncCheck).orElse(null);
        if (syncResult == null) {
            return;
        }

        StagedPlan serverPlan = null;
        if (ServerBootCritical.isRequired(serverDir, config, syncResult)) {
            serverPlan = ServerUpdater.buildSyncStageFromResult(
                serverDir, config, syncResult, planBuilder.stagedRoot(), reporter);
            parts.add("server boot-critical");
        } else if (syncResult.updateAvailable()) {
            serverPlan = ServerUpdater.buildSyncStageFromResult(
                serverDir, config, syncResult, planBuilder.stagedRoot(), reporter);
            parts.add("server sync");
        }

        if (serverPlan != null) {
            planBuilder.merge(serverPlan);
        }
    }

    /**
     * For example, parts of server sync and 3 mods with the upgrade held back give "Updates staged
     * (server upgrade deferred): server sync + 3 mods.".
     */
    private static String buildStageSummary(List<String> parts, boolean serverUpgradeDeferred, CheckResult serverCheck) {
        if (parts.isEmpty()) {
            return "Updates staged.";
        }
        String joined = String.join(" + ", parts);
        if (serverUpgradeDeferred) {
            return "Updates staged (server upgrade deferred): " + joined + ".";
        }
        return "Updates staged: " + joined + ".";
    }

    private static String deferredUpgradeDetail(CheckResult serverCheck) {
        // Falls back to the word "target" when the check carries no server attachment.
        String target = CommandSession.serverResultFrom(serverCheck)
            .map(ServerUpdater.Result::targetMinecraftVersion)
            .orElse("target");
        return "Server upgrade to " + target + " deferred: not safe to stage. "
            + "Applied current-version maintenance/mod updates.";
    }

    /**
     * A null or blank value on either side counts as "no change"; the versions are compared after
     * trimming, so " 1.21 " equals "1.21".
     */
    private static boolean targetMinecraftDiffers(UpdateContext context, String targetMinecraft) {
        return targetMinecraft != null
            && !targetMinecraft.isBlank()
            && context.runningMinecraftVersion() != null
            && !context.runningMinecraftVersion().isBlank()
            && !targetMinecraft.trim().equals(context.runningMinecraftVersion().trim());
    }

    /**
     * When Minecraft is changing on this target, mod staging must match the new server jar.
     * Allow staging a proven compatible set, but leave empty/current mod checks blocked.
     */
    private static boolean modsCanStageForCombinedTarget(
        MsuRuntimeConfig config,
        CheckResult serverCheck,
        CheckResult modsCheck,
        boolean targetMinecraftDiffers
    ) {
        // A mods check that is already safe always passes, whatever the server is doing.
        if (modsCheck.safeToStage()) {
            return true;
        }
        // An unsafe mods check can only be overridden for a Minecraft change, and only with server
        // readiness to prove it.
        if (!targetMinecraftDiffers || serverCheck == null) {
            return false;
        }

        // The override needs server-side readiness that is ready for the target, has zero
        // inspection errors, and whose unknowns the config does not treat as blocking.
        if (serverCheck.attachment() instanceof CheckAttachment.ServerCheckAttachment attachment) {
            ManagedModReadiness.Readiness readiness = attachment.modReadiness();
            return readiness != null
                && readiness.readyForTarget()
                && readiness.inspection().errors == 0
                && !ManagedModReadiness.unknownsBlockStage(config, readiness.inspection());
        }

        return false;
    }

    /**
     * The mods source reports "nothing to update" as an IOException with a fixed message prefix.
     * During a version change that case becomes a null plan, which the caller skips, and every
     * other IOException propagates.
     */
    private static StagedPlan buildModsPlanIfNeeded(
        UpdateContext context,
        String targetMinecraft,
        String targetLoader,
        boolean targetMinecraftDiffers,
        Path stagedRoot
    ) throws Exception {
        try {
            return buildModsPlan(context, targetMinecraft, targetLoader, stagedRoot);
        } catch (IOException ex) {
            if (targetMinecraftDiffers && ex.getMessage() != null
                && ex.getMessage().startsWith("No non-held mod updates are available")) {
                return null;
            }
            throw ex;
        }
    }

    private static StagedPlan buildModsPlan(
        UpdateContext context,
        String targetMinecraft,
        String targetLoader,
        Path stagedRoot
    ) throws Exception {
        MsuRuntimeConfig config = context.config();
        String type = config.mods.sourceType;
        // mrpack sources use exact-pack staging unless mrpackMode is "tracking"
        // (case-insensitive); tracking mode falls through to the "mrpack" switch case below.
        if ("mrpack".equals(type) && !"tracking".equalsIgnoreCase(config.advanced.mrpackMode)) {
            MrpackSource.Inspection inspection = MrpackSource.inspect(
                context.serverDir(), config, context.reporter()::info);
            // A missing pack version becomes "", which skips the version match rather than failing
            // it.
            String packMinecraft = inspection.minecraftVersion == null ? "" : inspection.minecraftVersion.trim();
            // For example, a pack built for 1.20.1 while combined staging targets 1.20.4 throws
            // before any file is built.
            if (targetMinecraft != null
                && !targetMinecraft.isBlank()
                && !packMinecraft.isBlank()
                && !targetMinecraft.trim().equals(packMinecraft)) {
                throw new IOException("Mrpack exact-pack staging blocked: pack targets Minecraft "
                    + packMinecraft + ", but combined staging targets Minecraft " + targetMinecraft.trim() + ".");
            }
            // Any disallowed file, missing or unknown compatibility file, or metadata error blocks
            // the whole exact pack.
            if (!inspection.disallowedFiles.isEmpty()
                || inspection.missingCompatibilityFiles > 0
                || inspection.unknownCompatibilityFiles > 0
                || !inspection.metadataErrors.isEmpty()) {
                throw new IOException("Mrpack exact-pack staging blocked. Run /msu check mods for blocked file details.");
            }
            String packLoader = inspection.loaderVersion == null ? "" : inspection.loaderVersion.trim();
            String stagedLoader = targetLoader == null ? "" : targetLoader.trim();
            // Blocks only when both loader versions are known and differ after trimming; if either
            // is blank the check passes.
            if (!packLoader.isBlank() && !stagedLoader.isBlank() && !packLoader.equals(stagedLoader)) {
                throw new IOException("Mrpack exact-pack staging blocked: pack requires "
                    + PlatformIntrospection.loaderDisplayName() + " " + packLoader
                    + ", but combined staging targets " + stagedLoader + ".");
            }
            return MrpackSource.buildExactPlan(
                context.serverDir(),
                config,
                stagedRoot,
                false,
                context.reporter()::info,
                targetLoader
            );
        }

        ManagedModReadiness.Readiness readiness;
        // A null source type throws NullPointerException at this switch before reaching the
        // default branch, since Java string switches do not accept null.
        switch (type) {
            case "mod-list": {
                Path listFile = SourcePaths.resolveModListFile(context.serverDir(), config.mods);
                readiness = ModStageSupport.readinessForStage(context, targetMinecraft,
                    () -> ManagedModReadiness.evaluateManagedProjectFile(context.serverDir(), config, listFile, targetMinecraft));
                break;
            }
            case "mods-folder": {
                Path modsDir = SourcePaths.resolveModsFolder(context.serverDir(), config.mods);
                readiness = ModStageSupport.readinessForStage(context, targetMinecraft,
                    () -> ManagedModReadiness.evaluateManagedList(context.serverDir(), config, modsDir, targetMinecraft));
                break;
            }
            case "mrpack": {
                MrpackSource.ManagedPack pack = MrpackSource.loadManagedPack(
                    context.serverDir(), config, context.reporter()::info);
                readiness = ModStageSupport.readinessForStage(context, targetMinecraft,
                    () -> ManagedModReadiness.evaluate(
                        context.serverDir(),
                        config,
                        pack.managedProjects(),
                        targetMinecraft
                    ));
                break;
            }
            default:
                // Unknown source types fail fast instead of silently staging an empty plan.
                throw new IllegalStateException(
                    OperatorMessages.unsupportedSourceType(type));
        }

        // Runs after readiness for every non-exact source type, so a version change with any
        // unproven mod aborts before a plan is built.
        blockUnsafeServerUpgradeMods(context, targetMinecraft, readiness);

        return InstalledModsSource.buildStageFromReadiness(
            context.serverDir(),
            config,
            readiness,
            type,
            config.mods.sourcePath,
            stagedRoot,
            context.reporter()::info
        );
    }

    private static void blockUnsafeServerUpgradeMods(
        UpdateContext context,
        String targetMinecraft,
        ManagedModReadiness.Readiness readiness
    ) throws IOException {
        // Skips when there is no target, no running version, or the trimmed versions are equal;
        // only a real Minecraft change is checked.
        if (targetMinecraft == null
            || targetMinecraft.isBlank()
            || context.runningMinecraftVersion() == null
            || targetMinecraft.trim().equals(context.runningMinecraftVersion().trim())) {
            return;
        }

        InstalledModsSource.Inspection inspection = readiness.inspection();
        // For example, 2 incompatible + 1 policy-blocked + 0 errors gives 3, which throws with "3
        // managed mod(s)".
        int unsafe = inspection.incompatible + inspection.policyBlocked + inspection.errors;
        if (unsafe > 0) {
            throw new IOException("Combined staging blocked: " + unsafe
                + " managed mod(s) could not be proven compatible with Minecraft " + targetMinecraft.trim() + ".");
        }
    }

    /**
     * keepFiles counts as a change only when removeUnmanagedMods is set, since keeping files
     * matters only when unmanaged mods are being removed.
     */
    private static boolean planHasChanges(StagedPlan plan) {
        return plan != null
            && ((plan.files != null && !plan.files.isEmpty())
            || (plan.removeFiles != null && !plan.removeFiles.isEmpty())
            || (plan.removeUnmanagedMods && plan.keepFiles != null && !plan.keepFiles.isEmpty()));
    }

    /**
     * The maintenance syncCheck is never listed; the server line is formatted by
     * ServerTargetHandler, and the mods and self lines show the raw safeToStage boolean.
     */
    private static void appendPerTargetSafety(
        MsuOutputBuilder builder,
        CheckResult server,
        CheckResult mods,
        CheckResult self,
        MsuRuntimeConfig config
    ) {
        if (server != null) {
            builder.keyValue("Server safe to stage", ServerTargetHandler.formatServerSafeToStageLine(server, config));
        }
        if (mods != null) {
            builder.keyValue("Safe to stage mods", mods.safeToStage());
        }
        if (self != null) {
            builder.keyValue("Self safe to stage", self.safeToStage());
        }
    }

    /**
     * Reports updates even when none are safe; it decides only which "nothing staged" message is
     * shown.
     */
    private static boolean anyUpdatesFound(CheckResult server, CheckResult mods, CheckResult self) {
        return (server != null && server.updatesAvailable())
            || (mods != null && mods.updatesAvailable())
            || (self != null && self.updatesAvailable());
    }
}
