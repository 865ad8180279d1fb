/*
 * Applies a staged update plan to a server directory. It first runs a chain of checks against the
 * plan, the config, the live files and the running updater jar. It then moves or copies each
 * replaced or removed file into a new backup directory, copies staged files into place, and
 * collects rollback records. A journal written before, during and after these steps drives
 * recovery: if an earlier run stopped in the "files-applied" or "metadata-finalization-failed"
 * phase, the next call finishes the metadata instead of applying again. If a file step fails, the
 * recorded operations are undone in reverse order. Once metadata is written, the staging state is
 * deleted and, for server plans, server-file metadata is recorded.
 */
package com.elteren.msu.plan;

import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.output.ApplyPlanReporter;
import com.elteren.msu.plan.StagedPlan.FileEntry;
import com.elteren.msu.target.server.MinecraftVersionResolver;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;
import com.elteren.msu.util.StateFingerprints;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

public final class PlanApplier {
    /**
     * Static-only holder; it is never instantiated.
     */
    private PlanApplier() {
    }

    /**
     * Signals a plan that could not be read or failed a check. It extends IOException, so callers
     * that catch IOException also catch it, and the type tells it apart from a plain I/O failure.
     */
    public static final class InvalidStagedPlanException extends IOException {
        public InvalidStagedPlanException(String message) {
            super(message);
        }

        public InvalidStagedPlanException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Passes no protected jar, so each running-jar check treats every target as unprotected.
     */
    public static boolean applyIfPresent(Path serverDir) throws IOException {
        return applyIfPresent(serverDir, null);
    }

