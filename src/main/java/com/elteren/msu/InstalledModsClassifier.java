/*
 * Classifies Modrinth-sourced mods against a target Minecraft version. For each installed or
 * missing project it loads project metadata and version lists into caller-owned cache maps. It
 * then picks the best listed, jar-bearing version that the release-channel policy allows, plus the
 * best one the policy blocks, and turns the comparison with the installed build into a status
 * result. Each result is then given a compatibility mode, a dependency list and notes on
 * optional-dependency changes. appendAutoInstallDependencies walks those dependency lists round by
 * round, adding results for dependencies that are not yet present, up to a fixed depth. The
 * versionsByProject and projects maps are filled lazily and changed by several methods, so one
 * pair of maps should be shared across a whole run.
 */
package com.elteren.msu;

import com.elteren.msu.config.DependencyInstallPolicy;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.modrinth.ModrinthVersionFiles;
import com.elteren.msu.modrinth.dto.DependencyJson;
import com.elteren.msu.modrinth.dto.FileJson;
import com.elteren.msu.modrinth.dto.VersionJson;
import com.elteren.msu.util.RuntimeModMetadata;
import com.elteren.msu.util.VersionOrder;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helper class; the private constructor keeps it from being instantiated.
 */
final class InstalledModsClassifier {
    /**
     * Caps the number of rounds in appendAutoInstallDependencies. Each round can add one more
     * layer of dependencies, and using up every round produces an error result instead of looping
     * forever.
     */
    private static final int MAX_DEPENDENCY_AUTO_INSTALL_DEPTH = 32;

    private InstalledModsClassifier() {
    }

    /**
     * allowed is the best candidate that passes the release-channel policy, and blocked is the
     * best one that fails it. blocked is only filled when trackBlocked is true, and either field
     * may be null.
     */
    record VersionScan(VersionJson allowed, VersionJson blocked) {
    }

    /**
     * Pairs a version with its compatibility rank, so that preferred can weigh the compatibility
     * mode before the version number.
     */
    private record VersionChoice(VersionJson version, int compatibilityRank) {
    }

    /**
     * Convenience overload that passes an empty runtime version range to the full scan.
     */
    static VersionScan scanLatestReleases(List<VersionJson> versions, String minecraftVersion, MsuRuntimeConfig config,
            String projectId, String projectSlug, String projectTitle, boolean trackBlocked) {
        return scanLatestReleases(versions, minecraftVersion, config, projectId, projectSlug, projectTitle, trackBlocked,
                "");
    }

    static VersionScan scanLatestReleases(List<VersionJson> versions, String minecraftVersion, MsuRuntimeConfig config,
            String projectId, String projectSlug, String projectTitle, boolean trackBlocked,
            String requiredRuntimeVersionRange) {
        // The channel is resolved per project, so versions are split into allowed and blocked
        // according to that project's policy.
        String releaseChannel = config.resolveReleaseChannel(projectId, projectSlug, projectTitle);
        VersionChoice latestAllowed = null;
        VersionChoice latestBlocked = null;
        for (VersionJson version : versions) {
            // A null status counts as listed, while any other explicit status, such as an archived
            // or draft version, is skipped.
            if (version.status != null && !"listed".equalsIgnoreCase(version.status)) {
                continue;
            }
            Compatibility.Result compatibility = Compatibility.classify(version.game_versions, minecraftVersion, config,
                    projectId, projectSlug);
            // Unknown compatibility modes get rank -1, and the check below drops them.
            int compatibilityRank = compatibilityRank(compatibility.mode);
            FileJson file = selectJarFile(version);
            // Drops a version that has no mod jar, whose mode is incompatible, that is
            // patch-compatible while strict upgrades are on, or whose version number falls outside
            // the required runtime range. Because && binds tighter than ||, the strict-upgrade
            // test only runs when config is non-null.
            if (file == null || compatibilityRank < 0
                    || config != null && config.isStrictModUpgrade() && "patch-compatible".equals(compatibility.mode)
                    || !RuntimeModMetadata.versionSatisfies(version.version_number, requiredRuntimeVersionRange)) {
                continue;
            }
            VersionChoice candidate = new VersionChoice(version, compatibilityRank);
            // When trackBlocked is false, versions the channel disallows are simply discarded
            // rather than tracked.
            if (MsuRuntimeConfig.ModsSection.isVersionTypeAllowed(releaseChannel, version.version_type)) {
                latestAllowed = preferred(latestAllowed, candidate);
            } else if (trackBlocked) {
                latestBlocked = preferred(latestBlocked, candidate);
            }
        }
        // Unwraps the choices into plain versions, keeping null where no candidate survived.
        return new VersionScan(latestAllowed == null ? null : latestAllowed.version(),
                latestBlocked == null ? null : latestBlocked.version());
    }

