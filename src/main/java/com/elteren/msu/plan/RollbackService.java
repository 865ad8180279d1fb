/*
 * Puts server files back from a backup recorded by an earlier apply, on request, from a queued
 * rollback, or automatically when boot verification fails. Every path ends in the five-argument
 * restore, which validates the backup id and restores each recorded file by its action with hash
 * checks. It then restores or clears applied-server-files.json when server files were touched,
 * clears the boot markers, and for console restores with pending verification completes
 * failed-boot recovery. State is shared through UpdateMetadata markers: pending boot verification,
 * boot attempted, pending rollback and boot success. The automatic paths take the backup id from
 * the pending verification record, else from the last-apply or newest restorable metadata.
 */
package com.elteren.msu.plan;

import com.elteren.msu.SelfUpdater;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.output.RollbackPlanReporter;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.LogTailReader;
import com.elteren.msu.util.MsuJarVersions;
import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public final class RollbackService {
    /**
     * Flat snapshot for status output; each string is "" rather than null when its source record
     * is missing or unreadable.
     */
    public record RollbackStatus(
            boolean bootSuccessRecorded,
            String lastBootAt,
            String minecraftVersion,
            String fabricLoaderVersion,
            boolean pendingBootVerification,
            String pendingBackupId,
            String pendingSourceName,
            String pendingSourceVersion,
            boolean rollbackAvailable,
            boolean pendingRollback,
            String pendingRollbackBackupId,
            String lastApplyBackupId,
            String lastApplySourceName,
            String lastApplySourceVersion,
            List<String> backupIds) {
    }

    /**
     * Every read except the backup id list is lenient, so unreadable metadata shows as absent
     * instead of failing the call. rollbackAvailable also needs the chosen metadata's backup id to
     * appear in the restorable list.
     */
    public RollbackStatus status(Path serverDir) throws IOException {
        List<String> backupIds = UpdateMetadata.listRestorableBackupIds(serverDir);
        UpdateMetadata.BootSuccess boot = readBootSuccessLenient(serverDir);
        UpdateMetadata.PendingBootVerification pending = readPendingBootVerificationLenient(serverDir);
        UpdateMetadata.PendingRollback queuedRollback = readPendingRollbackLenient(serverDir);
        UpdateMetadata.RollbackMetadata lastApply = readLastApplyOrNewestRestorable(serverDir, backupIds);
        boolean rollbackAvailable = lastApply != null && backupIds.contains(nullToEmpty(lastApply.backupId));
        return new RollbackStatus(
                boot != null,
                boot == null ? "" : nullToEmpty(boot.writtenAt),
                boot == null ? "" : nullToEmpty(boot.minecraftVersion),
                boot == null ? "" : nullToEmpty(boot.fabricLoaderVersion),
                pending != null,
                pending == null ? "" : nullToEmpty(pending.backupId),
                pending == null ? "" : nullToEmpty(pending.sourceName),
                pending == null ? "" : nullToEmpty(pending.sourceVersion),
                rollbackAvailable,
                queuedRollback != null,
                queuedRollback == null ? "" : nullToEmpty(queuedRollback.backupId),
                lastApply == null ? "" : nullToEmpty(lastApply.backupId),
                lastApply == null ? "" : nullToEmpty(lastApply.sourceName),
                lastApply == null ? "" : nullToEmpty(lastApply.sourceVersion),
                backupIds);
    }

    /**
     * Runs a rollback queued earlier and returns true only when restore completes. Once a
     * non-blank id has been read, the queued record is cleared on success, on validation failure
     * and on any exception, so a bad entry is not retried on the next call.
     */
    public boolean handlePendingRollback(Path serverDir) {
        try {
            UpdateMetadata.PendingRollback pending = UpdateMetadata.readPendingRollback(serverDir);
            if (pending == null || pending.backupId == null || pending.backupId.isBlank()) {
                return false;
            }
            String backupId = pending.backupId.trim();
            try {
                validateBackupForRestore(serverDir, backupId);
            } catch (IOException e) {
                clearPendingRollbackBestEffort(serverDir);
                MsuLog.consoleError("Queued rollback failed: " + e.getMessage());
                return false;
            }
            restore(serverDir, backupId, true);
            clearPendingRollbackBestEffort(serverDir);
            return true;
        } catch (Exception e) {
            clearPendingRollbackBestEffort(serverDir);
            MsuLog.consoleError("Queued rollback failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Checks run in order: a non-blank trimmed id, rollback metadata for it, then its backup
     * folder. When metadata exists but the folder is gone, orphan metadata is pruned before
     * throwing, so later status listings drop that id.
     */
    public void validateBackupForRestore(Path serverDir, String backupId) throws IOException {
        String id = backupId == null ? "" : backupId.trim();
        if (id.isBlank()) {
            throw new IOException("Backup id is required.");
        }
        if (!UpdateMetadata.hasRollbackMetadata(serverDir, id)) {
            throw new IOException("Unknown backup id: " + id + ". Run /msu status for backups that exist on disk.");
        }
        if (!UpdateMetadata.backupFolderExists(serverDir, id)) {
            UpdateMetadata.pruneOrphanRollbackMetadata(serverDir);
            throw new IOException("Backup " + id + " is not available (folder missing). "
                    + "Run /msu status for backups that still exist on disk.");
        }
    }

    public void restore(Path serverDir, String backupId) throws IOException {
        restore(serverDir, backupId, false);
    }

    public void restore(Path serverDir, String backupId, boolean console) throws IOException {
        restore(serverDir, backupId, console, 0, "");
    }

    /**
     * The failed-boot context must be captured before clearPostRestoreMarkers runs, because that
     * clears pending boot verification and hasPendingBootVerification would then be false. Context
     * is only captured for console restores.
     */
    public void restore(Path serverDir, String backupId, boolean console, int failedExitCode, String culpritModId)
            throws IOException {
        validateBackupForRestore(serverDir, backupId);
        BootRecoveryPolicy.FailedBootContext failedBootContext = null;
        if (console && UpdateMetadata.hasPendingBootVerification(serverDir)) {
            failedBootContext = BootRecoveryPolicy.captureFailedBootContext(
                    serverDir,
                    failedExitCode,
                    culpritModId);
        }
        UpdateMetadata.RollbackMetadata metadata = UpdateMetadata.readRollbackMetadata(serverDir, backupId);
        // backupRoot comes from the stored metadata and is resolved through safeResolve against
        // serverDir, as are all file paths below.
        Path backupRoot = PathsUtil.safeResolve(serverDir, metadata.backupRoot);
        RollbackPlanReporter report = new RollbackPlanReporter(serverDir, console);
        report.header(metadata);
        // With a null file list nothing is copied and applied-server-files.json is left alone, but
        // the markers are still cleared.
        if (metadata.files != null) {
            for (UpdateMetadata.RollbackFile file : metadata.files) {
                // Files are restored in metadata order; the first exception stops the loop,
                // leaving earlier files already restored and every marker still set.
                restoreFile(serverDir, backupRoot, file, report);
            }
            restoreAppliedServerFilesMetadata(serverDir, backupRoot, metadata, report);
        }
        // Reached only after every file restored without error.
        clearPostRestoreMarkers(serverDir, report);
        report.footer(metadata.backupId);
        // Recovery is completed last, after files and markers are settled.
        if (failedBootContext != null) {
            BootRecoveryPolicy.completeFailedBootRecovery(serverDir, failedBootContext);
        }
    }

    /**
     * Restores only when both pending boot verification and the boot-attempted marker exist,
     * meaning an earlier start never confirmed success. The recorded exit code is
     * BootWatchdog.EXIT_HUNG and the culprit is parsed from the tail of logs/latest.log. Any
     * exception is logged and returns false.
     */
    public boolean rollbackStalePendingBoot(Path serverDir) {
        try {
            if (!UpdateMetadata.hasPendingBootVerification(serverDir)) {
                return false;
            }
            if (!UpdateMetadata.hasBootAttempted(serverDir)) {
                return false;
            }
            UpdateMetadata.PendingBootVerification pending = readPendingBootVerificationLenient(serverDir);
            // The id from the pending verification record wins; a missing or blank id falls back
            // to latestRollbackBackupId.
            String backupId = pending == null ? "" : nullToEmpty(pending.backupId);
            if (backupId.isBlank()) {
                backupId = latestRollbackBackupId(serverDir);
            }
            if (backupId.isBlank()) {
                MsuLog.error("Stale pending boot verification but no backup id is available for rollback.");
                return false;
            }
            MsuLog.warn("Boot verification was still pending from a previous start; restoring backup "
                    + backupId + " before server start.");
            String culprit = BootFailureLogParser.parseCulprit(readLatestLog(serverDir), "");
            // Synthetic exit code recorded for a boot that never reported success
            restore(serverDir, backupId, true, BootWatchdog.EXIT_HUNG, culprit);
            return true;
        } catch (Exception e) {
            MsuLog.error("Stale pending boot rollback failed: " + e.getMessage());
            return false;
        }
    }

    public boolean handleServerExit(Path serverDir, int exitCode) {
        return handleServerExit(serverDir, exitCode, "");
    }

    /**
     * Acts only while boot verification is pending. Exit code 0 keeps verification pending but
     * clears boot attempted, so rollbackStalePendingBoot returns false at its boot-attempted check
     * unless that marker is set again. Any other code restores with that code and culprit;
     * failures are logged and return false.
     */
    public boolean handleServerExit(Path serverDir, int exitCode, String culpritModId) {
        try {
            if (!UpdateMetadata.hasPendingBootVerification(serverDir)) {
                return false;
            }
            if (exitCode == 0) {
                MsuLog.warn("Server exited cleanly but MSU did not confirm in-game boot (SERVER_STARTED); "
                        + "boot verification remains pending.");
                UpdateMetadata.clearBootAttempted(serverDir);
                return false;
            }
            UpdateMetadata.PendingBootVerification pending = readPendingBootVerificationLenient(serverDir);
            String backupId = pending == null ? "" : nullToEmpty(pending.backupId);
            if (backupId.isBlank()) {
                backupId = latestRollbackBackupId(serverDir);
            }
            if (backupId.isBlank()) {
                MsuLog.error("Boot verification failed but no backup id is available for rollback.");
                return false;
            }
            MsuLog.warn("Server exited with code " + exitCode
                    + " while boot verification was pending; restoring backup " + backupId + ".");
            restore(serverDir, backupId, true, exitCode, culpritModId);
            return true;
        } catch (Exception e) {
            MsuLog.error("Automatic rollback failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Delegates with exit code 0 and an empty culprit id.
     */
    private boolean rollbackPending(Path serverDir) {
        return rollbackPending(serverDir, 0, "");
    }

    /**
     * Same backup choice as handleServerExit, but without checking for pending verification or the
     * exit code first.
     */
    private boolean rollbackPending(Path serverDir, int exitCode, String culpritModId) {
        try {
            UpdateMetadata.PendingBootVerification pending = readPendingBootVerificationLenient(serverDir);
            String backupId = pending == null ? "" : nullToEmpty(pending.backupId);
            if (backupId.isBlank()) {
                backupId = latestRollbackBackupId(serverDir);
            }
            if (backupId.isBlank()) {
                MsuLog.error("Boot verification failed but no backup id is available for rollback.");
                return false;
            }
            restore(serverDir, backupId, true, exitCode, culpritModId);
            return true;
        } catch (Exception e) {
            MsuLog.error("Automatic rollback after clean exit failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Entries with a null or blank targetPath are skipped, as are actions other than the three
     * named below.
     */
    private static void restoreFile(
            Path serverDir,
            Path backupRoot,
            UpdateMetadata.RollbackFile file,
            RollbackPlanReporter report) throws IOException {
        if (file == null || file.targetPath == null || file.targetPath.isBlank()) {
            return;
        }
        Path target = PathsUtil.safeResolve(serverDir, file.targetPath);
        String action = file.action == null ? "" : file.action;
        // An "install" entry without a backupPath had no earlier file, so undoing it deletes the
        // target if present; deleteWhenUnlocked turns a file-in-use failure into a clear message.
        if ("install".equals(action)) {
            if (file.backupPath == null || file.backupPath.isBlank()) {
                if (Files.exists(target)) {
                    deleteWhenUnlocked(target);
                    report.removedNew(file.targetPath);
                }
                return;
            }
            Path backup = PathsUtil.safeResolve(backupRoot, file.backupPath);
            if (Files.notExists(backup)) {
                throw new IOException("Missing backup file for " + file.targetPath + ": " + backup);
            }
            // All three checks run before createDirectories and the copy, so a refusal leaves the
            // live target untouched.
            validateBackupIntegrity(file, backup);
            validateLiveFileKnownState(serverDir, file, backup);
            validateMsuJarRestore(serverDir, file.targetPath, backup);
            Files.createDirectories(target.getParent());
            PathsUtil.copyFileReplacingAtomically(backup, target);
            verifyRestoreResult(target, backup);
            report.restored(file.targetPath);
        } else if ("remove".equals(action) || "remove-unmanaged".equals(action)) {
            if (file.backupPath == null || file.backupPath.isBlank()) {
                return;
            }
            Path backup = PathsUtil.safeResolve(backupRoot, file.backupPath);
            if (Files.notExists(backup)) {
                throw new IOException("Missing backup file for removed " + file.targetPath + ": " + backup);
            }
            Files.createDirectories(target.getParent());
            PathsUtil.copyFileReplacingAtomically(backup, target);
            verifyRestoreResult(target, backup);
            report.restoredRemoved(file.targetPath);
        }
    }

    /**
     * The target must exist and its fresh SHA-1 must equal the backup's, ignoring case; a mismatch
     * is reported as a likely locked mod JAR.
     */
    private static void verifyRestoreResult(Path target, Path backup) throws IOException {
        if (Files.notExists(target)) {
            throw new IOException("Rollback did not restore " + target.getFileName()
                    + ". Stop the server and use the wrapper launcher so MSU can replace locked mod JARs.");
        }
        if (Files.exists(backup) && !Hashes.sha1Fresh(target).equalsIgnoreCase(Hashes.sha1Fresh(backup))) {
            throw new IOException("Rollback did not restore " + target.getFileName()
                    + " (mod JAR may be locked while the server is running). "
                    + "Use the wrapper launcher (start.bat) so MSU can stop the server before rollback, "
                    + "or stop the server and run rollback again.");
        }
    }

    /**
     * Applies only when the target's file name is MSU's own jar name; other files return at once.
     * It refuses when either version is unknown, or when compareMsuVersions ranks the backup below
     * the live version; equal or newer backups pass.
     */
    private static void validateMsuJarRestore(Path serverDir, String targetPath, Path backup) throws IOException {
        // For "mods/x.jar" this gives "x.jar".
        String fileName = Path.of(targetPath).getFileName().toString();
        if (!MsuConstants.isSelfJarName(fileName)) {
            return;
        }
        Path target = PathsUtil.safeResolve(serverDir, targetPath);
        String backupVersion = MsuJarVersions.readFromJar(backup);
        String liveVersion = MsuJarVersions.readFromJar(target);
        if (!MsuJarVersions.isKnownVersion(backupVersion) || !MsuJarVersions.isKnownVersion(liveVersion)) {
            throw new MsuRollbackRefusedException("Refusing MSU jar restore for " + targetPath + ": backup version="
                    + displayVersion(backupVersion) + ", live version=" + displayVersion(liveVersion)
                    + ". Unknown versions cannot overwrite a known MSU install.");
        }
        if (SelfUpdater.compareMsuVersions(backupVersion, liveVersion) < 0) {
            throw new MsuRollbackRefusedException("Refusing MSU jar downgrade for " + targetPath
                    + ": backup version " + backupVersion + " is older than live version " + liveVersion + ".");
        }
    }

    private static String displayVersion(String version) {
        return version == null || version.isBlank() ? "unknown" : version;
    }

    /**
     * Skipped when no pre-apply SHA-1 was recorded; otherwise the backup must still hash to it,
     * ignoring case.
     */
    private static void validateBackupIntegrity(UpdateMetadata.RollbackFile file, Path backup) throws IOException {
        if (file.preApplySha1 == null || file.preApplySha1.isBlank()) {
            return;
        }
        String backupHash = Hashes.sha1Fresh(backup);
        if (!file.preApplySha1.equalsIgnoreCase(backupHash)) {
            throw new IOException("Backup " + file.backupPath + " no longer matches pre-apply fingerprint for "
                    + file.targetPath + "; manual intervention required.");
        }
    }

    /**
     * Skipped when no pre-apply SHA-1 was recorded or the target no longer exists; otherwise the
     * live file must be in a state this rollback knows.
     */
    private static void validateLiveFileKnownState(
            Path serverDir,
            UpdateMetadata.RollbackFile file,
            Path backup) throws IOException {
        if (file.preApplySha1 == null || file.preApplySha1.isBlank()) {
            return;
        }
        Path target = PathsUtil.safeResolve(serverDir, file.targetPath);
        if (Files.notExists(target)) {
            return;
        }
        String currentSha1 = Hashes.sha1Fresh(target);
        if (matchesKnownLiveState(currentSha1, target, file, backup)) {
            return;
        }
        throw new IOException("Backup " + file.backupPath + " no longer matches files from apply at "
                + file.targetPath + "; manual intervention required.");
    }

    /**
     * Accepts the pre-apply hash, the backup's hash, or the recorded SHA-1 of the installed file.
     * SHA-512 is consulted only when no SHA-1 was recorded: a recorded but mismatching SHA-1
     * returns false, while a blank SHA-1 with a set sha512 compares a fresh SHA-512 of the target.
     */
    private static boolean matchesKnownLiveState(
            String currentSha1,
            Path target,
            UpdateMetadata.RollbackFile file,
            Path backup) throws IOException {
        if (file.preApplySha1.equalsIgnoreCase(currentSha1)) {
            return true;
        }
        if (Hashes.sha1Fresh(backup).equalsIgnoreCase(currentSha1)) {
            return true;
        }
        if (file.sha1 != null && !file.sha1.isBlank() && file.sha1.equalsIgnoreCase(currentSha1)) {
            return true;
        }
        if (file.sha1 != null && !file.sha1.isBlank()) {
            return false;
        }
        if (file.sha512 == null || file.sha512.isBlank()) {
            return false;
        }
        return file.sha512.equalsIgnoreCase(Hashes.sha512Fresh(target));
    }

    /**
     * Package-private; errors not recognised as file-in-use are rethrown unchanged.
     */
    static void deleteWhenUnlocked(Path target) throws IOException {
        try {
            Files.delete(target);
        } catch (IOException e) {
            if (isFileInUse(e)) {
                throw new IOException(
                        "Cannot change " + target.getFileName()
                                + " while the server is running (mod JAR is loaded). "
                                + "Use the wrapper launcher (start.bat) so MSU can stop the server before rollback, "
                                + "or stop the server and run rollback again.",
                        e);
            }
            throw e;
        }
    }

    /**
     * Detection is by message text, matching the Windows sharing-violation wording; lowercasing
     * with Locale.ROOT keeps the match independent of the default locale.
     */
    public static boolean isFileInUse(IOException e) {
        if (e == null || e.getMessage() == null) {
            return false;
        }
        String message = e.getMessage().toLowerCase(Locale.ROOT);
        return message.contains("being used by another process")
                || message.contains("process cannot access the file");
    }

    /**
     * Runs only when the rollback touched server jar, library or fabric-server paths. It copies
     * the backup's snapshot over the live file, or deletes the live file when no snapshot exists.
     * IOExceptions are only warned about, so the rollback itself still completes.
     */
    private static void restoreAppliedServerFilesMetadata(
            Path serverDir,
            Path backupRoot,
            UpdateMetadata.RollbackMetadata metadata,
            RollbackPlanReporter report) {
        if (!rollbackTouchesServerFiles(metadata)) {
            return;
        }
        Path backupMetadata = backupRoot.resolve("metadata").resolve("applied-server-files.json");
        Path live = UpdateMetadata.appliedServerFilesFile(serverDir);
        try {
            if (Files.isRegularFile(backupMetadata)) {
                PathsUtil.copyFileReplacingAtomically(backupMetadata, live);
                if (report != null) {
                    report.warning("Restored applied-server-files.json from backup metadata.");
                }
            } else {
                Files.deleteIfExists(live);
                if (report != null) {
                    report.warning("Cleared applied-server-files.json because no backup metadata snapshot existed.");
                }
            }
        } catch (IOException e) {
            String message = "Could not restore applied-server-files.json after rollback: " + e.getMessage();
            MsuLog.consoleWarn(message);
            if (report != null) {
                report.warning(message);
            }
        }
    }

    private static boolean rollbackTouchesServerFiles(UpdateMetadata.RollbackMetadata metadata) {
        if (metadata == null || metadata.files == null) {
            return false;
        }
        for (UpdateMetadata.RollbackFile file : metadata.files) {
            if (file == null || file.targetPath == null) {
                continue;
            }
            // Backslashes are normalised first, so "libraries\net\x.jar" becomes
            // "libraries/net/x.jar" and matches the prefix.
            String path = file.targetPath.replace('\\', '/');
            if ("server.jar".equals(path)
                    || path.startsWith("libraries/")
                    || path.contains("fabric-server")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each marker is cleared in its own best-effort call, so a failure on one does not skip the
     * others.
     */
    private static void clearPostRestoreMarkers(Path serverDir, RollbackPlanReporter report) {
        clearMarkerBestEffort("pending boot verification", () -> UpdateMetadata.clearPendingBootVerification(serverDir), report);
        clearMarkerBestEffort("boot attempted", () -> UpdateMetadata.clearBootAttempted(serverDir), report);
        clearMarkerBestEffort("pending source augmentation", () -> UpdateMetadata.clearPendingSourceAugmentation(serverDir), report);
    }

    /**
     * A null reporter means the failure goes to the console warning only.
     */
    private static void clearPendingRollbackBestEffort(Path serverDir) {
        clearMarkerBestEffort("pending rollback", () -> UpdateMetadata.clearPendingRollback(serverDir), null);
    }

    /**
     * Only IOException is caught; any other exception escapes to the caller.
     */
    private static void clearMarkerBestEffort(String marker, MarkerClear clear, RollbackPlanReporter report) {
        try {
            clear.run();
        } catch (IOException e) {
            String message = "Could not clear " + marker + " marker after rollback: " + e.getMessage();
            MsuLog.consoleWarn(message);
            if (report != null) {
                report.warning(message);
            }
        }
    }

    /**
     * Like Runnable, but run may throw IOException, so the UpdateMetadata clear calls can be
     * passed as lambdas.
     */
    @FunctionalInterface
    private interface MarkerClear {
        void run() throws IOException;
    }

    /**
     * Any read failure is returned as null, the same as an absent marker.
     */
    private static UpdateMetadata.BootSuccess readBootSuccessLenient(Path serverDir) {
        try {
            return UpdateMetadata.readBootSuccess(serverDir);
        } catch (Exception e) {
            return null;
        }
    }

    private static UpdateMetadata.PendingBootVerification readPendingBootVerificationLenient(Path serverDir) {
        try {
            return UpdateMetadata.readPendingBootVerification(serverDir);
        } catch (Exception e) {
            return null;
        }
    }

    private static UpdateMetadata.PendingRollback readPendingRollbackLenient(Path serverDir) {
        try {
            return UpdateMetadata.readPendingRollback(serverDir);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "" when no usable metadata is found.
     */
    private static String latestRollbackBackupId(Path serverDir) throws IOException {
        UpdateMetadata.RollbackMetadata metadata =
                readLastApplyOrNewestRestorable(serverDir, UpdateMetadata.listRestorableBackupIds(serverDir));
        return metadata == null ? "" : nullToEmpty(metadata.backupId);
    }

    /**
     * Prefers the last-apply metadata (read with a null id) when its backup id is in the list.
     * Otherwise walks the list from the last entry backward and returns the first readable
     * metadata; with ids [a, b, c] and a last-apply id x, it tries c, then b, then a. If none can
     * be read, it returns the unlisted last-apply record, or null.
     */
    private static UpdateMetadata.RollbackMetadata readLastApplyOrNewestRestorable(
            Path serverDir,
            List<String> backupIds) throws IOException {
        UpdateMetadata.RollbackMetadata lastApply = null;
        try {
            lastApply = UpdateMetadata.readRollbackMetadata(serverDir, null);
        } catch (Exception ignored) {
        }
        if (lastApply != null && backupIds.contains(nullToEmpty(lastApply.backupId))) {
            return lastApply;
        }
        for (int i = backupIds.size() - 1; i >= 0; i--) {
            try {
                UpdateMetadata.RollbackMetadata candidate =
                        UpdateMetadata.readRollbackMetadata(serverDir, backupIds.get(i));
                if (candidate != null) {
                    return candidate;
                }
            } catch (Exception ignored) {
            }
        }
        return lastApply;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reads only the tail of logs/latest.log under serverDir, for culprit parsing.
     */
    private static String readLatestLog(Path serverDir) {
        Path logPath = serverDir.resolve("logs").resolve("latest.log");
        return LogTailReader.readTail(logPath);
    }
}
