/*
 * Builds a staged managed-mod update plan from an inspection result and writes it to disk.
 * stageFromReadiness is the entry point: it refuses to run if a plan already exists or the
 * inspection is blocked, prepares a temporary staged root, and calls buildStageFromReadiness. That
 * method collects keep and removal paths first, then downloads and hash-checks every jar into the
 * staged root. It then stages missing runtime dependencies round by round and runs a final
 * dependency check. The helpers all add to the same StagedPlan lists (files, removeFiles,
 * keepFiles), and on any failure the staged state is cleaned up before the exception is rethrown
 * as an IOException.
 */
package com.elteren.msu;

import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.UpdateReporter;
import com.elteren.msu.modrinth.ModrinthHttp;
import com.elteren.msu.modrinth.dto.VersionJson;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.StagingCancelGate;
import com.elteren.msu.plan.StagingGate;
import com.elteren.msu.platform.PlatformIntrospection;
import com.elteren.msu.target.mods.ModsOutput;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;
import com.elteren.msu.util.RuntimeModMetadata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

final class InstalledModsStaging {
    /**
     * Upper bound on rounds in appendAutoInstalledRuntimeDependencies; if each of 32 rounds stages
     * at least one new dependency and dependencies are still missing, staging fails with a
     * possible-cycle message.
     */
    private static final int MAX_DEPENDENCY_AUTO_INSTALL_DEPTH = 32;

    private InstalledModsStaging() {
    }

    /**
     * Requires stagedRoot to be the temporary staged root and fills a new plan; it throws rather
     * than return an empty plan when there are neither updates nor removals to do.
     */
    static StagedPlan buildStageFromReadiness(Path serverDir,
                                              MsuRuntimeConfig config,
                                              ManagedModReadiness.Readiness readiness,
                                              String sourceName,
                                              String sourceVersion,
                                              Path stagedRoot,
                                              UpdateReporter reporter) throws IOException {
        StagedPlan.requireTemporaryStagedRoot(serverDir, stagedRoot);
        InstalledModsSource.Inspection inspection = readiness.inspection();
        // Only results that would change the mods folder ("update-available" or "not-installed")
        // and are not held by mod policy are staged.
        List<InstalledModsSource.Result> updates = inspection.results.stream()
                .filter(result -> "update-available".equals(result.status)
                        || "not-installed".equals(result.status))
                .filter(result -> !ModPolicyMatcher.isOnHold(result, config))
                .toList();
        boolean hasDuplicateRemovals = !inspection.duplicateJarRemovals.isEmpty();
        // Unmanaged removal counts as work only when the config enables it and at least one jar
        // was classified as unknown.
        boolean hasUnmanagedRemovals = config.advanced.removeUnmanagedMods && inspection.unknown > 0;
        boolean hasRemovalWork = hasDuplicateRemovals || hasUnmanagedRemovals;
        // A plan with removal work alone passes both guards even when readiness says it is not
        // ready or every update is held.
        if (!readiness.readyForStage() && !hasRemovalWork) {
            throw new IOException("No non-held mod updates are available for Minecraft "
                    + inspection.minecraftVersion
                    + ". Adjust modsOnHold in " + MsuConstants.configPathLabel() + " or run /msu check.");
        }
        if (updates.isEmpty() && !hasRemovalWork) {
            throw new IOException("No non-held mod updates are available for Minecraft "
                    + inspection.minecraftVersion + ".");
        }

        Files.createDirectories(stagedRoot);
        StagedPlan plan = new StagedPlan();
        // A null or blank source name becomes "mod-list" and a null source version becomes an
        // empty string, so the plan never records null for either.
        plan.sourceName = sourceName == null || sourceName.isBlank() ? "mod-list" : sourceName;
        plan.sourceVersion = sourceVersion == null ? "" : sourceVersion;
        plan.minecraftVersion = inspection.minecraftVersion;
        plan.modsDir = inspection.modsDir;
        plan.removeUnmanagedMods = config.advanced.removeUnmanagedMods;
        plan.loaderType = PlatformIntrospection.loaderType();
        plan.loaderVersion = inspection.loaderVersion;
        // Runs after sourceName is settled because it receives the final plan.sourceName.
        plan.populateContext(serverDir, config, plan.sourceName);

        // Runs before any entry is built, so any change it makes to the update results is seen
        // when appendStagedJarFile copies dependencyFor into primary entries.
        ModsOutput.applyDependencyOwnersForStaging(updates, config);

        if (plan.removeUnmanagedMods) {
            appendManagedKeepFiles(plan, inspection);
        }

        if (config.advanced.removeIncompatibleManagedMods) {
            appendIncompatibleRemovals(plan, inspection);
        }
        // removeFiles is a list, so each path is checked before it is added to keep it from
        // repeating; incompatible removals may already hold the same path.
        for (String duplicateRemoval : inspection.duplicateJarRemovals) {
            if (!plan.removeFiles.contains(duplicateRemoval)) {
                plan.removeFiles.add(duplicateRemoval);
            }
        }
        // The gate is checked after the removal and keep lists are filled but before any download,
        // so a refused plan downloads nothing.
        StagingGate.requireAllowed(serverDir, plan, StagedPlan.stagingTrigger());

        for (InstalledModsSource.Result update : updates) {
            // Cancellation is checked before each update and again before each jar inside
            // appendStagedUpdate, so a cancel stops the run between downloads.
            StagingCancelGate.checkCancelled(serverDir, stagedRoot);
            appendStagedUpdate(serverDir, inspection, stagedRoot, plan, update, reporter);
        }

        // Auto-install may stop while dependencies are still missing (for example when a round
        // adds nothing), so the validation afterward is what reports what is left.
        appendAutoInstalledRuntimeDependencies(serverDir, config, inspection, stagedRoot, plan, reporter);
        validateRuntimeDependencies(serverDir, inspection.modsDir, stagedRoot, plan);
        return plan;
    }