    /**
     * Uses containsKey rather than a null check, so a key that is already present is never fetched
     * again, even if its value is null. Versions are requested already filtered to the game
     * versions the config accepts for this Minecraft version.
     */
    static void ensureProjectAndVersions(Path serverDir, String projectId, String minecraftVersion, MsuRuntimeConfig config,
            Map<String, List<VersionJson>> versionsByProject, Map<String, InstalledModsSource.ProjectJson> projects)
            throws IOException {
        if (!projects.containsKey(projectId)) {
            projects.put(projectId, ModrinthProjectResolver.projectOrEmpty(serverDir, projectId));
        }
        if (!versionsByProject.containsKey(projectId)) {
            versionsByProject.put(projectId, ModrinthProjectResolver.projectVersions(serverDir, projectId,
                    Compatibility.acceptedGameVersions(config, minecraftVersion)));
        }
    }

    /**
     * Overload for callers that have no runtime version range to enforce.
     */
    static InstalledModsSource.Result classifyMissingInstall(Path serverDir, String projectId, String listLabel,
            String minecraftVersion, MsuRuntimeConfig config, Map<String, List<VersionJson>> versionsByProject,
            Map<String, InstalledModsSource.ProjectJson> projects) throws IOException {
        return classifyMissingInstall(serverDir, projectId, listLabel, minecraftVersion, config, "", versionsByProject, projects);
    }

    static InstalledModsSource.Result classifyMissingInstall(Path serverDir, String projectId, String listLabel,
            String minecraftVersion, MsuRuntimeConfig config, String requiredRuntimeVersionRange,
            Map<String, List<VersionJson>> versionsByProject, Map<String, InstalledModsSource.ProjectJson> projects)
            throws IOException {
        // Makes sure the caches hold this project before they are read below.
        ensureProjectAndVersions(serverDir, projectId, minecraftVersion, config, versionsByProject, projects);
        InstalledModsSource.ProjectJson project = projects.get(projectId);
        VersionScan scan = scanLatestReleases(versionsByProject.get(projectId), minecraftVersion, config, projectId,
                project == null ? "" : InstalledModsSource.nullToEmpty(project.slug),
                project == null ? "" : project.displayName(projectId), true, requiredRuntimeVersionRange);
        // Stands in as the installed version for a mod that is not installed: it has the project
        // id and an empty version number, and it carries no files or dependencies.
        VersionJson placeholder = missingPlaceholder(projectId);
        // An allowed version gives an install-available result. Only when none exists is a
        // policy-blocked version reported, and only when neither exists is the mod marked
        // incompatible.
        if (scan.allowed() != null) {
            return withDependencies(InstalledModsSource.Result.installAvailable(
                    listLabel, placeholder, scan.allowed(), project), placeholder, scan.allowed(), minecraftVersion, config, serverDir, projects);
        }
        if (scan.blocked() != null) {
            return withDependencies(InstalledModsSource.Result.of("policy-blocked",
                    listLabel, placeholder, scan.blocked(), project, "blocked by version type policy"),
                    placeholder, scan.blocked(), minecraftVersion, config, serverDir, projects);
        }
        // The incompatible result uses the placeholder on both sides and skips withDependencies,
        // so it carries no compatibility mode or dependency list. The runtime range is only
        // mentioned in the message when it is non-blank.
        return InstalledModsSource.Result.of("incompatible", listLabel, placeholder, placeholder, project,
                requiredRuntimeVersionRange == null || requiredRuntimeVersionRange.isBlank()
                        ? "no compatible version for Minecraft " + minecraftVersion
                        : "no compatible version for Minecraft " + minecraftVersion
                                + " satisfying runtime dependency range " + requiredRuntimeVersionRange);
    }

