/*
 * Caches check results for one command, one per UpdateTargetId, plus one separate maintenance
 * probe slot. The fingerprinted record methods stamp results with a CheckFingerprint built from
 * the context. The context-taking getters pass stored values through CheckFingerprint.freshResult,
 * while the context-free overloads return whatever is stored. Static helpers unwrap the typed mod
 * or server attachment, and clear empties both stores.
 */
package com.elteren.msu.core;

import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.target.server.ServerUpdater;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-invocation memoization of {@link UpdateService} checks, so that follow-up steps
 * of the same command can reuse a check instead of repeating it.
 */
public final class CommandSession {
    /**
     * ConcurrentHashMap rejects null keys and values, which is why record ignores nulls; get with
     * a null target throws NullPointerException.
     */
    private final Map<UpdateTargetId, CheckResult> checks = new ConcurrentHashMap<>();

    /** Maintenance-scoped server probe — not bound to {@link UpdateTargetId#SERVER}. */
    private volatile CheckResult maintenanceCheck;

    /**
     * A later record for the same target replaces the earlier result.
     */
    public void record(UpdateTargetId target, CheckResult result, UpdateContext context) {
        if (target == null || result == null) {
            return;
        }
        CheckFingerprint fingerprint = CheckFingerprint.from(context);
        checks.put(target, CheckResult.withFingerprint(result, fingerprint));
    }

    /** Stores a result without a state fingerprint. */
    public void record(UpdateTargetId target, CheckResult result) {
        if (target == null || result == null) {
            return;
        }
        checks.put(target, result);
    }

    /**
     * Returns the cached result only as CheckFingerprint.freshResult yields it for the current
     * context.
     */
    public Optional<CheckResult> get(UpdateTargetId target, UpdateContext context) {
        CheckResult cached = checks.get(target);
        return CheckFingerprint.freshResult(context, cached);
    }

    /**
     * Returns the last cached result for {@code target} without checking state fingerprints.
     */
    public Optional<CheckResult> get(UpdateTargetId target) {
        return Optional.ofNullable(checks.get(target));
    }

    /**
     * Mod readiness is read from the CONFIGURED entry, the slot used for the configured mod
     * source.
     */
    public Optional<ManagedModReadiness.Readiness> modReadiness(UpdateContext context) {
        return get(UpdateTargetId.CONFIGURED, context).flatMap(CommandSession::modReadinessFrom);
    }

    public Optional<ServerUpdater.Result> serverResult(UpdateContext context) {
        return get(UpdateTargetId.SERVER, context).flatMap(CommandSession::serverResultFrom);
    }

    /**
     * Empty when the attachment is missing or of a different attachment type.
     */
    public static Optional<ManagedModReadiness.Readiness> modReadinessFrom(CheckResult result) {
        if (result == null || result.attachment() == null) {
            return Optional.empty();
        }
        return result.attachment() instanceof CheckAttachment.ModCheckAttachment mod
            ? Optional.of(mod.readiness())
            : Optional.empty();
    }

    public static Optional<ServerUpdater.Result> serverResultFrom(CheckResult result) {
        if (result == null || result.attachment() == null) {
            return Optional.empty();
        }
        return result.attachment() instanceof CheckAttachment.ServerCheckAttachment server
            ? Optional.of(server.result())
            : Optional.empty();
    }

    /**
     * A null result is ignored, so an earlier maintenance probe stays cached.
     */
    public void recordMaintenanceCheck(CheckResult result, UpdateContext context) {
        if (result == null) {
            return;
        }
        maintenanceCheck = CheckResult.withFingerprint(result, CheckFingerprint.from(context));
    }

    public Optional<CheckResult> getMaintenanceCheck(UpdateContext context) {
        return CheckFingerprint.freshResult(context, maintenanceCheck);
    }

    /** Drops all memoized checks. */
    public void clear() {
        checks.clear();
        maintenanceCheck = null;
    }
}