    /**
     * Wraps buildStageFromReadiness with the pre-checks, promotes the result with writePromoted,
     * and cleans up the staged root on any failure.
     */
    static StagedPlan stageFromReadiness(Path serverDir,
                                         MsuRuntimeConfig config,
                                         ManagedModReadiness.Readiness readiness,
                                         String sourceName,
                                         String sourceVersion,
                                         UpdateReporter reporter) throws IOException {
        if (StagedPlan.exists(serverDir)) {
            throw new IOException("A staged update already exists. Restart or cancel it before staging managed mod updates.");
        }
        // Clears any earlier cancel request so it cannot abort this new run.
        StagingCancelGate.clear();
        // Stays null until the temporary files are prepared; cleanupStaging skips a null root, so
        // a failure in the pre-checks has nothing to clean up.
        Path stagedRoot = null;
        try {
            if (ManagedModReadiness.unknownsBlockStage(config, readiness.inspection())) {
                throw new IOException(OperatorMessages.stagingBlockedByUnknownPolicy());
            }
            if (readiness.inspection().errors > 0) {
                throw new IOException(readiness.inspection().errors + " inspection error(s) block staging. Rerun /msu check mods for details.");
            }
            stagedRoot = StagedPlan.prepareTemporaryStagedFiles(serverDir);
            StagedPlan plan = buildStageFromReadiness(
                    serverDir, config, readiness, sourceName, sourceVersion, stagedRoot, reporter);
            plan.writePromoted(serverDir, stagedRoot);
            reporter.info("Managed mod update plan written for Minecraft " + readiness.inspection().minecraftVersion + ".");
            return plan;
        } catch (Exception exception) {
            cleanupStaging(serverDir, stagedRoot);
            if (exception instanceof IOException io) {
                throw io;
            }
            throw new IOException("Could not stage managed mod updates: " + exception.getMessage(), exception);
        }
    }