    /**
     * Adds a result for each dependency, such as a required one, that the install policy says
     * should be installed automatically. It then repeats this for the dependencies of those new
     * results until a round adds nothing. New results are appended to inspection and counted in
     * its scanned total.
     */
    static void appendAutoInstallDependencies(Path serverDir, MsuRuntimeConfig config, InstalledModsSource.Inspection inspection,
            String minecraftVersion, Map<String, List<VersionJson>> versionsByProject,
            Map<String, InstalledModsSource.ProjectJson> projects, Map<String, InstalledModsSource.ModFile> installedByProject,
            Map<String, VersionJson> installedVersionByProject, Map<String, VersionJson> hashUpdates)
            throws IOException {
        // Seeds the attempted set with every project already in the results, so those projects are
        // never classified again. Later, attempted.add returning false stops one dependency from
        // being handled twice within a round or across rounds.
        Set<String> attempted = new HashSet<>();
        for (InstalledModsSource.Result result : inspection.results) {
            if (result.projectId != null && !result.projectId.isBlank()) {
                attempted.add(result.projectId);
            }
        }
        // Each round rebuilds the project index, so dependencies added in one round can act as
        // owners in the next.
        for (int depth = 0; depth < MAX_DEPENDENCY_AUTO_INSTALL_DEPTH; depth++) {
            boolean added = false;
            Map<String, InstalledModsSource.Result> byProject = resultsByProject(inspection);
            // Iterates over a copy because recordAutoInstalledDependency appends to
            // inspection.results inside the loop. Results added during a round are only examined
            // as owners in the following round.
            for (InstalledModsSource.Result result : List.copyOf(inspection.results)) {
                // Only results that are up to date, have an update available or are marked not
                // installed pass their dependencies on. Blocked, incompatible and error results do
                // not.
                if (!isDependencyOwnerCandidate(result)) {
                    continue;
                }
                for (InstalledModsSource.DependencyInfo dependency : result.dependencies) {
                    if (!DependencyInstallPolicy.shouldAutoInstallModrinth(dependency.type(), config)) {
                        continue;
                    }
                    String dependencyProjectId = InstalledModsSource.nullToEmpty(dependency.projectId());
                    // Skips blank ids, projects that already have a result, and projects that were
                    // already tried, in that order. attempted.add is evaluated last so that it
                    // only records ids that reached that point.
                    if (dependencyProjectId.isBlank() || byProject.containsKey(dependencyProjectId) || !attempted.add(dependencyProjectId)) {
                        continue;
                    }
                    InstalledModsSource.Result dependencyResult;
                    try {
                        InstalledModsSource.ModFile installed = installedByProject == null ? null : installedByProject.get(dependencyProjectId);
                        VersionJson installedVersion = installedVersionByProject == null ? null : installedVersionByProject.get(dependencyProjectId);
                        // Passes the installed jar and version when the dependency is already on
                        // disk, so it is classified as an installed mod rather than as a missing
                        // install. No runtime range is enforced here.
                        dependencyResult = classifyRequiredDependency(serverDir, dependencyProjectId, dependency.name(),
                                minecraftVersion, config, "", versionsByProject, projects,
                                installed, installedVersion, hashUpdates);
                    } catch (Exception exception) {
                        dependencyResult = InstalledModsSource.Result.error(dependency.name(),
                                "required dependency auto-install failed: " + exception.getMessage());
                        dependencyResult.project = dependency.name();
                        dependencyResult.projectId = dependencyProjectId;
                        dependencyResult.attemptedOperation = "dependency auto-install";
                        dependencyResult.suggestedAction = "Add the dependency to the managed source manually and rerun /msu check mods.";
                    }
                    // Records which owner pulled the dependency in and sets a default reason
                    // naming the normalized dependency type.
                    markAutoInstalledDependency(dependencyResult, displayName(result), dependency.type(),
                            "auto-added " + DependencyInstallPolicy.normalizeType(dependency.type())
                                    + " dependency for " + displayName(result));
                    recordAutoInstalledDependency(inspection, dependencyResult);
                    added = true;
                }
            }
            // A round that added nothing means every reachable dependency has been handled.
            if (!added) {
                return;
            }
        }
        // Reached only when every one of the 32 rounds added at least one result, for example with
        // a chain of dependencies 33 levels deep or metadata that keeps producing new project ids.
        InstalledModsSource.Result error = InstalledModsSource.Result.error("dependencies",
                "Dependency auto-install exceeded " + MAX_DEPENDENCY_AUTO_INSTALL_DEPTH
                        + " levels; possible dependency cycle.");
        error.attemptedOperation = "dependency auto-install";
        error.suggestedAction = "Review the managed mod list and dependency metadata, then add required dependencies manually.";
        inspection.add(error);
    }

    /**
     * Overload that uses an empty hash-update map.
     */
    static InstalledModsSource.Result classifyRequiredDependency(Path serverDir, String projectId, String dependencyName,
            String minecraftVersion, MsuRuntimeConfig config, String requiredRuntimeVersionRange,
            Map<String, List<VersionJson>> versionsByProject, Map<String, InstalledModsSource.ProjectJson> projects,
            InstalledModsSource.ModFile installed, VersionJson installedVersion) throws IOException {
        return classifyRequiredDependency(serverDir, projectId, dependencyName, minecraftVersion, config,
                requiredRuntimeVersionRange, versionsByProject, projects, installed, installedVersion, Map.of());
    }

