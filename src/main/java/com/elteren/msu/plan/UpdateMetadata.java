/*
 * Keeps the updater's state as one pretty-printed JSON file per concern under the state root. The
 * concerns are the apply journal, per-backup rollback metadata, boot markers and failure records,
 * quarantine and install-block markers, the baseline of installed server files, and pending
 * mod-list additions. Every reader goes through read, which caps the size and turns bad content
 * into IOException. Every writer serializes through the shared GSON into writeJsonAtomically, and
 * backup ids must pass isBackupId before they become paths. writePendingBootVerification takes its
 * apply id from the journal, so the journal must already be written for the id to carry over.
 */
package com.elteren.msu.plan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.target.server.MinecraftVersionResolver;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The updater's state on disk, as JSON files under the state root. The in-game mod and the wrapper
 * both use these files, so every write replaces a file atomically. Readers return null for a
 * missing file and throw IOException for an unreadable or malformed one. The public fields of the
 * nested types are the serialized form.
 */
public final class UpdateMetadata {
    /**
     * One shared instance serves every read and write; Gson instances are thread-safe, and pretty
     * printing writes indented multi-line JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, the limit that read passes to PathsUtil.readUtf8Limited
     * for every state file.
     */
    private static final int MAX_JSON_BYTES = 16 * 1024 * 1024;

    /**
     * Only static members, so the class is never instantiated.
     */
    private UpdateMetadata() {
    }

    /** One file touched by an apply. backupPath is relative to the backup root; blank means the target was new. */
    public static final class RollbackFile {
        public String action = "";
        public String targetPath = "";
        public String backupPath = "";
        public String stagedPath = "";
        public String sha1 = "";
        public String sha512 = "";
        public String preApplySha1 = "";
    }

    /** Repair journal of the current apply; the caller fills every field. */
    public static final class ApplyJournal {
        public String writtenAt = "";
        public String applyId = "";
        public String backupId = "";
        public String backupRoot = "";
        public String sourceName = "";
        public String sourceVersion = "";
        public String modsDir = "";
        public String phase = "";
        /**
         * The nested types rely on their implicit no-argument constructors, so when Gson reads a
         * file, fields missing from the JSON keep these defaults, such as an empty list here.
         */
        public List<RollbackFile> files = new ArrayList<>();
    }

    /** Describes one restorable backup. backupRoot is relative to the server directory. */
    public static final class RollbackMetadata {
        /**
         * writeRollbackMetadata sets this to the backup folder's file name, and the same id names
         * the file under rollback-metadata/.
         */
        public String backupId = "";
        public String backupRoot = "";
        public String sourceName = "";
        public String sourceVersion = "";
        public List<RollbackFile> files = new ArrayList<>();
    }

    /**
     * Written after an apply and removed by writeBootSuccess or clearPendingBootVerification;
     * applyId stays blank when the journal described another backup.
     */
    public static final class PendingBootVerification {
        public String applyId = "";
        public String backupId = "";
        public String sourceName = "";
        public String sourceVersion = "";
    }

    public static final class PendingRollback {
        public String backupId = "";
    }

    public static final class BootSuccess {
        public String writtenAt = "";
        public String minecraftVersion = "";
        public String fabricLoaderVersion = "";
        public boolean wrapperActive = false;
        public boolean stagedPlanPending = false;
    }

    /** logStartOffset is the size of logs/latest.log when the server process was started. */
    public static final class BootAttempted {
        public String writtenAt = "";
        /**
         * A byte count from Files.size, or 0 when logs/latest.log did not exist at the time.
         */
        public long logStartOffset = 0L;
    }

    /**
     * sourceName and sourceVersion are the values matchesFailedApplyFingerprint compares against.
     */
    public static final class FailedBootRecord {
        public int exitCode = 0;
        public String culpritModId = "";
        public String applyId = "";
        public String backupId = "";
        public String sourceName = "";
        public String sourceVersion = "";
        public List<String> projects = new ArrayList<>();
    }

