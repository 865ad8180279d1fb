/*
 * Gates a staged install through checks in a fixed order: an unacknowledged quarantine, then an
 * unsafe apply journal, then destructive-removal approval. The first reason found is returned, and
 * an empty result allows the install. isKnownSafeToStartAfterPreflightBlock separately decides
 * whether the server may still start after an install was blocked, using boot recovery and the
 * apply journal phase.
 */
package com.elteren.msu.plan;

import com.elteren.msu.AutomationService;
import com.elteren.msu.config.MsuRuntimeConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Preflight checks that decide whether a staged install may proceed.
 */
public final class InstallPreflightGate {
	public static final String DESTRUCTIVE_INSTALL_BLOCKED =
		"Destructive update is staged but not approved. Automation install is blocked.";

	private InstallPreflightGate() {
	}

	/**
	 * A null plan returns before any check, so a quarantine or a bad journal does not block it
	 * here.
	 */
	public static Optional<String> blockedReason(Path serverDir, StagedPlan plan, MsuRuntimeConfig config) throws IOException {
		if (plan == null) {
			return Optional.empty();
		}
		if (QuarantineService.hasUnacknowledgedQuarantine(serverDir)) {
			return Optional.of("Invalid staged plan quarantined. Acknowledge with /msu quarantine acknowledge before staging or installing again.");
		}
		if (hasUnsafeApplyJournal(serverDir)) {
			return Optional.of("Apply journal requires repair before install can proceed.");
		}
		Optional<String> destructive = destructiveBlockedReason(serverDir, plan, config);
		if (destructive.isPresent()) {
			return destructive;
		}
		return Optional.empty();
	}

	public static boolean isInstallAllowed(Path serverDir, StagedPlan plan, MsuRuntimeConfig config) throws IOException {
		return blockedReason(serverDir, plan, config).isEmpty();
	}

	/**
	 * A plan is destructive when the disk shows live unmanaged removals or when removeFiles is
	 * non-empty.
	 */
	public static boolean isDestructivePlan(Path serverDir, StagedPlan plan) throws IOException {
		if (plan == null) {
			return false;
		}
		if (plan.removeUnmanagedMods) {
			List<String> live = DestructiveRemovalGuard.listPendingRemovals(serverDir, plan);
			if (!live.isEmpty()) {
				return true;
			}
		}
		return plan.removeFiles != null && !plan.removeFiles.isEmpty();
	}

	/**
	 * Reasons come only from live unmanaged removals. A plan that only has removeFiles counts as
	 * destructive, yet returns empty here.
	 */
	public static Optional<String> destructiveBlockedReason(Path serverDir, StagedPlan plan, MsuRuntimeConfig config) throws IOException {
		if (!isDestructivePlan(serverDir, plan)) {
			return Optional.empty();
		}
		// The mods folder is listed again here, after isDestructivePlan has already listed it.
		List<String> liveRemovals = DestructiveRemovalGuard.listPendingRemovals(serverDir, plan);
		boolean global = config != null && config.advanced.allowRemoveUnmanagedMods;
		if (!liveRemovals.isEmpty()) {
			if (!global) {
				return Optional.of(DESTRUCTIVE_INSTALL_BLOCKED + " Set advanced.allowRemoveUnmanagedMods to true.");
			}
			if (!plan.destructiveRemovalAcknowledged) {
				return Optional.of(DESTRUCTIVE_INSTALL_BLOCKED + " Run /msu stage confirm-destructive true.");
			}
			if (!DestructiveApprovalFingerprint.matches(plan, liveRemovals, plan.destructiveApprovalFingerprint)
				|| !DestructiveApprovalFingerprint.sameRemovalList(liveRemovals, plan.destructiveApprovedRemovals)) {
				return Optional.of(DESTRUCTIVE_INSTALL_BLOCKED + " Destructive confirmation required for the current removal list.");
			}
		}
		return Optional.empty();
	}

	/**
	 * True when the server process may start after a blocked install.
	 */
	public static boolean isKnownSafeToStartAfterPreflightBlock(Path serverDir) throws IOException {
		// Pending boot recovery blocks the start before the journal is read.
		if (AutomationService.bootRecoveryBlocking(serverDir)) {
			return false;
		}
		UpdateMetadata.ApplyJournal journal = UpdateMetadata.readApplyJournal(serverDir);
		if (journal != null
			&& ("metadata-finalization-failed".equalsIgnoreCase(journal.phase)
			|| "files-applied".equalsIgnoreCase(journal.phase))) {
			return false;
		}
		// A missing journal, or one with a blank or unrecognized phase, allows the start.
		if (journal != null && isUnsafeJournalPhase(journal.phase)) {
			return false;
		}
		return true;
	}

	private static boolean hasUnsafeApplyJournal(Path serverDir) throws IOException {
		UpdateMetadata.ApplyJournal journal = UpdateMetadata.readApplyJournal(serverDir);
		return journal != null && isUnsafeJournalPhase(journal.phase);
	}

	/**
	 * Only the four named phases, compared without case, count as unsafe. Null, blank or any other
	 * phase is treated as safe.
	 */
	private static boolean isUnsafeJournalPhase(String phase) {
		if (phase == null || phase.isBlank()) {
			return false;
		}
		return "files-applied".equalsIgnoreCase(phase)
			|| "metadata-finalization-failed".equalsIgnoreCase(phase)
			|| "apply-rollback-failed".equalsIgnoreCase(phase)
			|| "started".equalsIgnoreCase(phase);
	}
}
