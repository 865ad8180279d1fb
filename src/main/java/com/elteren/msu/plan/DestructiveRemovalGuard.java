/*
 * Decides whether a staged plan may remove unmanaged mod jars. listPendingRemovals scans the
 * plan's mods folder on disk and returns every jar that the plan neither keeps nor installs.
 * applyBlockedReason checks that live list against the approval stored in the plan, and the
 * three-argument requireApplyAllowed turns any reason into a
 * PlanApplier.InvalidStagedPlanException. Removal needs both the config flag
 * advanced.allowRemoveUnmanagedMods and the plan's destructiveRemovalAcknowledged.
 */
package com.elteren.msu.plan;

import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class DestructiveRemovalGuard {
	private DestructiveRemovalGuard() {
	}

	/**
	 * Result paths are relative to serverDir and use forward slashes, in the order Files.list
	 * gives them. Example: modsDir "mods" holds a.jar and b.jar, keepFiles is ["mods\\a.jar"] and
	 * files is empty, so the result is ["mods/b.jar"]. The list is empty when removal is off or
	 * the folder does not exist.
	 */
	public static List<String> listPendingRemovals(Path serverDir, StagedPlan plan) throws IOException {
		List<String> pending = new ArrayList<>();
		if (plan == null || !plan.removeUnmanagedMods) {
			return pending;
		}
		String modsDir = plan.modsDir == null || plan.modsDir.isBlank() ? "mods" : plan.modsDir;
		Path mods = PathsUtil.safeResolve(serverDir, PathsUtil.safeRelative(modsDir, "mods"));
		if (Files.notExists(mods)) {
			return pending;
		}
		Set<String> keep = new HashSet<>();
		if (plan.keepFiles != null) {
			for (String path : plan.keepFiles) {
				if (path != null && !path.isBlank()) {
					keep.add(normalize(path));
				}
			}
		}
		Set<String> planned = new HashSet<>();
		if (plan.files != null) {
			for (StagedPlan.FileEntry entry : plan.files) {
				// Only jar entries matter, because only jars are collected from the folder below.
				if (entry != null && entry.path != null && isJarName(entry.path)) {
					planned.add(normalize(entry.path));
				}
			}
		}
		try (Stream<Path> stream = Files.list(mods)) {
			for (Path mod : stream.filter(path -> isJarName(path.getFileName().toString())).toList()) {
				String fileName = mod.getFileName().toString();
				// The updater's own jar is never proposed for removal.
				if (MsuConstants.isSelfJarName(fileName)) {
					continue;
				}
				// The key is built from the configured modsDir string, not the resolved path, so
				// that it compares directly with the keepFiles and plan entry paths normalized
				// above.
				String relative = normalize(modsDir + "/" + fileName);
				if (!keep.contains(relative) && !planned.contains(relative)) {
					pending.add(relative);
				}
			}
		}
		return pending;
	}

	/**
	 * An empty result means apply may proceed. An acknowledged plan passes only while the live
	 * list still equals the stored destructiveApprovedRemovals and the stored fingerprint. A jar
	 * added to or removed from mods after confirmation blocks apply until the plan is confirmed
	 * again.
	 */
	public static Optional<String> applyBlockedReason(Path serverDir, StagedPlan plan, MsuRuntimeConfig config) throws IOException {
		if (plan == null || !plan.removeUnmanagedMods) {
			return Optional.empty();
		}
		List<String> liveRemovals = listPendingRemovals(serverDir, plan);
		if (liveRemovals.isEmpty()) {
			return Optional.empty();
		}
		boolean global = config != null && config.advanced.allowRemoveUnmanagedMods;
		if (global && plan.destructiveRemovalAcknowledged) {
			if (!DestructiveApprovalFingerprint.sameRemovalList(liveRemovals, plan.destructiveApprovedRemovals)
				|| !DestructiveApprovalFingerprint.matches(plan, liveRemovals, plan.destructiveApprovalFingerprint)) {
				return Optional.of("Destructive unmanaged mod removal is blocked. The live mods/ removal list changed since confirmation. "
					+ "Run /msu stage confirm-destructive true after reviewing: " + String.join(", ", liveRemovals));
			}
			return Optional.empty();
		}
		// The message names whichever of the two approvals is missing.
		return Optional.of(buildBlockedMessage(liveRemovals, global, plan.destructiveRemovalAcknowledged));
	}

	public static void requireApplyAllowed(Path serverDir, StagedPlan plan, MsuRuntimeConfig config) throws IOException {
		Optional<String> blocked = applyBlockedReason(serverDir, plan, config);
		if (blocked.isPresent()) {
			throw new PlanApplier.InvalidStagedPlanException(blocked.get());
		}
	}

	/**
	 * This variant checks the plan's stored unmanagedModsPendingRemoval list instead of the disk,
	 * and it does not compare approval fingerprints.
	 */
	public static void requireApplyAllowed(StagedPlan plan, MsuRuntimeConfig config) throws IOException {
		if (plan == null || !plan.removeUnmanagedMods) {
			return;
		}
		List<String> pending = plan.unmanagedModsPendingRemoval == null
			? List.of()
			: plan.unmanagedModsPendingRemoval;
		if (pending.isEmpty()) {
			return;
		}
		boolean global = config != null && config.advanced.allowRemoveUnmanagedMods;
		if (global && plan.destructiveRemovalAcknowledged) {
			return;
		}
		throw new PlanApplier.InvalidStagedPlanException(buildBlockedMessage(pending, global, plan.destructiveRemovalAcknowledged));
	}

	/**
	 * trim drops the trailing space left when both approvals are present and no hint is appended.
	 */
	private static String buildBlockedMessage(List<String> pending, boolean global, boolean confirmed) {
		StringBuilder message = new StringBuilder("Destructive unmanaged mod removal is blocked. ");
		message.append("Pending removals: ").append(String.join(", ", pending)).append(". ");
		if (!global) {
			message.append("Set advanced.allowRemoveUnmanagedMods to true in config. ");
		}
		if (!confirmed) {
			message.append("Run /msu stage confirm-destructive true after reviewing the list.");
		}
		return message.toString().trim();
	}

	private static boolean isJarName(String name) {
		// The check ignores case, so "X.JAR" counts as a jar.
		return name != null && name.toLowerCase(Locale.ROOT).endsWith(".jar");
	}

	private static String normalize(String path) {
		return path.replace('\\', '/');
	}
}
