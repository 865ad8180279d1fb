/*
 * Runs the updater inside a dedicated server: it wires the server lifecycle, the `/msu` command
 * host, configuration changes, update jobs and restart countdowns together. On start it caches the
 * game and loader versions, loads config, writes a boot-success marker, binds runtime access and
 * starts automation; on stop it cancels the countdown and any running job, then clears those
 * bindings. Check, stage and rollback work runs on one daemon updater thread through submitJob,
 * and restart countdowns run on a second scheduled thread that finally halts the server. Two
 * generation counters let a countdown or job that belongs to a cancelled countdown or an earlier
 * server lifecycle exit without acting. Wrapper mode is detected from environment variables plus a
 * live-process check, and it decides whether a rollback is queued for restart or refused.
 */
package com.elteren.msu;

import com.elteren.msu.api.MsuRuntimeAccess;
import com.elteren.msu.command.MsuCommands;
import com.elteren.msu.config.AutoUpdateMode;
import com.elteren.msu.config.ConfigCommandService;
import com.elteren.msu.config.ConfigException;
import com.elteren.msu.config.ConfigLoadResult;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.ConsoleColorMode;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.CommandSession;
import com.elteren.msu.core.DebugGatedReporter;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateAction;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.core.UpdateDispatcher;
import com.elteren.msu.core.UpdateReporter;
import com.elteren.msu.core.UpdateService;
import com.elteren.msu.core.UpdateTrigger;
import com.elteren.msu.core.UpdaterState;
import com.elteren.msu.core.UserTarget;
import com.elteren.msu.integration.BetterFabricConsoleIntegration;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.modrinth.ModrinthRuntime;
import com.elteren.msu.output.ChatRenderer;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.output.MsuOutputRouter;
import com.elteren.msu.output.StyleToken;
import com.elteren.msu.plan.BootRecoveryGate;
import com.elteren.msu.plan.DestructiveApprovalFingerprint;
import com.elteren.msu.plan.DestructiveRemovalGuard;
import com.elteren.msu.plan.FailedUpdateFingerprint;
import com.elteren.msu.plan.InstallPreflightGate;
import com.elteren.msu.plan.QuarantineService;
import com.elteren.msu.plan.RollbackService;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.UpdateMetadata;
import com.elteren.msu.platform.MsuPlatform;
import com.elteren.msu.platform.PlatformIntrospection;
import com.elteren.msu.target.mods.ModsTargetHandler;
import com.elteren.msu.target.server.MinecraftVersionResolver;
import com.elteren.msu.target.server.ServerTargetHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Command methods return 1 when the request was handled and 0 when it was refused or failed, and
 * they report the reason to the caller through the output helpers at the end of the class.
 */
public final class UpdaterMod implements MsuCommands.Host {
    private final MsuPlatform platform;