    /**
     * Merges the existing keepFiles with a mods-relative path for every result except
     * unknown-source or those with no old filename; for example, modsDir "mods" and old file
     * "a.jar" give "mods/a.jar". The LinkedHashSet keeps the order and drops duplicates.
     */
    private static void appendManagedKeepFiles(StagedPlan plan, InstalledModsSource.Inspection inspection) throws IOException {
        Set<String> keep = new LinkedHashSet<>(plan.keepFiles);
        String modsDir = PathsUtil.safeRelative(inspection.modsDir, "mods");
        for (InstalledModsSource.Result result : inspection.results) {
            if ("unknown-source".equals(result.status) || result.oldFilename == null || result.oldFilename.isBlank()) {
                continue;
            }
            keep.add(modsDir + "/" + PathsUtil.safeRelative(result.oldFilename));
        }
        plan.keepFiles = new ArrayList<>(keep);
    }

    /**
     * The first jar of an update is the primary entry and any later ones are companion jars. The
     * new paths are collected so the removal step never deletes a file that this update writes
     * under the same name.
     */
    private static void appendStagedUpdate(Path serverDir,
                                             InstalledModsSource.Inspection inspection,
                                             Path stagedRoot,
                                             StagedPlan plan,
                                             InstalledModsSource.Result update,
                                             UpdateReporter reporter) throws IOException {
        List<InstalledModsSource.RuntimeJarFile> jars = effectiveRuntimeJars(update);
        Set<String> newRelatives = new LinkedHashSet<>();
        boolean primary = true;
        for (InstalledModsSource.RuntimeJarFile jar : jars) {
            StagingCancelGate.checkCancelled(serverDir, stagedRoot);
            String newRelative = appendStagedJarFile(serverDir, inspection, stagedRoot, plan, update, jar, primary, reporter);
            newRelatives.add(newRelative);
            primary = false;
        }
        appendRemovalsForReplacedProjectJars(serverDir, inspection, plan, update, newRelatives);
    }

    /**
     * Downloads one jar to stagedRoot/modsDir/filename and checks its hash; the plan entry is
     * added only after the check passes, so a failed download leaves no entry behind. It returns
     * the mods-relative target path.
     */
    private static String appendStagedJarFile(Path serverDir,
                                               InstalledModsSource.Inspection inspection,
                                               Path stagedRoot,
                                               StagedPlan plan,
                                               InstalledModsSource.Result update,
                                               InstalledModsSource.RuntimeJarFile jar,
                                               boolean primary,
                                               UpdateReporter reporter) throws IOException {
        String newRelative = inspection.modsDir + "/" + PathsUtil.safeRelative(jar.filename);
        Path stagedFile = stagedRoot.resolve(newRelative);
        Files.createDirectories(stagedFile.getParent());
        if (primary) {
            reporter.info("Staging download for " + updateLine(update) + ": " + jar.filename);
        } else {
            reporter.info("Staging companion jar for " + update.project + ": " + jar.filename);
        }
        download(jar.downloadUrl, stagedFile);
        verify(stagedFile, jar.sha1, jar.sha512, jar.filename);

        // The staged path is stored relative to stagedRoot with backslashes turned into forward
        // slashes, so the plan records the same form on every OS.
        StagedPlan.FileEntry entry = new StagedPlan.FileEntry(
                newRelative,
                stagedRoot.relativize(stagedFile).toString().replace('\\', '/'),
                jar.sha1,
                jar.sha512);
        entry.displayName = update.project;
        if (primary) {
            entry.previousVersion = update.installedVersion;
            entry.newVersion = update.latestVersion;
            // Hashes the currently installed file, or gives an empty string when it is absent or
            // unreadable.
            entry.previousSha1 = previousSha1(serverDir, inspection.modsDir, update.oldFilename);
            entry.dependencyFor.addAll(update.dependencyFor);
        for (InstalledModsSource.DependencyInfo dependency : update.dependencies) {
                entry.dependencyDecisions.add(dependency.display());
            }
            entry.dependencyDecisions.addAll(update.dependencyRisks);
        } else {
            entry.newVersion = update.latestVersion;
            entry.provenance = "Companion jar from Modrinth project " + update.projectId;
        }
        entry.projectId = update.projectId;
        entry.reason = update.status;
        // Only primary entries of dependency updates get a dependency type, and a blank type on
        // the update defaults to "required".
        if (primary && !update.dependencyFor.isEmpty()) {
            entry.autoInstallDependencyType = InstalledModsSource.nullToEmpty(update.autoInstallDependencyType).isBlank()
                    ? "required"
                    : update.autoInstallDependencyType;
        }
        // Primary provenance is set here; companion entries received their own provenance in the
        // else branch above.
        if (primary) {
            entry.provenance = "Modrinth project " + update.projectId + " for Minecraft "
                    + inspection.minecraftVersion;
        }
        plan.files.add(entry);
        return newRelative;
    }

