/*
 * Turns a mod inspection into a readiness verdict for a target Minecraft version and builds the
 * operator text that explains it. evaluate, evaluateManagedList and evaluateManagedProjectFile
 * each gather an InstalledModsSource inspection and pass it to fromInspection. fromInspection
 * treats a target that differs from the running version as an upgrade preflight and any other
 * target as an in-place check. Readiness carries two gates: readyForTarget, which means no counted
 * failures, and readyForStage, which means staging may proceed. stageBlockReason explains a
 * not-safe-to-stage outcome by testing possible causes in a fixed priority order.
 */
package com.elteren.msu;

import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.SourcePaths;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.target.mods.ModsOutput;
import com.elteren.msu.target.server.MinecraftVersionResolver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ManagedModReadiness {
    private static final String STATUS_INCOMPATIBLE = "incompatible";
    private static final String STATUS_POLICY_BLOCKED = "policy-blocked";
    private static final String STATUS_UPDATE_AVAILABLE = "update-available";
    private static final String STATUS_NOT_INSTALLED = "not-installed";
    private static final String STATUS_ERROR = "error";
    private static final String STATUS_UNKNOWN_SOURCE = "unknown-source";

    /**
     * failures holds only the results that count against the target. ignoredFailureCount is
     * non-zero only in preflight, where it counts failures dropped because their mods are not
     * required. targetMinecraftVersion is copied from the inspection, not from the caller's
     * argument.
     */
    public record Readiness(
        String targetMinecraftVersion,
        InstalledModsSource.Inspection inspection,
        List<InstalledModsSource.Result> failures,
        boolean readyForTarget,
        boolean readyForStage,
        int ignoredFailureCount,
        boolean targetPreflight
    ) {}

    private ManagedModReadiness() {}

    /**
     * A reference directory is passed only for a mods-folder source. The running version comes
     * from MinecraftVersionResolver, so a target that differs from it makes this a preflight.
     */
    public static Readiness evaluate(
        Path serverDir,
        MsuRuntimeConfig config,
        Map<String, String> managedProjects,
        String targetMinecraftVersion
    ) throws IOException {
        Path referenceDir = resolveManagedReferenceDir(serverDir, config);
        InstalledModsSource.Inspection inspection = InstalledModsSource.inspectManagedProjects(
            serverDir,
            config,
            managedProjects,
            targetMinecraftVersion,
            referenceDir
        );
        return fromInspection(config, inspection, targetMinecraftVersion, MinecraftVersionResolver.currentMinecraftVersion());
    }

    /**
     * Compares against the running server version, so the caller decides preflight or in-place
     * only through the target it passes.
     */
    public static Readiness fromInspection(MsuRuntimeConfig config, InstalledModsSource.Inspection inspection, String targetMinecraftVersion) {
        return fromInspection(config, inspection, targetMinecraftVersion, MinecraftVersionResolver.currentMinecraftVersion());
    }

    /**
     * A {@code targetMinecraftVersion} that differs from {@code currentMinecraftVersion} means readiness is
     * gating an upgrade, not checking in place.
     */
    public static Readiness fromInspection(
        MsuRuntimeConfig config,
        InstalledModsSource.Inspection inspection,
        String targetMinecraftVersion,
        String currentMinecraftVersion
    ) {
        // Both sides are trimmed and null becomes empty, so " 1.21 " equals "1.21", while a null
        // target against a known running version counts as a preflight.
        boolean targetPreflight = !normalizeMc(targetMinecraftVersion).equals(normalizeMc(currentMinecraftVersion));
        boolean unknownsBlockStage = unknownsBlockStage(config, inspection);
        // Incompatible, policy-blocked and error results always fail. Unknown-source results fail
        // only when the unknown-mod policy is "error" and the inspection found unknowns.
        List<InstalledModsSource.Result> failures = inspection.results.stream()
            .filter(result -> "incompatible".equals(result.status)
                || "policy-blocked".equals(result.status)
                || "error".equals(result.status)
                || (unknownsBlockStage && "unknown-source".equals(result.status)))
            .toList();

        if (targetPreflight) {
            // Unknown-source failures are always kept. Other failures are kept only for mods
            // required for the target, which is every mod when target readiness is "all". For
            // example, with three failures of which one is required, targetFailures has one entry
            // and ignoredFailureCount is two.
            List<InstalledModsSource.Result> targetFailures = failures.stream()
                .filter(result -> "unknown-source".equals(result.status) || ModPolicyMatcher.isRequiredForTarget(result, config))
                .toList();
            int ignoredFailureCount = failures.size() - targetFailures.size();
            boolean readyForTarget = targetFailures.isEmpty();
            // A preflight can be ready to stage without any pending update. It needs only target
            // readiness, zero inspection errors and no blocking unknowns.
            boolean readyForStage = readyForTarget
                && inspection.errors == 0
                && !unknownsBlockStage;
            return new Readiness(
                inspection.minecraftVersion,
                inspection,
                targetFailures,
                readyForTarget,
                readyForStage,
                ignoredFailureCount,
                true
            );
        }

        // In place, every counted failure blocks the target. Staging needs at least one
        // update-available or not-installed result that is not on hold, plus zero inspection
        // errors and no blocking unknowns.
        boolean readyForTarget = failures.isEmpty();
        boolean hasStageableUpdate = inspection.results.stream()
            .filter(result -> "update-available".equals(result.status) || "not-installed".equals(result.status))
            .anyMatch(result -> !ModPolicyMatcher.isOnHold(result, config));
        boolean readyForStage = hasStageableUpdate
            && inspection.errors == 0
            && !unknownsBlockStage;
        return new Readiness(
            inspection.minecraftVersion,
            inspection,
            failures,
            readyForTarget,
            readyForStage,
            0,
            false
        );
    }

    public static Readiness evaluateManagedList(Path serverDir, MsuRuntimeConfig config, Path modsDir, String targetMinecraftVersion) throws IOException {
        InstalledModsSource.Inspection inspection = InstalledModsSource.inspectManagedList(serverDir, config, modsDir, targetMinecraftVersion);
        return fromInspection(config, inspection, targetMinecraftVersion);
    }

    public static Readiness evaluateManagedProjectFile(Path serverDir, MsuRuntimeConfig config, Path listFile, String targetMinecraftVersion) throws IOException {
        InstalledModsSource.Inspection inspection = InstalledModsSource.inspectManagedProjectFile(serverDir, config, listFile, targetMinecraftVersion);
        return fromInspection(config, inspection, targetMinecraftVersion);
    }

    /**
     * The count is of readiness.failures(), so in preflight it excludes the ignored, non-required
     * failures.
     */
    public static String blockedSummary(Readiness readiness) {
        return "Not ready for Minecraft " + readiness.targetMinecraftVersion()
            + ": " + readiness.failures().size()
            + " managed mod(s) have no acceptable build.";
    }

    /**
     * Returns no lines when readiness is null or ready. Otherwise config must be non-null, because
     * its debug flag is read. Debug mode adds a header explaining which readiness rule applies
     * before the per-mod lines.
     */
    public static List<MsuOutputLine> blockedDetails(Readiness readiness, MsuRuntimeConfig config) {
        MsuOutputBuilder output = new MsuOutputBuilder();
        if (readiness == null || readiness.readyForTarget()) {
            return output.lines();
        }
        if (config.debug) {
            output.plain("Not ready for Minecraft " + readiness.targetMinecraftVersion());
            if (config.isTargetReadinessAll()) {
                output.plain("All managed mods must have a compatible build for the target version before server upgrade.");
            } else {
                output.plain("Mods listed in modsRequiredForTarget (config file) must be ready for the target version.");
            }
            if (readiness.ignoredFailureCount() > 0) {
                output.plain(readiness.ignoredFailureCount() + " other managed mod(s) not ready for target (ignored in custom mode).");
            }
        }
        ModsOutput.appendBlockedForTarget(output, readiness.failures(), readiness.targetMinecraftVersion(), config.debug);
        return output.lines();
    }

    public static List<MsuOutputLine> heldDetails(InstalledModsSource.Inspection inspection, MsuRuntimeConfig config) {
        MsuOutputBuilder output = new MsuOutputBuilder();
        // Held status comes from ModPolicyMatcher, so a result is held only when its resolved
        // policy sets held to true.
        List<InstalledModsSource.Result> held = inspection.results.stream()
            .filter(result -> ModPolicyMatcher.isOnHold(result, config))
            .toList();
        if (held.isEmpty()) {
            return output.lines();
        }
        output.section("Held mods");
        held.stream()
            .limit(12)
            .forEach(result -> {
                String label = ModsOutput.displayName(result);
                if ("unknown-source".equals(result.status)) {
                    // An unknown-source entry is a local file with no managed project, so the
                    // label says it will not be updated.
                    label = label + " (local file policy; not managed or updateable)";
                }
                output.heldMod(label);
            });
        // The check notice depends on whether any configured policy sets held, not on which
        // results matched. It is shown only when at least one result is held.
        boolean configHold = config.advanced.modPolicies.values().stream()
            .anyMatch(policy -> policy != null && Boolean.TRUE.equals(policy.held));
        if (configHold) {
            output.plain(MsuConstants.modsOnHoldCheckNotice());
        }
        return output.lines();
    }

    /**
     * The policy is compared case-insensitively. Unknowns block staging only when at least one was
     * counted in the inspection.
     */
    public static boolean unknownsBlockStage(MsuRuntimeConfig config, InstalledModsSource.Inspection inspection) {
        return "error".equalsIgnoreCase(config.advanced.unknownModPolicy) && inspection.unknown > 0;
    }

    /**
     * Returns empty when staging is safe. Otherwise it returns the first matching cause in this
     * order: blocking unknowns, inspection errors, a failed preflight, policy-blocked mods with no
     * updates, no updates at all, no stageable update, and finally a generic message.
     */
    public static String stageBlockReason(
        MsuRuntimeConfig config,
        Readiness readiness,
        boolean updatesAvailable,
        boolean safeToStage
    ) {
        if (safeToStage) {
            return "";
        }
        InstalledModsSource.Inspection inspection = readiness.inspection();
        if (unknownsBlockStage(config, inspection)) {
            return OperatorMessages.unknownJarsBlockStaging(inspection.unknown);
        }
        if (inspection.errors > 0) {
            return inspection.errors + " inspection error(s); staging blocked until MSU can prove the mod state";
        }
        if (readiness.targetPreflight() && !readiness.readyForTarget()) {
            return OperatorMessages.notReadyForMinecraft(readiness.targetMinecraftVersion(), readiness.failures().size());
        }
        // Policy-blocked mods are named as the cause only when nothing is available to update.
        // When updates exist, the later checks give the reason.
        if (inspection.policyBlocked > 0 && !updatesAvailable) {
            return OperatorMessages.policyBlockedMods(inspection.policyBlocked);
        }
        if (!updatesAvailable) {
            return "no updates available";
        }
        if (!readiness.readyForStage()) {
            return OperatorMessages.noStageableUpdates();
        }
        return OperatorMessages.checkNotSafeToStage();
    }

    /**
     * Never returns blank. A safe-to-stage call still yields the generic not-safe message, so a
     * check result always shows some reason.
     */
    public static String stageBlockReasonForCheck(
        MsuRuntimeConfig config,
        Readiness readiness,
        boolean updatesAvailable,
        boolean safeToStage
    ) {
        String reason = stageBlockReason(config, readiness, updatesAvailable, safeToStage);
        return reason.isBlank() ? OperatorMessages.checkNotSafeToStage() : reason;
    }

    private static String normalizeMc(String mc) {
        return mc == null ? "" : mc.trim();
    }

    /**
     * Only a mods-folder source has a reference directory. A mod-list source, any other source
     * type, or a missing config or mods section gives null.
     */
    static Path resolveManagedReferenceDir(Path serverDir, MsuRuntimeConfig config) {
        if (config == null || config.mods == null) {
            return null;
        }
        String type = config.mods.sourceType == null ? "" : config.mods.sourceType.trim().toLowerCase(Locale.ROOT);
        if ("mod-list".equals(type)) {
            return null;
        }
        if ("mods-folder".equals(type)) {
            return SourcePaths.resolveModsFolder(serverDir, config.mods);
        }
        return null;
    }
}