    /**
     * Null outside a running server lifecycle. Many methods copy it into a local first, because
     * onServerStopped on another thread can clear it between a null check and a use.
     */
    private volatile MinecraftServer server;
    /**
     * Replaced by reloadConfig and by the config commands. Jobs capture the reference at enqueue
     * time, so a later reload does not change a job that is already queued.
     */
    private volatile MsuRuntimeConfig config;
    private final UpdaterState state = new UpdaterState();
    private final CommandSession commandSession = new CommandSession();
    private final ConfigSourceResolver sourceResolver = new ConfigSourceResolver();
    private final ConfigCommandService configCommands = new ConfigCommandService();
    private final UpdateDispatcher updateDispatcher = new UpdateDispatcher(new ModsTargetHandler(sourceResolver));
    private final ServerTargetHandler serverTargetHandler = new ServerTargetHandler();
    private final UpdateService updateService = new UpdateService(updateDispatcher, sourceResolver, serverTargetHandler);
    private final RollbackService rollbackService = new RollbackService();
    private final StatusService statusService = new StatusService(rollbackService);
    /**
     * Config and server presence are passed as suppliers, so automation reads the current values
     * each time rather than the ones present at construction, when both are still unset.
     */
    private final AutomationService automationService = new AutomationService(
            state,
            updateService,
            sourceResolver,
            automationHost(),
            () -> config,
            () -> server != null
    );
    /**
     * Daemon thread, so a queued or running job does not keep the JVM alive after the server
     * exits.
     */
    private final ExecutorService updaterExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "msu-updater");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Countdowns get their own thread, so a countdown sleeping for minutes never blocks check,
     * stage or rollback jobs on the updater thread.
     */
    private final ScheduledExecutorService countdownExecutor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "msu-countdown");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Handle of the latest scheduled countdown; countdownActive and cancelCountdown read it, and
     * cancelCountdown sets it back to null.
     */
    private volatile ScheduledFuture<?> countdownTask;
    /**
     * Future of the most recently submitted updater job; cancelActiveUpdaterJob uses it on server
     * stop.
     */
    private volatile Future<?> activeUpdaterJob;
    /**
     * Bumped on every schedule and every cancel, so a running countdown that captured an older
     * value treats itself as stale.
     */
    private final AtomicInteger countdownGeneration = new AtomicInteger();
    /**
     * Bumped on both start and stop, so work captured in one server lifecycle does nothing in the
     * next.
     */
    private final AtomicInteger lifecycleGeneration = new AtomicInteger();

    public UpdaterMod(MsuPlatform platform) {
        this.platform = platform;
    }

    /**
     * Asks the platform to detect console integration before any server exists.
     */
    public void initialize() {
        platform.detectConsoleIntegration();
    }

    /**
     * The generation is bumped before server is set, so a job or countdown left from an earlier
     * lifecycle fails its lifecycle check. reloadConfig throws IllegalStateException on a bad
     * config, and then the boot marker, runtime binding and automation start are all skipped.
     */
    public void onServerStarted(MinecraftServer started) {
        lifecycleGeneration.incrementAndGet();
        server = started;
        // These caches need the server reference assigned just above, because the game version is
        // read through it.
        MinecraftVersionResolver.cacheServerMinecraftVersion(currentMinecraftVersion());
        PlatformIntrospection.cacheLoaderVersion(currentLoaderVersion());
        reloadConfig();
        writeBootSuccessMarker();
        // Method references and lambdas are passed rather than values, so callers of the runtime
        // access see live state, versions and wrapper status.
        MsuRuntimeAccess.bind(new MsuRuntimeAccess.Context(
                serverDir(),
                state::snapshot,
                this::currentMinecraftVersion,
                this::currentLoaderVersion,
                () -> wrapperModeStatus(serverDir()),
                () -> isWrapperActive(serverDir())));
        automationService.start();
    }

    /**
     * The generation bump comes first, so a countdown between checks sees itself as stale before
     * the cancel arrives. The countdown and the job are cancelled while server is still set; the
     * version caches are cleared only after the reference is null.
     */
    public void onServerStopped(MinecraftServer stopped) {
        lifecycleGeneration.incrementAndGet();
        cancelCountdown();
        cancelActiveUpdaterJob();
        automationService.stop();
        MsuRuntimeAccess.clear();
        server = null;
        MinecraftVersionResolver.clearCachedServerMinecraftVersion();
        PlatformIntrospection.clearCachedLoaderVersion();
    }

    /**
     * Config is loaded before registration; if loading fails, the exception propagates and no
     * commands are registered.
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        reloadConfig();
        register(dispatcher);
    }

    private void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        MsuCommands.register(dispatcher, this);
    }

    @Override
    public int status(CommandSourceStack source) {
        // Unlike reload, an invalid config here propagates as IllegalStateException instead of
        // being reported as a failure line.
        reloadConfig();
        // The directory is resolved once and reused, so the wrapper status and the wrapper flag
        // describe the same path.
        Path currentServerDir = serverDir();
        for (MsuOutputLine line : statusService.buildStatusLines(
                currentServerDir,
                currentMinecraftVersion(),
                platform.loaderDisplayName(),
                currentLoaderVersion(),
                wrapperModeStatus(currentServerDir),
                config,
                state.snapshot(),
                sourceResolver,
                isWrapperActive(currentServerDir)
        )) {
            emit(source, line);
        }
        return 1;
    }

    @Override
    public int reload(CommandSourceStack source) {
        // reloadConfig only assigns config after a successful load, so on failure the previous
        // config stays in effect and the countdown and automation are left untouched.
        try {
            reloadConfig();
        } catch (IllegalStateException exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        }
        // Cancelling the countdown before restarting automation means a countdown scheduled under
        // the old config cannot halt the server after the reload.
        cancelCountdown();
        automationService.restart();
        sendInfoNow(source, "Config reloaded.");
        return 1;
    }

    @Override
    public int stageCancel(CommandSourceStack source) {
        // The countdown is cancelled before any files are removed, so it cannot halt the server
        // while staging state is being deleted. Messages are chosen in this priority: active plan,
        // then loose staged files, then a queued rollback alone, then a bare countdown. For
        // example, a rollback countdown with no plan gives "Cancelled queued rollback." even
        // though a countdown was also cancelled.
        Path serverDir = serverDir();
        try {
            boolean hadCountdown = countdownActive();
            if (hadCountdown) {
                cancelCountdown();
            }
            StageCancelCleanup cleanup = cleanupStageCancelState(serverDir);
            if (cleanup.hadActivePlan()) {
                sendInfoNow(source, cleanup.hadPendingRollback()
                        ? "Cancelled staged plan, queued rollback, and removed staged files."
                        : "Cancelled staged plan and removed staged files.");
                return 1;
            }
            if (cleanup.hadLooseStagedFiles()) {
                sendInfoNow(source, cleanup.hadPendingRollback()
                        ? "Cancelled queued rollback and removed staged files without an active plan."
                        : "Removed staged files without an active plan.");
                return 1;
            }
            if (cleanup.hadPendingRollback()) {
                sendInfoNow(source, "Cancelled queued rollback.");
                return 1;
            }
            if (hadCountdown) {
                sendInfoNow(source, "Cancelled pending restart countdown.");
                return 1;
            }
            sendInfoNow(source, "No staged plan is pending.");
            return 1;
        } catch (Exception exception) {
            sendFailureNow(source, "Could not cancel staged plan: " + exception.getMessage());
            return 0;
        }
    }

    @Override
    public int stageConfirmDestructive(CommandSourceStack source, boolean acknowledged) {
        Path serverDir = serverDir();
        try {
            if (!StagedPlan.exists(serverDir)) {
                sendFailureNow(source, "No staged plan is pending.");
                return 0;
            }
            StagedPlan plan = StagedPlan.read(serverDir);
            // The removal preview is refreshed against the current mods folder before listing, so
            // the acknowledgement covers the removals that would happen now, not the ones recorded
            // at staging time.
            plan.refreshDestructiveRemovalPreview(serverDir);
            List<String> liveRemovals = DestructiveRemovalGuard.listPendingRemovals(serverDir, plan);
            if (liveRemovals.isEmpty()) {
                sendFailureNow(source, "Staged plan has no pending unmanaged mod removals.");
                return 0;
            }
            // Acknowledging stores the flag, a copy of the exact approved list and a fingerprint
            // computed from the plan and that list. Passing false clears all of it through
            // clearDestructiveAcknowledgement. In both cases the plan is written back to disk.
            if (acknowledged) {
                plan.destructiveRemovalAcknowledged = true;
                plan.destructiveApprovedRemovals = new ArrayList<>(liveRemovals);
                plan.destructiveApprovalFingerprint = DestructiveApprovalFingerprint.compute(plan, liveRemovals);
            } else {
                plan.clearDestructiveAcknowledgement();
            }
            plan.write(serverDir);
            if (acknowledged) {
                sendInfoNow(source, "Destructive removal acknowledged for this staged plan.");
            } else {
                sendInfoNow(source, "Destructive removal acknowledgement cleared for this staged plan.");
            }
            return 1;
        } catch (Exception exception) {
            sendFailureNow(source, "Could not update destructive removal acknowledgement: " + exception.getMessage());
            return 0;
        }
    }

    @Override
    public int bootForceRetry(CommandSourceStack source, String fingerprintId) {
        Path serverDir = serverDir();
        try {
            if (!UpdateMetadata.hasFailedUpdateFingerprint(serverDir)) {
                sendFailureNow(source, "No failed update fingerprint is stored.");
                return 0;
            }
            // The stored record is read before the conditional clear, so a mismatch can still
            // report the stored id; nothing is cleared unless the given id matches.
            FailedUpdateFingerprint stored = UpdateMetadata.readFailedUpdateFingerprint(serverDir);
            if (!UpdateMetadata.clearFailedUpdateFingerprintIfMatches(serverDir, fingerprintId)) {
                sendFailureNow(source,
                        "Failed update fingerprint id does not match. Stored id: " + stored.fingerprintId);
                return 0;
            }
            sendInfoNow(source,
                    "Cleared automation retry memory for fingerprint " + stored.fingerprintId + ".");
            return 1;
        } catch (Exception exception) {
            sendFailureNow(source, "Could not clear failed update fingerprint: " + exception.getMessage());
            return 0;
        }
    }

    @Override
    public int quarantineAcknowledge(CommandSourceStack source) {
        try {
            QuarantineService.acknowledge(serverDir());
            sendInfoNow(source, "Quarantined staged update acknowledged. Automation may proceed after review.");
            return 1;
        } catch (Exception exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        }
    }

    @Override
    public int quarantineDelete(CommandSourceStack source, boolean confirmed) {
        // The explicit true argument is required before any quarantined files are deleted.
        if (!confirmed) {
            sendFailureNow(source, "Pass true to confirm deleting quarantined evidence.");
            return 0;
        }
        try {
            QuarantineService.deleteAcknowledged(serverDir());
            sendInfoNow(source, "Deleted acknowledged quarantined staged update files.");
            return 1;
        } catch (Exception exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        }
    }

    @Override
    public int bootClearFailure(CommandSourceStack source) {
        Path serverDir = serverDir();
        try {
            // The boot failure streak is cleared even when no failed boot record exists, so this
            // command always leaves the streak empty when it succeeds.
            if (!UpdateMetadata.hasFailedBootRecord(serverDir)) {
                UpdateMetadata.clearBootFailureStreak(serverDir);
                sendInfoNow(source, "No failed boot record was pending.");
                return 1;
            }
            UpdateMetadata.clearFailedBootRecord(serverDir);
            UpdateMetadata.clearBootFailureStreak(serverDir);
            sendInfoNow(source, "Cleared failed boot record. Held mods were not changed.");
            return 1;
        } catch (Exception exception) {
            sendFailureNow(source, "Could not clear failed boot record: " + exception.getMessage());
            return 0;
        }
    }

    @Override
    public int rollback(CommandSourceStack source) {
        try {
            // Uses the backup from the last apply. A missing, null or blank id is reported as no
            // backup available, and any other id is passed to the id-based rollback below.
            RollbackService.RollbackStatus status = rollbackService.status(serverDir());
            if (!status.rollbackAvailable() || status.lastApplyBackupId() == null || status.lastApplyBackupId().isBlank()) {
                sendFailureNow(source, "No rollback backup is available.");
                return 0;
            }
            return rollback(source, status.lastApplyBackupId());
        } catch (Exception exception) {
            sendFailureNow(source, "Could not determine rollback backup: " + exception.getMessage());
            return 0;
        }
    }

    @Override
    public int rollback(CommandSourceStack source, String backupId) {
        // A null or blank id is refused before the state is claimed, so this refusal never leaves
        // the state busy.
        if (backupId == null || backupId.isBlank()) {
            sendFailureNow(source, "Backup id is required.");
            return 0;
        }
        // begin claims the single operation slot. Every later refusal or error path calls
        // state.fail or state.finish, which is needed so the slot is released. The label keeps the
        // raw id, while the work below uses the trimmed one.
        if (!state.begin("rollback " + backupId)) {
            sendFailureNow(source, "Busy with " + state.snapshot().operation + ".");
            return 0;
        }
        String id = backupId.trim();
        Path serverDir = serverDir();
        try {
            // The backup is validated before any pending-work checks, so an invalid id fails even
            // when a plan is also pending.
            rollbackService.validateBackupForRestore(serverDir, id);
            if (StagedPlan.exists(serverDir)) {
                state.fail("Staged plan pending.");
                sendFailureNow(source, "Cancel the staged plan first (/msu stage cancel), then run rollback.");
                return 0;
            }
            if (UpdateMetadata.hasPendingRollback(serverDir)) {
                state.fail("Rollback already queued.");
                sendFailureNow(source, "A rollback is already queued. Wait for the restart or cancel with /msu stage cancel.");
                return 0;
            }
            // With a live wrapper the rollback is only queued: the marker is written first, so the
            // countdown's final restartWorkPending check and its boot-recovery bypass both see it.
            // The countdown uses config read fresh from disk.
            if (server != null && isWrapperActive(serverDir)) {
                UpdateMetadata.writePendingRollback(serverDir, id);
                MsuRuntimeConfig jobConfig = configCommands.load(serverDir).config();
                sendInfoNow(source, "Rollback queued for backup " + id
                        + ". Server will stop, restore files, and restart.");
                state.finish("Rollback queued; countdown started.");
                scheduleCountdownAndStop(
                        jobConfig,
                        "Rollback to " + id,
                        "Saving and stopping for rollback."
                );
                return 1;
            }
            // A running server without a wrapper is refused, because the running server still
            // holds the mod JARs.
            if (server != null) {
                state.fail("Server running without wrapper.");
                sendFailureNow(source,
                        "Cannot rollback while the server is running (mod JARs are locked). Use start.bat with --wrap, or stop the server and run rollback again.");
                return 0;
            }
        } catch (Exception exception) {
            state.fail("Rollback failed: " + exception.getMessage());
            sendFailureNow(source, "Rollback failed: " + exception.getMessage());
            return 0;
        }
        // The restore body runs inside submitJob. When submitJob refuses, the slot claimed by
        // begin is released with state.fail and the caller is told why.
        if (!submitJob(() -> {
            try {
                rollbackService.restore(serverDir, id);
                state.finish("Rollback completed for " + id + ".");
                send(source, "Rollback completed for backup " + id + ".");
            } catch (Exception exception) {
                state.fail("Rollback failed: " + exception.getMessage());
                sendFailure(source, "Rollback failed: " + exception.getMessage());
            }
        })) {
            state.fail("Rollback failed: server stopped.");
            sendFailureNow(source, "Cannot run rollback because the server is stopped.");
            return 0;
        }
        sendInfoNow(source, "Rolling back to backup " + id + " in the background.");
        return 1;
    }

    @Override
    public CompletableFuture<Suggestions> suggestBackupIds(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        try {
            // Suggestions come from the backup ids on disk; any error yields an empty suggestion
            // list instead of a failed completion.
            return SharedSuggestionProvider.suggest(rollbackService.status(serverDir()).backupIds(), builder);
        } catch (Exception ignored) {
            return Suggestions.empty();
        }
    }

    @Override
    public int configReset(CommandSourceStack source) {
        return configResetParam(source, "");
    }

    @Override
    public int configResetParam(CommandSourceStack source, String param) {
        // A partial reset of "debug", compared case-insensitively after trimming, is allowed while
        // a staged plan or queued rollback is pending; every other reset is blocked.
        reloadConfig();
        if (stagedPlanPending() && (param == null || !param.trim().equalsIgnoreCase("debug"))) {
            sendPlanMutationBlocked(source, "changing config");
            return 0;
        }
        try {
            // A null or blank parameter resets the whole file, and configCommands.reset returns
            // the new config. A named parameter resets only that part of the in-memory config,
            // which is then saved.
            if (param == null || param.isBlank()) {
                config = configCommands.reset(serverDir());
                sendInfoNow(source, "Config reset to defaults.");
            } else {
                ConfigCommandService.ConfigApplyResult result = configCommands.resetPartial(config, param);
                config = result.config();
                configCommands.save(serverDir(), config);
                sendInfoNow(source, result.confirmation());
            }
            // Automation restarts first, then config is re-read from disk, so the in-memory config
            // and the side effects of reloadConfig match the file just written.
            automationService.restart();
            reloadConfig();
            return 1;
        } catch (IllegalArgumentException exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        } catch (Exception exception) {
            sendFailureNow(source, "Could not reset config: " + exception.getMessage());
            return 0;
        }
    }

    @Override
    public int configSetSource(CommandSourceStack source, String type, String path) {
        reloadConfig();
        if (stagedPlanPending()) {
            sendPlanMutationBlocked(source, "changing config");
            return 0;
        }
        try {
            // The applied result carries both a confirmation and an optional warning; the warning
            // is shown only when it is non-null and not blank.
            ConfigCommandService.SourceApplyResult result = configCommands.applySource(config, type, path);
            config = result.config();
            configCommands.save(serverDir(), config);
            reloadConfig();
            automationService.restart();
            sendInfoNow(source, result.feedback().confirmation());
            if (result.feedback().warning() != null && !result.feedback().warning().isBlank()) {
                sendWarnNow(source, result.feedback().warning());
            }
            sendInfoNow(source, "Saved. Run /msu reload if another tool changed config on disk.");
            return 1;
        } catch (IllegalArgumentException exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        } catch (Exception exception) {
            sendFailureNow(source, "Could not save config: " + exception.getMessage());
            return 0;
        }
    }

    @Override
    public int configSetAutomation(CommandSourceStack source, String mode, String targets) {
        reloadConfig();
        if (stagedPlanPending()) {
            sendPlanMutationBlocked(source, "changing config");
            return 0;
        }
        try {
            // Targets are split on runs of whitespace after trimming. For example, " mods  server
            // " becomes [mods, server], and a null or blank string gives an empty list.
            List<String> tokens = targets == null || targets.isBlank()
                    ? List.of()
                    : Arrays.asList(targets.trim().split("\\s+"));
            config = configCommands.applyAutomation(config, mode, tokens);
            configCommands.save(serverDir(), config);
            reloadConfig();
            automationService.restart();
            // The mode is parsed from the saved and reloaded config, so the confirmation shows the
            // normalised name. A non-disabled mode with no targets also gets a warning.
            AutoUpdateMode parsed = AutoUpdateMode.parse(config.automation.mode);
            sendInfoNow(source, "Set automation " + parsed.configName()
                    + (targets == null || targets.isBlank() ? "" : " " + targets) + ".");
            if (parsed != AutoUpdateMode.DISABLED && config.automation.targets.isEmpty()) {
                sendWarnNow(source, StatusService.automationNoTargetsWarning(parsed));
            }
            sendInfoNow(source, "Saved. Run /msu reload if another tool changed config on disk.");
            return 1;
        } catch (IllegalArgumentException exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        } catch (Exception exception) {
            sendFailureNow(source, "Could not save config: " + exception.getMessage());
            return 0;
        }
    }

    @Override
    public int configSetInterval(CommandSourceStack source, int minutes) {
        // The label doubles as the confirmation. For example, 30 minutes gives the label "interval
        // 30" and the message "Set interval 30."
        return persistIntentChange(source, "interval " + minutes,
                current -> configCommands.applyInterval(current, minutes));
    }

    @Override
    public int configSetDebug(CommandSourceStack source, String onOff) {
        // The value is parsed before persisting, so a bad on/off word is reported directly. The
        // "debug " label prefix lets persistIntentChange skip the pending-plan block.
        final boolean enabled;
        try {
            enabled = ConfigCommandService.parseOnOff(onOff);
        } catch (IllegalArgumentException exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        }
        return persistIntentChange(
                source,
                "debug " + (enabled ? "on" : "off"),
                current -> configCommands.applyDebug(current, enabled),
                enabled
                        ? "Set debug on. Verbose resolver details will be shown during checks and stages."
                        : "Set debug off. Checks and stages will use normal compact output."
        );
    }

    @Override
    public int configSetServerMaintenance(CommandSourceStack source, String onOff) {
        // parseOnOff runs inside the lambda, so a bad value throws IllegalArgumentException inside
        // persistIntentChange's try and is reported there. The label carries the raw text the user
        // typed.
        return persistIntentChange(source, "server-maintenance " + onOff,
                current -> configCommands.applyServerMaintenance(current, ConfigCommandService.parseOnOff(onOff)));
    }

    @Override
    public int configSetServerUpgrade(CommandSourceStack source, String token) {
        return persistIntentChange(source, "server-upgrade " + token,
                current -> configCommands.applyServerUpgrade(current, token));
    }

    @Override
    public int configSetMrpackMode(CommandSourceStack source, String mode) {
        return persistIntentChange(source, "mrpack-mode " + mode,
                current -> configCommands.applyMrpackMode(current, mode),
                "Set mrpack mode " + mode + ".");
    }

    @Override
    public int configSetReleaseChannel(CommandSourceStack source, String channel, String mod) {
        // The supplier reads the config field when it is invoked, which is after
        // persistConfigApply has reloaded it, so the change applies to the freshly loaded config.
        return persistConfigApply(source, () -> configCommands.applyReleaseChannel(config, channel, mod));
    }

    @Override
    public int configSetHeld(CommandSourceStack source, String onOff, String mod) {
        try {
            return persistConfigApply(source, () -> configCommands.applyHeld(config, ConfigCommandService.parseOnOff(onOff), mod));
        } catch (IllegalArgumentException exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        }
    }

    @Override
    public int configSetRequired(CommandSourceStack source, String onOff, String mod) {
        try {
            return persistConfigApply(source, () -> configCommands.applyRequired(config, ConfigCommandService.parseOnOff(onOff), mod));
        } catch (IllegalArgumentException exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        }
    }

    @Override
    public CompletableFuture<Suggestions> suggestManagedModTokens(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        // LinkedHashSet drops duplicate tokens and keeps the order in which they were found.
        LinkedHashSet<String> tokens = new LinkedHashSet<>();
        reloadConfig();
        try {
            tokens.addAll(InstalledModsSource.suggestLocalPolicyTargets(serverDir()));
        } catch (Exception ignored) {
            // Suggestions are best-effort; offer none on failure.
        }
        return SharedSuggestionProvider.suggest(tokens, builder);
    }

    /**
     * Shared flow for result-returning config edits: reload, refuse while restart work is pending,
     * apply, save, reload again, restart automation, then confirm. IllegalArgumentException
     * carries user-facing validation text and is shown as-is; other errors get a "Could not save
     * config" prefix.
     */
    private int persistConfigApply(CommandSourceStack source, Supplier<ConfigCommandService.ConfigApplyResult> apply) {
        reloadConfig();
        if (stagedPlanPending()) {
            sendPlanMutationBlocked(source, "changing config");
            return 0;
        }
        try {
            ConfigCommandService.ConfigApplyResult result = apply.get();
            config = result.config();
            configCommands.save(serverDir(), config);
            reloadConfig();
            automationService.restart();
            sendInfoNow(source, result.confirmation());
            sendInfoNow(source, "Saved. Run /msu reload if another tool changed config on disk.");
            return 1;
        } catch (IllegalArgumentException exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        } catch (Exception exception) {
            sendFailureNow(source, "Could not save config: " + exception.getMessage());
            return 0;
        }
    }

    private int persistIntentChange(
            CommandSourceStack source,
            String label,
            Function<MsuRuntimeConfig, MsuRuntimeConfig> apply
    ) {
        // Default confirmation is "Set " plus the label.
        return persistIntentChange(source, label, apply, "Set " + label + ".");
    }

    private int persistIntentChange(
            CommandSourceStack source,
            String label,
            Function<MsuRuntimeConfig, MsuRuntimeConfig> apply,
            String confirmation
    ) {
        reloadConfig();
        // Only labels starting with "debug " bypass the pending-work block, so debug can be
        // toggled while a plan waits. A null label is treated as blocked.
        if (stagedPlanPending() && (label == null || !label.startsWith("debug "))) {
            sendPlanMutationBlocked(source, "changing config");
            return 0;
        }
        try {
            // The function receives the freshly reloaded config and its return value becomes the
            // new config, which is saved before reloading and restarting automation.
            config = apply.apply(config);
            configCommands.save(serverDir(), config);
            reloadConfig();
            automationService.restart();
            sendInfoNow(source, confirmation);
            sendInfoNow(source, "Saved. Run /msu reload if another tool changed config on disk.");
            return 1;
        } catch (IllegalArgumentException exception) {
            sendFailureNow(source, exception.getMessage());
            return 0;
        } catch (Exception exception) {
            sendFailureNow(source, "Could not save config: " + exception.getMessage());
            return 0;
        }
    }

    @Override
    public int check(CommandSourceStack source, UserTarget target) {
        return enqueueTargetJob(source, target, "check", UpdateAction.CHECK);
    }

    @Override
    public int stage(CommandSourceStack source, UserTarget target) {
        return enqueueTargetJob(source, target, "stage", UpdateAction.STAGE);
    }

    private int enqueueTargetJob(
            CommandSourceStack source,
            UserTarget target,
            String verb,
            UpdateAction action
    ) {
        // jobConfig is captured right after reload, so the background job uses this config even if
        // another command changes it before the job starts.
        reloadConfig();
        MsuRuntimeConfig jobConfig = config;
        // Two gates apply only to staging: no staged plan or queued rollback may be pending, and
        // BootRecoveryGate must allow staging.
        if ("stage".equals(verb) && stagedPlanPending()) {
            sendPlanMutationBlocked(source, "staging another update");
            return 0;
        }
        if ("stage".equals(verb)) {
            try {
                BootRecoveryGate.requireStagingAllowed(serverDir());
            } catch (IOException exception) {
                sendFailureNow(source, exception.getMessage());
                return 0;
            }
        }
        // Only the MODS target requires a configured source at this point; the other targets are
        // not checked for one here.
        if (target == UserTarget.MODS) {
            try {
                updateService.requireConfiguredSource(config);
            } catch (IllegalArgumentException exception) {
                sendFailureNow(source, exception.getMessage());
                return 0;
            }
        }
        if (!state.begin(verb + " " + target.commandName())) {
            sendFailureNow(source, "Busy with " + state.snapshot().operation + ".");
            return 0;
        }
        // The "in the background" notice is sent before submitting; if submission is refused, a
        // failure line follows it and the claimed state is released.
        String label = "check".equals(verb) ? "Checking" : "Staging";
        sendInfoNow(source, label + " " + target.commandName() + " in the background.");
        if (!submitJob(() -> runTargetJob(source, jobConfig, target, action))) {
            state.fail(label + " " + target.commandName() + " rejected: server is stopped.");
            sendFailureNow(source, "Cannot start " + verb + " because the server is stopped.");
            return 0;
        }
        return 1;
    }

    private void runTargetJob(
            CommandSourceStack source,
            MsuRuntimeConfig jobConfig,
            UserTarget target,
            UpdateAction action
    ) {
        // Runs on the updater thread. A check clears the command session first, so results
        // recorded by earlier checks do not carry over.
        try {
            if (action == UpdateAction.CHECK) {
                commandSession.clear();
            }
            // No Minecraft version is requested, so the context's Optional is left empty.
            UpdateContext updateContext = context(source, jobConfig, UpdateTrigger.COMMAND, java.util.Optional.empty());
            state.operation(action, userTargetId(target), UpdateTrigger.COMMAND);
            if (jobConfig.debug) {
                String verb = action == UpdateAction.CHECK ? "Checking" : "Staging";
                emit(source, MsuOutputBuilder.linePlain(verb + " " + target.commandName() + "...", StyleToken.INFO));
            }
            if (action == UpdateAction.CHECK) {
                CheckResult result = updateService.check(target, updateContext);
                // Results are recorded in the session only for the SERVER and ALL targets.
                if (target != UserTarget.MODS && target != UserTarget.SELF) {
                    commandSession.record(result.target(), result, updateContext);
                }
                // checked and staged store the summary before the details are emitted, and finish
                // then releases the operation slot with that same summary.
                state.checked(result.summary());
                emitDetails(source, result.details());
                state.finish(result.summary());
            } else {
                StageResult result = updateService.stage(target, updateContext);
                state.staged(result.summary());
                emitDetails(source, result.details());
                state.finish(result.summary());
            }
        } catch (Exception exception) {
            // Any exception, including one from the reporter, becomes a single "Check failed" or
            // "Stage failed" line and releases the slot through state.fail.
            String detail = operatorFailureDetail(exception);
            String failure = (action == UpdateAction.CHECK ? "Check" : "Stage") + " failed: " + detail;
            state.fail(failure);
            sendFailure(source, failure);
        }
    }

    /**
     * Builds the text shown to operators. For example, new RuntimeException(new IOException("disk
     * full")) gives "IOException: disk full", an IOException with a null or blank message gives
     * "IOException", and a null argument gives "IllegalStateException: Unknown failure".
     */
    static String operatorFailureDetail(Throwable exception) {
        Throwable detail = unwrapPlainRuntimeWrappers(exception);
        String type = detail.getClass().getSimpleName();
        String message = detail.getMessage();
        return message == null || message.isBlank() ? type : type + ": " + message;
    }

    private static Throwable unwrapPlainRuntimeWrappers(Throwable exception) {
        Throwable current = exception == null ? new IllegalStateException("Unknown failure") : exception;
        // Only the exact RuntimeException class is unwrapped, so subclasses such as
        // IllegalStateException are kept. Unwrapping stops at a wrapper that has no cause.
        while (current.getClass() == RuntimeException.class && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static UpdateTargetId userTargetId(UserTarget target) {
        // MODS and ALL both map to CONFIGURED, so they share the same target id in the recorded
        // state.
        return switch (target) {
            case MODS -> UpdateTargetId.CONFIGURED;
            case SERVER -> UpdateTargetId.SERVER;
            case SELF -> UpdateTargetId.SELF;
            case ALL -> UpdateTargetId.CONFIGURED;
        };
    }

    private UpdateContext context(CommandSourceStack source, MsuRuntimeConfig jobConfig, UpdateTrigger trigger, java.util.Optional<String> requestedMinecraftVersion) {
        // The running version is empty when no server exists, which is the case for an automation
        // context built after stop.
        String runningMc = server != null ? currentMinecraftVersion() : "";
        // The reporter is wrapped by DebugGatedReporter using the job's debug flag, and the shared
        // command session is passed so a stage can see the results of earlier checks.
        return new UpdateContext(
                server,
                serverDir(),
                jobConfig,
                DebugGatedReporter.wrap(reporter(source), jobConfig.debug),
                trigger,
                requestedMinecraftVersion,
                runningMc,
                commandSession
        );
    }

    /**
     * Warnings are recorded and sent exactly like info messages. Errors mark the state failed, so
     * a job that reports an error has already released its slot before it finishes. The source may
     * be null for automation; the chat sink then skips it.
     */
    private UpdateReporter reporter(CommandSourceStack source) {
        return new UpdateReporter() {
            @Override
            public void info(String message) {
                state.info(message);
                send(source, message);
            }

            @Override
            public void warn(String message) {
                state.info(message);
                send(source, message);
            }

            @Override
            public void error(String message) {
                state.fail(message);
                sendFailure(source, message);
            }
        };
    }

    private void scheduleCountdownAndStop(MsuRuntimeConfig jobConfig, String headline, String stopMessage) {
        // The old countdown is cancelled first, which also bumps the generation. The new
        // generation is taken after that, so only this run matches it.
        cancelCountdown();
        int lifecycle = lifecycleGeneration.get();
        int generation = countdownGeneration.incrementAndGet();
        // A zero delay runs the countdown as soon as the countdown thread is free.
        countdownTask = countdownExecutor.schedule(
                () -> runCountdownAndStop(jobConfig, headline, stopMessage, generation, lifecycle),
                0,
                TimeUnit.SECONDS
        );
    }

    private void runCountdownAndStop(
            MsuRuntimeConfig jobConfig,
            String headline,
            String stopMessage,
            int generation,
            int lifecycle
    ) {
        try {
            Path dir = serverDir();
            // Boot recovery blocks the stop only when no rollback is queued, so a queued rollback
            // can still restart the server.
            if (!UpdateMetadata.hasPendingRollback(dir) && AutomationService.bootRecoveryBlocking(dir)) {
                broadcast("Staged restart cancelled: boot recovery is blocking server stop. "
                        + "Run /msu boot clear-failure after fixing the issue.");
                return;
            }
            if (StagedPlan.exists(dir)) {
                StagedPlan plan = StagedPlan.read(dir);
                // The install preflight is re-run at countdown start, against the staged plan read
                // from disk and the job config.
                java.util.Optional<String> blocked = InstallPreflightGate.blockedReason(dir, plan, jobConfig);
                if (blocked.isPresent()) {
                    broadcast("Staged restart cancelled: " + blocked.get());
                    return;
                }
            }
        } catch (IOException exception) {
            broadcast("Staged restart cancelled: " + exception.getMessage());
            return;
        }
        // The configured array is copied before sorting, so the config's own order is left alone.
        // For example, {10, 60, 30} sorts to {10, 30, 60}, and the loop announces 60 then sleeps
        // 30, announces 30 then sleeps 20, announces 10 then sleeps 10. Duplicates sleep zero
        // between announcements, and an empty array goes straight to the final checks.
        int[] seconds = Arrays.copyOf(jobConfig.automation.installCountdownSeconds,
                jobConfig.automation.installCountdownSeconds.length);
        Arrays.sort(seconds);
        for (int i = seconds.length - 1; i >= 0; i--) {
            if (!isCurrentCountdown(generation, lifecycle)) {
                return;
            }
            int current = seconds[i];
            broadcast(headline + ". Restarting in " + current + "s.");
            int next = i > 0 ? seconds[i - 1] : 0;
            // sleepCountdownSeconds returns false when cancel(true) interrupts the sleep, which
            // ends the countdown without stopping the server.
            if (!sleepCountdownSeconds(Math.max(0, current - next))) {
                return;
            }
            if (!isCurrentCountdown(generation, lifecycle)) {
                return;
            }
        }
        if (!isCurrentCountdown(generation, lifecycle)) {
            return;
        }
        // The server stops only if a staged plan or queued rollback still exists after the
        // countdown.
        if (!restartWorkPending()) {
            return;
        }
        MinecraftServer currentServer = server;
        if (currentServer != null) {
            // The stop runs later on the server thread, so the generation and server are checked
            // again there. The world is saved before halt.
            currentServer.execute(() -> {
                if (!isCurrentCountdown(generation, lifecycle) || server == null) {
                    return;
                }
                broadcastNow(stopMessage);
                currentServer.saveEverything(false, true, true);
                currentServer.halt(false);
            });
        }
    }

    /**
     * The generation is bumped first, so a countdown that is between checks sees itself as stale
     * even before the interrupt arrives. cancel(true) interrupts a sleeping countdown. Waiting
     * afterwards keeps the old run from broadcasting after the caller moves on; a cancelled future
     * reports done at once, so the wait follows a no-op queued behind the run on the single
     * countdown thread.
     */
    private void cancelCountdown() {
        countdownGeneration.incrementAndGet();
        ScheduledFuture<?> task = countdownTask;
        if (task != null) {
            task.cancel(true);
            waitForCountdownStop(countdownExecutor.schedule(() -> { }, 0, TimeUnit.SECONDS));
        }
        countdownTask = null;
    }

    /**
     * Stale when a newer countdown was scheduled or cancelled, the server lifecycle changed, the
     * server is gone, or this thread was interrupted.
     */
    private boolean isCurrentCountdown(int generation, int lifecycle) {
        return countdownGeneration.get() == generation
                && lifecycleGeneration.get() == lifecycle
                && server != null
                && !Thread.currentThread().isInterrupted();
    }

    /**
     * Checked by submitted jobs just before they run, so a job queued before a stop or restart is
     * skipped.
     */
    private boolean isCurrentLifecycle(int generation) {
        return lifecycleGeneration.get() == generation && server != null;
    }

    /**
     * Waits at most 2 seconds, polling every 50 ms, for the given task to finish. If the
     * calling thread is interrupted it returns at once and restores the flag.
     */
    private void waitForCountdownStop(ScheduledFuture<?> task) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        while (!task.isDone() && System.nanoTime() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Despite its name, this also reports true for a queued rollback without a plan. It is used as
     * the gate for config changes and new stages.
     */
    private boolean stagedPlanPending() {
        try {
            return restartWorkPending();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A check that throws is treated as no pending work, so the countdown then ends without
     * stopping the server.
     */
    private boolean restartWorkPending() {
        Path dir = serverDir();
        try {
            return StagedPlan.exists(dir) || UpdateMetadata.hasPendingRollback(dir);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Loose staged files are looked for only when no plan file exists. All three flags are read
     * before anything is deleted, so the result describes the state before cleanup. It throws
     * IOException from any of these steps, and stageCancel reports that as a failure.
     */
    static StageCancelCleanup cleanupStageCancelState(Path serverDir) throws IOException {
        boolean hadActivePlan = StagedPlan.exists(serverDir);
        boolean hadLooseStagedFiles = !hadActivePlan && StagedPlan.hasActiveStagedFiles(serverDir);
        boolean hadPendingRollback = UpdateMetadata.hasPendingRollback(serverDir);
        if (hadActivePlan || hadLooseStagedFiles) {
            StagedPlan.cleanupStagingState(serverDir);
        }
        if (hadPendingRollback) {
            UpdateMetadata.clearPendingRollback(serverDir);
        }
        return new StageCancelCleanup(hadActivePlan, hadLooseStagedFiles, hadPendingRollback);
    }

    /**
     * Flags for what stageCancel found and removed, used to choose its message.
     */
    record StageCancelCleanup(
            boolean hadActivePlan,
            boolean hadLooseStagedFiles,
            boolean hadPendingRollback
    ) {
    }

    /**
     * isDone is also true for a cancelled or completed task, so only a scheduled or running
     * countdown counts as active.
     */
    private boolean countdownActive() {
        ScheduledFuture<?> task = countdownTask;
        return task != null && !task.isDone();
    }

    private void sendPlanMutationBlocked(CommandSourceStack source, String action) {
        sendFailureNow(source,
                "A staged restart is already pending. Run /msu stage cancel before " + action + ".");
    }

    /**
     * Headline for automation countdowns, taken from the staged plan on disk.
     */
    private String countdownStageLabel() {
        return StagedPlan.countdownStageLabel(serverDir());
    }

    /**
     * Always records the message in state and the log, even without a server. Player chat is sent
     * directly on the server thread and is queued with execute from any other thread.
     */
    private void broadcast(String message) {
        state.info(message);
        terminalInfo(message);
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            return;
        }
        if (currentServer.isSameThread()) {
            broadcastNow(message);
            return;
        }
        currentServer.execute(() -> broadcastNow(message));
    }

    /**
     * Must run on the server thread; it reads server again because a stop may have cleared it
     * since the call was queued.
     */
    private void broadcastNow(String message) {
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            return;
        }
        currentServer.getPlayerList().broadcastSystemMessage(
                ChatRenderer.render(MsuOutputBuilder.linePlain(message, StyleToken.INFO)),
                false);
    }

    private boolean submitJob(Runnable job) {
        // The lifecycle is captured before the null check, so a stop after this point makes the
        // queued job skip itself. A true return means only that the job was queued, not that it
        // ran.
        int generation = lifecycleGeneration.get();
        if (server == null) {
            return false;
        }
        // The version caches are refreshed on the calling thread while the server reference is
        // known to be set.
        MinecraftVersionResolver.cacheServerMinecraftVersion(currentMinecraftVersion());
        PlatformIntrospection.cacheLoaderVersion(currentLoaderVersion());
        // One thread runs every job, so checks, stages, rollbacks and automation jobs never
        // overlap. The finally block clears the handle even when the job throws or is skipped,
        // but only while it still refers to this job, not to one queued behind it.
        Future<?>[] handle = new Future<?>[1];
        Future<?> submitted = updaterExecutor.submit(() -> {
            try {
                if (isCurrentLifecycle(generation) && !Thread.currentThread().isInterrupted()) {
                    job.run();
                }
            } finally {
                if (activeUpdaterJob == handle[0]) {
                    activeUpdaterJob = null;
                }
            }
        });
        handle[0] = submitted;
        activeUpdaterJob = submitted;
        return true;
    }

    /**
     * Used on server stop. Interrupts a running job, marks the state failed, and waits up to 2
     * seconds, polling every 50 ms, for it to end before the server reference is cleared. A
     * cancelled future reports done at once, so the wait follows a no-op queued behind the job on
     * the single updater thread.
     */
    private void cancelActiveUpdaterJob() {
        Future<?> job = activeUpdaterJob;
        if (job != null && !job.isDone()) {
            job.cancel(true);
            state.fail("Cancelled because the server stopped.");
            Future<?> ended = updaterExecutor.submit(() -> { });
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            while (!ended.isDone() && System.nanoTime() < deadline) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            activeUpdaterJob = null;
            return;
        }
        activeUpdaterJob = null;
    }

    private void reloadConfig() {
        try {
            // Version caches are refreshed only while a server exists, because the Minecraft
            // version is read through it.
            if (server != null) {
                MinecraftVersionResolver.cacheServerMinecraftVersion(currentMinecraftVersion());
                PlatformIntrospection.cacheLoaderVersion(currentLoaderVersion());
            }
            ConfigLoadResult loaded = configCommands.load(serverDir());
            // config is assigned only after a successful load; any failure below is rethrown as
            // IllegalStateException, keeping ConfigException's own message and replacing other
            // messages with a generic one.
            config = loaded.config();
            ModrinthRuntime.configureFromConfig(config);
            // Console colour mode is always AUTO here; server log formatting then depends on the
            // config flag, whether that mode allows colour, and whether the console integration is
            // loaded.
            MsuLog.configure(ConsoleColorMode.AUTO);
            boolean bfcActive = BetterFabricConsoleIntegration.isFormattingActive(
                    config.advanced.betterFabricConsoleFormatting,
                    ConsoleColorMode.allowsServerLogColour(MsuLog.effectiveMode()));
            MsuLog.configureServerLogFormatting(bfcActive, BetterFabricConsoleIntegration.isLoaded());
            // Non-fatal config warnings go to the state log instead of failing the load.
            for (String warning : loaded.warnings()) {
                state.info("Config warning: " + warning);
            }
        } catch (ConfigException exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load Minecraft Server Updater config", exception);
        }
    }

    private void writeBootSuccessMarker() {
        Path currentServerDir = serverDir();
        try {
            // The marker records the versions, wrapper status and whether a staged plan exists at
            // this boot. Failures are only recorded in state, so a bad marker never stops startup.
            UpdateMetadata.writeBootSuccess(
                    currentServerDir,
                    currentMinecraftVersion(),
                    currentLoaderVersion(),
                    isWrapperActive(currentServerDir),
                    StagedPlan.exists(currentServerDir)
            );
            state.info("Boot success marker written.");
        } catch (Exception exception) {
            state.info("Boot success marker failed: " + exception.getMessage());
            return;
        }
        try {
            // Pending source augmentation is applied only after the marker was written; its
            // failure is also only recorded.
            UpdateMetadata.applyPendingSourceAugmentation(currentServerDir);
        } catch (Exception exception) {
            state.info("Pending source augmentation failed: " + exception.getMessage());
        }
    }

    /**
     * Adapter that gives AutomationService access to this instance. Automation contexts use a null
     * source, so their output reaches logs and broadcasts but not a command sender.
     */
    private AutomationService.Host automationHost() {
        return new AutomationService.Host() {
            @Override
            public Path serverDir() {
                return UpdaterMod.this.serverDir();
            }

            @Override
            public UpdateContext automationContext(MsuRuntimeConfig config) {
                return UpdaterMod.this.context(null, config, UpdateTrigger.AUTOMATION, java.util.Optional.empty());
            }

            @Override
            public boolean submitJob(Runnable job) {
                return UpdaterMod.this.submitJob(job);
            }

            @Override
            public void scheduleCountdownAndStop(MsuRuntimeConfig config) {
                // Automation countdowns take their headline from the staged plan on disk and use a
                // generic stop message.
                UpdaterMod.this.scheduleCountdownAndStop(
                        config,
                        UpdaterMod.this.countdownStageLabel(),
                        "Saving and stopping."
                );
            }

            @Override
            public boolean isWrapperActive() {
                return UpdaterMod.isWrapperActive(UpdaterMod.this.serverDir());
            }
        };
    }

    private String currentMinecraftVersion() {
        return platform.minecraftVersion(server);
    }

    private String currentLoaderVersion() {
        return platform.loaderVersion();
    }

    /**
     * Falls back to the working directory when no server exists. It is always absolute and
     * normalised, so comparisons with the wrapper's directory are exact.
     */
    private Path serverDir() {
        MinecraftServer currentServer = server;
        if (currentServer != null) {
            return currentServer.getServerDirectory().toAbsolutePath().normalize();
        }
        return Path.of(".").toAbsolutePath().normalize();
    }

    /**
     * Runs the same checks in the same order as isWrapperActive, but returns a text naming the
     * first one that fails, for the status output.
     */
    private static String wrapperModeStatus(Path serverDir) {
        if (!"1".equals(System.getenv("MSU_WRAPPER_ACTIVE"))) {
            return "not detected";
        }
        String wrapperPid = System.getenv("MSU_WRAPPER_PID");
        if (wrapperPid == null || wrapperPid.isBlank()) {
            return "env set but no wrapper process";
        }
        if (!wrapperServerDirMatches(serverDir, System.getenv("MSU_SERVER_DIR"))) {
            return "wrapper server directory mismatch";
        }
        return isWrapperProcessAlive(wrapperPid) ? "active" : "wrapper process not running";
    }

    /**
     * All four must hold: the flag variable equals "1", a non-blank PID is set, the wrapper's
     * directory matches this server's, and that process is alive.
     */
    private static boolean isWrapperActive(Path serverDir) {
        if (!"1".equals(System.getenv("MSU_WRAPPER_ACTIVE"))) {
            return false;
        }
        String wrapperPid = System.getenv("MSU_WRAPPER_PID");
        if (wrapperPid == null || wrapperPid.isBlank()) {
            return false;
        }
        if (!wrapperServerDirMatches(serverDir, System.getenv("MSU_SERVER_DIR"))) {
            return false;
        }
        return isWrapperProcessAlive(wrapperPid);
    }

    /**
     * Both sides are made absolute and normalised before comparing. For example, "/srv/mc/../mc"
     * matches /srv/mc. A null or blank value, or a path string that Path.of rejects, gives false.
     */
    static boolean wrapperServerDirMatches(Path serverDir, String wrapperServerDir) {
        if (serverDir == null || wrapperServerDir == null || wrapperServerDir.isBlank()) {
            return false;
        }
        try {
            return serverDir.toAbsolutePath().normalize()
                    .equals(Path.of(wrapperServerDir).toAbsolutePath().normalize());
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * A PID that is not numeric gives false, and so does one for which no process handle is found.
     */
    private static boolean isWrapperProcessAlive(String wrapperPid) {
        try {
            return ProcessHandle.of(Long.parseLong(wrapperPid.trim()))
                    .map(ProcessHandle::isAlive)
                    .orElse(false);
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so the caller can see the interrupt
     * afterwards.
     */
    private static void sleepSeconds(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns false on interrupt and restores the flag; this is how a countdown cancelled
     * mid-sleep stops.
     */
    private static boolean sleepCountdownSeconds(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The formatting flags are computed once and reused for every detail line.
     */
    private void emitDetails(CommandSourceStack source, List<MsuOutputLine> details) {
        boolean bfcFormatting = config != null
                && BetterFabricConsoleIntegration.isFormattingActive(
                config.advanced.betterFabricConsoleFormatting,
                ConsoleColorMode.allowsServerLogColour(MsuLog.effectiveMode()));
        boolean bfcLoaded = BetterFabricConsoleIntegration.isLoaded();
        for (MsuOutputLine line : details) {
            emit(source, line, bfcFormatting, bfcLoaded);
        }
    }

    /**
     * Single-line form that computes the console formatting flags for this line alone.
     */
    private void emit(CommandSourceStack source, MsuOutputLine line) {
        boolean bfcFormatting = config != null
                && BetterFabricConsoleIntegration.isFormattingActive(
                config.advanced.betterFabricConsoleFormatting,
                ConsoleColorMode.allowsServerLogColour(MsuLog.effectiveMode()));
        emit(source, line, bfcFormatting, BetterFabricConsoleIntegration.isLoaded());
    }

    private void emit(
            CommandSourceStack source,
            MsuOutputLine line,
            boolean bfcFormatting,
            boolean bfcLoaded
    ) {
        // The primary sink is chosen from the command source, and the router decides which of its
        // sinks receive the line.
        CommandOutputChannel channel = CommandOutputChannel.from(source);
        router(source, line, bfcFormatting, bfcLoaded).emit(line, channel.primarySink());
    }

    private MsuOutputRouter router(
            CommandSourceStack source,
            MsuOutputLine line,
            boolean bfcFormatting,
            boolean bfcLoaded
    ) {
        // The four sinks, in order: chat to the command sender, queued onto the server thread and
        // skipped when the source or server is null; the operator log; a sink that discards its
        // input; and a broadcast to all players.
        return new MsuOutputRouter(
                outputLine -> {
                    MinecraftServer currentServer = server;
                    if (source == null || currentServer == null) {
                        return;
                    }
                    currentServer.execute(() -> source.sendSuccess(() -> ChatRenderer.render(outputLine), false));
                },
                message -> logOperatorMessage(line, message),
                message -> {
                    // Intentionally a no-op.
                },
                outputLine -> broadcastNowComponent(ChatRenderer.render(outputLine)),
                bfcFormatting,
                bfcLoaded
        );
    }

    /**
     * Blank messages are dropped. The log level follows the original line, so error-styled lines
     * are logged as errors.
     */
    private static void logOperatorMessage(MsuOutputLine line, String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        if (MsuOutputBuilder.isErrorPlain(line)) {
            MsuLog.error(message);
        } else {
            MsuLog.info(message);
        }
    }

    /**
     * Thin alias for sendInfoNow, used from job threads and the reporter.
     */
    private void send(CommandSourceStack source, String message) {
        sendInfoNow(source, message);
    }

    private void sendFailure(CommandSourceStack source, String message) {
        sendFailureNow(source, message);
    }

    private void sendInfoNow(CommandSourceStack source, String message) {
        emit(source, MsuOutputBuilder.linePlain(message, StyleToken.INFO));
    }

    private void sendWarnNow(CommandSourceStack source, String message) {
        emit(source, MsuOutputBuilder.linePlain(message, StyleToken.WARNING));
    }

    /**
     * Failures use the ERROR style; logOperatorMessage then logs them at error level.
     */
    private void sendFailureNow(CommandSourceStack source, String message) {
        emit(source, MsuOutputBuilder.linePlain(message, StyleToken.ERROR));
    }

    /**
     * Sends an already rendered component to all players; does nothing without a server.
     */
    private void broadcastNowComponent(Component component) {
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            return;
        }
        currentServer.getPlayerList().broadcastSystemMessage(component, false);
    }

    /**
     * Writes to the operator log only, with no chat output.
     */
    private static void terminalInfo(String message) {
        MsuLog.info(message);
    }
}
