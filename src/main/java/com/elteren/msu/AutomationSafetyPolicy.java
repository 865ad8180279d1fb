/*
 * Decides, without keeping any state, whether automation may stage an update, schedule the
 * pre-install countdown, or install, and builds the matching block messages. The checks draw on
 * the quarantine flag, the boot-recovery test in AutomationService, the failed-update fingerprint
 * stored in update metadata, and InstallPreflightGate. The yes/no methods and the reason methods
 * test the same causes in a similar order, so a negative answer can be explained. Any IOException
 * from these reads propagates to the caller.
 */
package com.elteren.msu;

import com.elteren.msu.config.AutoUpdateMode;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.UpdateTrigger;
import com.elteren.msu.plan.FailedUpdateFingerprint;
import com.elteren.msu.plan.InstallPreflightGate;
import com.elteren.msu.plan.QuarantineService;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.StagingGate;
import com.elteren.msu.plan.UpdateMetadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/** Centralizes automation staging, countdown, and install-time safety decisions. */
public final class AutomationSafetyPolicy {
    /**
     * Ordered from least to most automation; only deriveLevel produces these values.
     */
    public enum SafetyLevel {
        CHECK_ONLY,
        STAGE_ONLY,
        INSTALL_SAFE,
        INSTALL_DESTRUCTIVE_DISABLED,
        INSTALL_DESTRUCTIVE_APPROVED
    }

    private AutomationSafetyPolicy() {}

    /**
     * Trace: modes CHECK and DISABLED give CHECK_ONLY and STAGE gives STAGE_ONLY, without touching
     * the plan. Any other mode reaches the plan tests, where an allowed plan is
     * INSTALL_DESTRUCTIVE_APPROVED if destructive and INSTALL_SAFE otherwise. A blocked
     * destructive plan is INSTALL_DESTRUCTIVE_DISABLED.
     */
    public static SafetyLevel deriveLevel(Path serverDir, MsuRuntimeConfig config, StagedPlan plan) throws IOException {
        // A null config is parsed as "disabled", so it always yields CHECK_ONLY.
        AutoUpdateMode mode = AutoUpdateMode.parse(config == null ? "disabled" : config.automation.mode);
        if (mode == AutoUpdateMode.CHECK || mode == AutoUpdateMode.DISABLED) {
            return SafetyLevel.CHECK_ONLY;
        }
        if (mode == AutoUpdateMode.STAGE) {
            return SafetyLevel.STAGE_ONLY;
        }
        if (plan != null) {
            if (InstallPreflightGate.isInstallAllowed(serverDir, plan, config)) {
                if (InstallPreflightGate.isDestructivePlan(serverDir, plan)) {
                    return SafetyLevel.INSTALL_DESTRUCTIVE_APPROVED;
                }
                return SafetyLevel.INSTALL_SAFE;
            }
            if (InstallPreflightGate.isDestructivePlan(serverDir, plan)) {
                return SafetyLevel.INSTALL_DESTRUCTIVE_DISABLED;
            }
        }
        // Reached with no plan, or with a blocked plan that is not destructive.
        return SafetyLevel.INSTALL_SAFE;
    }

    /**
     * Quarantine blocks every trigger, while boot recovery blocks everything except a COMMAND
     * trigger.
     */
    public static boolean mayAutomationStage(Path serverDir, UpdateTrigger trigger) throws IOException {
        if (QuarantineService.hasUnacknowledgedQuarantine(serverDir)) {
            return false;
        }
        if (AutomationService.bootRecoveryBlocking(serverDir)) {
            return trigger == UpdateTrigger.COMMAND;
        }
        return true;
    }

    /**
     * Allows retry when there is no candidate or no stored fingerprint. Otherwise it blocks only
     * when the candidate's fingerprint, built against this server directory, matches the stored
     * one.
     */
    public static boolean mayAutomationRetryStage(Path serverDir, StagedPlan candidate) throws IOException {
        if (candidate == null) {
            return true;
        }
        FailedUpdateFingerprint stored = UpdateMetadata.readFailedUpdateFingerprint(serverDir);
        if (stored == null) {
            return true;
        }
        FailedUpdateFingerprint current = FailedUpdateFingerprint
            .fromPlan(new FailedUpdateFingerprint.PathContext(serverDir), candidate);
        return !stored.matches(current);
    }

    /** Countdown is the last safe window before install; re-run full safety gates. */
    public static boolean mayScheduleCountdown(Path serverDir, StagedPlan plan, MsuRuntimeConfig config) throws IOException {
        // config must be non-null here because its mode is read directly. Any mode other than
        // INSTALL refuses the countdown before the install gates run.
        if (AutoUpdateMode.parse(config.automation.mode) != AutoUpdateMode.INSTALL) {
            return false;
        }
        return mayAutomationInstall(serverDir, plan, config);
    }

    /**
     * Each check short-circuits, so the preflight gate runs only after null inputs, boot recovery,
     * quarantine and the failed-update fingerprint have all passed.
     */
    public static boolean mayAutomationInstall(Path serverDir, StagedPlan plan, MsuRuntimeConfig config) throws IOException {
        if (plan == null || config == null) {
            return false;
        }
        if (AutomationService.bootRecoveryBlocking(serverDir)) {
            return false;
        }
        if (QuarantineService.hasUnacknowledgedQuarantine(serverDir)) {
            return false;
        }
        if (!mayAutomationRetryStage(serverDir, plan)) {
            return false;
        }
        return InstallPreflightGate.isInstallAllowed(serverDir, plan, config);
    }

    /**
     * When mayAutomationStage is false, quarantine is tested again to tell the two causes apart.
     * The fingerprint check applies only to the AUTOMATION trigger, so a command can restage a
     * plan that failed before.
     */
    public static Optional<String> automationStageBlockedReason(Path serverDir, StagedPlan candidate, UpdateTrigger trigger) throws IOException {
        if (!mayAutomationStage(serverDir, trigger)) {
            if (QuarantineService.hasUnacknowledgedQuarantine(serverDir)) {
                return Optional.of("Automation stage blocked: invalid staged plan quarantined.");
            }
            return Optional.of("Automation stage blocked: boot recovery is active.");
        }
        if (trigger == UpdateTrigger.AUTOMATION && !mayAutomationRetryStage(serverDir, candidate)) {
            FailedUpdateFingerprint stored = UpdateMetadata.readFailedUpdateFingerprint(serverDir);
            // Falls back to an empty id if the fingerprint cannot be read on this second lookup.
            String id = stored == null ? "" : stored.fingerprintId;
            return Optional.of("Failed update fingerprint blocks automation retry (" + id + ").");
        }
        return StagingGate.blockedReason(serverDir, candidate, trigger);
    }

    /**
     * Reports only fingerprint and preflight causes. runCycle tests quarantine and boot recovery
     * earlier, and mayScheduleCountdown tests them again afterwards.
     */
    public static Optional<String> installBlockedReason(Path serverDir, StagedPlan plan, MsuRuntimeConfig config) throws IOException {
        if (!mayAutomationRetryStage(serverDir, plan)) {
            FailedUpdateFingerprint stored = UpdateMetadata.readFailedUpdateFingerprint(serverDir);
            String id = stored == null ? "" : stored.fingerprintId;
            return Optional.of("Failed update fingerprint blocks automation retry (" + id + ").");
        }
        return InstallPreflightGate.blockedReason(serverDir, plan, config);
    }
}