    /**
     * Raised by one per incrementBootFailureStreak call; there is no decrement, only deleting the
     * file through clearBootFailureStreak.
     */
    public static final class BootFailureStreak {
        public int count = 0;
    }

    public static final class InstallBlockedBeforeApply {
        public String reason = "";
    }

    /** Versions and checksums of the server files the last server apply installed. */
    public static final class AppliedServerFiles {
        /**
         * Compared field by field against targets and live jar checksums in
         * hasAppliedServerFilesDrift.
         */
        public String minecraftVersion = "";
        public String fabricLoaderVersion = "";
        public String fabricInstallerVersion = "";
        public String serverJarSha1 = "";
        public String fabricLauncherSha1 = "";
    }

    /** Projects an apply auto-installed as dependencies, to be added to the mod-list once boot is confirmed. */
    private static final class PendingSourceAugmentation {
        /**
         * For a mod-list plan this holds the list file's path, which
         * applyPendingSourceAugmentation resolves against the server directory.
         */
        public String sourceVersion = "";
        public List<String> projectIds = new ArrayList<>();
    }

    /**
     * The whole value is serialized to a string in memory before PathsUtil replaces the target, so
     * a Gson failure leaves the existing file untouched.
     */
    public static void writeJsonAtomically(Path target, Object value) throws IOException {
        PathsUtil.writeTextReplacingAtomically(target, GSON.toJson(value));
    }

    /**
     * A random version 4 UUID in its 36-character text form, so ids do not depend on time or
     * order.
     */
    public static String nextApplyId() {
        return UUID.randomUUID().toString();
    }

    public static ApplyJournal readApplyJournal(Path serverDir) throws IOException {
        return read(file(serverDir, "apply-journal.json"), ApplyJournal.class);
    }

    public static void writeApplyJournal(Path serverDir, ApplyJournal journal) throws IOException {
        writeJsonAtomically(file(serverDir, "apply-journal.json"), journal);
    }

    /**
     * Files.deleteIfExists does nothing when the journal is already gone, so clearing twice is
     * harmless; the same holds for every clear method here.
     */
    public static void clearApplyJournal(Path serverDir) throws IOException {
        Files.deleteIfExists(file(serverDir, "apply-journal.json"));
    }

    /** preApplySha1 stays blank; the caller sets it. */
    public static RollbackFile rollbackFile(String action, String targetPath, String backupPath,
                                            String stagedPath, String sha1, String sha512) {
        // Each null argument becomes "", and Gson leaves null fields out by default, so every
        // field appears in the JSON as a string.
        RollbackFile file = new RollbackFile();
        file.action = nullToEmpty(action);
        file.targetPath = nullToEmpty(targetPath);
        file.backupPath = nullToEmpty(backupPath);
        file.stagedPath = nullToEmpty(stagedPath);
        file.sha1 = nullToEmpty(sha1);
        file.sha512 = nullToEmpty(sha512);
        return file;
    }

    /**
     * Written per backup under rollback-metadata/, outside the backup folder, and again as
     * last-apply.json. The backup id is the backup folder's name.
     */
    public static void writeRollbackMetadata(Path serverDir, StagedPlan plan, Path backupRoot,
                                             List<RollbackFile> files) throws IOException {
        RollbackMetadata metadata = new RollbackMetadata();
        // A backupRoot ending in backups/abc gives the id "abc".
        metadata.backupId = backupRoot.getFileName().toString();
        // Both paths are made absolute and normalized before relativize, which needs two paths of
        // the same kind. For server dir /srv/mc and backup /srv/mc/x/backups/abc this gives
        // "x/backups/abc", with '\\' replaced by '/' so Windows paths are stored in the same form.
        metadata.backupRoot = serverDir.toAbsolutePath().normalize()
                .relativize(backupRoot.toAbsolutePath().normalize()).toString().replace('\\', '/');
        metadata.sourceName = nullToEmpty(plan.sourceName);
        metadata.sourceVersion = nullToEmpty(plan.sourceVersion);
        // A copy, so later changes to the caller's list do not reach the stored object; null
        // becomes an empty list.
        metadata.files = files == null ? new ArrayList<>() : new ArrayList<>(files);
        // The per-backup file is written first; if the second write throws, last-apply.json still
        // describes the previous apply.
        writeJsonAtomically(rollbackMetadataFile(serverDir, metadata.backupId), metadata);
        writeJsonAtomically(file(serverDir, "last-apply.json"), metadata);
    }

