/*
 * Captures the inputs that decide a check's outcome, so that a cached CheckResult is reused only
 * while those inputs are unchanged. The from method reads config values, the server directory,
 * staged-plan presence and derived config and source fingerprints out of an UpdateContext. The
 * matches method rebuilds a fingerprint from a current context and compares the two by record
 * equality. The freshResult method applies that comparison to a cached result's stored
 * fingerprint.
 */
package com.elteren.msu.core;

import com.elteren.msu.config.ModPolicies;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.util.StateFingerprints;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

public record CheckFingerprint(
        String modsSourceType,
        String modsSourcePath,
        String targetMinecraft,
        String serverDir,
        boolean stagedPlanExists,
        String unknownModPolicy,
        String modPoliciesKey,
        String configFingerprint,
        String sourceFingerprint,
        boolean serverMaintenanceEnabled,
        boolean serverUpgradeEnabled,
        String upgradeTargetMinecraft
) {
    public static CheckFingerprint from(UpdateContext context) {
        MsuRuntimeConfig config = context.config();
        Path serverDir = context.serverDir();
        String policies = ModPolicies.fingerprint(config.advanced.modPolicies);
        // Starts false, so an exception thrown by the lookup leaves it false.
        boolean staged = false;
        try {
            staged = StagedPlan.exists(serverDir);
        } catch (Exception ignored) {
            // Best effort: a failed lookup counts as no staged plan.
        }
        // Target order: a non-blank requested version, else the server's version with null treated
        // as "", else the trimmed configured upgrade target; e.g. no request and server version
        // 1.20.1 gives 1.20.1.
        String target = context.requestedMinecraftVersion()
                .filter(value -> !value.isBlank())
                .orElse(context.serverMinecraftVersion() == null ? "" : context.serverMinecraftVersion());
        if (target.isBlank() && config.server.upgrade.targetMinecraftVersion != null) {
            target = config.server.upgrade.targetMinecraftVersion.trim();
        }
        // Type is lowercased and paths trimmed so case or surrounding whitespace alone does not
        // invalidate a cached result; unknownModPolicy is stored as is.
        return new CheckFingerprint(
                config.mods.sourceType == null ? "" : config.mods.sourceType.trim().toLowerCase(Locale.ROOT),
                config.mods.sourcePath == null ? "" : config.mods.sourcePath.trim(),
                target,
                serverDir == null ? "" : serverDir.toString(),
                staged,
                config.advanced.unknownModPolicy,
                policies,
                StateFingerprints.config(config),
                StateFingerprints.source(serverDir, config),
                config.server.maintenance.enabled,
                config.server.upgrade.enabled,
                config.server.upgrade.targetMinecraftVersion == null ? "" : config.server.upgrade.targetMinecraftVersion.trim()
        );
    }

    public boolean matches(UpdateContext context) {
        // Record equality compares all twelve components, so a change in any one, including the
        // config or source fingerprint, makes the cached result stale.
        return equals(from(context));
    }

    public static Optional<CheckResult> freshResult(UpdateContext context, CheckResult cached) {
        // A missing cached result, or one carrying no fingerprint, is never treated as fresh.
        if (cached == null || cached.fingerprint() == null) return Optional.empty();
        return cached.fingerprint().matches(context) ? Optional.of(cached) : Optional.empty();
    }
}