    /**
     * Returns false only when there is neither a resumable journal nor a staged plan, and in that
     * case nothing is changed. Returns true after a full apply or a completed metadata recovery.
     * Any other outcome is an exception.
     */
    public static boolean applyIfPresent(Path serverDir, Path protectedRunningJar) throws IOException {
        UpdateMetadata.ApplyJournal existingJournal = UpdateMetadata.readApplyJournal(serverDir);
        // The recovery check must come before the plan check. In these phases the live files
        // already hold the new versions, so running the file steps again would back up the updated
        // files as if they were the originals.
        if (isMetadataFinalizationFailure(existingJournal)) {
            return resumeMetadataFinalization(serverDir, existingJournal);
        }

        if (!StagedPlan.exists(serverDir)) {
            return false;
        }

        StagedPlan plan;
        try {
            plan = StagedPlan.read(serverDir);
        } catch (IOException e) {
            // Read failures are rethrown as the typed exception so callers can treat a corrupt
            // plan like any other invalid plan.
            throw new InvalidStagedPlanException("Could not read staged plan: " + e.getMessage(), e);
        }
        // A plan whose entries name a staged path cannot be applied once the staged-files
        // directory is gone, whatever the plan says.
        if (requiresStagedFiles(plan) && !StagedPlan.hasActiveStagedFiles(serverDir)) {
            throw new InvalidStagedPlanException("Staged plan requires staged files, but staged-files is missing.");
        }
        // All of these checks run before the config load, the backup directory and the first
        // journal write. A failure here leaves the live files and metadata untouched.
        validateMinecraftVersion(plan);
        validateServerUpgradeIncludesMsu(serverDir, plan);
        validateProtectedTargets(serverDir, plan, protectedRunningJar);
        validatePlanContext(serverDir, plan);
        validatePlanFiles(serverDir, plan);
        validateLiveFiles(serverDir, plan);
        validateLiveModsFingerprint(serverDir, plan);

        MsuRuntimeConfig runtime;
        try {
            runtime = ConfigFile.load(serverDir).config();
        } catch (Exception e) {
            throw new InvalidStagedPlanException("Could not load config for apply: " + e.getMessage(), e);
        }
        // The last gate before the first change to disk, fed with the config just loaded.
        DestructiveRemovalGuard.requireApplyAllowed(serverDir, plan, runtime);

        String stamp = stamp();
        // The directory name comes from the local time to the second, with a "-001"-style suffix
        // when that name is already taken, so two applies in the same second still get separate
        // backups.
        Path backupRoot = createUniqueBackupRoot(serverDir, stamp);
        // Server-state metadata is copied into the backup before any server file changes, so it
        // can be restored together with the replaced files.
        if (containsServerStateEntry(plan)) {
            UpdateMetadata.backupAppliedServerFilesMetadata(serverDir, backupRoot);
        }
        Set<Path> plannedMods = new HashSet<>();
        // rollbackFiles is persisted in the journal and rollback metadata. applied only drives the
        // in-process undo in the catch block below.
        List<UpdateMetadata.RollbackFile> rollbackFiles = new ArrayList<>();
        List<AppliedOperation> applied = new ArrayList<>();
        ApplyPlanReporter report = new ApplyPlanReporter(serverDir);
        List<String> removedPaths = new ArrayList<>();

        report.header(plan);

        // The final directory name, including any numeric or temp-directory suffix, becomes the id
        // shared by the journal, boot verification and the report.
        String backupId = backupRoot.getFileName().toString();
        try {
            // The "started" journal is written before the first live mutation. If it cannot be
            // written, nothing has been moved yet and the apply stops there.
            writeApplyJournal(serverDir, plan, backupId, "started");
        } catch (IOException e) {
            throw new IOException("Could not write apply journal before mutating live files: " + e.getMessage(), e);
        }

        try {
            // removeFiles may be null. keepFiles and files are iterated below without a null
            // check, so they must be non-null.
            if (plan.removeFiles != null) {
                for (String relative : plan.removeFiles) {
                    Path target = PathsUtil.safeResolve(serverDir, relative);
                    // Targets that are already absent get no backup and no rollback record.
                    if (Files.notExists(target)) {
                        continue;
                    }

                    // The hash is taken before the move and stored on the record, so later tools
                    // can see what was live before the apply.
                    String preApplySha1 = Hashes.sha1Fresh(target);
                    // The backup mirrors the relative path under the backup root, for example
                    // "config/a.toml" is moved to backupRoot/config/a.toml.
                    Path backup = PathsUtil.safeResolve(backupRoot, relative);
                    Files.createDirectories(backup.getParent());
                    // The running updater jar is copied rather than moved, so it stays in place
                    // while the process still uses it. Its actual removal is reported as deferred
                    // until the wrapper relaunches.
                    boolean protectedJar = isProtectedRunningJar(target, protectedRunningJar);
                    if (protectedJar) {
                        PathsUtil.copyFileReplacingAtomically(target, backup, serverDir);
                    } else {
                        PathsUtil.moveFileReplacingAtomically(target, backup, serverDir);
                    }
                    UpdateMetadata.RollbackFile rollback = UpdateMetadata.rollbackFile("remove", relative,
                            backupRelative(backupRoot, relative), "", "", "");
                    rollback.preApplySha1 = preApplySha1;
                    rollbackFiles.add(rollback);
                    // The protected jar is left out of the undo list because it was never moved. A
                    // rollback therefore neither moves the backup copy over it nor deletes it.
                    if (!protectedJar) {
                        applied.add(new AppliedOperation(target, backup, true));
                    }
                    removedPaths.add(protectedJar ? relative + " (deferred until wrapper re-launch)" : relative);
                }
            }

            for (String keepFile : plan.keepFiles) {
                plannedMods.add(PathsUtil.safeResolve(serverDir, keepFile)
                        .toAbsolutePath().normalize());
            }

            // Each entry moves any existing target into the backup, records an undo step, and only
            // then copies the staged file over it. If the copy fails, the step is already listed,
            // so the rollback restores or deletes the target.
            for (FileEntry entry : plan.files) {
                Path target = PathsUtil.safeResolve(serverDir, entry.path);
                Path staged = PathsUtil.safeResolve(StagedPlan.stagedFiles(serverDir), entry.stagedPath);
                // This check runs inside the try block, so a hit here rolls back removals already
                // done in this loop.
                if (isProtectedRunningJar(target, protectedRunningJar)) {
                    throw new InvalidStagedPlanException("Self-update cannot replace the currently running updater jar in-place: "
                            + entry.path + ". Publish the update with a new filename or run the wrapper from outside mods/.");
                }
                // An empty or missing modsDir falls back to "mods". Backslashes in the entry path
                // are turned into slashes before the prefix test, so "mods\\a.jar" counts as
                // inside "mods/".
                String normalizedModsDir = PathsUtil.safeRelative(plan.modsDir, "mods");
                if (entry.path.replace('\\', '/').startsWith(normalizedModsDir + "/") && isJarName(entry.path)) {
                    plannedMods.add(target.toAbsolutePath().normalize());
                }
                // The hash is empty for a target that does not exist yet, matching the empty
                // backup path on the install record below.
                String preApplySha1 = Files.exists(target) ? Hashes.sha1Fresh(target) : "";
                if (Files.exists(target)) {
                    Path backup = PathsUtil.safeResolve(backupRoot, entry.path);
                    Files.createDirectories(backup.getParent());
                    // hadPrevious is true here, so an undo moves this backup back over the target.
                    PathsUtil.moveFileReplacingAtomically(target, backup, serverDir);
                    UpdateMetadata.RollbackFile rollback = UpdateMetadata.rollbackFile("install", entry.path,
                            backupRelative(backupRoot, entry.path), entry.stagedPath, entry.sha1, entry.sha512);
                    rollback.preApplySha1 = preApplySha1;
                    rollbackFiles.add(rollback);
                    applied.add(new AppliedOperation(target, backup, true));
                } else {
                    // A new file has no backup path. hadPrevious is false, so an undo simply
                    // deletes the installed target.
                    rollbackFiles.add(UpdateMetadata.rollbackFile("install", entry.path,
                            "", entry.stagedPath, entry.sha1, entry.sha512));
                    applied.add(new AppliedOperation(target, null, false));
                }
                Files.createDirectories(target.getParent());
                // The staged file is copied, not moved, so the staged tree stays whole until
                // cleanup at the very end. The metadata-failure path relies on this to keep the
                // staged files.
                PathsUtil.copyFileReplacingAtomically(staged, target, serverDir);
            }

            // Unmanaged mods are removed last and join the same undo list, so a failure in that
            // step also restores every earlier change.
            if (plan.removeUnmanagedMods) {
                removeUnmanagedMods(serverDir, backupRoot, plan, rollbackFiles, removedPaths, applied);
            }
        } catch (IOException e) {
            // Only IOException is handled here. When the undo fully succeeds, the original
            // exception is rethrown unchanged, keeping its type. Otherwise the message is extended
            // and the journal is left in the "apply-rollback-failed" phase.
            boolean rolledBack = rollbackApplied(serverDir, plan, backupId, applied);
            if (rolledBack) {
                throw e;
            }
            throw new IOException(e.getMessage() + " (partial apply rollback failed; see apply journal)", e);
        }

        try {
            // From this point the live files are new. The "files-applied" phase with its rollback
            // records lets the next call resume metadata writing instead of reapplying.
            writeApplyJournal(serverDir, plan, backupId, "files-applied", backupRoot, rollbackFiles);
        } catch (IOException e) {
            throw new IOException("Staged update files were applied, but MSU could not write the repair journal. "
                    + "Server start is blocked to preserve rollback safety: " + e.getMessage(), e);
        }

        report.removed(removedPaths);
        report.updated(plan);

        try {
            // Rollback metadata, boot verification and source augmentation are written before the
            // journal is marked "metadata-finalized". A crash in between therefore leaves the
            // resumable phase in place.
            UpdateMetadata.writeRollbackMetadata(serverDir, plan, backupRoot, rollbackFiles);
            UpdateMetadata.writePendingBootVerification(serverDir, backupId,
                    plan.sourceName, plan.sourceVersion);

            UpdateMetadata.writePendingSourceAugmentation(serverDir, plan);

            writeApplyJournal(serverDir, plan, backupId, backupRoot, rollbackFiles);

            try {
                // Pruning happens after this apply's records are written. A pruning failure only
                // logs a warning and does not block the server.
                UpdateMetadata.pruneRestorableBackups(serverDir, runtime.advanced.maxRollbackBackups);
            } catch (Exception pruneException) {
                MsuLog.consoleWarn("Backup pruning failed: " + pruneException.getMessage());
            }
        } catch (IOException e) {
            report.warning("Rollback metadata failed after files were applied. Staged files and repair journal are retained: " + e.getMessage());
            try {
                // This phase makes the next applyIfPresent call take the resume path. If even this
                // write fails, the journal error is attached as a suppressed exception to the
                // original cause.
                writeApplyJournal(serverDir, plan, backupId, "metadata-finalization-failed", backupRoot, rollbackFiles);
            } catch (IOException journalException) {
                e.addSuppressed(journalException);
            }
            throw new IOException("Staged update files were applied, but metadata finalization failed. "
                    + "Server start is blocked to preserve rollback safety. Restart the wrapper after fixing filesystem permissions/state; "
                    + "MSU will resume metadata finalization from the repair journal. Cause: " + e.getMessage(), e);
        }

        // Cleanup has to wait until metadata is final, because resuming needs the staged plan and
        // refuses to run without it.
        cleanupAppliedStagingState(serverDir, report);

        report.footer(backupId, backupRoot);

        // Errors here are logged inside the method and never fail an apply that has already
        // succeeded.
        writeAppliedServerFilesIfServerPlan(serverDir, plan);

        UpdateMetadata.clearInstallBlockedBeforeApply(serverDir);
        return true;
    }