    static InstalledModsSource.Result classifyRequiredDependency(Path serverDir, String projectId, String dependencyName,
            String minecraftVersion, MsuRuntimeConfig config, String requiredRuntimeVersionRange,
            Map<String, List<VersionJson>> versionsByProject, Map<String, InstalledModsSource.ProjectJson> projects,
            InstalledModsSource.ModFile installed, VersionJson installedVersion, Map<String, VersionJson> hashUpdates) throws IOException {
        // Both the local file and its Modrinth version record are needed to classify the
        // dependency as installed; with either one missing it is treated as a fresh install. A
        // null hashUpdates is replaced with an empty map.
        if (installed != null && installedVersion != null) {
            return classify(serverDir, installed, installedVersion, minecraftVersion, config,
                    versionsByProject, projects, hashUpdates == null ? Map.of() : hashUpdates);
        }
        return classifyMissingInstall(serverDir, projectId, dependencyName, minecraftVersion, config,
                requiredRuntimeVersionRange, versionsByProject, projects);
    }

    /**
     * Decides in a fixed order: no project id gives unknown, then a matching version or jar gives
     * up-to-date, a newer allowed version gives update-available, a newer blocked version gives
     * policy-blocked, an installed build still accepted gives up-to-date, and anything else gives
     * incompatible.
     */
    static InstalledModsSource.Result classify(Path serverDir, InstalledModsSource.ModFile mod, VersionJson installed,
            String minecraftVersion, MsuRuntimeConfig config, Map<String, List<VersionJson>> versionsByProject,
            Map<String, InstalledModsSource.ProjectJson> projects, Map<String, VersionJson> hashUpdates) throws IOException {
        String projectId = InstalledModsSource.nullToEmpty(installed.project_id);
        // Without a project id the caches cannot be consulted, so the file is reported as unknown
        // by its file name alone.
        if (projectId.isBlank()) {
            return InstalledModsSource.Result.unknown(mod.filename());
        }
        ensureProjectAndVersions(serverDir, projectId, minecraftVersion, config, versionsByProject, projects);
        InstalledModsSource.ProjectJson project = projects.get(projectId);
        // Looks up a possible update for the installed jar by its SHA-1 in the pre-fetched
        // hash-update map.
        VersionJson hashUpdate = ModrinthHashLookup.lookupHashUpdate(hashUpdates, mod.sha1());
        String projectSlug = project == null ? "" : InstalledModsSource.nullToEmpty(project.slug);
        String projectTitle = project == null ? "" : project.displayName(projectId);
        // Uses no runtime version range and always tracks blocked versions, so a policy-blocked
        // upgrade can still be reported.
        VersionScan scan = scanLatestReleases(versionsByProject.get(projectId), minecraftVersion, config, projectId,
                projectSlug, projectTitle, true);
        // The hash-based update can take the place of the scan's allowed pick; which one wins is
        // left to preferHashUpdate.
        VersionJson latestAllowed = ModrinthHashLookup.preferHashUpdate(hashUpdate, scan.allowed(), config,
                projectSlug, projectTitle);
        VersionJson latestBlocked = scan.blocked();

        // Matching either the version id or the SHA-1 of the candidate's jar counts as already
        // installed, even if the version numbers would compare differently.
        if (latestAllowed != null && sameVersionOrFile(installed, latestAllowed, mod.sha1())) {
            return withDependencies(InstalledModsSource.Result.of("up-to-date", mod.filename(),
                    installed, latestAllowed, project, ""), installed, latestAllowed, minecraftVersion, config, serverDir, projects);
        }
        if (latestAllowed != null && isNewerThan(latestAllowed, installed)) {
            return withDependencies(InstalledModsSource.Result.of("update-available", mod.filename(),
                    installed, latestAllowed, project, ""), installed, latestAllowed, minecraftVersion, config, serverDir, projects);
        }
        // Only reached when no allowed version is newer, so a blocked upgrade is reported only
        // when there is no usable allowed one.
        if (latestBlocked != null && isNewerThan(latestBlocked, installed)) {
            return withDependencies(InstalledModsSource.Result.of("policy-blocked", mod.filename(),
                    installed, latestBlocked, project, "blocked by version type policy"), installed, latestBlocked, minecraftVersion, config, serverDir, projects);
        }
        // Set when an allowed candidate exists but its version string cannot be ordered against
        // the installed one. In that case the mod is kept as up to date and flagged, rather than
        // being counted as an update.
        boolean orderingUnverified = latestAllowed != null && isOrderingUnverified(latestAllowed, installed);
        // When no newer version qualifies but the installed build still accepts this Minecraft
        // version, the installed version itself becomes the target, so its own dependencies are
        // listed and no optional-dependency risk can appear.
        if (Compatibility.acceptsVersion(installed.game_versions, minecraftVersion, config, projectId,
                project == null ? "" : InstalledModsSource.nullToEmpty(project.slug))) {
            InstalledModsSource.Result upToDate = InstalledModsSource.Result.of("up-to-date", mod.filename(),
                    installed, installed, project, orderingUnverified
                            ? "latest listed build could not be ordered against the installed version"
                            : "installed version is compatible and not older than the latest allowed build");
            if (orderingUnverified) {
                upToDate.versionOrderingUnverified = true;
                upToDate.unverifiedCandidateVersion = InstalledModsSource.nullToEmpty(latestAllowed.version_number);
            }
            return withDependencies(upToDate, installed, installed, minecraftVersion, config, serverDir, projects);
        }
        // At this point any allowed candidate is not newer, so the result shows it only for
        // reference and falls back to the installed version when there is none.
        VersionJson shown = latestAllowed == null ? installed : latestAllowed;
        return withDependencies(InstalledModsSource.Result.of("incompatible", mod.filename(),
                installed, shown, project, "no newer compatible allowed version found"), installed, shown, minecraftVersion, config, serverDir, projects);
    }

