/*
 * Records a staged plan's identity for an update that failed, so that the same plan can be
 * recognized later. fromPlan copies the plan's source and version strings, hashes its install and
 * removal lists, reads live unmanaged removals from disk through DestructiveRemovalGuard, and sets
 * two touch flags. computeHash serializes those fields in a fixed order into fullHash, and
 * fingerprintId is its first 12 characters. matches prefers the stored hashes and recomputes from
 * the fields when either one is blank.
 */
package com.elteren.msu.plan;

import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.util.Hashes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Stable fingerprint of a staged plan whose update failed.
 */
public final class FailedUpdateFingerprint {
	public String fingerprintId = "";
	public String fullHash = "";
	public String sourceMode = "";
	public String sourceName = "";
	public String sourceVersion = "";
	public String minecraftVersion = "";
	public String loaderType = "";
	public String loaderVersion = "";
	public String sourceFingerprint = "";
	public String destructiveActionSummary = "";
	public String unmanagedModsPendingRemovalHash = "";
	public String overridePathsHash = "";
	public String filesToInstallHash = "";
	public String filesToRemoveHash = "";
	public boolean serverFilesTouched = false;
	public boolean selfUpdateTouched = false;
	/**
	 * writtenAt is neither set by fromPlan nor part of the hash.
	 */
	public String writtenAt = "";

	public record PathContext(Path serverDir) {
	}

	public static FailedUpdateFingerprint fromPlan(PathContext context, StagedPlan plan) throws IOException {
		FailedUpdateFingerprint fingerprint = new FailedUpdateFingerprint();
		// A null plan yields a fingerprint whose fields are all empty, fullHash included.
		if (plan == null) {
			return fingerprint;
		}
		fingerprint.sourceMode = nullToEmpty(plan.sourceMode);
		fingerprint.sourceName = nullToEmpty(plan.sourceName);
		fingerprint.sourceVersion = nullToEmpty(plan.sourceVersion);
		fingerprint.minecraftVersion = nullToEmpty(plan.minecraftVersion);
		fingerprint.loaderType = nullToEmpty(plan.loaderType);
		fingerprint.loaderVersion = nullToEmpty(plan.loaderVersion);
		fingerprint.sourceFingerprint = nullToEmpty(plan.sourceFingerprint);
		// The removal list is read from the current disk state, so the same plan fingerprints
		// differently once the mods folder changes. A null context counts as no removals.
		List<String> liveRemovals = context == null ? List.of() : DestructiveRemovalGuard.listPendingRemovals(context.serverDir(), plan);
		fingerprint.unmanagedModsPendingRemovalHash = hashList(liveRemovals);
		fingerprint.destructiveActionSummary = destructiveSummary(plan, liveRemovals);
		fingerprint.overridePathsHash = hashList(plan.removeFiles);
		fingerprint.filesToInstallHash = planFilesHash(plan);
		fingerprint.filesToRemoveHash = hashCombinedRemovals(plan, liveRemovals);
		fingerprint.serverFilesTouched = touchesServerFiles(plan);
		fingerprint.selfUpdateTouched = touchesSelfUpdate(plan);
		fingerprint.fullHash = fingerprint.computeHash();
		fingerprint.fingerprintId = fingerprintIdFromHash(fingerprint.fullHash);
		return fingerprint;
	}

	/**
	 * fullHash, fingerprintId and writtenAt are excluded. Changing a label or the field order
	 * changes every hash, and then stored fingerprints no longer match.
	 */
	public String computeHash() {
		StringBuilder body = new StringBuilder();
		body.append("sourceMode=").append(sourceMode).append('\n');
		body.append("sourceName=").append(sourceName).append('\n');
		body.append("sourceVersion=").append(sourceVersion).append('\n');
		body.append("minecraftVersion=").append(minecraftVersion).append('\n');
		body.append("loaderType=").append(loaderType).append('\n');
		body.append("loaderVersion=").append(loaderVersion).append('\n');
		body.append("sourceFingerprint=").append(sourceFingerprint).append('\n');
		body.append("destructiveActionSummary=").append(destructiveActionSummary).append('\n');
		body.append("unmanagedModsPendingRemovalHash=").append(unmanagedModsPendingRemovalHash).append('\n');
		body.append("overridePathsHash=").append(overridePathsHash).append('\n');
		body.append("filesToInstallHash=").append(filesToInstallHash).append('\n');
		body.append("filesToRemoveHash=").append(filesToRemoveHash).append('\n');
		body.append("serverFilesTouched=").append(serverFilesTouched).append('\n');
		body.append("selfUpdateTouched=").append(selfUpdateTouched).append('\n');
		return Hashes.sha256Text(body.toString());
	}

