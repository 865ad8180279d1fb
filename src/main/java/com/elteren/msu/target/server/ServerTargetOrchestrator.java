/*
 * Chooses between the server handler's upgrade and sync paths based on the config's maintenance
 * and upgrade flags. check returns an informational result when both are off, the upgrade check
 * when upgrade is on, and the sync check otherwise. stage runs and records a sync check first,
 * stages it at once when boot-critical, then stages an upgrade from a recorded or fresh non-sync
 * check when safe, falls back to a stageable sync, and otherwise returns a result that stages
 * nothing. Recording checks in the command session lets the handler's staging reuse them.
 */
package com.elteren.msu.target.server;

import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.CommandSession;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.output.StyleToken;

import java.util.List;

public final class ServerTargetOrchestrator {
    private final ServerTargetHandler serverHandler;

    public ServerTargetOrchestrator(ServerTargetHandler serverHandler) {
        this.serverHandler = serverHandler;
    }

    public CheckResult checkSync(UpdateContext context) throws Exception {
        return serverHandler.checkSync(context);
    }

    public CheckResult check(UpdateContext context) throws Exception {
        MsuRuntimeConfig runtime = context.config();
        if (!runtime.server.maintenance.enabled && !runtime.server.upgrade.enabled) {
            MsuOutputBuilder builder = new MsuOutputBuilder();
            builder.commandHeader("check server");
            builder.plain("Server maintenance and upgrade are disabled in config.");
            // Nothing is reported as available or safe, and no server attachment is included.
            return CheckResult.of(UpdateTargetId.SERVER, "Server check complete.", builder.lines(), false, false);
        }
        if (runtime.server.upgrade.enabled) {
            return serverHandler.check(context);
        }
        return serverHandler.checkSync(context);
    }

    public StageResult stage(UpdateContext context) throws Exception {
        MsuRuntimeConfig runtime = context.config();
        ServerUpdater.Result syncCheck = null;
        if (runtime.server.maintenance.enabled) {
            CheckResult syncCheckResult = serverHandler.checkSync(context);
            context.commandSession().record(UpdateTargetId.SERVER, syncCheckResult, context);
            syncCheck = CommandSession.serverResultFrom(syncCheckResult).orElse(null);
        }
        // A boot-critical sync takes priority over any upgrade.
        if (syncCheck != null && ServerBootCritical.isRequired(context.serverDir(), runtime, syncCheck)) {
            return serverHandler.stageSync(context, syncCheck);
        }
        CheckResult upgradeCheck = null;
        if (runtime.server.upgrade.enabled) {
            // A recorded check is reused only when its attachment holds a non-sync server result;
            // otherwise a fresh upgrade check runs, is recorded, and any checked exception is
            // wrapped.
            upgradeCheck = context.commandSession().get(UpdateTargetId.SERVER, context)
                    .filter(result -> CommandSession.serverResultFrom(result).map(r -> !r.syncMode()).orElse(false))
                    .orElseGet(() -> {
                        try {
                            CheckResult fresh = serverHandler.check(context);
                            context.commandSession().record(UpdateTargetId.SERVER, fresh, context);
                            return fresh;
                        } catch (Exception exception) {
                            throw new RuntimeException(exception);
                        }
                    });
            if (upgradeCheck.updatesAvailable() && upgradeCheck.safeToStage()) {
                // The handler's stage repeats its own preflight and target checks before writing
                // anything.
                return serverHandler.stage(context);
            }
        }
        // Applies the same conditions as syncSafeToStage before falling back to a sync.
        if (runtime.server.maintenance.enabled && syncCheck != null
                && syncCheck.updateAvailable() && syncCheck.msuAvailableForTarget()) {
            return serverHandler.stageSync(context, syncCheck);
        }
        // For example, an upgrade that is available but blocked by preflight, with no sync,
        // produces the warning message rather than "up to date".
        boolean updatesAvailable = (syncCheck != null && syncCheck.updateAvailable())
                || (upgradeCheck != null && upgradeCheck.updatesAvailable());
        String message = updatesAvailable
                ? "No safe server updates are ready to stage."
                : "Server is up to date.";
        StyleToken style = updatesAvailable ? StyleToken.WARNING : StyleToken.INFO;
        List<MsuOutputLine> details = List.of(MsuOutputBuilder.linePlain(message, style));
        return StageResult.of(UpdateTargetId.SERVER, message, details, false, false, false);
    }
}