    /**
     * Returns only the allowed pick, without tracking blocked versions or enforcing a runtime
     * range. It returns null when nothing qualifies.
     */
    static VersionJson findLatestAllowed(Path serverDir, String projectId, String minecraftVersion, MsuRuntimeConfig config,
            Map<String, List<VersionJson>> versionsByProject, Map<String, InstalledModsSource.ProjectJson> projects)
            throws IOException {
        ensureProjectAndVersions(serverDir, projectId, minecraftVersion, config, versionsByProject, projects);
        InstalledModsSource.ProjectJson project = projects.get(projectId);
        return scanLatestReleases(versionsByProject.get(projectId), minecraftVersion, config, projectId,
                project == null ? "" : InstalledModsSource.nullToEmpty(project.slug),
                project == null ? "" : project.displayName(projectId), false).allowed();
    }

    /**
     * A blank dependency type is recorded as required. An existing reason from classification,
     * such as a policy-block message, is kept, and defaultReason only fills an empty one.
     */
    static void markAutoInstalledDependency(InstalledModsSource.Result dependency, String owner,
            String dependencyType, String defaultReason) {
        dependency.addDependencyFor(owner);
        String normalizedType = DependencyInstallPolicy.normalizeType(dependencyType);
        dependency.autoInstallDependencyType = normalizedType.isBlank() ? "required" : normalizedType;
        if ((dependency.reason == null || dependency.reason.isBlank()) && defaultReason != null && !defaultReason.isBlank()) {
            dependency.reason = defaultReason;
        }
    }

    /**
     * Adding the result also raises the scanned count, so the totals include dependencies that
     * were added automatically.
     */
    static void recordAutoInstalledDependency(InstalledModsSource.Inspection inspection, InstalledModsSource.Result dependency) {
        inspection.add(dependency);
        inspection.scanned++;
    }

    /**
     * True only for a strictly HIGHER order. Null versions compare as UNCOMPARABLE and so never
     * count as newer.
     */
    static boolean isNewerThan(VersionJson candidate, VersionJson installed) {
        return versionOrder(candidate, installed).isHigher();
    }

    /**
     * True whenever the order is not known, which includes the case where either version is null.
     */
    static boolean isOrderingUnverified(VersionJson candidate, VersionJson installed) {
        return !versionOrder(candidate, installed).isKnown();
    }

    /**
     * A null current always loses to a non-null candidate. Otherwise the candidate wins only if
     * newer picks it: it must have a higher version number, or, when the numbers are equal or
     * cannot be ordered, a strictly later publish date.
     */
    static boolean prefersForDuplicate(VersionJson candidate, VersionJson current) {
        if (current == null) {
            return candidate != null;
        }
        return candidate != null && newer(current, candidate) == candidate;
    }

    private static VersionOrder.Order versionOrder(VersionJson candidate, VersionJson installed) {
        if (candidate == null || installed == null) {
            return VersionOrder.Order.UNCOMPARABLE;
        }
        return VersionOrder.compare(candidate.version_number, installed.version_number);
    }