	/**
	 * The hash is trimmed, lower-cased and cut to 12 characters: " A1B2C3D4E5F6A7B8" becomes
	 * "a1b2c3d4e5f6". A null or blank hash gives "".
	 */
	public static String fingerprintIdFromHash(String fullHash) {
		if (fullHash == null || fullHash.isBlank()) {
			return "";
		}
		String normalized = fullHash.trim().toLowerCase(Locale.ROOT);
		return normalized.length() <= 12 ? normalized : normalized.substring(0, 12);
	}

	public boolean matches(FailedUpdateFingerprint other) {
		if (other == null) {
			return false;
		}
		// Stored hashes are used only when both are non-blank. Otherwise both sides are recomputed
		// from their current fields.
		if (fullHash != null && !fullHash.isBlank() && other.fullHash != null && !other.fullHash.isBlank()) {
			return fullHash.equalsIgnoreCase(other.fullHash);
		}
		return computeHash().equalsIgnoreCase(other.computeHash());
	}

	/**
	 * Unmanaged removals take precedence over removeFiles. Example: sourceMode "MRPACK-exact" with
	 * 3 live removals gives "mrpack-exact-removeUnmanaged:3". A plan with only two removeFiles
	 * gives "remove-files:2".
	 */
	private static String destructiveSummary(StagedPlan plan, List<String> liveRemovals) {
		if (plan.removeUnmanagedMods && !liveRemovals.isEmpty()) {
			String mode = nullToEmpty(plan.sourceMode).toLowerCase(Locale.ROOT);
			if (mode.contains("mrpack")) {
				return "mrpack-exact-removeUnmanaged:" + liveRemovals.size();
			}
			return "removeUnmanaged:" + liveRemovals.size();
		}
		if (plan.removeFiles != null && !plan.removeFiles.isEmpty()) {
			return "remove-files:" + plan.removeFiles.size();
		}
		return "non-destructive";
	}

	private static boolean touchesServerFiles(StagedPlan plan) {
		if (plan.files == null) {
			return false;
		}
		for (StagedPlan.FileEntry entry : plan.files) {
			if (entry == null || entry.path == null) {
				continue;
			}
			String path = entry.path.replace('\\', '/');
			// Backslashes are normalized first, so "libraries\\x.jar" also counts as touching
			// server files.
			if (path.equals("server.jar") || path.startsWith("libraries/") || path.contains("fabric-server")) {
				return true;
			}
		}
		return false;
	}

	private static boolean touchesSelfUpdate(StagedPlan plan) {
		if (plan.files == null) {
			return false;
		}
		for (StagedPlan.FileEntry entry : plan.files) {
			if (entry == null || entry.path == null) {
				continue;
			}
			// Only the file name is tested, so the self jar is detected in any folder.
			String name = Path.of(entry.path).getFileName().toString();
			if (MsuConstants.isSelfJarName(name)) {
				return true;
			}
		}
		return false;
	}

	private static String planFilesHash(StagedPlan plan) {
		if (plan.files == null || plan.files.isEmpty()) {
			return "";
		}
		// Entries are sorted, so the order of plan.files does not affect the hash. The entry
		// mods\\a.jar with sha1 "x" contributes "mods/a.jar:x".
		List<String> parts = plan.files.stream()
			.filter(entry -> entry != null && entry.path != null && !entry.path.isBlank())
			.map(entry -> entry.path.replace('\\', '/') + ":" + nullToEmpty(entry.sha1))
			.sorted()
			.collect(Collectors.toList());
		return Hashes.sha256Text(String.join("|", parts));
	}

	/**
	 * Duplicates are kept, so a path that appears both in removeFiles and in the live removals is
	 * hashed twice.
	 */
	private static String hashCombinedRemovals(StagedPlan plan, List<String> liveRemovals) {
		List<String> combined = new ArrayList<>();
		if (plan.removeFiles != null) {
			combined.addAll(plan.removeFiles);
		}
		combined.addAll(liveRemovals);
		return hashList(combined);
	}

	/**
	 * Blank values are dropped and slashes normalized before sorting. A null or empty list returns
	 * "" instead of a hash.
	 */
	private static String hashList(List<String> values) {
		if (values == null || values.isEmpty()) {
			return "";
		}
		List<String> sorted = new ArrayList<>();
		for (String value : values) {
			if (value != null && !value.isBlank()) {
				sorted.add(value.replace('\\', '/'));
			}
		}
		Collections.sort(sorted);
		return Hashes.sha256Text(String.join("|", sorted));
	}

	/**
	 * The value is also trimmed, so " 1.20 " and "1.20" fingerprint alike.
	 */
	private static String nullToEmpty(String value) {
		return value == null ? "" : value.trim();
	}
}
