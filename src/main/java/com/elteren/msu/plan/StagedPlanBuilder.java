/*
 * Collects the results of several staging steps into one StagedPlan and one temporary staged root,
 * then promotes them together. The constructor refuses when a plan already exists and reserves a
 * staged-files.tmp- directory. Each merge folds a partial plan in, write checks that the plan
 * changes something and calls writePromoted, and cleanup deletes the temporary root if it is still
 * there. If neither write nor cleanup runs, the temporary root stays until the stale-directory
 * sweep deletes it once it is older than 24 hours.
 */
package com.elteren.msu.plan;

import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds a combined staged plan across steps by merging partial plans.
 */
public final class StagedPlanBuilder {
    private final Path serverDir;
    private final StagedPlan plan;
    private final Path stagedRoot;

    public StagedPlanBuilder(Path serverDir) throws IOException {
        this.serverDir = serverDir;
        // The existing plan is read here only to name it in the error; prepareTemporaryStagedFiles
        // repeats the existence check under the lock.
        if (StagedPlan.exists(serverDir)) {
            StagedPlan existing = StagedPlan.read(serverDir);
            throw new IOException("A staged update already exists (" + existing.sourceName + " " + existing.sourceVersion + "). Restart or cancel it before staging again.");
        }
        this.stagedRoot = StagedPlan.prepareTemporaryStagedFiles(serverDir);
        this.plan = new StagedPlan();
        // A fresh plan already holds "mods", so this line keeps that default.
        this.plan.modsDir = plan.modsDir == null || plan.modsDir.isBlank() ? "mods" : plan.modsDir;
    }

    public Path serverDir() {
        return serverDir;
    }

    public Path stagedRoot() {
        return stagedRoot;
    }

    public StagedPlan plan() {
        return plan;
    }

    /**
     * Scalar fields are last-non-blank-wins: a later partial overrides a field only with a
     * non-blank value, so a blank field never erases an earlier step.
     */
    public void merge(StagedPlan partial) throws IOException {
        if (partial == null) return;
        if (partial.minecraftVersion != null && !partial.minecraftVersion.isBlank()) {
            plan.minecraftVersion = partial.minecraftVersion;
        }
        if (partial.modsDir != null && !partial.modsDir.isBlank()) {
            plan.modsDir = partial.modsDir;
        }
        if (partial.sourceName != null && !partial.sourceName.isBlank()) plan.sourceName = partial.sourceName;
        if (partial.sourceVersion != null && !partial.sourceVersion.isBlank()) plan.sourceVersion = partial.sourceVersion;
        if (partial.sourceMode != null && !partial.sourceMode.isBlank()) plan.sourceMode = partial.sourceMode;
        if (partial.generatedByMsuVersion != null && !partial.generatedByMsuVersion.isBlank()) {
            plan.generatedByMsuVersion = partial.generatedByMsuVersion;
        }
        if (partial.loaderType != null && !partial.loaderType.isBlank()) plan.loaderType = partial.loaderType;
        if (partial.loaderVersion != null && !partial.loaderVersion.isBlank()) plan.loaderVersion = partial.loaderVersion;
        if (partial.loaderInstallerVersion != null && !partial.loaderInstallerVersion.isBlank()) {
            plan.loaderInstallerVersion = partial.loaderInstallerVersion;
        }
        if (partial.configFingerprint != null && !partial.configFingerprint.isBlank()) plan.configFingerprint = partial.configFingerprint;
        if (partial.sourceFingerprint != null && !partial.sourceFingerprint.isBlank()) plan.sourceFingerprint = partial.sourceFingerprint;
        if (partial.liveModsFingerprint != null && !partial.liveModsFingerprint.isBlank()) plan.liveModsFingerprint = partial.liveModsFingerprint;
        // Once any partial sets removeUnmanagedMods, it stays true.
        plan.removeUnmanagedMods = plan.removeUnmanagedMods || partial.removeUnmanagedMods;
        // Removal and keep lists become unions in first-seen order with exact duplicates dropped;
        // for example [a.jar] merged with [a.jar, b.jar] gives [a.jar, b.jar].
        Set<String> removes = new LinkedHashSet<>(plan.removeFiles);
        if (partial.removeFiles != null) removes.addAll(partial.removeFiles);
        plan.removeFiles = new ArrayList<>(removes);
        Set<String> keeps = new LinkedHashSet<>(plan.keepFiles);
        if (partial.keepFiles != null) keeps.addAll(partial.keepFiles);
        plan.keepFiles = new ArrayList<>(keeps);
        if (partial.files != null) {
            mergeFiles(partial);
        }
    }

    private void mergeFiles(StagedPlan partial) throws IOException {
        Map<String, StagedPlan.FileEntry> filesByPath = new LinkedHashMap<>();
        // Entries are keyed by safeRelative of their target path, both for entries already in the
        // plan and for incoming ones.
        for (StagedPlan.FileEntry existing : plan.files) filesByPath.put(PathsUtil.safeRelative(existing.path), existing);
        for (StagedPlan.FileEntry incoming : partial.files) {
            String path = PathsUtil.safeRelative(incoming.path);
            StagedPlan.FileEntry existing = filesByPath.get(path);
            if (existing == null) {
                plan.files.add(incoming);
                filesByPath.put(path, incoming);
                continue;
            }
            // For a repeated target, the first entry is kept if it is the same artifact; otherwise
            // the whole merge fails.
            if (!sameArtifact(existing, incoming)) {
                throw new IOException("Combined staged plan conflict: target " + path + " is staged by multiple targets with different artifacts.");
            }
        }
    }

    /**
     * Prefers sha512 when both sides have one, then sha1, then equal stagedPath, and hashes ignore
     * case; for example a left entry with only sha1 "ABC" and a right entry with sha512 and sha1
     * "abc" skip sha512 and match on sha1.
     */
    private static boolean sameArtifact(StagedPlan.FileEntry left, StagedPlan.FileEntry right) {
        if (!nullToEmpty(left.sha512).isBlank() && !nullToEmpty(right.sha512).isBlank()) {
            return left.sha512.equalsIgnoreCase(right.sha512);
        }
        if (!nullToEmpty(left.sha1).isBlank() && !nullToEmpty(right.sha1).isBlank()) {
            return left.sha1.equalsIgnoreCase(right.sha1);
        }
        return nullToEmpty(left.stagedPath).equals(nullToEmpty(right.stagedPath));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public void write() throws IOException {
        boolean hasRemoval = plan.removeFiles != null && !plan.removeFiles.isEmpty();
        // A dynamic removal counts only when removeUnmanagedMods is set and keepFiles is
        // non-empty.
        boolean hasDynamicRemoval = plan.removeUnmanagedMods && plan.keepFiles != null && !plan.keepFiles.isEmpty();
        if (plan.files.isEmpty() && !hasRemoval && !hasDynamicRemoval) {
            throw new IOException("Combined staged plan has no file changes.");
        }
        plan.writePromoted(serverDir, stagedRoot);
    }

    /**
     * Errors are swallowed here. After a successful write the temporary root no longer exists, so
     * this call leaves the promoted files alone.
     */
    public void cleanup() {
        try {
            StagedPlan.cleanupStagingState(serverDir, stagedRoot);
        } catch (Exception ignored) {
        }
    }
}
