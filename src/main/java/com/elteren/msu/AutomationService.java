/*
 * Runs the periodic update automation. start schedules runScheduledLoop on one daemon thread at a
 * fixed delay; each tick claims the shared UpdaterState with begin and passes runCycle to the
 * host's job runner. runCycle checks mode, targets, quarantine, boot recovery, pending restart
 * work and wrapper mode, then checks and stages the configured targets, either one by one or as a
 * single combined stage. In install mode it then consults AutomationSafetyPolicy before asking the
 * host to count down and stop the server. A generation counter lets stop and restart invalidate
 * ticks and jobs that are already queued.
 */
package com.elteren.msu;

import com.elteren.msu.config.AutoUpdateMode;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.MsuRuntimeConfig.AutomationTarget;
import com.elteren.msu.core.CheckAttachment;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.core.UpdateService;
import com.elteren.msu.core.UpdateTrigger;
import com.elteren.msu.core.UpdaterState;
import com.elteren.msu.core.UserTarget;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.plan.QuarantineService;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.UpdateMetadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class AutomationService {
    /**
     * Callbacks into the running server. A false result from submitJob is treated as "server
     * stopped", and scheduleCountdownAndStop is only called once an install has passed every gate.
     */
    public interface Host {
        Path serverDir();

        UpdateContext automationContext(MsuRuntimeConfig config);

        boolean submitJob(Runnable job);

        void scheduleCountdownAndStop(MsuRuntimeConfig config);

        boolean isWrapperActive();
    }

    private final UpdaterState state;
    private final UpdateService updateService;
    private final ConfigSourceResolver sourceResolver;
    private final Host host;
    private final Supplier<MsuRuntimeConfig> configSupplier;
    private final BooleanSupplier loopEnabled;
    /**
     * Incremented by both start and stop. Each tick and job captures the value it was scheduled
     * with and stops acting once the counter has moved on.
     */
    private final AtomicInteger loopGeneration = new AtomicInteger();

    /**
     * A single thread keeps ticks from overlapping and lets stop queue a no-op behind a running
     * tick; as a daemon thread it does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "msu-auto-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because stop reads and clears it from threads other than the scheduler's.
     */
    private volatile ScheduledFuture<?> scheduledLoop;

    public AutomationService(
        UpdaterState state,
        UpdateService updateService,
        ConfigSourceResolver sourceResolver,
        Host host,
        Supplier<MsuRuntimeConfig> configSupplier,
        BooleanSupplier loopEnabled
    ) {
        this.state = state;
        this.updateService = updateService;
        this.sourceResolver = sourceResolver;
        this.host = host;
        this.configSupplier = configSupplier;
        this.loopEnabled = loopEnabled;
    }

    /**
     * Calls stop first so that at most one loop is scheduled. It schedules nothing when the config
     * is null, the mode is disabled or loopEnabled is false. With no targets it only warns and
     * still schedules, and each cycle then finishes as skipped.
     */
    public void start() {
        stop();
        MsuRuntimeConfig current = configSupplier.get();
        AutoUpdateMode mode = current == null ? AutoUpdateMode.DISABLED : AutoUpdateMode.parse(current.automation.mode);
        if (current == null || mode == AutoUpdateMode.DISABLED || !loopEnabled.getAsBoolean()) {
            return;
        }
        if (current.automation.targets.isEmpty()) {
            logAutomationDecision(StatusService.automationNoTargetsWarning(mode));
        }
        // Taken after stop's own increment, so this value differs from any earlier loop's
        // generation.
        int generation = loopGeneration.incrementAndGet();
        int intervalSeconds = automationIntervalSeconds(current);
        // Initial delay 0 runs the first tick at once. The fixed delay counts from the end of a
        // tick, and a tick only hands the cycle to the host.
        scheduledLoop = scheduler.scheduleWithFixedDelay(
            () -> runScheduledLoop(generation),
            0L,
            intervalSeconds,
            TimeUnit.SECONDS);
        logAutomation("Automation loop started (" + intervalSeconds + "s interval, mode " + mode.configName() + ").");
    }

    public void stop() {
        // The counter moves before cancelling, so a tick that is already running sees itself as
        // stale at its next isCurrentLoop check.
        loopGeneration.incrementAndGet();
        ScheduledFuture<?> future = scheduledLoop;
        scheduledLoop = null;
        if (future != null) {
            // cancel(true) interrupts a running tick, and isCurrentLoop also treats an interrupted
            // thread as stopped.
            future.cancel(true);
            // A cancelled future reports done at once, so the wait follows a no-op queued behind
            // the run on the single scheduler thread. Waits at most 2 s and returns even if the
            // run has not finished.
            waitForLoopStop(scheduler.schedule(() -> { }, 0L, TimeUnit.SECONDS));
        }
    }

    /**
     * start reads configSupplier again, so restart picks up the current config and mode.
     */
    public void restart() {
        stop();
        start();
    }

    private boolean isCurrentLoop(int generation) {
        // A run counts as current only if no start or stop has happened since it was scheduled,
        // looping is still enabled, and its thread is not interrupted.
        return loopGeneration.get() == generation && loopEnabled.getAsBoolean() && !Thread.currentThread().isInterrupted();
    }

    /**
     * Generation is checked both before and after begin. A loop that is stopped after it claims
     * the state must release it with finish rather than leave an operation open.
     */
    private void runScheduledLoop(int generation) {
        if (!isCurrentLoop(generation)) {
            return;
        }
        try {
            MsuRuntimeConfig jobConfig = configSupplier.get();
            if (jobConfig == null) {
                return;
            }
            AutoUpdateMode jobMode = AutoUpdateMode.parse(jobConfig.automation.mode);
            if (jobMode == AutoUpdateMode.DISABLED) {
                return;
            }
            // A false result means another operation holds the shared state, so this tick is
            // silently skipped. The label looks like "auto-stage".
            if (!state.begin("auto-" + jobMode.configName())) {
                return;
            }
            if (!isCurrentLoop(generation)) {
                state.finish("Automation loop stopped.");
                return;
            }
            // The job captures this tick's config snapshot and generation, and runCycle checks the
            // generation again on the host's thread.
            if (!host.submitJob(() -> runCycle(jobConfig, generation))) {
                state.fail("Automation skipped: server stopped.");
            }
        } catch (Exception ex) {
            // Errors from a loop that has already been stopped do not mark the state as failed.
            if (isCurrentLoop(generation)) {
                state.fail("Automation loop error: " + ex.getMessage());
            }
        }
    }

    /**
     * The environment override wins when set. Otherwise minutes are converted to seconds with a
     * 60-second floor, e.g. 15 minutes gives 900 s and 0 minutes gives 60 s.
     */
    private int automationIntervalSeconds(MsuRuntimeConfig config) {
        int sleep = devAutomationIntervalSeconds();
        if (sleep > 0) {
            return sleep;
        }
        return Math.max(60, config.automation.intervalMinutes * 60);
    }

    /**
     * Polls every 50 ms for up to 2 s. If interrupted, it restores the interrupt flag and returns
     * at once.
     */
    private void waitForLoopStop(ScheduledFuture<?> future) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2L);
        while (!future.isDone() && System.nanoTime() < deadline) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * A null generation skips the loop-currency checks, so manual runs are not tied to the
     * scheduled loop.
     */
    public void runCycle(MsuRuntimeConfig jobConfig) {
        runCycle(jobConfig, null);
    }

    private void runCycle(MsuRuntimeConfig jobConfig, Integer generation) {
        if (generation != null && !isCurrentLoop(generation)) {
            state.finish("Automation loop stopped.");
            return;
        }
        // jobConfig must be non-null; it is dereferenced here, before the try, so a failure at
        // this point escapes instead of failing the state.
        AutoUpdateMode mode = AutoUpdateMode.parse(jobConfig.automation.mode);
        try {
            if (mode == AutoUpdateMode.DISABLED) {
                logAutomationDecision("Automation skipped: disabled.");
                state.finish("Automation disabled.");
                return;
            }
            if (jobConfig.automation.targets.isEmpty()) {
                logAutomationDecision(StatusService.automationNoTargetsWarning(mode));
                state.finish("Automation skipped: no targets configured.");
                return;
            }
            Path serverDir = host.serverDir();
            // The quarantine, boot-recovery and pending-work gates apply only to STAGE and
            // INSTALL, so CHECK mode still checks under any of them.
            if ((mode == AutoUpdateMode.STAGE || mode == AutoUpdateMode.INSTALL) && quarantineBlocking(serverDir)) {
                logAutomationDecision("Auto stage skipped: invalid staged plan quarantined.");
                state.finish("Automation skipped.");
                return;
            }
            if ((mode == AutoUpdateMode.STAGE || mode == AutoUpdateMode.INSTALL) && bootRecoveryBlocking(serverDir)) {
                logAutomationDecision("Auto stage skipped: boot recovery is blocking automation.");
                state.finish("Automation skipped.");
                return;
            }
            // Because an existing plan blocks here, any plan found later in an install cycle was
            // written during that same cycle.
            if ((mode == AutoUpdateMode.STAGE || mode == AutoUpdateMode.INSTALL) && restartWorkPending(serverDir)) {
                logAutomationDecision("Auto stage skipped: staged restart work is already pending.");
                state.finish("Automation skipped.");
                return;
            }
            // Tested before any check or stage, so install mode without an active wrapper does
            // nothing in this cycle.
            if (mode == AutoUpdateMode.INSTALL && !host.isWrapperActive()) {
                logAutomationDecision("Auto install skipped: wrapper mode is not active.");
                state.finish("Auto install skipped.");
                return;
            }
            boolean stagedAny = false;
            if (mode == AutoUpdateMode.STAGE || mode == AutoUpdateMode.INSTALL) {
                UpdateContext updateContext = host.automationContext(jobConfig);
                // In combined mode each target is checked only for logging, and then
                // UserTarget.ALL is staged once. Unlike runTarget, this path does not consult
                // updatesAvailable or safeToStage before staging.
                if (shouldUseCombinedAutomationStage(jobConfig)) {
                    for (UserTarget target : automationUserTargets(jobConfig)) {
                        CheckResult check = updateService.check(target, updateContext);
                        logAutomationCheck(target, check);
                    }
                    StageResult combined;
                    try {
                        // The trigger is cleared in finally so that a stage which throws does not
                        // leave AUTOMATION set for later staging.
                        StagedPlan.setStagingTrigger(UpdateTrigger.AUTOMATION);
                        combined = updateService.stage(UserTarget.ALL, updateContext);
                    } finally {
                        StagedPlan.clearStagingTrigger();
                    }
                    stagedAny = combined.planWritten();
                    logAutomationDecision("Auto stage: " + combined.summary());
                    state.staged("Auto stage: " + combined.summary());
                } else {
                    for (UserTarget target : automationUserTargets(jobConfig)) {
                        if (runTarget(mode, target, jobConfig)) {
                            stagedAny = true;
                        }
                    }
                }
            } else {
                // CHECK mode reaches here, and runTarget with CHECK only checks and logs.
                for (UserTarget target : automationUserTargets(jobConfig)) {
                    runTarget(mode, target, jobConfig);
                }
            }
            if (mode == AutoUpdateMode.INSTALL) {
                StagedPlan plan = StagedPlan.exists(serverDir) ? StagedPlan.read(serverDir) : null;
                // If nothing was staged the cycle succeeds without installing. If something was
                // staged but the plan is missing or unreadable, the install is blocked.
                if (!stagedAny || plan == null) {
                    if (stagedAny) {
                        logAutomationDecision("Auto install skipped: staged plan could not be read for preflight.");
                        state.finish("Automation install blocked.");
                        return;
                    }
                    logAutomationDecision("Auto install completed: no staged plan was needed.");
                    state.finish("Automation finished.");
                    return;
                }
                // The reason is tested first so a specific message can be logged.
                // mayScheduleCountdown then also tests mode, boot recovery and quarantine, which
                // installBlockedReason does not report.
                Optional<String> blocked = AutomationSafetyPolicy.installBlockedReason(serverDir, plan, jobConfig);
                if (blocked.isPresent()) {
                    logAutomationDecision(blocked.get());
                    state.finish("Automation install blocked.");
                    return;
                }
                if (!AutomationSafetyPolicy.mayScheduleCountdown(serverDir, plan, jobConfig)) {
                    logAutomationDecision("Auto install skipped: staged plan is not install-safe.");
                    state.finish("Automation install blocked.");
                    return;
                }
                logAutomationDecision("Auto install started; server will stop after countdown.");
                host.scheduleCountdownAndStop(jobConfig);
                // The state finishes as soon as the stop is requested, not when the server
                // actually stops.
                state.finish("Server stop requested for staged update.");
                return;
            }
            logAutomationDecision(stagedAny ? "Auto stage completed; updates staged." : "Automation completed: no staging was needed.");
            state.finish("Automation finished.");
        } catch (Exception ex) {
            // Any exception from checking or staging fails the state with its message, which may
            // be null.
            state.fail("Automation failed: " + ex.getMessage());
        }
    }

    /**
     * Returns true only when a stage wrote a plan. It stages only outside CHECK mode and when the
     * check reports updates that are safe to stage; otherwise it logs why nothing was staged.
     */
    private boolean runTarget(AutoUpdateMode mode, UserTarget target, MsuRuntimeConfig jobConfig) throws Exception {
        logAutomation("Auto " + mode.configName() + " started for target " + target.commandName() + ".");
        // A fresh context is requested from the host for every target.
        UpdateContext updateContext = host.automationContext(jobConfig);
        CheckResult check = updateService.check(target, updateContext);
        logAutomationCheck(target, check);
        if (mode != AutoUpdateMode.CHECK && check.updatesAvailable() && check.safeToStage()) {
            StageResult stage;
            try {
                StagedPlan.setStagingTrigger(UpdateTrigger.AUTOMATION);
                stage = updateService.stage(target, updateContext);
            } finally {
                StagedPlan.clearStagingTrigger();
            }
            state.staged("Auto stage: " + stage.summary());
            return stage.planWritten();
        }
        // Safety is tested before availability, so an unsafe check logs its block reason even when
        // no updates were found. The duplicate-jar hint is only given for MODS when no updates
        // were found.
        if (!check.safeToStage() && mode != AutoUpdateMode.CHECK) {
            logAutomationDecision("Auto stage skipped for " + target.commandName() + ": " + UpdateService.modsStageBlockReason(jobConfig, check));
        } else if (!check.updatesAvailable() && mode != AutoUpdateMode.CHECK && target == UserTarget.MODS) {
            logDuplicateMaskedUpdatesHint(check);
        }
        return false;
    }

    static boolean quarantineBlocking(Path serverDir) throws IOException {
        return QuarantineService.hasUnacknowledgedQuarantine(serverDir);
    }

    static boolean restartWorkPending(Path serverDir) throws IOException {
        // An unconsumed staged plan or a pending rollback both count as restart work still to be
        // done.
        return StagedPlan.exists(serverDir) || UpdateMetadata.hasPendingRollback(serverDir);
    }

    /** Whether a pending boot verification or failed boot record blocks automation staging. */
    public static boolean bootRecoveryBlocking(Path serverDir) throws IOException {
        // Either a boot still awaiting verification or a recorded failed boot blocks staging.
        return UpdateMetadata.hasPendingBootVerification(serverDir) || UpdateMetadata.hasFailedBootRecord(serverDir);
    }

    /** Whether the source name and version match the last failed apply. */
    public static boolean failedApplyFingerprintBlocks(Path serverDir, String sourceName, String sourceVersion) throws IOException {
        return UpdateMetadata.matchesFailedApplyFingerprint(serverDir, sourceName, sourceVersion);
    }

    private boolean hasCombinedStageTarget(MsuRuntimeConfig jobConfig) {
        return jobConfig.automates(AutomationTarget.SERVER)
            || jobConfig.automates(AutomationTarget.MODS) && sourceResolver.isConfigured(jobConfig)
            || jobConfig.automates(AutomationTarget.SELF);
    }

    /**
     * The terms in hasCombinedStageTarget are the same three that build automationUserTargets.
     * With size greater than 1, the result therefore depends only on having at least two targets.
     */
    private boolean shouldUseCombinedAutomationStage(MsuRuntimeConfig jobConfig) {
        return hasCombinedStageTarget(jobConfig) && automationUserTargets(jobConfig).size() > 1;
    }

    private void logAutomationCheck(UserTarget target, CheckResult check) {
        String checkLine = "Auto check: " + check.summary();
        // Every check summary is recorded in the state and the log. The "no updates" line is left
        // out for SELF.
        state.checked(checkLine);
        MsuLog.info(checkLine);
        if (check.updatesAvailable()) {
            logAutomation("Auto check found updates for target " + target.commandName() + ".");
        } else if (target != UserTarget.SELF) {
            logAutomation("Auto check found no updates for target " + target.commandName() + ".");
        }
    }

    /**
     * Fixed order SERVER, MODS, SELF. MODS is included only when a mod source is configured, and
     * the list is empty when nothing is automated.
     */
    private List<UserTarget> automationUserTargets(MsuRuntimeConfig jobConfig) {
        List<UserTarget> targets = new ArrayList<>();
        if (jobConfig.automates(AutomationTarget.SERVER)) {
            targets.add(UserTarget.SERVER);
        }
        if (jobConfig.automates(AutomationTarget.MODS) && sourceResolver.isConfigured(jobConfig)) {
            targets.add(UserTarget.MODS);
        }
        if (jobConfig.automates(AutomationTarget.SELF)) {
            targets.add(UserTarget.SELF);
        }
        return targets;
    }

    private void logAutomation(String message) {
        state.info(message);
        MsuLog.info(message);
    }

    private void logAutomationDecision(String message) {
        // Decisions go to state.automationDecision, unlike general progress lines, which
        // logAutomation sends to state.info.
        state.automationDecision(message);
        MsuLog.info(message);
    }

    /**
     * Acts only on mod check attachments. It logs the hint when the inspection found duplicate
     * projects or duplicate jars marked for removal.
     */
    private void logDuplicateMaskedUpdatesHint(CheckResult check) {
        if (!(check.attachment() instanceof CheckAttachment.ModCheckAttachment att)) {
            return;
        }
        if (att.readiness().inspection().duplicateProjectCount > 0
            || !att.readiness().inspection().duplicateJarRemovals.isEmpty()) {
            logAutomationDecision(
                "Auto stage skipped for mods: duplicate jars may hide updates; run /msu check mods or restart the wrapper to reconcile."
            );
        }
    }

    /**
     * A missing, blank or unparsable value returns 0, meaning no override. Parsed values are
     * floored at 5 seconds, e.g. "30" gives 30, while "0" and "-3" both give 5.
     */
    private static int devAutomationIntervalSeconds() {
        String raw = System.getenv("MSU_DEV_AUTOMATION_INTERVAL_SEC");
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            return Math.max(5, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