    private static UpdateMetadata.ApplyJournal writeApplyJournal(Path serverDir, StagedPlan plan, String backupId) throws IOException {
        return writeApplyJournal(serverDir, plan, backupId, "metadata-finalized", null, List.of());
    }

    /**
     * Writes a phase marker with no backup root and an empty file list. Used for "started" and
     * "apply-rollback-failed".
     */
    private static UpdateMetadata.ApplyJournal writeApplyJournal(Path serverDir, StagedPlan plan, String backupId, String phase) throws IOException {
        return writeApplyJournal(serverDir, plan, backupId, phase, null, List.of());
    }

    /**
     * Marks the apply as finished, keeping the backup root and the rollback records.
     */
    private static UpdateMetadata.ApplyJournal writeApplyJournal(Path serverDir,
                                                                 StagedPlan plan,
                                                                 String backupId,
                                                                 Path backupRoot,
                                                                 List<UpdateMetadata.RollbackFile> rollbackFiles) throws IOException {
        return writeApplyJournal(serverDir, plan, backupId, "metadata-finalized", backupRoot, rollbackFiles);
    }

    private static UpdateMetadata.ApplyJournal writeApplyJournal(Path serverDir,
                                                                 StagedPlan plan,
                                                                 String backupId,
                                                                 String phase,
                                                                 Path backupRoot,
                                                                 List<UpdateMetadata.RollbackFile> rollbackFiles) throws IOException {
        // Each journal write gets a new apply id from nextApplyId, so successive phase writes of
        // one apply do not share an id.
        String applyId = UpdateMetadata.nextApplyId();
        UpdateMetadata.ApplyJournal journal = new UpdateMetadata.ApplyJournal();
        journal.writtenAt = Instant.now().toString();
        journal.applyId = applyId;
        journal.backupId = backupId;
        // A backup root inside the server directory is stored as a relative path with forward
        // slashes, for example /srv/s/x/backups/b with server directory /srv/s becomes
        // "x/backups/b".
        journal.backupRoot = backupRoot == null ? "" : relativeToServer(serverDir, backupRoot);
        journal.sourceName = plan.sourceName == null ? "" : plan.sourceName;
        journal.sourceVersion = plan.sourceVersion == null ? "" : plan.sourceVersion;
        journal.modsDir = plan.modsDir == null ? "" : plan.modsDir;
        journal.phase = phase;
        // The list is copied, so later additions to the caller's list do not change the journal
        // object that is returned.
        journal.files = rollbackFiles == null ? new ArrayList<>() : new ArrayList<>(rollbackFiles);
        UpdateMetadata.writeApplyJournal(serverDir, journal);
        return journal;
    }

    /**
     * Both phases mean live files were already replaced and only the metadata steps are left to
     * finish.
     */
    private static boolean isMetadataFinalizationFailure(UpdateMetadata.ApplyJournal journal) {
        return journal != null && ("metadata-finalization-failed".equals(journal.phase)
                || "files-applied".equals(journal.phase));
    }