    /**
     * Uses the update's runtime jar list when it is present and not empty. Otherwise it builds a
     * one-item list from the update's top-level filename, URL and hashes.
     */
    private static List<InstalledModsSource.RuntimeJarFile> effectiveRuntimeJars(InstalledModsSource.Result update) {
        if (update.runtimeJarFiles != null && !update.runtimeJarFiles.isEmpty()) {
            return update.runtimeJarFiles;
        }
        InstalledModsSource.RuntimeJarFile single = new InstalledModsSource.RuntimeJarFile();
        single.filename = update.newFilename;
        single.downloadUrl = update.downloadUrl;
        single.sha1 = update.sha1;
        single.sha512 = update.sha512;
        return List.of(single);
    }

    /**
     * Schedules removal of the live jars that an update replaces; not-installed updates replace
     * nothing. When previous-version SHA-1s are known, every live jar whose hash matches is
     * removed. Otherwise only oldFilename is removed. Paths that the update writes again are kept:
     * old "foo-1.0.jar" replaced by "foo-1.1.jar" removes "mods/foo-1.0.jar", while a same-named
     * new jar removes nothing.
     */
    private static void appendRemovalsForReplacedProjectJars(Path serverDir,
                                                               InstalledModsSource.Inspection inspection,
                                                               StagedPlan plan,
                                                               InstalledModsSource.Result update,
                                                               Set<String> newRelatives) throws IOException {
        if ("not-installed".equals(update.status)) {
            return;
        }
        Set<String> removals = new LinkedHashSet<>();
        if (!update.previousVersionSha1s.isEmpty()) {
            Path liveMods = PathsUtil.safeResolve(serverDir, PathsUtil.safeRelative(inspection.modsDir, "mods"));
            if (Files.isDirectory(liveMods)) {
                try (Stream<Path> stream = Files.list(liveMods)) {
                    for (Path live : stream.filter(Files::isRegularFile)
                            .filter(InstalledModsSource::isJar)
                            .toList()) {
                        // The live hash is lowercased before the lookup, so previousVersionSha1s
                        // must hold lowercase hex to match.
                        String sha1 = Hashes.sha1(live).toLowerCase(Locale.ROOT);
                        if (!update.previousVersionSha1s.contains(sha1)) {
                            continue;
                        }
                        String relative = inspection.modsDir + "/" + PathsUtil.safeRelative(live.getFileName().toString());
                        if (!newRelatives.contains(relative)) {
                            removals.add(relative);
                        }
                    }
                }
            }
        } else if (update.oldFilename != null && !update.oldFilename.isBlank()) {
            String oldRelative = inspection.modsDir + "/" + PathsUtil.safeRelative(update.oldFilename);
            if (!newRelatives.contains(oldRelative)) {
                removals.add(oldRelative);
            }
        }
        for (String relative : removals) {
            if (!plan.removeFiles.contains(relative)) {
                plan.removeFiles.add(relative);
            }
        }
    }

    /**
     * Final check against the live mods and the staged plan together; any dependency still missing
     * fails staging.
     */
    private static void validateRuntimeDependencies(Path serverDir,
                                                     String modsDir,
                                                     Path stagedRoot,
                                                     StagedPlan plan) throws IOException {
        RuntimeDependencyValidator.State state = RuntimeDependencyValidator.state(serverDir, modsDir, stagedRoot, plan);
        if (!state.missing().isEmpty()) {
            throw new IOException("Runtime dependency validation failed: "
                    + RuntimeDependencyValidator.formatMissing(state.missing())
                    + ". Add the required dependency projects to the managed source or use a mrpack that includes them.");
        }
    }

