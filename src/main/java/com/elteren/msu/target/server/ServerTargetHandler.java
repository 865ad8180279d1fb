/*
 * Decides whether the server can be upgraded to a newer Minecraft version or have its files
 * synced, and stages either change. check and checkSync get a result from ServerUpdater, and
 * buildUpgradeCheck and buildSyncCheck turn it into a CheckResult carrying output lines, a
 * safe-to-stage flag and an attachment holding the result and mod readiness. stage and stageSync
 * first take a server result already held by the command session and compute a fresh one only when
 * none is there. When the Minecraft version changes, the server plan and a target-compatible MSU
 * self-update plan are merged under one staged root and written together, and the builder is
 * cleaned up if any step fails.
 */
package com.elteren.msu.target.server;

import com.elteren.msu.InstalledModsSource;
import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.ManagedModSources;
import com.elteren.msu.SelfUpdater;
import com.elteren.msu.UpdateTargetHandler;
import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.CheckAttachment;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.StagedPlanBuilder;
import com.elteren.msu.target.mods.ModsOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ServerTargetHandler implements UpdateTargetHandler {
    @Override
    public UpdateTargetId id() {
        return UpdateTargetId.SERVER;
    }

    @Override
    public CheckResult check(UpdateContext context) throws Exception {
        String requested = upgradeTarget(context);
        ServerUpdater.Result result = ServerUpdater.check(context.serverDir(), context.config(), requested);
        return buildUpgradeCheck(context, result);
    }

    /**
     * Staging counts as safe only when an update exists, MSU and Fabric API are available for the
     * target, self-update is enabled whenever the Minecraft version changes, and mod preflight
     * passed or was skipped. Skipped preflight gives a null readiness, which counts as passing,
     * and an empty list of blocking mods.
     */
    public CheckResult buildUpgradeCheck(UpdateContext context, ServerUpdater.Result result) throws Exception {
        ManagedModReadiness.Readiness readiness = modPreflightReadiness(
                context,
                result.targetMinecraftVersion(),
                result.targetFabricLoaderVersion()
        );
        boolean modPreflightOk = preflightSafe(readiness);
        List<InstalledModsSource.Result> blockingMods = readiness == null ? List.of() : readiness.failures();
        MsuOutputBuilder builder = new MsuOutputBuilder();
        boolean safe = result.updateAvailable()
                && result.msuAvailableForTarget()
                && result.fabricApiAvailableForTarget()
                && (!requiresAtomicSelfUpdate(result) || context.config().self.enabled)
                && modPreflightOk;
        ServerCheckOutput.formatUpgradeCheck(builder, result, modPreflightOk, blockingMods, readiness, context.config(), safe);
        String summary = summaryForUpgrade(result, modPreflightOk);
        return CheckResult.of(
                id(),
                summary,
                builder.lines(),
                result.updateAvailable(),
                safe,
                new CheckAttachment.ServerCheckAttachment(result, readiness)
        );
    }

    public CheckResult checkSync(UpdateContext context) throws Exception {
        ServerUpdater.Result result = ServerUpdater.checkSync(context.serverDir(), context.config());
        return buildSyncCheck(context, result);
    }

    /**
     * Sync checks run no mod preflight, so safety depends only on an update existing and MSU being
     * available for the target.
     */
    public CheckResult buildSyncCheck(UpdateContext context, ServerUpdater.Result result) {
        MsuOutputBuilder builder = new MsuOutputBuilder();
        boolean safe = syncSafeToStage(result);
        ServerCheckOutput.formatSyncCheck(builder, result, context.config(), safe);
        String summary = result.updateAvailable()
                ? "Server file sync available."
                : "Server check complete: server files are current.";
        return CheckResult.of(
                id(),
                summary,
                builder.lines(),
                result.updateAvailable(),
                safe,
                new CheckAttachment.ServerCheckAttachment(result)
        );
    }

    public StageResult stageSync(UpdateContext context) throws Exception {
        // A sync result already recorded in the command session is reused; the sync check runs
        // only when none is recorded.
        return stageSync(context, resolveServerResult(context, () -> ServerUpdater.checkSync(context.serverDir(), context.config())));
    }

    public StageResult stageSync(UpdateContext context, ServerUpdater.Result check) throws Exception {
        // MSU availability is tested before update availability, so a blocked MSU is reported even
        // when there is nothing to sync.
        if (!check.msuAvailableForTarget()) {
            throw new IllegalStateException("Blocked: MSU is not available for the running server.");
        }
        if (!check.updateAvailable()) {
            throw new IllegalStateException("No server file sync is needed for Minecraft " + check.targetMinecraftVersion() + ".");
        }
        ServerUpdater.stageSync(context.serverDir(), context.config(), check, context.reporter()::info);
        MsuOutputBuilder builder = new MsuOutputBuilder();
        ServerStageOutput.formatSyncStage(builder, check);
        return StageResult.of(
                id(),
                "Server updating.",
                builder.lines(),
                true,
                true,
                false
        );
    }

    @Override
    public StageResult stage(UpdateContext context) throws Exception {
        String requested = upgradeTarget(context);
        // Staging is refused only when no target version is configured or requested and upgrade is
        // disabled; a configured or requested target lets staging go ahead with upgrade disabled.
        if (requested.isBlank() && !context.config().server.upgrade.enabled) {
            throw new IllegalStateException("Server upgrade is disabled. Enable server.upgrade in config or run /msu stage server after enabling upgrade.");
        }
        ServerUpdater.Result check = resolveServerResult(context,
                () -> ServerUpdater.check(context.serverDir(), context.config(), requested));
        ManagedModReadiness.Readiness readiness = modPreflightReadiness(
                context,
                check.targetMinecraftVersion(),
                check.targetFabricLoaderVersion()
        );
        // Preflight runs again at stage time against the resolved result's target versions instead
        // of relying on the earlier check.
        if (!preflightSafe(readiness)) {
            throw new IllegalStateException(
                    "Blocked: managed mod preflight failed for Minecraft "
                            + check.targetMinecraftVersion()
                            + ". Run /msu check server first."
            );
        }
        StagedPlan plan;
        // A Minecraft version change takes the atomic path so that the MSU jar for the new version
        // is staged in the same plan; otherwise ServerUpdater stages on its own.
        if (requiresAtomicSelfUpdate(check)) {
            plan = stageAtomicServerUpgrade(context, check, readiness);
        } else {
            plan = ServerUpdater.stage(context.serverDir(), context.config(), check, readiness, context.reporter()::info);
        }
        MsuOutputBuilder builder = new MsuOutputBuilder();
        ServerStageOutput.formatUpgradeStage(builder, check, plan);
        return StageResult.of(
                id(),
                "Server updating.",
                builder.lines(),
                true,
                true,
                false
        );
    }

    public static boolean syncSafeToStage(ServerUpdater.Result result) {
        return result.updateAvailable()
                && result.msuAvailableForTarget();
    }

    /**
     * True only for a non-null, non-sync result with an update whose current and target versions
     * differ after trimming. For example, 1.20.4 to 1.20.6 gives true, while "1.20.4" against "
     * 1.20.4 " gives false; a blank current version always counts as different.
     */
    public static boolean requiresAtomicSelfUpdate(ServerUpdater.Result result) {
        return result != null
                && result.updateAvailable()
                && !result.syncMode()
                && !sameMinecraft(result.currentMinecraftVersion(), result.targetMinecraftVersion());
    }

    /**
     * Returns null when no atomic self-update is needed. Throws IOException when self-update is
     * disabled in config or SelfUpdater reports it is not enabled for the target version.
     * Otherwise it returns the self result, whose updateAvailable may be false when the installed
     * MSU already fits.
     */
    public static SelfUpdater.Result requiredSelfUpdateForServerUpgrade(
            java.nio.file.Path serverDir,
            MsuRuntimeConfig config,
            ServerUpdater.Result result
    ) throws java.io.IOException {
        if (!requiresAtomicSelfUpdate(result)) {
            return null;
        }
        if (!config.self.enabled) {
            throw new java.io.IOException(
                    "Blocked: self-update is disabled, but Minecraft server upgrades require a target-compatible MSU jar to be staged atomically."
            );
        }
        SelfUpdater.Result self = SelfUpdater.checkForMinecraft(serverDir, config, result.targetMinecraftVersion());
        if (!self.enabled) {
            throw new java.io.IOException("Blocked: " + self.message);
        }
        return self;
    }

    /**
     * Merges the self-update plan into the caller's builder under the same staged root and returns
     * whether anything was merged; writing the combined plan stays with the caller.
     */
    public static boolean mergeRequiredSelfUpdate(
            java.nio.file.Path serverDir,
            MsuRuntimeConfig config,
            ServerUpdater.Result result,
            StagedPlanBuilder planBuilder,
            SelfUpdater.Reporter reporter
    ) throws java.io.IOException {
        SelfUpdater.Result self = requiredSelfUpdateForServerUpgrade(serverDir, config, result);
        if (self != null && self.updateAvailable) {
            StagedPlan selfPlan = SelfUpdater.buildStage(serverDir, config, self, planBuilder.stagedRoot(), reporter);
            planBuilder.merge(selfPlan);
            return true;
        }
        return false;
    }

    /**
     * Results without a server attachment, such as the orchestrator's result when both features
     * are disabled, fall back to a generic line.
     */
    public static String formatServerSafeToStageLine(CheckResult check, MsuRuntimeConfig config) {
        if (check.attachment() instanceof CheckAttachment.ServerCheckAttachment attachment) {
            return formatServerSafeToStageLine(check.safeToStage(), attachment.result(), attachment.modReadiness(), config);
        }
        return check.safeToStage() ? "true" : "false; server staging is blocked";
    }

    /**
     * Reasons are tried in a fixed order: safe, no update, self-update disabled, subjects missing
     * for the target, the readiness block reason, then a generic line. For example, with MSU and
     * Fabric API both missing for target 1.21 the line reads "false; MSU and Fabric API are not on
     * Modrinth for Minecraft 1.21".
     */
    public static String formatServerSafeToStageLine(
            boolean safe,
            ServerUpdater.Result result,
            ManagedModReadiness.Readiness readiness,
            MsuRuntimeConfig config
    ) {
        if (safe) {
            return "true";
        }
        if (!result.updateAvailable()) {
            return "false; no server update available";
        }
        if (requiresAtomicSelfUpdate(result) && !config.self.enabled) {
            return "false; self-update is disabled, but server upgrades require target-compatible MSU to be staged atomically";
        }
        String target = result.targetMinecraftVersion();
        List<String> subjects = new ArrayList<>();
        if (!result.msuAvailableForTarget()) {
            subjects.add("MSU");
        }
        // Fabric API is named only for upgrade results that are not in Forge mode.
        if (!result.syncMode() && !result.forgeMode() && !result.fabricApiAvailableForTarget()) {
            subjects.add("Fabric API");
        }
        boolean modPreflightOk = preflightSafe(readiness);
        // Only not-installed, incompatible and policy-blocked failures are named here; any other
        // preflight failure falls through to the readiness block reason below.
        if (!modPreflightOk && readiness != null) {
            List<InstalledModsSource.Result> qualifying = readiness.failures().stream()
                    .filter(ServerTargetHandler::modrinthQualifyingFailure)
                    .toList();
            String modSubject = modSubjectClause(qualifying, config.debug);
            if (modSubject != null && !modSubject.isBlank()) {
                subjects.add(modSubject);
            }
        }
        if (!subjects.isEmpty()) {
            String joined = String.join(" and ", subjects);
            String verb = verbForSubjectPhrase(joined);
            return "false; " + joined + " " + verb + " not on Modrinth for Minecraft " + target;
        }
        if (readiness != null) {
            return "false; " + ManagedModReadiness.stageBlockReasonForCheck(config, readiness, true, false);
        }
        return "false; server staging is blocked";
    }

    private static boolean modrinthQualifyingFailure(InstalledModsSource.Result failure) {
        if (failure == null || failure.status == null) {
            return false;
        }
        return switch (failure.status) {
            case "not-installed", "incompatible", "policy-blocked" -> true;
            default -> false;
        };
    }

    /**
     * A single mod is named directly, several are listed comma-separated in debug mode, and
     * otherwise they collapse into a generic plural phrase.
     */
    private static String modSubjectClause(List<InstalledModsSource.Result> qualifying, boolean debug) {
        if (qualifying == null || qualifying.isEmpty()) {
            return null;
        }
        if (qualifying.size() == 1) {
            return ModsOutput.displayName(qualifying.get(0));
        }
        if (debug) {
            return qualifying.stream().map(ModsOutput::displayName).collect(Collectors.joining(", "));
        }
        return "One or more mods";
    }

    /**
     * The plural verb is chosen by text: "MSU" gets "is", while "MSU and Fabric API", any comma
     * list or the generic phrase get "are".
     */
    private static String verbForSubjectPhrase(String subjectPhrase) {
        return subjectPhrase.contains(" and ") || subjectPhrase.contains(",")
                || subjectPhrase.contains("One or more mods")
                ? "are"
                : "is";
    }

    private static boolean sameMinecraft(String left, String right) {
        String a = left == null ? "" : left.trim();
        String b = right == null ? "" : right.trim();
        // A blank or null version never matches, even against another blank, so an unknown current
        // version forces the atomic path.
        return !a.isBlank() && a.equals(b);
    }

    private StagedPlan stageAtomicServerUpgrade(
            UpdateContext context,
            ServerUpdater.Result check,
            ManagedModReadiness.Readiness readiness
    ) throws java.io.IOException {
        // The self-update requirement is resolved before the builder is created, so a blocked
        // self-update throws before anything is staged.
        SelfUpdater.Result requiredSelf = requiredSelfUpdateForServerUpgrade(context.serverDir(), context.config(), check);
        StagedPlanBuilder builder = new StagedPlanBuilder(context.serverDir());
        try {
            StagedPlan serverPlan = ServerUpdater.buildStageFromResult(
                    context.serverDir(),
                    context.config(),
                    check,
                    readiness,
                    builder.stagedRoot(),
                    context.reporter()::info
            );
            // The server plan is merged first and the self plan second, both built into the
            // builder's staged root so they are written as one plan.
            builder.merge(serverPlan);
            boolean stagedSelf = false;
            if (requiredSelf != null && requiredSelf.updateAvailable) {
                StagedPlan selfPlan = SelfUpdater.buildStage(
                        context.serverDir(),
                        context.config(),
                        requiredSelf,
                        builder.stagedRoot(),
                        context.reporter()::info
                );
                builder.merge(selfPlan);
                stagedSelf = true;
            }
            // Marks the merged plan as combined and records whether the self-update was included
            // in it.
            builder.plan().sourceName = "combined";
            builder.plan().sourceVersion = stagedSelf
                    ? "server upgrade + self"
                    : "server upgrade";
            builder.plan().minecraftVersion = check.targetMinecraftVersion();
            builder.plan().populateContext(context.serverDir(), context.config(), "server");
            builder.write();
            return builder.plan();
        } catch (Exception exception) {
            // Any failure, including one in write, goes through cleanup; IOExceptions are rethrown
            // unchanged and anything else is wrapped with its message.
            builder.cleanup();
            if (exception instanceof java.io.IOException io) {
                throw io;
            }
            throw new java.io.IOException("Could not stage server update atomically with MSU: " + exception.getMessage(), exception);
        }
    }

    /**
     * MSU unavailability is checked first, so it is reported even when no update is available.
     */
    private static String summaryForUpgrade(ServerUpdater.Result result, boolean modPreflightOk) {
        if (!result.msuAvailableForTarget()) {
            return "Server update blocked: MSU is not available on Modrinth for target Minecraft " + result.targetMinecraftVersion() + ".";
        }
        if (result.updateAvailable() && !modPreflightOk) {
            return "Server update available, but staging is blocked.";
        }
        if (result.updateAvailable()) {
            return "Server update available.";
        }
        return "Server check complete: no updates found.";
    }

    /**
     * orElseGet cannot throw checked exceptions, so checked ones from the fallback are wrapped in
     * RuntimeException, while runtime ones pass through unchanged. The fallback runs only when the
     * session holds no server result.
     */
    private static ServerUpdater.Result resolveServerResult(UpdateContext context, CheckedSupplier<ServerUpdater.Result> fallback) throws Exception {
        return context.commandSession().serverResult(context).orElseGet(() -> {
            try {
                return fallback.get();
            } catch (Exception exception) {
                if (exception instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * A non-blank configured target overrides the requested version; with neither set, the empty
     * string goes to the caller.
     */
    private static String upgradeTarget(UpdateContext context) {
        String configured = context.config().server.upgrade.targetMinecraftVersion;
        if (configured != null && !configured.isBlank()) {
            return configured;
        }
        return context.requestedMinecraftVersion().orElse("");
    }

    /**
     * Returns null, meaning preflight was skipped, when preflight before staging is off or the
     * configured mod sources do not support managed preflight.
     */
    private static ManagedModReadiness.Readiness modPreflightReadiness(
            UpdateContext context,
            String targetMinecraftVersion,
            String targetFabricLoaderVersion
    ) throws Exception {
        if (context.config().server.upgrade.preflightBeforeStage
                && ManagedModSources.supportsManagedPreflight(context.config())) {
            return ManagedModSources.readinessForServerTarget(
                    context.serverDir(),
                    context.config(),
                    targetMinecraftVersion,
                    targetFabricLoaderVersion
            );
        }
        return null;
    }

    private static boolean preflightSafe(ManagedModReadiness.Readiness readiness) {
        // && binds tighter than ||, so this is null, or ready for both target and stage.
        return readiness == null || readiness.readyForTarget() && readiness.readyForStage();
    }

    /**
     * Lets resolveServerResult take lambdas that throw checked exceptions.
     */
    @FunctionalInterface
    private interface CheckedSupplier<T> {
        T get() throws Exception;
    }
}