    /**
     * Checks the version id first and then the SHA-1 of the candidate's selected jar, ignoring
     * case. installedSha1 must be non-null, because equalsIgnoreCase is called on it.
     */
    static boolean sameVersionOrFile(VersionJson installed, VersionJson candidate, String installedSha1) {
        if (!InstalledModsSource.nullToEmpty(installed.id).isBlank() && installed.id.equals(candidate.id)) {
            return true;
        }
        FileJson file = selectJarFile(candidate);
        return file != null && file.hashes != null
                && installedSha1.equalsIgnoreCase(InstalledModsSource.nullToEmpty(file.hashes.sha1));
    }

    /**
     * A missing or unparsable date, including null, becomes EPOCH, so such versions lose every
     * publish-date tie-break.
     */
    static Instant publishedAt(VersionJson version) {
        try {
            return Instant.parse(version.date_published);
        } catch (Exception ignored) {
            return Instant.EPOCH;
        }
    }

    /**
     * A null version has no files, so it yields null, and scanLatestReleases skips it.
     */
    static FileJson selectJarFile(VersionJson version) {
        if (version == null) {
            return null;
        }
        return ModrinthVersionFiles.selectJarFile(version.files, MOD_JAR_PICK);
    }

    /**
     * Returns every mod jar in the version, in the order ModrinthVersionFiles decides, and an
     * empty list for null.
     */
    static List<FileJson> selectAllJarFiles(VersionJson version) {
        if (version == null) {
            return List.of();
        }
        return ModrinthVersionFiles.selectAllModJarFiles(version.files, MOD_JAR_PICK);
    }

    /**
     * Clears the list first, so calling this again replaces the jar list rather than adding to it.
     * A file without a hashes block gets empty SHA-1 and SHA-512 values.
     */
    static void populateRuntimeJarFiles(InstalledModsSource.Result result, VersionJson version) {
        result.runtimeJarFiles.clear();
        for (FileJson file : selectAllJarFiles(version)) {
            InstalledModsSource.RuntimeJarFile jar = new InstalledModsSource.RuntimeJarFile();
            jar.filename = InstalledModsSource.nullToEmpty(file.filename);
            jar.downloadUrl = InstalledModsSource.nullToEmpty(file.url);
            jar.sha1 = file.hashes == null ? "" : InstalledModsSource.nullToEmpty(file.hashes.sha1);
            jar.sha512 = file.hashes == null ? "" : InstalledModsSource.nullToEmpty(file.hashes.sha512);
            result.runtimeJarFiles.add(jar);
        }
    }

    /**
     * Stores the lowercased SHA-1 of each jar, using the ROOT locale so the text does not depend
     * on the system locale. Files with a blank or missing SHA-1 are left out.
     */
    static void populatePreviousVersionSha1s(InstalledModsSource.Result result, VersionJson installed) {
        result.previousVersionSha1s.clear();
        for (FileJson file : selectAllJarFiles(installed)) {
            if (file.hashes != null && file.hashes.sha1 != null && !file.hashes.sha1.isBlank()) {
                result.previousVersionSha1s.add(file.hashes.sha1.toLowerCase(java.util.Locale.ROOT));
            }
        }
    }

    /**
     * The strategy that ModrinthVersionFiles uses to tell a version's primary mod jar from other
     * jar files.
     */
    private static final ModrinthVersionFiles.JarPick<FileJson> MOD_JAR_PICK =
            new ModrinthVersionFiles.JarPick<>() {
                @Override
                public boolean isPrimaryJar(FileJson file) {
                    return ModrinthVersionFiles.isPrimaryModJar(file.primary, file.url, file.filename);
                }

                @Override
                public boolean isJar(FileJson file) {
                    return ModrinthVersionFiles.isModJar(file.url, file.filename);
                }
            };

    private static VersionJson missingPlaceholder(String projectId) {
        VersionJson placeholder = new VersionJson();
        placeholder.project_id = projectId;
        placeholder.version_number = "";
        return placeholder;
    }