    /**
     * Each round recomputes the missing runtime dependencies against the live mods plus everything
     * staged so far. It resolves each new one to a Modrinth project, classifies it against the
     * target Minecraft version and required version range, and stages it through
     * appendStagedUpdate. Newly staged jars can bring their own dependencies, which the next round
     * picks up. The version and project maps are caches shared across rounds.
     */
    private static void appendAutoInstalledRuntimeDependencies(Path serverDir,
                                                                 MsuRuntimeConfig config,
                                                                 InstalledModsSource.Inspection inspection,
                                                                 Path stagedRoot,
                                                                 StagedPlan plan,
                                                                 UpdateReporter reporter) throws IOException {
        Set<String> attempted = new HashSet<>();
        Map<String, List<VersionJson>> versionsByProject = new LinkedHashMap<>();
        Map<String, InstalledModsSource.ProjectJson> projects = new LinkedHashMap<>();
        for (int depth = 0; depth < MAX_DEPENDENCY_AUTO_INSTALL_DEPTH; depth++) {
            RuntimeDependencyValidator.State state =
                    RuntimeDependencyValidator.state(serverDir, inspection.modsDir, stagedRoot, plan);
            List<RuntimeDependencyValidator.Missing> unresolved = state.missing();
            if (unresolved.isEmpty()) {
                return;
            }
            boolean added = false;
            for (RuntimeDependencyValidator.Missing missing : unresolved) {
                String token = RuntimeModMetadata.normalize(missing.modId());
                // attempted holds each normalized mod id tried in any round; add returns false for
                // one already tried, so a dependency that stays missing is not resolved again on
                // every round.
                if (token.isBlank() || !attempted.add(token)) {
                    continue;
                }
                // A dependency on this mod itself is skipped when its jar is already live in the
                // mods folder.
                if (RuntimeDependencyValidator.isSelfModDependency(missing.modId())
                        && RuntimeDependencyValidator.hasLiveSelfJar(serverDir, inspection.modsDir)) {
                    continue;
                }
                InstalledModsSource.ProjectJson project =
                        ModrinthProjectResolver.projectByIdSlugOrExactSearch(serverDir, token);
                if (project.id == null || project.id.isBlank()) {
                    throw new IOException("Runtime dependency validation failed: "
                            + missing.display()
                            + " but could not resolve \""
                            + missing.modId()
                            + "\" as a Modrinth project id, slug, or exact name. Add it to the managed source manually.");
                }
                // Rebuilt on every check, so it sees entries staged earlier in the same round.
                if (stagedProjectIds(plan).contains(RuntimeModMetadata.normalize(project.id))) {
                    continue;
                }
                if (RuntimeDependencyValidator.isMsuModrinthProject(project.id)
                        && RuntimeDependencyValidator.hasLiveSelfJar(serverDir, inspection.modsDir)) {
                    continue;
                }
                projects.putIfAbsent(project.id, project);
                InstalledModsSource.Result dependency = InstalledModsClassifier.classifyRequiredDependency(
                        serverDir,
                        project.id,
                        project.displayName(missing.modId()),
                        inspection.minecraftVersion,
                        config,
                        missing.versionRange(),
                        versionsByProject,
                        projects,
                        null,
                        null);
                InstalledModsClassifier.markAutoInstalledDependency(dependency, missing.owner(), "required", "");
                // Only a dependency that would actually be installed or updated can be staged; any
                // other classification fails staging with the classifier's reason.
                if (!"not-installed".equals(dependency.status) && !"update-available".equals(dependency.status)) {
                    throw new IOException("Runtime dependency validation failed: " + missing.display()
                            + " but auto-install resolved " + dependency.project + " as " + dependency.status
                            + ". " + blankToUnknown(dependency.reason));
                }
                if (ModPolicyMatcher.isOnHold(dependency, config)) {
                    throw new IOException("Runtime dependency validation failed: "
                            + missing.display() + " but " + dependency.project
                            + " is held by mod policy. Unhold " + dependency.project + " or cancel update.");
                }
                reporter.info("Auto-staging required dependency for " + missing.owner() + ": "
                        + dependency.project + " [" + dependency.latestVersion + "]");
                appendStagedUpdate(serverDir, inspection, stagedRoot, plan, dependency, reporter);
                InstalledModsClassifier.recordAutoInstalledDependency(inspection, dependency);
                added = true;
            }
            // A round that staged nothing ends the loop; whatever is still missing is left for
            // validateRuntimeDependencies to report.
            if (!added) {
                return;
            }
        }
        throw new IOException("Runtime dependency auto-install exceeded "
                + MAX_DEPENDENCY_AUTO_INSTALL_DEPTH + " levels; possible dependency cycle.");
    }

