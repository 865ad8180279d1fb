/*
 * Holds one staged mod update as a JSON plan and manages the staging area under the server's state
 * root. Staging work goes into a staged-files.tmp- directory. writePromoted then checks that no
 * plan exists, validates, asks StagingGate, moves that directory to staged-files and writes
 * staged-plan.json, removing both again if the plan write fails. Every method that changes staging
 * state runs inside withStagingLock, and the private Unlocked variants let already-locked code
 * avoid locking twice. A staged update exists exactly when staged-plan.json exists, and read
 * normalizes and validates it the same way writes do.
 */
package com.elteren.msu.plan;

import com.google.gson.Gson;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.UpdateTrigger;
import com.elteren.msu.util.PathsUtil;
import com.elteren.msu.util.ServerDirectoryResolver;
import com.elteren.msu.util.StateFingerprints;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class StagedPlan {
    /**
     * Per-thread trigger that writePromoted passes to StagingGate; a thread that never set one, or
     * cleared it, sees COMMAND.
     */
    private static final ThreadLocal<UpdateTrigger> STAGING_TRIGGER = ThreadLocal.withInitial(() -> UpdateTrigger.COMMAND);
    /**
     * Age after which a leftover temporary staging directory counts as abandoned, measured against
     * its last-modified time.
     */
    private static final Duration STALE_TEMP_STAGE_AGE = Duration.ofHours(24);
    /**
     * Serializes threads of this JVM before the file lock is taken, because a second
     * FileChannel.lock on the same file from the same JVM throws OverlappingFileLockException
     * instead of waiting.
     */
    private static final Object STAGING_LOCK_MONITOR = new Object();
    /**
     * 1 MiB default cap on staged-plan.json, used when the MSU_STAGED_PLAN_MAX_BYTES system
     * property is absent.
     */
    private static final int DEFAULT_MAX_PLAN_BYTES = 1_048_576;

    public String sourceName = "";
    public String sourceVersion = "";
    public String sourceMode = "";
    public String generatedByMsuVersion = "";
    public String minecraftVersion = "";
    public String loaderType = "";
    public String loaderVersion = "";
    public String loaderInstallerVersion = "";
    public String configFingerprint = "";
    public String sourceFingerprint = "";
    public String liveModsFingerprint = "";
    public String modsDir = "mods";
    public boolean removeUnmanagedMods = false;
    public List<FileEntry> files = new ArrayList<>();
    public List<String> keepFiles = new ArrayList<>();
    public List<String> removeFiles = new ArrayList<>();
    /**
     * Recomputed on every write from the live mods directory when removeUnmanagedMods is set, and
     * emptied otherwise, so a value read from JSON is only a preview.
     */
    public List<String> unmanagedModsPendingRemoval = new ArrayList<>();
    /**
     * Operator acknowledgement of destructive removals; refreshDestructiveRemovalPreview resets
     * it, together with the fingerprint and the approved list, when the live removal list no
     * longer matches what was approved.
     */
    public boolean destructiveRemovalAcknowledged = false;
    public String destructiveApprovalFingerprint = "";
    /** Unmanaged jar paths covered by {@link #destructiveApprovalFingerprint}. */
    public List<String> destructiveApprovedRemovals = new ArrayList<>();
    /**
     * Derived on each refresh: true when unmanaged jars are pending removal or removeFiles is
     * non-empty.
     */
    public boolean manualApprovalRequired = false;

    /**
     * One staged artifact: path is the install target and stagedPath is the file under the staged
     * root; validate fills null optional fields with empty values.
     */
    public static final class FileEntry {
        public FileEntry() {
        }

        public FileEntry(String path, String stagedPath, String sha1, String sha512) {
            this.path = path;
            this.stagedPath = stagedPath;
            this.sha1 = sha1;
            this.sha512 = sha512;
        }

        public String path;
        public String stagedPath;
        public String sha1;
        public String sha512;
        public String displayName = "";
        public String previousVersion = "";
        public String newVersion = "";
        public String previousSha1 = "";
        public String projectId = "";
        public String modId = "";
        public String reason = "";
        public String provenance = "";
        public List<String> dependencyFor = new ArrayList<>();
        public List<String> dependencyDecisions = new ArrayList<>();
        public String autoInstallDependencyType = "";
    }

    public static void setStagingTrigger(UpdateTrigger trigger) {
        // A null trigger is stored as COMMAND, so stagingTrigger never returns null.
        STAGING_TRIGGER.set(trigger == null ? UpdateTrigger.COMMAND : trigger);
    }

    public static void clearStagingTrigger() {
        // After removal, the next read falls back to the COMMAND initial value and the slot is
        // freed on pooled threads.
        STAGING_TRIGGER.remove();
    }

    /**
     * The current thread's trigger, COMMAND unless setStagingTrigger set another.
     */
    public static UpdateTrigger stagingTrigger() {
        return STAGING_TRIGGER.get();
    }

    public static Path root(Path serverDir) {
        return MsuConstants.stateRoot(serverDir);
    }

    public static Path stagedFiles(Path serverDir) {
        return root(serverDir).resolve("staged-files");
    }

    /**
     * Creates a uniquely named staged-files.tmp- directory in the state root under the lock, and
     * refuses while a plan file exists so two stagings cannot overlap.
     */
    public static Path prepareTemporaryStagedFiles(Path serverDir) throws IOException {
        return withStagingLock(serverDir, () -> {
            if (exists(serverDir)) {
                throw new IOException("A staged update already exists. Restart or cancel it before staging again.");
            }
            return Files.createTempDirectory(root(serverDir), "staged-files.tmp-");
        });
    }

    public static Path planPath(Path serverDir) {
        return root(serverDir).resolve("staged-plan.json");
    }

    public static boolean exists(Path serverDir) {
        return Files.exists(planPath(serverDir));
    }

    /**
     * Checks only the active staged-files directory, which may exist without a plan file;
     * promoteTemporaryStagedFiles refuses to overwrite that state.
     */
    public static boolean hasActiveStagedFiles(Path serverDir) {
        return Files.exists(stagedFiles(serverDir));
    }

    /**
     * Any failure, including a missing or invalid plan, yields the generic label; for example a
     * sourceName of "Server-Sync" lowercases to contain "server" and gives "Server updating".
     */
    public static String countdownStageLabel(Path serverDir) {
        try {
            if (!exists(serverDir)) return "Mod updates staged";
            StagedPlan plan = read(serverDir);
            if (plan.sourceName == null) return "Mod updates staged";
            String source = plan.sourceName.toLowerCase(Locale.ROOT);
            String version = plan.sourceVersion == null ? "" : plan.sourceVersion.toLowerCase(Locale.ROOT);
            if (source.contains("server-sync") || source.contains("server") || version.contains("server")) {
                return "Server updating";
            }
            return "Mod updates staged";
        } catch (Exception ignored) {
            return "Mod updates staged";
        }
    }

    /**
     * Takes the lock itself; code already inside withStagingLock must call writeUnlocked instead
     * to avoid a nested file lock.
     */
    public void write(Path serverDir) throws IOException {
        withStagingLock(serverDir, () -> {
            writeUnlocked(serverDir);
            return null;
        });
    }

    private void writeUnlocked(Path serverDir) throws IOException {
        // The refresh runs before validation so the stored preview and approval flags reflect the
        // mods directory at write time.
        refreshDestructiveRemovalPreview(serverDir);
        validate();
        Files.createDirectories(root(serverDir));
        ServerDirectoryResolver.writeMarker(serverDir);
        // The plan JSON is written last, so exists turns true only after the state root and marker
        // are in place.
        UpdateMetadata.writeJsonAtomically(planPath(serverDir), this);
    }

    /**
     * Refresh the dynamic unmanaged-jar preview for operator review, but do not authorize deletion here.
     */
    public void refreshDestructiveRemovalPreview(Path serverDir) throws IOException {
        // Captured before the pending list is recomputed, so the check below compares against what
        // the operator approved, not against the new state.
        List<String> previousApproved = DestructiveApprovalFingerprint.sortedCopy(destructiveApprovedRemovals);
        if (removeUnmanagedMods) {
            this.unmanagedModsPendingRemoval = new ArrayList<>(DestructiveRemovalGuard.listPendingRemovals(serverDir, this));
        } else {
            this.unmanagedModsPendingRemoval = new ArrayList<>();
        }
        // Explicit removeFiles require approval even when removeUnmanagedMods is off.
        this.manualApprovalRequired = !unmanagedModsPendingRemoval.isEmpty()
                || (removeFiles != null && !removeFiles.isEmpty());
        if (destructiveRemovalAcknowledged) {
            List<String> live = DestructiveApprovalFingerprint.sortedCopy(unmanagedModsPendingRemoval);
            // The acknowledgement survives only if the sorted live list equals the previously
            // approved list and the stored fingerprint still matches this plan and that list;
            // otherwise all three approval fields are reset.
            if (!DestructiveApprovalFingerprint.sameRemovalList(live, previousApproved)
                    || !DestructiveApprovalFingerprint.matches(this, live, destructiveApprovalFingerprint)) {
                clearDestructiveAcknowledgement();
            }
        }
    }

    public void clearDestructiveAcknowledgement() {
        this.destructiveRemovalAcknowledged = false;
        this.destructiveApprovalFingerprint = "";
        this.destructiveApprovedRemovals = new ArrayList<>();
    }

    public void writePromoted(Path serverDir, Path temporaryStagedRoot) throws IOException {
        withStagingLock(serverDir, () -> {
            // The active staged-files path is rejected as a source, so promotion always moves a
            // temporary directory into place.
            if (temporaryStagedRoot == null || temporaryStagedRoot.equals(stagedFiles(serverDir))) {
                throw new IOException("Active staged updates must be promoted from a temporary staged root.");
            }
            if (exists(serverDir)) {
                throw new IOException("A staged update already exists. Restart or cancel it before staging again.");
            }
            // Validation and the gate run before any files move, so a rejected plan leaves the
            // temporary root untouched.
            validate();
            StagingGate.requireAllowed(serverDir, this, STAGING_TRIGGER.get());
            promoteTemporaryStagedFiles(serverDir, temporaryStagedRoot);
            try {
                writeUnlocked(serverDir);
            } catch (IOException e) {
                Files.deleteIfExists(planPath(serverDir));
                cleanupLooseStagedFiles(serverDir);
                throw e;
            }
            return null;
        });
    }

    public static void cleanupStagingState(Path serverDir) throws IOException {
        cleanupStagingState(serverDir, null);
    }

    public static void cleanupStagingState(Path serverDir, Path temporaryStagedRoot) throws IOException {
        withStagingLock(serverDir, () -> {
            // With no temporary root, the whole staged update is cancelled: both the plan file and
            // the active staged files.
            if (temporaryStagedRoot == null) {
                Files.deleteIfExists(planPath(serverDir));
                cleanupLooseStagedFiles(serverDir);
            } else if (isTemporaryStagedRoot(serverDir, temporaryStagedRoot) && Files.exists(temporaryStagedRoot)) {
                PathsUtil.deleteTree(temporaryStagedRoot);
            }
            return null;
        });
    }

    private static boolean isTemporaryStagedRoot(Path serverDir, Path path) {
        if (serverDir == null || path == null) return false;
        // Both paths are made absolute and normalized before comparing, and Path.startsWith
        // matches whole name elements; for example root/staged-files.tmp-42 passes, while
        // root/staged-files fails on the prefix check.
        Path rootPath = root(serverDir).toAbsolutePath().normalize();
        Path candidate = path.toAbsolutePath().normalize();
        return candidate.getFileName() != null
                && candidate.startsWith(rootPath)
                && candidate.getFileName().toString().startsWith("staged-files.tmp-");
    }

    /**
     * Throws rather than returning false, so staging writers stop before touching the active
     * directory.
     */
    public static void requireTemporaryStagedRoot(Path serverDir, Path path) throws IOException {
        if (!isTemporaryStagedRoot(serverDir, path)) {
            throw new IOException("Staging writes must use a temporary staged root, not active staged-files.");
        }
    }

    public static void cleanupTemporaryStagedFiles(Path serverDir) throws IOException {
        withStagingLock(serverDir, () -> {
            cleanupTemporaryStagedFilesUnlocked(serverDir);
            return null;
        });
    }

    /**
     * Only direct children of the state root are checked; with the 24-hour limit, a
     * staged-files.tmp- directory last modified 25 hours ago is deleted and one from 2 hours ago
     * is kept.
     */
    private static void cleanupTemporaryStagedFilesUnlocked(Path serverDir) throws IOException {
        Path stateRoot = root(serverDir);
        if (!Files.exists(stateRoot)) return;
        Instant cutoff = Instant.now().minus(STALE_TEMP_STAGE_AGE);
        try (var stream = Files.list(stateRoot)) {
            for (Path path : stream.filter(Files::isDirectory).toList()) {
                if (path.getFileName().toString().startsWith("staged-files.tmp-")
                        && Files.getLastModifiedTime(path).toInstant().isBefore(cutoff)) {
                    PathsUtil.deleteTree(path);
                }
            }
        }
    }

    private interface LockedOperation<T> {
        T run() throws IOException;
    }

    /**
     * The state root is created first because the lock file lives inside it.
     */
    private static <T> T withStagingLock(Path serverDir, LockedOperation<T> operation) throws IOException {
        Files.createDirectories(root(serverDir));
        Path lockPath = root(serverDir).resolve("staging.lock");
        // The monitor is taken first and the file lock second; the file lock excludes other
        // processes, and both are released when the operation returns or throws.
        synchronized (STAGING_LOCK_MONITOR) {
            try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                return operation.run();
            }
        }
    }

    private static void promoteTemporaryStagedFiles(Path serverDir, Path temporaryStagedRoot) throws IOException {
        Path active = stagedFiles(serverDir);
        // A staged-files directory that exists without a plan is refused rather than overwritten.
        if (Files.exists(active)) {
            throw new IOException("Staged files already exist without an active plan. Cancel or repair staging state before staging again.");
        }
        try {
            // Uses an atomic rename when possible; if that throws any IOException, it falls back
            // to a plain move.
            Files.move(temporaryStagedRoot, active, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveFailure) {
            Files.move(temporaryStagedRoot, active);
        }
    }

    private static void cleanupLooseStagedFiles(Path serverDir) throws IOException {
        Path active = stagedFiles(serverDir);
        if (Files.exists(active)) PathsUtil.deleteTree(active);
    }

    /**
     * Does not take the staging lock. Gson yields null for empty content, which becomes an empty
     * plan that still passes through defaults and validation. Gson is made here, not when the class
     * loads: the wrapper calls exists before Gson is on its class path.
     */
    public static StagedPlan read(Path serverDir) throws IOException {
        StagedPlan plan = new Gson().fromJson(readPlanFile(planPath(serverDir)), StagedPlan.class);
        if (plan == null) plan = new StagedPlan();
        plan.withDefaults().validate();
        return plan;
    }

    private static String readPlanFile(Path path) throws IOException {
        // The property can raise or lower the cap but never below 1024 bytes; for example a value
        // of 100 gives 1024, and an absent property gives 1,048,576.
        int maxBytes = Math.max(1024, Integer.getInteger("MSU_STAGED_PLAN_MAX_BYTES", DEFAULT_MAX_PLAN_BYTES));
        return PathsUtil.readUtf8Limited(path, maxBytes, "staged plan " + path);
    }

    /**
     * Replaces nulls, such as explicit JSON nulls, with empty values, and falls back to mods when
     * modsDir is blank; returns this for chaining.
     */
    public StagedPlan withDefaults() {
        if (sourceName == null) sourceName = "";
        if (sourceVersion == null) sourceVersion = "";
        if (minecraftVersion == null) minecraftVersion = "";
        if (sourceMode == null) sourceMode = "";
        if (generatedByMsuVersion == null) generatedByMsuVersion = "";
        if (loaderType == null) loaderType = "";
        if (loaderVersion == null) loaderVersion = "";
        if (loaderInstallerVersion == null) loaderInstallerVersion = "";
        if (configFingerprint == null) configFingerprint = "";
        if (sourceFingerprint == null) sourceFingerprint = "";
        if (liveModsFingerprint == null) liveModsFingerprint = "";
        if (modsDir == null || modsDir.isBlank()) modsDir = "mods";
        if (files == null) files = new ArrayList<>();
        if (keepFiles == null) keepFiles = new ArrayList<>();
        if (removeFiles == null) removeFiles = new ArrayList<>();
        if (unmanagedModsPendingRemoval == null) unmanagedModsPendingRemoval = new ArrayList<>();
        if (destructiveApprovalFingerprint == null) destructiveApprovalFingerprint = "";
        if (destructiveApprovedRemovals == null) destructiveApprovedRemovals = new ArrayList<>();
        return this;
    }

    public void validate() throws IOException {
        withDefaults();
        // modsDir is normalized with "mods" as the fallback given to safeRelative, and each
        // keepFiles entry is replaced in place by its normalized form.
        modsDir = PathsUtil.safeRelative(modsDir, "mods");
        for (int i = 0; i < keepFiles.size(); i++) keepFiles.set(i, PathsUtil.safeRelative(keepFiles.get(i)));
        // removeFiles entries go through safeRelative for its checks but are stored as written;
        // validateConflicts compares their normalized forms.
        for (String removeFile : removeFiles) PathsUtil.safeRelative(removeFile);
        for (FileEntry entry : files) {
            // Each entry needs both a target path and a staged path; only the optional fields
            // below receive empty defaults.
            if (entry == null) throw new IOException("Staged plan contains a null file entry.");
            if (entry.path == null || entry.path.isBlank()) throw new IOException("Staged plan contains a file entry with no target path.");
            if (entry.stagedPath == null || entry.stagedPath.isBlank()) throw new IOException("Staged plan contains a file entry with no staged path.");
            entry.path = PathsUtil.safeRelative(entry.path);
            entry.stagedPath = PathsUtil.safeRelative(entry.stagedPath);
            if (entry.sha1 == null) entry.sha1 = "";
            if (entry.sha512 == null) entry.sha512 = "";
            if (entry.displayName == null) entry.displayName = "";
            if (entry.previousVersion == null) entry.previousVersion = "";
            if (entry.newVersion == null) entry.newVersion = "";
            if (entry.previousSha1 == null) entry.previousSha1 = "";
            if (entry.projectId == null) entry.projectId = "";
            if (entry.modId == null) entry.modId = "";
            if (entry.reason == null) entry.reason = "";
            if (entry.provenance == null) entry.provenance = "";
            if (entry.dependencyFor == null) entry.dependencyFor = new ArrayList<>();
            if (entry.dependencyDecisions == null) entry.dependencyDecisions = new ArrayList<>();
            if (entry.autoInstallDependencyType == null) entry.autoInstallDependencyType = "";
        }
        // Conflicts are checked after the entry paths above have been rewritten by safeRelative.
        validateConflicts();
    }

    private void validateConflicts() throws IOException {
        Set<String> targetPaths = new LinkedHashSet<>();
        Set<String> stagedPaths = new LinkedHashSet<>();
        Set<String> removePaths = new LinkedHashSet<>();
        for (String removeFile : removeFiles) {
            String safe = PathsUtil.safeRelative(removeFile);
            if (!removePaths.add(safe)) throw new IOException("Staged plan conflict: duplicate removal target " + safe);
        }
        Map<String, String> modTargets = new LinkedHashMap<>();
        for (FileEntry entry : files) {
            if (!targetPaths.add(entry.path)) throw new IOException("Staged plan conflict: duplicate target path " + entry.path);
            if (!stagedPaths.add(entry.stagedPath)) throw new IOException("Staged plan conflict: duplicate staged file " + entry.stagedPath);
            if (removePaths.contains(entry.path)) throw new IOException("Staged plan conflict: target is both removed and installed: " + entry.path);
            // Mod ids are compared trimmed and lowercased, and only for .jar targets; for example
            // modId "Sodium " at mods/a.jar and modId "sodium" at mods/b.jar conflict.
            String mod = entry.modId == null ? "" : entry.modId.trim().toLowerCase(Locale.ROOT);
            if (!mod.isBlank() && isJarName(entry.path)) {
                String previous = modTargets.putIfAbsent(mod, entry.path);
                if (previous != null && !previous.equals(entry.path)) {
                    throw new IOException("Staged plan conflict: mod id " + mod + " is staged to multiple jar paths (" + previous + ", " + entry.path + ")");
                }
            }
        }
    }

    public void populateContext(Path serverDir, MsuRuntimeConfig config, String mode) {
        this.sourceMode = mode == null ? "" : mode;
        this.generatedByMsuVersion = MsuConstants.VERSION;
        // Keeps an existing loader type and fills in "fabric" only when it is null or blank.
        this.loaderType = loaderType == null || loaderType.isBlank() ? "fabric" : loaderType;
        this.configFingerprint = StateFingerprints.config(config);
        this.sourceFingerprint = StateFingerprints.sourceExact(serverDir, config);
        // Uses the plan's current modsDir, so modsDir must be set before this call.
        this.liveModsFingerprint = StateFingerprints.liveModsExact(serverDir, modsDir);
    }

    private static boolean isJarName(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".jar");
    }
}