    /**
     * Sets the compatibility mode and best listed Minecraft version from the target version. It
     * then lists the target's dependencies and notes optional-dependency changes. When the target
     * has no dependencies it returns before appendOptionalDependencyRisks, so risk notes only
     * appear when the target lists dependencies.
     */
    private static InstalledModsSource.Result withDependencies(InstalledModsSource.Result result, VersionJson installed,
            VersionJson version, String minecraftVersion, MsuRuntimeConfig config, Path serverDir,
            Map<String, InstalledModsSource.ProjectJson> projects) {
        Compatibility.Result compatibility = Compatibility.classify(version.game_versions, minecraftVersion, config,
                result.projectId, result.projectSlug);
        result.compatibilityMode = compatibility.mode;
        result.compatibleMinecraftVersion = Compatibility.bestListedMinecraftVersion(version.game_versions,
                minecraftVersion, config, result.projectId, result.projectSlug);
        if (version.dependencies == null || version.dependencies.isEmpty()) {
            return result;
        }
        for (DependencyJson dependency : version.dependencies) {
            // Dependencies without a project id, such as ones given only by version id, are not
            // listed.
            if (dependency.project_id == null || dependency.project_id.isBlank()) {
                continue;
            }
            InstalledModsSource.ProjectJson project = projects.get(dependency.project_id);
            // Fetches and caches a project that is not yet known, so its display name is available
            // and later lookups reuse the cache.
            if (project == null) {
                project = ModrinthProjectResolver.projectOrEmpty(serverDir, dependency.project_id);
                projects.put(dependency.project_id, project);
            }
            String type = InstalledModsSource.nullToEmpty(dependency.dependency_type);
            // A blank dependency type is shown with the generic label "dependency".
            String label = type.isBlank() ? "dependency" : type;
            result.dependencies.add(new InstalledModsSource.DependencyInfo(dependency.project_id,
                    project.displayName(dependency.project_id), label,
                    InstalledModsSource.nullToEmpty(dependency.version_id),
                    InstalledModsSource.nullToEmpty(dependency.file_name)));
        }
        appendOptionalDependencyRisks(result, installed, version, serverDir, projects);
        return result;
    }

    /**
     * Compares the optional dependencies of the installed and target versions by project id. For
     * example, if the installed version has optional X at version_id v1 and the target has it at
     * v2, the note reads "optional changed: X (version_id v1 -> v2)". Projects only in the target
     * are reported as added, and projects only in the installed version as removed.
     */
    static void appendOptionalDependencyRisks(InstalledModsSource.Result result, VersionJson installed,
            VersionJson latest, Path serverDir, Map<String, InstalledModsSource.ProjectJson> projects) {
        Map<String, DependencyJson> before = optionalDependenciesByProject(installed);
        Map<String, DependencyJson> after = optionalDependenciesByProject(latest);
        for (Map.Entry<String, DependencyJson> entry : after.entrySet()) {
            DependencyJson previous = before.get(entry.getKey());
            if (previous == null) {
                result.dependencyRisks.add("optional added: " + dependencyName(entry.getKey(), serverDir, projects));
            } else if (!sameDependencyProof(previous, entry.getValue())) {
                result.dependencyRisks.add("optional changed: " + dependencyName(entry.getKey(), serverDir, projects)
                        + dependencyProofChange(previous, entry.getValue()));
            }
        }
        for (String projectId : before.keySet()) {
            if (!after.containsKey(projectId)) {
                result.dependencyRisks.add("optional removed: " + dependencyName(projectId, serverDir, projects));
            }
        }
    }

    private static Map<String, DependencyJson> optionalDependenciesByProject(VersionJson version) {
        // A null version, such as the missing-install placeholder, yields an empty map, so every
        // optional dependency of the target reads as added.
        if (version == null || version.dependencies == null || version.dependencies.isEmpty()) {
            return Map.of();
        }
        // Insertion order keeps the risk notes in the order the dependencies are listed. A later
        // entry for the same project replaces an earlier one.
        Map<String, DependencyJson> dependencies = new java.util.LinkedHashMap<>();
        for (DependencyJson dependency : version.dependencies) {
            if (dependency.project_id != null && !dependency.project_id.isBlank()
                    && "optional".equalsIgnoreCase(InstalledModsSource.nullToEmpty(dependency.dependency_type))) {
                dependencies.put(dependency.project_id, dependency);
            }
        }
        return dependencies;
    }

    /**
     * version_id must match exactly, while file_name is compared ignoring case, and null counts as
     * empty for both.
     */
    private static boolean sameDependencyProof(DependencyJson left, DependencyJson right) {
        return InstalledModsSource.nullToEmpty(left.version_id).equals(InstalledModsSource.nullToEmpty(right.version_id))
                && InstalledModsSource.nullToEmpty(left.file_name).equalsIgnoreCase(InstalledModsSource.nullToEmpty(right.file_name));
    }