    /**
     * Returns the normalized, non-blank project ids of all staged entries, or an empty set for a
     * null plan or file list.
     */
    private static Set<String> stagedProjectIds(StagedPlan plan) {
        Set<String> ids = new HashSet<>();
        if (plan == null || plan.files == null) {
            return ids;
        }
        for (StagedPlan.FileEntry entry : plan.files) {
            String projectId = entry == null ? "" : InstalledModsSource.nullToEmpty(entry.projectId);
            if (!projectId.isBlank()) {
                ids.add(RuntimeModMetadata.normalize(projectId));
            }
        }
        return ids;
    }

    /**
     * Adds a removal for every result marked incompatible or policy-blocked that has an old
     * filename, skipping paths already listed.
     */
    private static void appendIncompatibleRemovals(StagedPlan plan, InstalledModsSource.Inspection inspection) throws IOException {
        for (InstalledModsSource.Result result : inspection.results) {
            if (!"incompatible".equals(result.status) && !"policy-blocked".equals(result.status)
                    || result.oldFilename == null || result.oldFilename.isBlank()) {
                continue;
            }
            String relative = inspection.modsDir + "/" + PathsUtil.safeRelative(result.oldFilename);
            if (!plan.removeFiles.contains(relative)) {
                plan.removeFiles.add(relative);
            }
        }
    }

    private static String updateLine(InstalledModsSource.Result update) {
        return update.project + " [" + update.installedVersion + " -> " + update.latestVersion + "]";
    }

    /**
     * Gives an empty string when there is no server dir or filename, when the file does not exist,
     * or when resolving or hashing throws.
     */
    private static String previousSha1(Path serverDir, String modsDir, String filename) {
        if (serverDir == null || filename == null || filename.isBlank()) {
            return "";
        }
        try {
            Path target = PathsUtil.safeResolve(serverDir, PathsUtil.safeRelative(modsDir, "mods")
                    + "/" + PathsUtil.safeRelative(filename));
            return Files.exists(target) ? Hashes.sha1Fresh(target) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Failures are swallowed so that the exception that caused the cleanup is the one the caller
     * sees.
     */
    private static void cleanupStaging(Path serverDir, Path stagedRoot) {
        if (stagedRoot == null) {
            return;
        }
        try {
            StagedPlan.cleanupStagingState(serverDir, stagedRoot);
        } catch (Exception ignored) {
            // Best effort cleanup after a failed managed-source stage.
        }
    }

    private static void download(String url, Path target) throws IOException {
        ModrinthHttp.download(url, target, 120_000);
    }

    /**
     * Requires at least one of the two hashes. Each hash that is given is compared
     * case-insensitively, SHA-512 first; for example, a blank SHA-1 with a SHA-512 present checks
     * only the SHA-512.
     */
    private static void verify(Path stagedFile, String sha1, String sha512, String filename) throws IOException {
        if ((sha512 == null || sha512.isBlank()) && (sha1 == null || sha1.isBlank())) {
            throw new IOException("No trusted hash was provided for Modrinth download " + filename);
        }
        if (sha512 != null && !sha512.isBlank() && !Hashes.sha512Fresh(stagedFile).equalsIgnoreCase(sha512)) {
            throw new IOException("SHA512 mismatch for " + filename);
        }
        if (sha1 != null && !sha1.isBlank() && !Hashes.sha1Fresh(stagedFile).equalsIgnoreCase(sha1)) {
            throw new IOException("SHA1 mismatch for " + filename);
        }
    }

    /**
     * Keeps dependency error messages readable when the classifier gave no reason.
     */
    private static String blankToUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