    /**
     * Replays the metadata half of an apply from the journal. It first requires a backup id, the
     * staged plan and the backup directory, then checks that disk still matches the plan. It
     * writes in the same order as the normal path, so a second interruption stays resumable.
     */
    private static boolean resumeMetadataFinalization(Path serverDir, UpdateMetadata.ApplyJournal journal) throws IOException {
        if (journal.backupId == null || journal.backupId.isBlank()) {
            throw new IOException("Cannot repair staged apply metadata because the repair journal has no backup id.");
        }
        if (!StagedPlan.exists(serverDir)) {
            throw new IOException("Cannot repair staged apply metadata because the staged plan is missing. "
                    + "Restore it from backup or restore files manually before starting the server.");
        }

        StagedPlan plan = StagedPlan.read(serverDir);
        Path backupRoot = journalBackupRoot(serverDir, journal);
        if (!Files.isDirectory(backupRoot)) {
            throw new IOException("Cannot repair staged apply metadata because backup directory is missing: " + backupRoot);
        }

        // A journal without records yields an empty list, which skips the backup-file checks.
        List<UpdateMetadata.RollbackFile> rollbackFiles = journal.files == null ? List.of() : new ArrayList<>(journal.files);
        // This check makes sure the new files are still those the plan installed and that every
        // recorded backup still exists, before metadata marks them as restorable.
        validatePostApplyState(serverDir, plan, backupRoot, rollbackFiles);

        UpdateMetadata.writeRollbackMetadata(serverDir, plan, backupRoot, rollbackFiles);
        UpdateMetadata.writePendingBootVerification(serverDir, journal.backupId,
                plan.sourceName, plan.sourceVersion);
        UpdateMetadata.writePendingSourceAugmentation(serverDir, plan);
        writeApplyJournal(serverDir, plan, journal.backupId, backupRoot, rollbackFiles);

        try {
            // The config is loaded here only for the pruning limit, so a config error only skips
            // pruning.
            MsuRuntimeConfig runtime = ConfigFile.load(serverDir).config();
            UpdateMetadata.pruneRestorableBackups(serverDir, runtime.advanced.maxRollbackBackups);
        } catch (Exception pruneException) {
            MsuLog.consoleWarn("Backup pruning failed during metadata repair: " + pruneException.getMessage());
        }

        cleanupAppliedStagingState(serverDir);
        writeAppliedServerFilesIfServerPlan(serverDir, plan);
        MsuLog.consoleInfo("Recovered staged apply metadata for backup " + journal.backupId + ".");
        return true;
    }

    /**
     * Uses the stored relative root when present. Older journals without it fall back to the
     * default backups location named by the backup id.
     */
    private static Path journalBackupRoot(Path serverDir, UpdateMetadata.ApplyJournal journal) throws IOException {
        if (journal.backupRoot != null && !journal.backupRoot.isBlank()) {
            return PathsUtil.safeResolve(serverDir, journal.backupRoot);
        }
        return PathsUtil.safeResolve(serverDir, ".minecraft-server-updater/backups/" + journal.backupId);
    }

    private static void validatePostApplyState(Path serverDir,
                                               StagedPlan plan,
                                               Path backupRoot,
                                               List<UpdateMetadata.RollbackFile> rollbackFiles) throws IOException {
        // Each planned target must exist, and must match its SHA512 and SHA1 wherever those are
        // set. A user edit after the apply makes recovery refuse to go on.
        for (FileEntry entry : plan.files) {
            Path target = PathsUtil.safeResolve(serverDir, entry.path);
            if (Files.notExists(target)) {
                throw new IOException("Cannot repair metadata because applied target is missing: " + entry.path);
            }
            if (entry.sha512 != null && !entry.sha512.isBlank()
                    && !Hashes.sha512Fresh(target).equalsIgnoreCase(entry.sha512)) {
                throw new IOException("Cannot repair metadata because applied target SHA512 changed: " + entry.path);
            }
            if (entry.sha1 != null && !entry.sha1.isBlank()
                    && !Hashes.sha1Fresh(target).equalsIgnoreCase(entry.sha1)) {
                throw new IOException("Cannot repair metadata because applied target SHA1 changed: " + entry.path);
            }
        }
        for (UpdateMetadata.RollbackFile file : rollbackFiles) {
            // Records with no backup path belong to newly installed files and have nothing to
            // check.
            if (file == null || file.backupPath == null || file.backupPath.isBlank()) {
                continue;
            }
            Path backup = PathsUtil.safeResolve(backupRoot, file.backupPath);
            if (Files.notExists(backup)) {
                throw new IOException("Cannot repair metadata because rollback backup file is missing: " + file.backupPath);
            }
        }
    }

    /**
     * Paths outside the server directory are returned as absolute paths rather than with "../"
     * segments.
     */
    private static String relativeToServer(Path serverDir, Path target) {
        Path root = serverDir.toAbsolutePath().normalize();
        Path normalized = target.toAbsolutePath().normalize();
        if (normalized.startsWith(root)) {
            return root.relativize(normalized).toString().replace('\\', '/');
        }
        return normalized.toString();
    }

    /**
     * A null path on either side means the target is not protected. The paths are compared after
     * making them absolute and normalized, so "mods/../mods/x.jar" equals "mods/x.jar".
     */
    private static boolean isProtectedRunningJar(Path target, Path protectedRunningJar) {
        if (target == null || protectedRunningJar == null) {
            return false;
        }
        return target.toAbsolutePath().normalize().equals(protectedRunningJar.toAbsolutePath().normalize());
    }

    /**
     * hadPrevious decides the undo: restore the backup over the target, or delete the target.
     */
    private record AppliedOperation(Path target, Path backup, boolean hadPrevious) {
    }