    /**
     * Builds a parenthesized suffix naming each field that differs, using the same comparisons as
     * sameDependencyProof, or returns an empty string if neither differs.
     */
    private static String dependencyProofChange(DependencyJson previous, DependencyJson current) {
        List<String> parts = new ArrayList<>();
        if (!InstalledModsSource.nullToEmpty(previous.version_id).equals(InstalledModsSource.nullToEmpty(current.version_id))) {
            parts.add("version_id " + blankToUnknown(previous.version_id) + " -> " + blankToUnknown(current.version_id));
        }
        if (!InstalledModsSource.nullToEmpty(previous.file_name).equalsIgnoreCase(InstalledModsSource.nullToEmpty(current.file_name))) {
            parts.add("file_name " + blankToUnknown(previous.file_name) + " -> " + blankToUnknown(current.file_name));
        }
        return parts.isEmpty() ? "" : " (" + String.join(", ", parts) + ")";
    }

    private static String dependencyName(String projectId,
            Path serverDir, Map<String, InstalledModsSource.ProjectJson> projects) {
        InstalledModsSource.ProjectJson project = projects == null ? null : projects.get(projectId);
        // Only fetches when both a server directory and a cache map are available; otherwise it
        // falls back to the raw project id.
        if (project == null && serverDir != null && projects != null) {
            project = ModrinthProjectResolver.projectOrEmpty(serverDir, projectId);
            projects.put(projectId, project);
        }
        return project == null ? projectId : project.displayName(projectId);
    }

    private static Map<String, InstalledModsSource.Result> resultsByProject(InstalledModsSource.Inspection inspection) {
        Map<String, InstalledModsSource.Result> byProject = new java.util.LinkedHashMap<>();
        if (inspection == null) {
            return byProject;
        }
        for (InstalledModsSource.Result result : inspection.results) {
            if (result.projectId != null && !result.projectId.isBlank()) {
                // putIfAbsent keeps the first result for each project, so a later duplicate never
                // replaces it in the index.
                byProject.putIfAbsent(result.projectId, result);
            }
        }
        return byProject;
    }

    private static boolean isDependencyOwnerCandidate(InstalledModsSource.Result result) {
        return result != null && ("update-available".equals(result.status)
                || "not-installed".equals(result.status)
                || "up-to-date".equals(result.status));
    }

    /**
     * Higher means a closer match: strict is 3, patch-compatible is 2 and override is 1. Any other
     * mode gets -1, which scanLatestReleases treats as unusable.
     */
    private static int compatibilityRank(String mode) {
        return switch (InstalledModsSource.nullToEmpty(mode)) {
            case "strict" -> 3;
            case "patch-compatible" -> 2;
            case "override" -> 1;
            default -> -1;
        };
    }

    /**
     * Rank is compared first. For example, a strict 1.0 with rank 3 beats a patch-compatible 2.0
     * with rank 2 despite its lower number. Only equal ranks fall through to the version and date
     * comparison.
     */
    private static VersionChoice preferred(VersionChoice current, VersionChoice candidate) {
        if (current == null) {
            return candidate;
        }
        if (candidate.compatibilityRank() != current.compatibilityRank()) {
            return candidate.compatibilityRank() > current.compatibilityRank() ? candidate : current;
        }
        return newer(current.version(), candidate.version()) == candidate.version() ? candidate : current;
    }

    /**
     * A HIGHER or LOWER version order decides outright. Equal or uncomparable numbers fall back to
     * the publish date, where only a strictly later candidate wins, so full ties keep current.
     */
    private static VersionJson newer(VersionJson current, VersionJson candidate) {
        if (current == null) {
            return candidate;
        }
        VersionOrder.Order order = VersionOrder.compare(candidate.version_number, current.version_number);
        if (order == VersionOrder.Order.HIGHER) {
            return candidate;
        }
        if (order == VersionOrder.Order.LOWER) {
            return current;
        }
        return publishedAt(candidate).compareTo(publishedAt(current)) > 0 ? candidate : current;
    }

    /**
     * Falls back from the project name to a simplified old file name, then to the project id, and
     * finally to "unknown".
     */
    private static String displayName(InstalledModsSource.Result result) {
        if (result == null) {
            return "unknown";
        }
        if (result.project != null && !result.project.isBlank()) {
            return result.project;
        }
        if (result.oldFilename != null && !result.oldFilename.isBlank()) {
            return InstalledModsSource.simplifiedJarLabel(result.oldFilename);
        }
        return result.projectId == null || result.projectId.isBlank() ? "unknown" : result.projectId;
    }

    /**
     * Used in the change notes, so an empty version_id or file_name still reads clearly in text
     * such as "unknown -> v2".
     */
    private static String blankToUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
