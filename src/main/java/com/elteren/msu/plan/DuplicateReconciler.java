/*
 * Moves duplicate mod jars, as listed by an installed-mods inspection, into a timestamped backup
 * folder under the staged-plan root. This happens only when advanced.duplicateModPolicy is
 * "reconcile", compared without case. reconcile does the moves and counts the outcomes.
 * reconcileAndRefreshManagedList re-evaluates readiness only when something was moved.
 * reconcileAtWrapperStartup loads config, evaluates the managed list and reconciles before launch,
 * turning any failure into a console warning.
 */
package com.elteren.msu.plan;

import com.elteren.msu.InstalledModsSource;
import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.ConfigLoadResult;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.SourcePaths;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.target.server.MinecraftVersionResolver;
import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Moves duplicate mod jars into a backup folder when {@code advanced.duplicateModPolicy=reconcile}.
 */
public final class DuplicateReconciler {
	private DuplicateReconciler() {
	}

	/**
	 * removed counts moved jars, skippedLocked counts failed moves, and ambiguous is passed
	 * through from the inspection. Only removed drives changed().
	 */
	public record ReconcileResult(int removed, int skippedLocked, int ambiguous) {
		public static ReconcileResult none() {
			return new ReconcileResult(0, 0, 0);
		}

		public boolean changed() {
			return removed > 0;
		}
	}

	public static boolean shouldReconcile(MsuRuntimeConfig config) {
		return config != null && "reconcile".equalsIgnoreCase(config.advanced.duplicateModPolicy);
	}

	public static ReconcileResult reconcile(Path serverDir,
											MsuRuntimeConfig config,
											InstalledModsSource.Inspection inspection,
											InstalledModsSource.Reporter reporter) throws IOException {
		if (!shouldReconcile(config) || inspection == null) {
			return ReconcileResult.none();
		}
		// The list is copied so that iterating it does not depend on the inspection's own list.
		List<String> removals = new ArrayList<>(inspection.duplicateJarRemovals);
		if (removals.isEmpty()) {
			return ReconcileResult.none();
		}
		// There is one folder per run, named with pattern yyyyMMdd-HHmmss in local time. Two runs
		// within the same second share a folder.
		Path backupRoot = StagedPlan.root(serverDir).resolve("backups").resolve("duplicates-" + stamp());
		Files.createDirectories(backupRoot);
		int removed = 0;
		int skipped = 0;
		for (String relative : removals) {
			Path target = PathsUtil.safeResolve(serverDir, relative);
			// Paths that are already gone are skipped and counted in neither total.
			if (Files.notExists(target)) {
				continue;
			}
			try {
				// The relative layout is kept under the backup root: mods/x.jar goes to
				// backupRoot/mods/x.jar.
				Path backup = PathsUtil.safeResolve(backupRoot, relative);
				Files.createDirectories(backup.getParent());
				PathsUtil.moveFileReplacingAtomically(target, backup);
				removed++;
				String message = "Removed duplicate mod jar: " + target.getFileName();
				if (reporter != null) {
					reporter.info(message);
				} else {
					MsuLog.consoleInfo(message);
				}
			} catch (IOException exception) {
				// A failed move is counted and reported, and the loop goes on with the remaining
				// jars. Failures also go to reporter.info when a reporter is given.
				skipped++;
				String message = "Could not remove duplicate jar (file may be locked): "
					+ target.getFileName() + " — " + exception.getMessage();
				if (reporter != null) {
					reporter.info(message);
				} else {
					MsuLog.consoleWarn(message);
				}
			}
		}
		// Ambiguous duplicates are only reported here; none of them are moved.
		return new ReconcileResult(removed, skipped, inspection.ambiguousDuplicateCount);
	}

	/**
	 * Reconciles duplicate jars and re-evaluates the managed list when files were removed.
	 */
	public static ManagedModReadiness.Readiness reconcileAndRefreshManagedList(Path serverDir,
																				MsuRuntimeConfig config,
																				Path listDir,
																				String targetMinecraftVersion,
																				ManagedModReadiness.Readiness readiness,
																				InstalledModsSource.Reporter reporter) throws IOException {
		// readiness must be non-null, because its inspection is read directly.
		ReconcileResult result = reconcile(serverDir, config, readiness.inspection(), reporter);
		if (!result.changed()) {
			return readiness;
		}
		return ManagedModReadiness.evaluateManagedList(serverDir, config, listDir, targetMinecraftVersion);
	}

	/**
	 * Startup boot path: reconcile duplicates for mods-folder sources before the server launches.
	 */
	public static void reconcileAtWrapperStartup(Path serverDir) {
		// Every exception is caught, so a reconcile problem never stops server startup.
		try {
			ConfigLoadResult loaded = ConfigFile.load(serverDir);
			MsuRuntimeConfig config = loaded.config();
			if (!shouldReconcile(config) || !isModListOrFolderSource(config)) {
				return;
			}
			// resolveReferenceDir returns null for "mod-list", so only "mods-folder" sources get
			// past this check.
			Path listDir = resolveReferenceDir(serverDir, config);
			if (listDir == null || Files.notExists(listDir)) {
				return;
			}
			String minecraftVersion = MinecraftVersionResolver.resolveForWrapper(serverDir);
			ManagedModReadiness.Readiness readiness = ManagedModReadiness.evaluateManagedList(
				serverDir, config, listDir, minecraftVersion);
			ReconcileResult result = reconcile(serverDir, config, readiness.inspection(), null);
			if (result.removed() > 0) {
				MsuLog.consoleInfo("Reconciled " + result.removed() + " duplicate mod jar(s) before server start.");
			}
			if (result.skippedLocked() > 0) {
				MsuLog.consoleWarn(result.skippedLocked() + " duplicate jar(s) could not be removed (stop the server to reconcile).");
			}
		} catch (Exception exception) {
			MsuLog.consoleWarn("Duplicate mod reconcile skipped: " + exception.getMessage());
		}
	}

	private static boolean isModListOrFolderSource(MsuRuntimeConfig config) {
		// The source type is trimmed and lower-cased, so " Mods-Folder " matches.
		String type = config.mods.sourceType == null ? "" : config.mods.sourceType.trim().toLowerCase(Locale.ROOT);
		return "mod-list".equals(type) || "mods-folder".equals(type);
	}

	private static Path resolveReferenceDir(Path serverDir, MsuRuntimeConfig config) {
		String type = config.mods.sourceType == null ? "" : config.mods.sourceType.trim().toLowerCase(Locale.ROOT);
		if ("mod-list".equals(type)) {
			return null;
		}
		if ("mods-folder".equals(type)) {
			return SourcePaths.resolveModsFolder(serverDir, config.mods);
		}
		return null;
	}

	private static String stamp() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
	}
}