    /**
     * Operations are undone from last to first. For example, a file removed and then installed at
     * the same path gets the new copy deleted first and the original moved back after, whereas
     * forward order would delete the restored original.
     */
    private static boolean rollbackApplied(Path serverDir, StagedPlan plan, String backupId, List<AppliedOperation> applied) {
        boolean allOk = true;
        for (int index = applied.size() - 1; index >= 0; index--) {
            AppliedOperation operation = applied.get(index);
            try {
                // If the backup has vanished despite hadPrevious, the else branch deletes the
                // target instead.
                if (operation.hadPrevious() && operation.backup() != null && Files.exists(operation.backup())) {
                    Files.createDirectories(operation.target().getParent());
                    PathsUtil.moveFileReplacingAtomically(operation.backup(), operation.target(), serverDir);
                } else if (Files.exists(operation.target())) {
                    Files.delete(operation.target());
                }
            } catch (IOException e) {
                allOk = false;
                MsuLog.consoleWarn("Could not roll back " + operation.target() + ": " + e.getMessage());
            }
        }
        try {
            if (allOk) {
                // A clean undo returns the files to their pre-apply state, so the journal is
                // cleared. Otherwise it records "apply-rollback-failed", which the resume check
                // does not pick up.
                UpdateMetadata.clearApplyJournal(serverDir);
            } else {
                writeApplyJournal(serverDir, plan, backupId, "apply-rollback-failed");
            }
        } catch (IOException e) {
            allOk = false;
            MsuLog.consoleWarn("Could not update apply journal after rollback: " + e.getMessage());
        }
        return allOk;
    }

    /**
     * Variant for callers without a reporter, so warnings only reach the console.
     */
    static void cleanupAppliedStagingState(Path serverDir) {
        cleanupAppliedStagingState(serverDir, null);
    }

    /**
     * The plan marker is deleted before the staged tree. Each failure is only a warning, because
     * the apply itself has already succeeded.
     */
    private static void cleanupAppliedStagingState(Path serverDir, ApplyPlanReporter report) {
        try {
            Files.deleteIfExists(StagedPlan.planPath(serverDir));
        } catch (IOException e) {
            postApplyCleanupWarning(report, "Could not remove staged plan marker after apply: " + e.getMessage());
        }
        cleanupStagedFiles(serverDir, report);
    }

    private static void cleanupStagedFiles(Path serverDir, ApplyPlanReporter report) {
        Path stagedRoot = StagedPlan.stagedFiles(serverDir);
        if (!Files.exists(stagedRoot)) {
            return;
        }
        try {
            PathsUtil.deleteTree(stagedRoot);
        } catch (IOException e) {
            postApplyCleanupWarning(report, "Could not remove staged files directory: " + e.getMessage());
        }
    }

    /**
     * Always logs, and adds the message to the report only when one is given.
     */
    private static void postApplyCleanupWarning(ApplyPlanReporter report, String message) {
        MsuLog.consoleWarn(message);
        if (report != null) {
            report.warning(message);
        }
    }

    /**
     * True as soon as any entry has a non-blank staged path. A null plan or entry list needs
     * nothing staged.
     */
    private static boolean requiresStagedFiles(StagedPlan plan) {
        if (plan == null || plan.files == null) {
            return false;
        }
        for (FileEntry entry : plan.files) {
            if (entry != null && entry.stagedPath != null && !entry.stagedPath.isBlank()) {
                return true;
            }
        }
        return false;
    }

    private static void discardStalePlanWithoutStagedFiles(Path serverDir) {
        String message = "Discarding stale staged plan because staged files are missing. Stage the update again.";
        try {
            Files.deleteIfExists(StagedPlan.planPath(serverDir));
            MsuLog.consoleWarn(message);
        } catch (IOException e) {
            MsuLog.consoleWarn(message + " Could not remove stale staged plan marker: " + e.getMessage());
        }
    }

    /**
     * Runs before any mutation, skipping entries without a path, so a plan that would overwrite
     * the running jar fails with nothing changed.
     */
    private static void validateProtectedTargets(Path serverDir, StagedPlan plan, Path protectedRunningJar) throws IOException {
        if (protectedRunningJar == null || plan == null || plan.files == null) {
            return;
        }
        for (FileEntry entry : plan.files) {
            if (entry == null || entry.path == null || entry.path.isBlank()) {
                continue;
            }
            Path target = PathsUtil.safeResolve(serverDir, entry.path);
            if (isProtectedRunningJar(target, protectedRunningJar)) {
                throw new InvalidStagedPlanException("Self-update cannot replace the currently running updater jar in-place: "
                        + entry.path + ". Publish the update with a new filename or run the wrapper from outside mods/.");
            }
        }
    }

    /**
     * A server upgrade must carry an updater entry, or the mods directory must already hold an
     * updater jar built for the target version. A plan that is not a server upgrade yields a blank
     * target and passes.
     */
    private static void validateServerUpgradeIncludesMsu(Path serverDir, StagedPlan plan) throws IOException {
        String targetMinecraft = serverUpgradeTargetMinecraft(plan);
        if (targetMinecraft.isBlank() || planHasSelfUpdateEntry(plan) || installedSelfJarForMinecraft(serverDir, plan, targetMinecraft)) {
            return;
        }
        throw new InvalidStagedPlanException("Staged server upgrade targets Minecraft " + targetMinecraft
                + " but does not include a target-compatible Minecraft Server Updater jar. "
                + "This legacy staged plan is unsafe to apply; stage the server upgrade again.");
    }