    /** A null backup id reads the last apply. An id that is not a plain folder name reads as missing. */
    public static RollbackMetadata readRollbackMetadata(Path serverDir, String backupId) throws IOException {
        if (backupId == null) {
            return read(file(serverDir, "last-apply.json"), RollbackMetadata.class);
        }
        // A blank or path-like id such as "../x" fails isBackupId and returns null without
        // touching the file system.
        return isBackupId(backupId) ? read(rollbackMetadataFile(serverDir, backupId), RollbackMetadata.class) : null;
    }

    public static boolean hasRollbackMetadata(Path serverDir, String backupId) {
        return isBackupId(backupId) && Files.isRegularFile(rollbackMetadataFile(serverDir, backupId));
    }

    public static boolean backupFolderExists(Path serverDir, String backupId) {
        // Both this check and hasRollbackMetadata reject a bad id before resolving it, so neither
        // can look outside backups/ or rollback-metadata/.
        return isBackupId(backupId) && Files.isDirectory(backupsRoot(serverDir).resolve(backupId));
    }

    /**
     * Ids with rollback metadata and a backup folder, oldest first (ids start with their time
     * stamp). Folders without metadata, such as backups/duplicates-*, are never listed.
     */
    public static List<String> listRestorableBackupIds(Path serverDir) throws IOException {
        List<String> ids = new ArrayList<>();
        // rollbackMetadataIds already filtered and sorted the names, so the result keeps
        // oldest-first order.
        for (String id : rollbackMetadataIds(serverDir)) {
            if (backupFolderExists(serverDir, id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Deletes the oldest restorable backups, folder and metadata, until maxBackups remain. */
    public static void pruneRestorableBackups(Path serverDir, int maxBackups) throws IOException {
        // Ids are listed before anything is deleted, so the count reflects the state at entry.
        List<String> ids = listRestorableBackupIds(serverDir);
        // With 5 restorable ids and maxBackups 3, indexes 0 and 1 are deleted; when maxBackups is
        // at least the count, the loop does not run.
        for (int index = 0; index < ids.size() - maxBackups; index++) {
            // The folder is deleted before its metadata; if only the metadata delete fails,
            // pruneOrphanRollbackMetadata removes it later.
            PathsUtil.deleteTree(backupsRoot(serverDir).resolve(ids.get(index)));
            Files.deleteIfExists(rollbackMetadataFile(serverDir, ids.get(index)));
        }
    }

    /**
     * Removes rollback-metadata entries whose backup folder is gone; last-apply.json is not
     * touched.
     */
    public static void pruneOrphanRollbackMetadata(Path serverDir) throws IOException {
        for (String id : rollbackMetadataIds(serverDir)) {
            if (!backupFolderExists(serverDir, id)) {
                Files.deleteIfExists(rollbackMetadataFile(serverDir, id));
            }
        }
    }

    /** The apply id is taken from the apply journal when it describes the same backup. */
    public static void writePendingBootVerification(Path serverDir, String backupId, String sourceName,
                                                    String sourceVersion) throws IOException {
        PendingBootVerification pending = new PendingBootVerification();
        // A malformed journal throws here, so no pending file is written.
        ApplyJournal journal = readApplyJournal(serverDir);
        // With journal backupId "abc", a call with "abc" copies its applyId and "xyz" stores "". A
        // null backupId is compared as "", so it matches a journal whose backupId is blank.
        pending.applyId = journal != null && nullToEmpty(backupId).equals(journal.backupId) ? journal.applyId : "";
        pending.backupId = nullToEmpty(backupId);
        pending.sourceName = nullToEmpty(sourceName);
        pending.sourceVersion = nullToEmpty(sourceVersion);
        writeJsonAtomically(file(serverDir, "pending-boot-verification.json"), pending);
    }

    public static PendingBootVerification readPendingBootVerification(Path serverDir) throws IOException {
        return read(file(serverDir, "pending-boot-verification.json"), PendingBootVerification.class);
    }

    public static boolean hasPendingBootVerification(Path serverDir) {
        // Only checks existence, so a malformed pending file still counts as pending.
        return Files.exists(file(serverDir, "pending-boot-verification.json"));
    }

    public static void clearPendingBootVerification(Path serverDir) throws IOException {
        Files.deleteIfExists(file(serverDir, "pending-boot-verification.json"));
    }

    public static void writeBootAttempted(Path serverDir) throws IOException {
        BootAttempted attempted = new BootAttempted();
        // Instant.toString gives an ISO-8601 UTC time stamp.
        attempted.writtenAt = Instant.now().toString();
        Path log = serverDir.resolve("logs").resolve("latest.log");
        // The size is taken before the marker is written.
        attempted.logStartOffset = Files.isRegularFile(log) ? Files.size(log) : 0L;
        writeJsonAtomically(file(serverDir, "boot-attempted.json"), attempted);
    }

    public static BootAttempted readBootAttempted(Path serverDir) throws IOException {
        return read(file(serverDir, "boot-attempted.json"), BootAttempted.class);
    }

    public static boolean hasBootAttempted(Path serverDir) {
        return Files.exists(file(serverDir, "boot-attempted.json"));
    }

    public static void clearBootAttempted(Path serverDir) throws IOException {
        Files.deleteIfExists(file(serverDir, "boot-attempted.json"));
    }

    /**
     * Confirms the boot, so a pending boot verification and the boot-attempted marker are cleared:
     * a marker left by a confirmed boot would make the wrapper roll back the next apply as stale.
     * The failed boot record, the failure streak and the failed update fingerprint are left for
     * the operator and the wrapper.
     */
    public static void writeBootSuccess(Path serverDir, String minecraftVersion, String loaderVersion,
                                        boolean wrapperActive, boolean stagedPlanPending) throws IOException {
        BootSuccess success = new BootSuccess();
        success.writtenAt = Instant.now().toString();
        success.minecraftVersion = nullToEmpty(minecraftVersion);
        success.fabricLoaderVersion = nullToEmpty(loaderVersion);
        success.wrapperActive = wrapperActive;
        success.stagedPlanPending = stagedPlanPending;
        // The success record is written first; if a later clear throws, it is already on disk
        // while the remaining marker stays.
        writeJsonAtomically(file(serverDir, "boot-success.json"), success);
        clearPendingBootVerification(serverDir);
        clearBootAttempted(serverDir);
    }

    public static BootSuccess readBootSuccess(Path serverDir) throws IOException {
        return read(file(serverDir, "boot-success.json"), BootSuccess.class);
    }

    public static void writeFailedBootRecord(Path serverDir, int exitCode, String culpritModId, String applyId,
                                             String backupId, String sourceName, String sourceVersion,
                                             List<String> projects) throws IOException {
        FailedBootRecord record = new FailedBootRecord();
        record.exitCode = exitCode;
        record.culpritModId = nullToEmpty(culpritModId);
        record.applyId = nullToEmpty(applyId);
        record.backupId = nullToEmpty(backupId);
        record.sourceName = nullToEmpty(sourceName);
        record.sourceVersion = nullToEmpty(sourceVersion);
        // A copy of the caller's list; null becomes empty.
        record.projects = projects == null ? new ArrayList<>() : new ArrayList<>(projects);
        writeJsonAtomically(file(serverDir, "failed-boot-record.json"), record);
    }

    public static FailedBootRecord readFailedBootRecord(Path serverDir) throws IOException {
        return read(file(serverDir, "failed-boot-record.json"), FailedBootRecord.class);
    }

    public static boolean hasFailedBootRecord(Path serverDir) {
        return Files.exists(file(serverDir, "failed-boot-record.json"));
    }

    public static void clearFailedBootRecord(Path serverDir) throws IOException {
        Files.deleteIfExists(file(serverDir, "failed-boot-record.json"));
    }

    /** Source name and version are compared trimmed and ignoring case; false without a record. */
    public static boolean matchesFailedApplyFingerprint(Path serverDir, String sourceName, String sourceVersion)
            throws IOException {
        FailedBootRecord record = readFailedBootRecord(serverDir);
        // A stored "Mod-List " with version "1.0" matches a call with "mod-list" and "1.0 ". A
        // malformed record throws rather than returning false.
        return record != null
                && nullToEmpty(sourceName).trim().equalsIgnoreCase(nullToEmpty(record.sourceName).trim())
                && nullToEmpty(sourceVersion).trim().equalsIgnoreCase(nullToEmpty(record.sourceVersion).trim());
    }

    /** An unreadable streak file counts as no streak, so it neither blocks the increment nor stops the wrapper. */
    public static void incrementBootFailureStreak(Path serverDir) throws IOException {
        // A missing or unreadable file starts at 0, so the first failure stores count 1; a stored
        // 2 becomes 3.
        BootFailureStreak streak = readBootFailureStreakOrNull(serverDir);
        if (streak == null) {
            streak = new BootFailureStreak();
        }
        streak.count++;
        writeJsonAtomically(file(serverDir, "boot-failure-streak.json"), streak);
    }

    /**
     * Unlike readBootFailureStreakOrNull, this propagates an unreadable file as IOException.
     */
    public static BootFailureStreak readBootFailureStreak(Path serverDir) throws IOException {
        return read(file(serverDir, "boot-failure-streak.json"), BootFailureStreak.class);
    }

    public static boolean isBootFailureStreakExceeded(Path serverDir, int maxConsecutiveFailedBoots) {
        BootFailureStreak streak = readBootFailureStreakOrNull(serverDir);
        // With a limit of 3, count 3 or more gives true and 2 gives false; a missing or unreadable
        // file is always false.
        return streak != null && streak.count >= maxConsecutiveFailedBoots;
    }

    public static void clearBootFailureStreak(Path serverDir) throws IOException {
        Files.deleteIfExists(file(serverDir, "boot-failure-streak.json"));
    }

    public static void writeFailedUpdateFingerprint(Path serverDir, FailedUpdateFingerprint fingerprint)
            throws IOException {
        // The fingerprint object is serialized as given, with no defaults filled in.
        writeJsonAtomically(file(serverDir, "failed-update-fingerprint.json"), fingerprint);
    }

    public static FailedUpdateFingerprint readFailedUpdateFingerprint(Path serverDir) throws IOException {
        return read(file(serverDir, "failed-update-fingerprint.json"), FailedUpdateFingerprint.class);
    }

    public static boolean hasFailedUpdateFingerprint(Path serverDir) {
        return Files.exists(file(serverDir, "failed-update-fingerprint.json"));
    }

    /**
     * "current" matches whatever is stored. Any other id is compared trimmed and ignoring case with
     * the stored id, or with the id cut from the stored hash when no id was stored.
     */
    public static boolean clearFailedUpdateFingerprintIfMatches(Path serverDir, String fingerprintId)
            throws IOException {
        FailedUpdateFingerprint stored = readFailedUpdateFingerprint(serverDir);
        if (stored == null) {
            return false;
        }
        String requested = nullToEmpty(fingerprintId).trim();
        // An id stored with surrounding spaces is trimmed, so " abc " compares as "abc".
        String storedId = nullToEmpty(stored.fingerprintId).isBlank()
                ? FailedUpdateFingerprint.fingerprintIdFromHash(stored.fullHash)
                : stored.fingerprintId.trim();
        // A null or blank request never clears; "current" in any case clears without comparing;
        // "ABC" clears a stored "abc".
        if (!"current".equalsIgnoreCase(requested) && (requested.isBlank() || !requested.equalsIgnoreCase(storedId))) {
            return false;
        }
        // True is returned even if the file vanished between the read and the delete.
        Files.deleteIfExists(file(serverDir, "failed-update-fingerprint.json"));
        return true;
    }

    public static void writePendingRollback(Path serverDir, String backupId) throws IOException {
        PendingRollback pending = new PendingRollback();
        // A null id is stored as "", which isBackupId later rejects.
        pending.backupId = nullToEmpty(backupId);
        writeJsonAtomically(file(serverDir, "pending-rollback.json"), pending);
    }

    public static PendingRollback readPendingRollback(Path serverDir) throws IOException {
        return read(file(serverDir, "pending-rollback.json"), PendingRollback.class);
    }

    public static boolean hasPendingRollback(Path serverDir) {
        return Files.exists(file(serverDir, "pending-rollback.json"));
    }

    public static void clearPendingRollback(Path serverDir) throws IOException {
        Files.deleteIfExists(file(serverDir, "pending-rollback.json"));
    }

    public static QuarantineService.QuarantinePending readQuarantinePending(Path serverDir) throws IOException {
        // The QuarantineService type goes through the same read, so missing gives null and bad
        // content throws.
        return read(file(serverDir, "quarantine-pending.json"), QuarantineService.QuarantinePending.class);
    }

    public static void writeQuarantinePending(Path serverDir, QuarantineService.QuarantinePending pending)
            throws IOException {
        writeJsonAtomically(file(serverDir, "quarantine-pending.json"), pending);
    }

    public static void clearQuarantinePending(Path serverDir) throws IOException {
        Files.deleteIfExists(file(serverDir, "quarantine-pending.json"));
    }

    public static void writeInstallBlockedBeforeApply(Path serverDir, String reason) throws IOException {
        InstallBlockedBeforeApply blocked = new InstallBlockedBeforeApply();
        blocked.reason = nullToEmpty(reason);
        writeJsonAtomically(file(serverDir, "install-blocked-before-apply.json"), blocked);
    }

    public static InstallBlockedBeforeApply readInstallBlockedBeforeApply(Path serverDir) throws IOException {
        return read(file(serverDir, "install-blocked-before-apply.json"), InstallBlockedBeforeApply.class);
    }

    public static void clearInstallBlockedBeforeApply(Path serverDir) throws IOException {
        Files.deleteIfExists(file(serverDir, "install-blocked-before-apply.json"));
    }

    /**
     * Public so other code can locate the baseline file without rebuilding its name.
     */
    public static Path appliedServerFilesFile(Path serverDir) {
        return file(serverDir, "applied-server-files.json");
    }

    public static void writeAppliedServerFiles(Path serverDir, String minecraftVersion, String loaderVersion,
                                               String installerVersion, String serverJarSha1,
                                               String launcherSha1) throws IOException {
        AppliedServerFiles applied = new AppliedServerFiles();
        applied.minecraftVersion = nullToEmpty(minecraftVersion);
        applied.fabricLoaderVersion = nullToEmpty(loaderVersion);
        applied.fabricInstallerVersion = nullToEmpty(installerVersion);
        applied.serverJarSha1 = nullToEmpty(serverJarSha1);
        applied.fabricLauncherSha1 = nullToEmpty(launcherSha1);
        writeJsonAtomically(appliedServerFilesFile(serverDir), applied);
    }

    public static AppliedServerFiles readAppliedServerFiles(Path serverDir) throws IOException {
        return read(appliedServerFilesFile(serverDir), AppliedServerFiles.class);
    }

    /** Copies the live file to metadata/applied-server-files.json in the backup; nothing when there is none. */
    public static void backupAppliedServerFilesMetadata(Path serverDir, Path backupRoot) throws IOException {
        Path live = appliedServerFilesFile(serverDir);
        // No copy is made when the live baseline is missing, so the backup then has no
        // metadata/applied-server-files.json.
        if (Files.isRegularFile(live)) {
            PathsUtil.copyFileReplacingAtomically(live,
                    backupRoot.resolve("metadata").resolve("applied-server-files.json"), serverDir);
        }
    }

    /**
     * False without a baseline. Otherwise true when a given target differs from the recorded one
     * (blank or "unknown" values on either side are not compared), or a recorded checksum no
     * longer matches the live server.jar or fabric-server-launch.jar (a missing file differs).
     */
    public static boolean hasAppliedServerFilesDrift(Path serverDir, String targetMinecraft, String targetLoader,
                                                     String targetInstaller) throws IOException {
        // A malformed baseline throws instead of returning false.
        AppliedServerFiles applied = readAppliedServerFiles(serverDir);
        if (applied == null) {
            return false;
        }
        // The || chain stops at the first difference, and the versions come first, so the jars are
        // hashed only when no version differs; target loader "0.15" against recorded "0.16"
        // returns true without reading a jar.
        return differs(targetMinecraft, applied.minecraftVersion)
                || differs(targetLoader, applied.fabricLoaderVersion)
                || differs(targetInstaller, applied.fabricInstallerVersion)
                || checksumDiffers(serverDir.resolve(MsuConstants.SERVER_JAR_PATH), applied.serverJarSha1)
                || checksumDiffers(serverDir.resolve(MsuConstants.FABRIC_LAUNCHER_PATH), applied.fabricLauncherSha1);
    }

    /**
     * Remembers the projects a mod-list plan auto-installed as dependencies. A plan with none
     * leaves no record.
     */
    public static void writePendingSourceAugmentation(Path serverDir, StagedPlan plan) throws IOException {
        PendingSourceAugmentation pending = new PendingSourceAugmentation();
        pending.sourceVersion = nullToEmpty(plan.sourceVersion);
        // Only a source named exactly "mod-list", compared case-sensitively, collects projects.
        if ("mod-list".equals(plan.sourceName) && plan.files != null) {
            for (StagedPlan.FileEntry entry : plan.files) {
                if (entry != null && !nullToEmpty(entry.autoInstallDependencyType).isBlank()
                        && !nullToEmpty(entry.projectId).isBlank()) {
                    // Only entries with both a dependency type and a project id are kept, trimmed;
                    // duplicates stay in the list and are removed when it is applied.
                    pending.projectIds.add(entry.projectId.trim());
                }
            }
        }
        // Clearing here drops any record left by an earlier plan, so it cannot be applied after
        // this one.
        if (pending.projectIds.isEmpty() || pending.sourceVersion.isBlank()) {
            clearPendingSourceAugmentation(serverDir);
            return;
        }
        writeJsonAtomically(file(serverDir, "pending-source-augmentation.json"), pending);
    }

    /**
     * Appends the remembered projects that the mod-list file does not list yet (compared ignoring
     * case, '#' comments dropped), then removes the record.
     */
    public static void applyPendingSourceAugmentation(Path serverDir) throws IOException {
        // A malformed record throws here and stays on disk.
        PendingSourceAugmentation pending = read(file(serverDir, "pending-source-augmentation.json"),
                PendingSourceAugmentation.class);
        if (pending == null) {
            return;
        }
        // A missing list file appends nothing, but the record is still cleared below.
        Path listFile = serverDir.resolve(pending.sourceVersion);
        if (Files.isRegularFile(listFile)) {
            String text = Files.readString(listFile);
            Set<String> listed = new LinkedHashSet<>();
            // \R splits on any line break, including \r\n.
            for (String line : text.split("\\R")) {
                int comment = line.indexOf('#');
                // "Sodium  # perf" is stored as "sodium"; blank and comment-only lines add "".
                listed.add((comment >= 0 ? line.substring(0, comment) : line).trim().toLowerCase(Locale.ROOT));
            }
            StringBuilder added = new StringBuilder();
            for (String projectId : pending.projectIds) {
                // Set.add returns false for a name already present, so pending ids "Lithium" and
                // "lithium" append only "Lithium".
                if (listed.add(projectId.trim().toLowerCase(Locale.ROOT))) {
                    added.append(projectId.trim()).append(System.lineSeparator());
                }
            }
            if (added.length() > 0) {
                // Text ending in "\n", including "\r\n", needs no separator; "a\nb" gets one so an
                // addition "c" is not joined onto "b".
                String separator = text.isEmpty() || text.endsWith("\n") ? "" : System.lineSeparator();
                PathsUtil.writeTextReplacingAtomically(listFile, text + separator + added);
            }
        }
        // Runs whether or not anything was appended, so each record is applied at most once.
        clearPendingSourceAugmentation(serverDir);
    }

    public static void clearPendingSourceAugmentation(Path serverDir) throws IOException {
        Files.deleteIfExists(file(serverDir, "pending-source-augmentation.json"));
    }

    private static Path file(Path serverDir, String name) {
        // All state files are resolved from MsuConstants.stateRoot, so changing the root moves all
        // of them together.
        return MsuConstants.stateRoot(serverDir).resolve(name);
    }

    private static Path backupsRoot(Path serverDir) {
        return MsuConstants.stateRoot(serverDir).resolve("backups");
    }

    private static Path rollbackMetadataFile(Path serverDir, String backupId) {
        // The id is joined into the file name unchanged, so callers that take outside ids check
        // isBackupId first.
        return file(serverDir, "rollback-metadata").resolve(backupId + ".json");
    }

    /** Backup ids are plain folder names made by PlanApplier; anything else is never turned into a path. */
    private static boolean isBackupId(String backupId) {
        // The first character must be a letter or digit, so "." and ".." fail, and '/' or '\\'
        // anywhere fails; "a..b" passes.
        return backupId != null && backupId.matches("[A-Za-z0-9][A-Za-z0-9._-]*");
    }

    /** Sorted by name, which is oldest first for the ids PlanApplier makes. */
    private static List<String> rollbackMetadataIds(Path serverDir) throws IOException {
        // A missing metadata folder gives an empty list instead of an exception.
        Path root = file(serverDir, "rollback-metadata");
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        // Files.list keeps a directory handle open until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> stream = Files.list(root)) {
            // Names not ending in .json or failing isBackupId are dropped; sorting is plain String
            // order, and toList returns an unmodifiable list.
            return stream.map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - ".json".length()))
                    .filter(UpdateMetadata::isBackupId)
                    .sorted()
                    .toList();
        }
    }

    /**
     * Turns only IOException into null, so callers cannot tell a missing file from a malformed
     * one.
     */
    private static BootFailureStreak readBootFailureStreakOrNull(Path serverDir) {
        try {
            return readBootFailureStreak(serverDir);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Both values are checked with isUnreliableMinecraftVersion before the comparison.
     */
    private static boolean differs(String target, String recorded) {
        if (MinecraftVersionResolver.isUnreliableMinecraftVersion(target)
                || MinecraftVersionResolver.isUnreliableMinecraftVersion(recorded)) {
            return false;
        }
        // Trimmed and case-sensitive: " 1.20.1" equals "1.20.1", while "1.20.1" and "1.20" differ.
        return !target.trim().equals(recorded.trim());
    }

    private static boolean checksumDiffers(Path live, String recordedSha1) throws IOException {
        // A blank recorded checksum means no baseline for that jar, so it is never reported as
        // drift.
        if (recordedSha1 == null || recordedSha1.isBlank()) {
            return false;
        }
        // A missing jar counts as drift without hashing; otherwise the Hashes.sha1Fresh result is
        // compared ignoring case with the trimmed record.
        return Files.notExists(live) || !Hashes.sha1Fresh(live).equalsIgnoreCase(recordedSha1.trim());
    }

    /** Gson's parse errors are unchecked, so they are turned into IOException here, as is empty content. */
    private static <T> T read(Path path, Class<T> type) throws IOException {
        // Missing gives null, while content that is present but unusable throws below.
        if (Files.notExists(path)) {
            return null;
        }
        String json = PathsUtil.readUtf8Limited(path, MAX_JSON_BYTES, path.getFileName().toString());
        T value;
        try {
            // Gson returns null for an empty document or the literal null, which the check below
            // turns into IOException.
            value = GSON.fromJson(json, type);
        } catch (RuntimeException exception) {
            // The message names the file, adds the parser's text and keeps the original exception
            // as the cause.
            throw new IOException("Malformed " + path.getFileName() + ": " + exception.getMessage(), exception);
        }
        if (value == null) {
            throw new IOException("Empty " + path.getFileName());
        }
        return value;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
