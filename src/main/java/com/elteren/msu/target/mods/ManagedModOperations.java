/*
 * Turns a managed-mod readiness result into check and stage results with operator output.
 * checkManaged and stageManaged read the inspection inside the readiness, apply the unknown-mod
 * policy and build output through MsuOutputBuilder. stageMrpack does the same for modpack staging.
 * The summary helpers and formatCheckDetails/formatStageDetails are public and can be called on
 * their own. The stage methods throw IllegalStateException to stop staging and return a
 * StageResult otherwise.
 */
package com.elteren.msu.target.mods;

import com.elteren.msu.InstalledModsSource;
import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.ModPolicyMatcher;
import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.CheckAttachment;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.plan.StagedPlan;

import java.util.List;

/**
 * Managed mod update operations for the Mods target.
 */
public final class ManagedModOperations {
	private ManagedModOperations() {
	}

	public static CheckResult checkManaged(UpdateTargetId targetId,
			UpdateContext context,
			ManagedModReadiness.Readiness readiness,
			String summaryPrefix,
			boolean targetPreflightInDetails) {
		InstalledModsSource.Inspection inspection = readiness.inspection();
		// Unknown jars can make stage unsafe even when readiness itself allows staging.
		boolean unknownsBlockStage = ManagedModReadiness.unknownsBlockStage(context.config(), inspection);
		String summary = buildSummary(readiness, inspection, summaryPrefix);
		// Same condition buildSummary uses to write "Blocked for Minecraft ..." into the summary.
		boolean blockedAlreadyListed = readiness.targetPreflight() && !readiness.readyForTarget();
		boolean targetPreflight = targetPreflightInDetails && readiness.targetPreflight();
		// When preflight is not shown in details and the summary already reports the block,
		// failures are dropped so they are not listed twice.
		List<InstalledModsSource.Result> failures = targetPreflightInDetails
				? readiness.failures()
				: blockedAlreadyListed ? List.of() : readiness.failures();
		boolean safeToStage = readiness.readyForStage() && !unknownsBlockStage;
		// Missing installs count as updates just like outdated mods.
		boolean updatesAvailable = inspection.outdatedCount > 0 || inspection.missingCount > 0;
		List<MsuOutputLine> details = formatCheckDetails(
				inspection,
				context.config(),
				targetPreflight,
				failures,
				summary,
				readiness,
				updatesAvailable,
				safeToStage);
		return CheckResult.of(
				targetId,
				summary,
				details,
				updatesAvailable,
				safeToStage,
				new CheckAttachment.ModCheckAttachment(readiness));
	}

	public static StageResult stageManaged(UpdateTargetId targetId,
			UpdateContext context,
			ManagedModReadiness.Readiness readiness,
			StagedPlan plan,
			String stagedSummary) throws Exception {
		InstalledModsSource.Inspection inspection = readiness.inspection();
		// The "error" policy stops staging as soon as any unknown jar is found, before readiness
		// is even looked at.
		if ("error".equalsIgnoreCase(context.config().advanced.unknownModPolicy) && inspection.unknown > 0) {
			throw new IllegalStateException(OperatorMessages.stagingBlockedByUnknownPolicy());
		}
		// Removing unmanaged mods counts as a change only when a non-empty keep list exists.
		boolean hasDynamicRemoval = plan.removeUnmanagedMods
				&& plan.keepFiles != null
				&& !plan.keepFiles.isEmpty();
		boolean hasPlanChanges = !plan.files.isEmpty() || !plan.removeFiles.isEmpty() || hasDynamicRemoval;
		// A stage that is not ready is still allowed when the plan itself carries file additions,
		// removals or dynamic removal.
		if (!readiness.readyForStage() && !hasPlanChanges) {
			throw new IllegalStateException("No non-held mod updates are available for Minecraft "
					+ inspection.minecraftVersion + ". Adjust modsOnHold in "
					+ MsuConstants.configPathLabel() + " or run /msu check.");
		}
		String sourceType = context.config().mods.sourceType;
		String sourcePath = context.config().mods.sourcePath;
		// Gives the output item a label: the source type with its first letter uppercased, for
		// example "folder" becomes "Folder", or "Mods" when the type is unset.
		String sourceLabel = sourceType != null && !sourceType.isBlank() ? capitalize(sourceType) : "Mods";
		String updatesSummary = stageSummary(inspection, plan.files.size());
		return StageResult.of(
				targetId,
				"Mod updates staged.",
				formatStageDetails(inspection, context.config(), sourceLabel, sourcePath, updatesSummary),
				hasPlanChanges,
				true,
				false);
	}