    /**
     * The target comes first from a root-level "server.jar" entry whose previous and new versions
     * differ, for example previous "1.20.1" and new "1.20.4" gives "1.20.4". Failing that, a
     * "server" source, or a "combined" source whose version mentions "server upgrade", with a
     * server.jar entry, yields the plan's Minecraft version. Otherwise the result is empty.
     */
    private static String serverUpgradeTargetMinecraft(StagedPlan plan) {
        if (plan == null || plan.files == null) {
            return "";
        }
        for (FileEntry entry : plan.files) {
            if (entry != null && "server.jar".equals(normalized(entry.path))) {
                String previous = nullToEmpty(entry.previousVersion).trim();
                String next = nullToEmpty(entry.newVersion).trim();
                if (!previous.isBlank() && !next.isBlank() && !previous.equals(next)) {
                    return next;
                }
            }
        }
        String source = nullToEmpty(plan.sourceName).toLowerCase(Locale.ROOT);
        String version = nullToEmpty(plan.sourceVersion).toLowerCase(Locale.ROOT);
        boolean serverUpgradeSource = source.equals("server") || (source.equals("combined") && version.contains("server upgrade"));
        if (serverUpgradeSource && !nullToEmpty(plan.minecraftVersion).isBlank()) {
            for (FileEntry entry : plan.files) {
                if (entry != null && "server.jar".equals(normalized(entry.path))) {
                    return plan.minecraftVersion.trim();
                }
            }
        }
        return "";
    }

