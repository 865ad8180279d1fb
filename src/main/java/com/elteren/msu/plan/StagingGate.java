/*
 * Decides whether a plan may be staged by running ordered checks against metadata kept under the
 * server directory. blockedReason returns the first matching message for the operator.
 * requireAllowed turns that message into an IOException for callers that must abort.
 * blocksAutomationRetry compares the stored failed-update fingerprint with one built from the
 * plan, and blockedReason also uses it.
 */
package com.elteren.msu.plan;

import com.elteren.msu.AutomationService;
import com.elteren.msu.core.UpdateTrigger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Single policy gate for whether staging is allowed: quarantine, failed boots, active boot recovery,
 * and failed-update fingerprint blocks.
 */
public final class StagingGate {
	private StagingGate() {
	}

	/**
	 * Throws with the exact text from blockedReason, so the operator sees the same message whether
	 * staging was only checked or actually attempted.
	 */
	public static void requireAllowed(Path serverDir, StagedPlan plan, UpdateTrigger trigger) throws IOException {
		Optional<String> blocked = blockedReason(serverDir, plan, trigger);
		if (blocked.isPresent()) {
			throw new IOException(blocked.get());
		}
	}

	/**
	 * The checks run in a fixed order and the first hit wins: quarantine, then boot recovery, then
	 * the automation fingerprint, then the failed-boot apply fingerprint. A null plan skips the
	 * two fingerprint checks.
	 */
	public static Optional<String> blockedReason(Path serverDir, StagedPlan plan, UpdateTrigger trigger)
			throws IOException {
		if (QuarantineService.hasUnacknowledgedQuarantine(serverDir)) {
			return Optional.of(
					"Staging is blocked while an invalid staged plan is quarantined. Run /msu quarantine acknowledge after review.");
		}
		// During active boot recovery, a pending verification is reported before a failed boot
		// record, and a generic message covers recovery that has neither.
		if (AutomationService.bootRecoveryBlocking(serverDir)) {
			if (UpdateMetadata.hasPendingBootVerification(serverDir)) {
				return Optional.of(
						"Staging is blocked while boot verification is pending. Run the server with the wrapper until boot confirms, run /msu rollback, or /msu boot clear-failure after fixing the root cause.");
			}
			if (UpdateMetadata.hasFailedBootRecord(serverDir)) {
				return Optional.of(
						"Staging is blocked by a failed boot record. Inspect failed-boot-record.json, fix the issue, then run /msu boot clear-failure before staging again.");
			}
			return Optional.of(
					"Staging is blocked while boot recovery is active.");
		}
		if (trigger == UpdateTrigger.AUTOMATION && plan != null && blocksAutomationRetry(serverDir, plan)) {
			FailedUpdateFingerprint stored = UpdateMetadata.readFailedUpdateFingerprint(serverDir);
			// The fingerprint is read again only to get its id for the message; if it is absent at
			// this point, the parentheses stay empty.
			String id = stored == null ? "" : stored.fingerprintId;
			return Optional.of(
					"Failed update fingerprint blocks automation retry (" + id + ").");
		}
		// Applies to every trigger, including automation when its own fingerprint check did not
		// match, but only while a failed boot record exists.
		if (plan != null && UpdateMetadata.hasFailedBootRecord(serverDir)
				&& AutomationService.failedApplyFingerprintBlocks(serverDir, plan.sourceName, plan.sourceVersion)) {
			return Optional.of(
					"Stage fingerprint matches the last failed boot apply. Run /msu boot clear-failure before staging again.");
		}
		return Optional.empty();
	}

	/**
	 * Nothing is blocked when no fingerprint is stored. Otherwise a candidate is built from the
	 * plan, with the server directory as path context, and compared through matches.
	 */
	public static boolean blocksAutomationRetry(Path serverDir, StagedPlan plan) throws IOException {
		FailedUpdateFingerprint stored = UpdateMetadata.readFailedUpdateFingerprint(serverDir);
		if (stored == null) {
			return false;
		}
		FailedUpdateFingerprint candidate = FailedUpdateFingerprint.fromPlan(
				new FailedUpdateFingerprint.PathContext(serverDir), plan);
		return stored.matches(candidate);
	}
}