	/**
	 * Incompatible and policy-blocked counts are reported together. Example: scanned 20,
	 * incompatible 2, policyBlocked 1, 5 staged gives "Staged 5/20 managed mods (3 incompatible
	 * skipped).". With scanned 0 the result is "5 file(s) staged".
	 */
	public static String stageSummary(InstalledModsSource.Inspection inspection, int stagedFiles) {
		int managed = inspection.scanned;
		int incompatible = inspection.incompatible + inspection.policyBlocked;
		if (managed <= 0) {
			return stagedFiles + " file(s) staged";
		}
		if (incompatible > 0) {
			return "Staged " + stagedFiles + "/" + managed + " managed mods (" + incompatible + " incompatible skipped).";
		}
		return "Staged " + stagedFiles + "/" + managed + " managed mods.";
	}

	/**
	 * Null and blank input come back unchanged. Otherwise only the first character is uppercased.
	 */
	private static String capitalize(String value) {
		if (value == null || value.isBlank()) {
			return value;
		}
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	private static String buildSummary(
			ManagedModReadiness.Readiness readiness,
			InstalledModsSource.Inspection inspection,
			String prefix) {
		// A failed target preflight replaces the counts with a single blocked line naming the
		// target Minecraft version.
		if (readiness.targetPreflight() && !readiness.readyForTarget()) {
			return "Mod check complete. " + prefix
					+ " Blocked for Minecraft " + readiness.targetMinecraftVersion() + ".";
		}
		return "Mod check complete. " + prefix + " " + buildSummaryStats(inspection) + ".";
	}

	/**
	 * The first four counts always appear, even when zero. The rest appear only when positive.
	 * Example: 1 scanned, 1 up to date and the rest zero gives "1 managed mod; 1 up to date; 0
	 * updates available; 0 missing installs".
	 */
	public static String buildSummaryStats(InstalledModsSource.Inspection inspection) {
		StringBuilder stats = new StringBuilder();
		stats.append(countPhrase(inspection.scanned, "managed mod", "managed mods"));
		stats.append("; ").append(countPhrase(inspection.upToDate, "up to date", "up to date"));
		stats.append("; ").append(countPhrase(inspection.outdatedCount, "update available", "updates available"));
		stats.append("; ").append(countPhrase(inspection.missingCount, "missing install", "missing installs"));
		if (inspection.policyBlocked > 0) {
			stats.append("; ").append(countPhrase(inspection.policyBlocked, "policy-blocked mod", "policy-blocked mods"));
		}
		if (inspection.unknown > 0) {
			stats.append("; ").append(countPhrase(inspection.unknown, "unknown jar", "unknown jars"));
		}
		if (inspection.incompatible > 0) {
			stats.append("; ").append(countPhrase(inspection.incompatible, "incompatible mod", "incompatible mods"));
		}
		if (inspection.duplicateProjectCount > 0) {
			stats.append("; ").append(countPhrase(inspection.duplicateProjectCount, "duplicate project", "duplicate projects"));
		}
		return stats.toString();
	}

	/**
	 * Only a count of exactly 1 takes the singular, so 0 reads "0 updates available".
	 */
	private static String countPhrase(int count, String singular, String plural) {
		String label = count == 1 ? singular : plural;
		return count + " " + label;
	}

	public static void prependCheckHeader(MsuOutputBuilder builder, String command) {
		builder.commandHeader(command);
	}

	/**
	 * Passes a null readiness, so the safe-to-stage and block-reason lines are left out.
	 */
	public static List<MsuOutputLine> formatCheckDetails(
			InstalledModsSource.Inspection inspection,
			MsuRuntimeConfig config,
			boolean targetPreflight,
			List<InstalledModsSource.Result> failures,
			String summary) {
		return formatCheckDetails(
				inspection,
				config,
				targetPreflight,
				failures,
				summary,
				null,
				false,
				false);
	}

	public static List<MsuOutputLine> formatCheckDetails(
			InstalledModsSource.Inspection inspection,
			MsuRuntimeConfig config,
			boolean targetPreflight,
			List<InstalledModsSource.Result> failures,
			String summary,
			ManagedModReadiness.Readiness readiness,
			boolean updatesAvailable,
			boolean safeToStage) {
		MsuOutputBuilder builder = new MsuOutputBuilder();
		builder.commandHeader("check mods");
		if (summary != null && !summary.isBlank()) {
			builder.plain(summary);
		}
		builder.addAll(ModsOutput.formatDuplicateDetails(inspection));
		// The readiness lines appear only when readiness is supplied. The block reason is added
		// only when staging is unsafe.
		if (readiness != null) {
			builder.keyValue("Safe to stage mods", safeToStage);
			builder.keyValue("Mods ready for target", readiness.readyForTarget());
			if (!safeToStage) {
				builder.keyValue(
						"Mods stage blocked",
						ManagedModReadiness.stageBlockReasonForCheck(
								config,
								readiness,
								updatesAvailable,
								safeToStage));
			}
		}
		builder.addAll(ModsOutput.formatDetails(
				inspection,
				config,
				"update-available",
				targetPreflight,
				failures));
		return builder.lines();
	}

	/**
	 * Unlike stageManaged, a stage that is not ready always fails here, even when the plan has
	 * file changes.
	 */
	public static StageResult stageMrpack(UpdateTargetId targetId,
			UpdateContext context,
			ManagedModReadiness.Readiness readiness,
			StagedPlan plan,
			String packName,
			String packVersion) throws Exception {
		InstalledModsSource.Inspection inspection = readiness.inspection();
		if ("error".equalsIgnoreCase(context.config().advanced.unknownModPolicy) && inspection.unknown > 0) {
			throw new IllegalStateException(OperatorMessages.stagingBlockedByUnknownPolicy());
		}
		if (!readiness.readyForStage()) {
			throw new IllegalStateException("No non-held mod updates are available for Minecraft "
					+ inspection.minecraftVersion + ".");
		}
		MsuOutputBuilder builder = new MsuOutputBuilder();
		builder.commandHeader("stage mrpack");
		builder.plain("Mrpack staging complete.");
		builder.item(packName + " [" + packVersion + "]");
		builder.detail("Status", OperatorMessages.displayStatus("staged"));
		builder.detail("Files", plan.files.size() + " staged");
		builder.section("Staged mod updates");
		// Lists at most 12 updatable or not-installed mods and skips those on hold. The file count
		// above still reflects the whole plan.
		inspection.results.stream()
				.filter(result -> "update-available".equals(result.status) || "not-installed".equals(result.status))
				.filter(result -> !ModPolicyMatcher.isOnHold(result, context.config()))
				.limit(12)
				.forEach(result -> ModsOutput.addStagedEntry(builder, result));
		return StageResult.of(
				targetId,
				"Mrpack staging complete.",
				builder.lines(),
				!plan.files.isEmpty() || !plan.removeFiles.isEmpty(),
				true,
				false);
	}

	/**
	 * The source item, status and updates lines appear only with a non-blank label; the path is
	 * added in brackets only when it is set.
	 */
	public static List<MsuOutputLine> formatStageDetails(
			InstalledModsSource.Inspection inspection,
			MsuRuntimeConfig config,
			String sourceLabel,
			String sourcePath,
			String updatesSummary) {
		MsuOutputBuilder builder = new MsuOutputBuilder();
		builder.commandHeader("stage mods");
		builder.plain("Mod updates staged.");
		if (sourceLabel != null && !sourceLabel.isBlank()) {
			builder.item(sourceLabel + (sourcePath == null || sourcePath.isBlank() ? "" : " [" + sourcePath + "]"));
			builder.detail("Status", OperatorMessages.displayStatus("staged"));
			if (updatesSummary != null && !updatesSummary.isBlank()) {
				builder.detail("Updates", updatesSummary);
			}
		}
		builder.section("Staged mod updates");
		// Uses the same filter and 12-entry limit as stageMrpack, so both list the same mods for
		// the same inspection.
		List<InstalledModsSource.Result> staged = inspection.results.stream()
				.filter(result -> "update-available".equals(result.status) || "not-installed".equals(result.status))
				.filter(result -> !ModPolicyMatcher.isOnHold(result, config))
				.limit(12)
				.toList();
		staged.forEach(result -> ModsOutput.addStagedEntry(builder, result));
		return builder.lines();
	}
}