    private static boolean planHasSelfUpdateEntry(StagedPlan plan) {
        if (plan == null || plan.files == null) {
            return false;
        }
        for (FileEntry entry : plan.files) {
            if (isSelfUpdateEntry(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An entry counts as self-update if any of three things match: its project id equals the
     * updater's project constant, its file name passes isSelfJarName, or its display name matches
     * case-insensitively.
     */
    private static boolean isSelfUpdateEntry(FileEntry entry) {
        if (entry == null) {
            return false;
        }
        if (MsuConstants.MSU_MODRINTH_PROJECT.equalsIgnoreCase(nullToEmpty(entry.projectId).trim())) {
            return true;
        }
        String path = normalized(entry.path);
        int slash = path.lastIndexOf('/');
        String filename = slash >= 0 ? path.substring(slash + 1) : path;
        if (MsuConstants.isSelfJarName(filename)) {
            return true;
        }
        return "minecraft server updater".equalsIgnoreCase(nullToEmpty(entry.displayName).trim());
    }

    /**
     * Looks only at regular files directly inside the mods directory, not in subdirectories. A
     * missing mods directory counts as no jar.
     */
    private static boolean installedSelfJarForMinecraft(Path serverDir, StagedPlan plan, String minecraftVersion) throws IOException {
        String modsDir = PathsUtil.safeRelative(plan == null ? "" : plan.modsDir, "mods");
        Path mods = PathsUtil.safeResolve(serverDir, modsDir);
        if (!Files.isDirectory(mods)) {
            return false;
        }
        try (Stream<Path> stream = Files.list(mods)) {
            Iterator<Path> iterator = stream
                    .filter(file -> Files.isRegularFile(file))
                    .iterator();
            while (iterator.hasNext()) {
                String filename = iterator.next().getFileName().toString();
                if (isSelfJarForMinecraft(filename, minecraftVersion)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The check is case-insensitive, and the version must be followed by "-". For version
     * "1.20.1", a name starting "minecraft-server-updater+fabric-1.20.1-" matches, but one with
     * "fabric-1.20.10-" does not, because the next character is "0".
     */
    public static boolean isSelfJarForMinecraft(String filename, String minecraftVersion) {
        if (!MsuConstants.isSelfJarName(filename) || minecraftVersion == null || minecraftVersion.isBlank()) {
            return false;
        }
        String lower = filename.toLowerCase(Locale.ROOT);
        String target = minecraftVersion.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("minecraft-server-updater+fabric-" + target + "-")
                || lower.startsWith("minecraft-server-updater+forge-" + target + "-");
    }

    private static String normalized(String path) {
        return path == null ? "" : path.replace('\\', '/');
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Explicit loader and installer fields win. When they are blank, values are cut from
     * sourceVersion. For example "x fabric-loader 0.15.0 fabric-installer 1.0.0" gives loader
     * "0.15.0" (it stops at the installer marker) and installer "1.0.0" (it runs to the end). Any
     * failure only logs a warning.
     */
    private static void writeAppliedServerFilesIfServerPlan(Path serverDir, StagedPlan plan) {
        if (!containsServerStateEntry(plan)) {
            return;
        }

        try {
            String loader = plan.loaderVersion == null ? "" : plan.loaderVersion.trim();
            String installer = plan.loaderInstallerVersion == null ? "" : plan.loaderInstallerVersion.trim();
            if (plan.sourceVersion != null) {
                String version = plan.sourceVersion;
                int loaderIndex = version.indexOf("fabric-loader ");
                int installerIndex = version.indexOf(" fabric-installer ");
                if (loader.isBlank() && loaderIndex >= 0) {
                    // When the installer marker is absent or comes before the loader marker, the
                    // loader value runs to the end of the string.
                    int loaderEnd = installerIndex > loaderIndex ? installerIndex : version.length();
                    loader = version.substring(loaderIndex + "fabric-loader ".length(), loaderEnd).trim();
                }
                if (installer.isBlank() && installerIndex >= 0) {
                    installer = version.substring(installerIndex + " fabric-installer ".length()).trim();
                }
            }

            String serverSha1 = "";
            for (FileEntry entry : plan.files) {
                // Matched exactly, with no slash normalization, so only a root-level "server.jar"
                // supplies the hash.
                if ("server.jar".equals(entry.path)) {
                    serverSha1 = entry.sha1 == null ? "" : entry.sha1;
                    break;
                }
            }

            String launcherSha1 = "";
            // The launcher hash is read from disk after the apply, not from the plan, and stays
            // empty when the launcher is absent.
            Path launcher = PathsUtil.safeResolve(serverDir, "fabric-server-launch.jar");
            if (Files.exists(launcher)) {
                launcherSha1 = Hashes.sha1Fresh(launcher);
            }

            UpdateMetadata.writeAppliedServerFiles(serverDir, plan.minecraftVersion, loader, installer, serverSha1, launcherSha1);
        } catch (Exception e) {
            MsuLog.consoleWarn("Could not record applied server files metadata: " + e.getMessage());
        }
    }

    /**
     * Candidates come from the same guard that approved the apply. Missing files, non-jar files
     * and the updater's own jars are skipped.
     */
    private static void removeUnmanagedMods(Path serverDir,
                                            Path backupRoot,
                                            StagedPlan plan,
                                            List<UpdateMetadata.RollbackFile> rollbackFiles,
                                            List<String> removedPaths,
                                            List<AppliedOperation> applied) throws IOException {
        List<String> targets = DestructiveRemovalGuard.listPendingRemovals(serverDir, plan);
        if (targets.isEmpty()) {
            return;
        }

        for (String relative : targets) {
            Path mod = PathsUtil.safeResolve(serverDir, relative);
            if (Files.notExists(mod)) {
                continue;
            }
            if (!isJarName(mod.getFileName().toString())) {
                continue;
            }
            if (MsuConstants.isSelfJarName(mod.getFileName().toString())) {
                continue;
            }

            String preApplySha1 = Hashes.sha1Fresh(mod);
            // Backups are stored flat under "removed-mods" by file name alone, not by the full
            // relative path, and the rollback record uses the same flat path.
            Path backup = backupRoot.resolve("removed-mods").resolve(mod.getFileName().toString());
            Files.createDirectories(backup.getParent());
            PathsUtil.moveFileReplacingAtomically(mod, backup, serverDir);
            String targetRelative = relative.replace('\\', '/');
            String backupRelative = "removed-mods/" + mod.getFileName();
            UpdateMetadata.RollbackFile rollback = UpdateMetadata.rollbackFile("remove-unmanaged", targetRelative,
                    backupRelative, "", "", "");
            rollback.preApplySha1 = preApplySha1;
            rollbackFiles.add(rollback);
            applied.add(new AppliedOperation(mod, backup, true));
            removedPaths.add(targetRelative);
        }
    }

    /**
     * Uses local time to the second, so two calls in the same second return the same string.
     */
    private static String stamp() {
        return DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
    }

    /**
     * Tries the base name, then base-001 up to base-999. createDirectory fails when the name
     * exists, so concurrent callers cannot claim the same directory. After those attempts, a temp
     * directory with a generated suffix is used. A blank base id is replaced by a fresh timestamp.
     */
    static Path createUniqueBackupRoot(Path serverDir, String baseId) throws IOException {
        Path backupsRoot = StagedPlan.root(serverDir).resolve("backups");
        Files.createDirectories(backupsRoot);
        String cleanBaseId = baseId == null || baseId.isBlank() ? stamp() : baseId.trim();
        for (int index = 0; index < 1000; index++) {
            String backupId = index == 0
                    ? cleanBaseId
                    : cleanBaseId + "-" + String.format(Locale.ROOT, "%03d", index);
            Path candidate = backupsRoot.resolve(backupId);
            try {
                return Files.createDirectory(candidate);
            } catch (FileAlreadyExistsException ignored) {
                // Keep scanning for a free backup identity.
            }
        }
        return Files.createTempDirectory(backupsRoot, cleanBaseId + "-");
    }

    /**
     * Case-insensitive, so "A.JAR" also counts.
     */
    private static boolean isJarName(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /**
     * Gives the backup location relative to the backup root, with forward slashes on every
     * platform, so records stay portable.
     */
    private static String backupRelative(Path backupRoot, String relative) throws IOException {
        return backupRoot.relativize(PathsUtil.safeResolve(backupRoot, relative)).toString().replace('\\', '/');
    }

    /**
     * Skipped when the plan names no version or the running version cannot be trusted. Otherwise
     * the trimmed plan version must equal the running version exactly.
     */
    private static void validateMinecraftVersion(StagedPlan plan) throws IOException {
        if (plan.minecraftVersion == null || plan.minecraftVersion.isBlank()) {
            return;
        }

        String running = MinecraftVersionResolver.currentMinecraftVersion();
        if (MinecraftVersionResolver.isUnreliableMinecraftVersion(running)) {
            return;
        }
        if (!plan.minecraftVersion.trim().equals(running)) {
            throw new InvalidStagedPlanException("Staged plan targets Minecraft " + plan.minecraftVersion.trim()
                    + ", but the server is running " + running + ". Cancel the plan (/msu stage cancel), "
                    + "upgrade or align the server, then check and stage again.");
        }
    }

    /**
     * Every entry must have its staged file present. SHA512 is checked before SHA1, each only when
     * set, and hashes are computed fresh each time.
     */
    private static void validatePlanFiles(Path serverDir, StagedPlan plan) throws IOException {
        for (FileEntry entry : plan.files) {
            Path staged = PathsUtil.safeResolve(StagedPlan.stagedFiles(serverDir), entry.stagedPath);
            if (Files.notExists(staged)) {
                throw new InvalidStagedPlanException("Missing staged file: " + staged);
            }
            if (entry.sha512 != null && !entry.sha512.isBlank()
                    && !Hashes.sha512Fresh(staged).equalsIgnoreCase(entry.sha512)) {
                throw new InvalidStagedPlanException("SHA512 mismatch for staged file " + staged);
            }
            if (entry.sha1 != null && !entry.sha1.isBlank()
                    && !Hashes.sha1Fresh(staged).equalsIgnoreCase(entry.sha1)) {
                throw new InvalidStagedPlanException("SHA1 mismatch for staged file " + staged);
            }
        }
    }

    /**
     * Skipped when neither fingerprint is set. The config is loaded here on its own, separate from
     * the load done for the apply.
     */
    private static void validatePlanContext(Path serverDir, StagedPlan plan) throws IOException {
        if ((plan.configFingerprint == null || plan.configFingerprint.isBlank())
                && (plan.sourceFingerprint == null || plan.sourceFingerprint.isBlank())) {
            return;
        }

        MsuRuntimeConfig current;
        try {
            current = ConfigFile.load(serverDir).config();
        } catch (Exception e) {
            throw new InvalidStagedPlanException("Could not validate staged plan against current config: " + e.getMessage(), e);
        }

        // Each fingerprint is checked only when present, so a plan carrying just one of them is
        // still accepted.
        if (plan.configFingerprint != null && !plan.configFingerprint.isBlank()) {
            String actual = StateFingerprints.config(current);
            if (!plan.configFingerprint.equals(actual)) {
                throw new InvalidStagedPlanException("Staged plan was created for a different MSU config. "
                        + "Run /msu stage cancel and stage again.");
            }
        }

        if (plan.sourceFingerprint != null && !plan.sourceFingerprint.isBlank()) {
            String actual = StateFingerprints.sourceExact(serverDir, current);
            if (!plan.sourceFingerprint.equals(actual)) {
                throw new InvalidStagedPlanException("Staged plan source has changed since staging. "
                        + "Run /msu stage cancel and stage again.");
            }
        }
    }

    /**
     * A plan counts as server state if its source is "server" or "server-sync", or if it has a
     * root-level "server.jar" or "fabric-server-launch.jar" entry.
     */
    private static boolean containsServerStateEntry(StagedPlan plan) {
        String source = plan.sourceName == null ? "" : plan.sourceName.toLowerCase(Locale.ROOT);
        if (source.equals("server") || source.equals("server-sync")) {
            return true;
        }

        if (plan.files == null) {
            return false;
        }
        for (FileEntry entry : plan.files) {
            if (entry == null || entry.path == null) {
                continue;
            }
            if ("server.jar".equals(entry.path)
                    || "fabric-server-launch.jar".equals(entry.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plans with no generator version and no fingerprints skip this check. Otherwise, for each
     * entry: a null previousSha1 means no expectation, and a blank one means the target must not
     * exist yet. Any other value needs the target present with that SHA1, unless it is missing and
     * a file listed for removal still has that hash.
     */
    private static void validateLiveFiles(Path serverDir, StagedPlan plan) throws IOException {
        if ((plan.generatedByMsuVersion == null || plan.generatedByMsuVersion.isBlank())
                && (plan.configFingerprint == null || plan.configFingerprint.isBlank())
                && (plan.sourceFingerprint == null || plan.sourceFingerprint.isBlank())) {
            return;
        }
        for (FileEntry entry : plan.files) {
            if (entry.previousSha1 == null) {
                continue;
            }
            Path target = PathsUtil.safeResolve(serverDir, entry.path);
            if (entry.previousSha1.isBlank()) {
                if (Files.exists(target)) {
                    throw new InvalidStagedPlanException("Staged plan expected a new file, but target now exists: " + entry.path);
                }
                continue;
            }
            if (Files.notExists(target)) {
                if (removedFileMatchesPreviousSha1(serverDir, plan, entry)) {
                    continue;
                }
                throw new InvalidStagedPlanException("Staged plan expected to replace a file, but it is missing: " + entry.path);
            }
            String actual = Hashes.sha1Fresh(target);
            if (!entry.previousSha1.equalsIgnoreCase(actual)) {
                throw new InvalidStagedPlanException("Live file changed since staging: " + entry.path
                        + ". Run /msu stage cancel and stage again.");
            }
        }
    }

    /**
     * For example, an entry expecting hash X at a missing path still passes if any existing
     * removeFiles path currently hashes to X.
     */
    private static boolean removedFileMatchesPreviousSha1(Path serverDir, StagedPlan plan, FileEntry entry) throws IOException {
        if (plan.removeFiles == null || plan.removeFiles.isEmpty() || entry.previousSha1 == null || entry.previousSha1.isBlank()) {
            return false;
        }
        for (String removeFile : plan.removeFiles) {
            Path removed = PathsUtil.safeResolve(serverDir, removeFile);
            if (!Files.notExists(removed) && entry.previousSha1.equalsIgnoreCase(Hashes.sha1Fresh(removed))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skipped when the plan has no fingerprint. Otherwise the current mods directory must
     * reproduce the stored value exactly.
     */
    private static void validateLiveModsFingerprint(Path serverDir, StagedPlan plan) throws IOException {
        if (plan.liveModsFingerprint == null || plan.liveModsFingerprint.isBlank()) {
            return;
        }
        String actual = StateFingerprints.liveModsExact(serverDir, plan.modsDir);
        if (!plan.liveModsFingerprint.equals(actual)) {
            throw new InvalidStagedPlanException("Live mods changed since staging. "
                    + "Run /msu stage cancel and stage again.");
        }
    }
}
