/*
 * Resolves Modrinth projects that have more than one jar installed by choosing one keeper jar per
 * project and queuing the others for removal. buildReferenceShaByProject maps project ids to the
 * sha1s of jars in a managed reference folder, and groupInstalledCandidates groups installed jars
 * by resolved project id. arbitrateDuplicateProjects consumes both, fills the caller's
 * installedByProject and installedVersionByProject maps, and appends to the inspection's removal
 * and resolution lists. The keeper is a unique reference sha1 match, else a unique match with the
 * latest allowed version, else a unique newest publish date. Any tie makes the choice ambiguous,
 * which still keeps the newest jar but is counted separately.
 */
package com.elteren.msu;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.modrinth.dto.VersionJson;
import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class InstalledModsDuplicateArbitrator {
    private InstalledModsDuplicateArbitrator() {
    }

    /**
     * keeper is null only in the ambiguous choice; every other choice carries a jar and the rule
     * that picked it.
     */
    private record KeeperChoice(InstalledModsSource.InstalledCandidate keeper, InstalledModsSource.DuplicateReason reason) {
        static KeeperChoice ambiguous() {
            return new KeeperChoice(null, InstalledModsSource.DuplicateReason.AMBIGUOUS);
        }
    }

    static Map<String, Set<String>> buildReferenceShaByProject(
            Path serverDir,
            Path managedReferenceDir,
            Map<String, VersionJson> prefetchedResolved
    ) throws IOException {
        // With no reference folder the map is empty, so pickKeeper skips straight to the
        // latest-allowed step.
        if (managedReferenceDir == null || Files.notExists(managedReferenceDir)) return Map.of();
        List<InstalledModsSource.ModFile> referenceMods = InstalledModsSource.listMods(managedReferenceDir);
        if (referenceMods.isEmpty()) return Map.of();
        // When a prefetched map is given it is used as is and no new hash lookup is made.
        Map<String, VersionJson> resolved = prefetchedResolved != null
                ? prefetchedResolved
                : ModrinthHashLookup.resolveHashes(referenceMods, new InstalledModsSource.Inspection());
        Map<String, Set<String>> shaByProject = new LinkedHashMap<>();
        for (InstalledModsSource.ModFile mod : referenceMods) {
            VersionJson version = resolved.get(mod.sha1());
            if (version == null || version.project_id == null || version.project_id.isBlank()) continue;
            // Sha1s are stored lowercased because pickKeeper lowercases the installed sha1 before
            // checking membership.
            shaByProject.computeIfAbsent(version.project_id, ignored -> new HashSet<>()).add(mod.sha1().toLowerCase(Locale.ROOT));
        }
        return shaByProject;
    }

    static Map<String, List<InstalledModsSource.InstalledCandidate>> groupInstalledCandidates(
            List<InstalledModsSource.ModFile> installedMods,
            Map<String, VersionJson> installedResolved
    ) {
        Map<String, List<InstalledModsSource.InstalledCandidate>> grouped = new LinkedHashMap<>();
        for (InstalledModsSource.ModFile mod : installedMods) {
            VersionJson version = ModrinthHashLookup.lookupResolved(installedResolved, mod.sha1());
            // Jars that do not resolve to a project never enter arbitration and are neither kept
            // nor removed here.
            if (version == null || version.project_id == null || version.project_id.isBlank()) continue;
            grouped.computeIfAbsent(version.project_id, ignored -> new ArrayList<>())
                    .add(new InstalledModsSource.InstalledCandidate(mod, version));
        }
        return grouped;
    }

    static void arbitrateDuplicateProjects(
            InstalledModsSource.Inspection inspection,
            Map<String, List<InstalledModsSource.InstalledCandidate>> candidatesByProject,
            Map<String, Set<String>> referenceShaByProject,
            Map<String, InstalledModsSource.ModFile> installedByProject,
            Map<String, VersionJson> installedVersionByProject,
            Path serverDir,
            MsuRuntimeConfig config,
            String minecraftVersion,
            Map<String, List<VersionJson>> versionsByProject,
            Map<String, InstalledModsSource.ProjectJson> projects
    ) throws IOException {
        for (Map.Entry<String, List<InstalledModsSource.InstalledCandidate>> entry : candidatesByProject.entrySet()) {
            String projectId = entry.getKey();
            List<InstalledModsSource.InstalledCandidate> candidates = entry.getValue();
            if (candidates.isEmpty()) continue;
            // A lone jar is recorded directly and does not count as a duplicate.
            if (candidates.size() == 1) {
                InstalledModsSource.InstalledCandidate only = candidates.get(0);
                installedByProject.put(projectId, only.mod());
                installedVersionByProject.put(projectId, only.version());
                continue;
            }
            inspection.duplicateProjectCount++;
            Set<String> referenceShas = referenceShaByProject.getOrDefault(projectId, Set.of());
            // The latest allowed version is looked up only when server dir, config and a non-blank
            // Minecraft version are all available; otherwise that step of pickKeeper is skipped.
            VersionJson latestAllowed = serverDir != null && config != null && !minecraftVersion.isBlank()
                    ? InstalledModsClassifier.findLatestAllowed(serverDir, projectId, minecraftVersion, config, versionsByProject, projects)
                    : null;
            KeeperChoice choice = pickKeeper(candidates, referenceShas, latestAllowed);
            // An ambiguous project is still settled: the jar preferred by publish date is kept and
            // every other jar is removed with reason AMBIGUOUS, and the project is counted in both
            // duplicate counters.
            if (choice.keeper == null) {
                inspection.ambiguousDuplicateCount++;
                InstalledModsSource.InstalledCandidate fallback = newestByPublishDate(candidates);
                installedByProject.put(projectId, fallback.mod());
                installedVersionByProject.put(projectId, fallback.version());
                String projectLabel = projectId;
                if (serverDir != null) {
                    // computeIfAbsent stores the fetched project in the shared projects map, so
                    // later steps reuse it without another lookup.
                    InstalledModsSource.ProjectJson project = projects.computeIfAbsent(projectId,
                            id -> ModrinthProjectResolver.projectOrEmpty(serverDir, id));
                    projectLabel = project.displayName(projectId);
                }
                for (InstalledModsSource.InstalledCandidate candidate : candidates) {
                    // Candidates are matched by filename, so a jar with the keeper's filename is
                    // never queued for removal.
                    if (candidate.mod().filename().equals(fallback.mod().filename())) continue;
                    // The contains check keeps the removal list free of repeats, while every
                    // removed jar still gets its own resolution entry.
                    String removeRelative = inspection.modsDir + "/" + PathsUtil.safeRelative(candidate.mod().filename());
                    if (!inspection.duplicateJarRemovals.contains(removeRelative)) inspection.duplicateJarRemovals.add(removeRelative);
                    inspection.duplicateResolutions.add(new InstalledModsSource.DuplicateResolution(
                            projectId,
                            projectLabel,
                            fallback.mod().filename(),
                            candidate.mod().filename(),
                            InstalledModsSource.DuplicateReason.AMBIGUOUS,
                            describeReason(InstalledModsSource.DuplicateReason.AMBIGUOUS)
                    ));
                }
                continue;
            }
            installedByProject.put(projectId, choice.keeper.mod());
            installedVersionByProject.put(projectId, choice.keeper.version());
            String projectLabel = projectId;
            if (serverDir != null) {
                InstalledModsSource.ProjectJson project = projects.computeIfAbsent(projectId,
                        id -> ModrinthProjectResolver.projectOrEmpty(serverDir, id));
                projectLabel = project.displayName(projectId);
            }
            for (InstalledModsSource.InstalledCandidate candidate : candidates) {
                if (candidate.mod().filename().equals(choice.keeper.mod().filename())) continue;
                String removeRelative = inspection.modsDir + "/" + PathsUtil.safeRelative(candidate.mod().filename());
                if (!inspection.duplicateJarRemovals.contains(removeRelative)) inspection.duplicateJarRemovals.add(removeRelative);
                inspection.duplicateResolutions.add(new InstalledModsSource.DuplicateResolution(
                        projectId,
                        projectLabel,
                        choice.keeper.mod().filename(),
                        candidate.mod().filename(),
                        choice.reason,
                        describeReason(choice.reason)
                ));
            }
        }
    }

    /**
     * Tries each rule in turn and moves on only when a rule matches no candidate. For example,
     * with three jars and a reference set holding the sha1 of one, that jar wins as
     * MANAGED_REFERENCE. If two match, the result is ambiguous at once and the later rules are not
     * tried. If none match, the next rule is tried.
     */
    private static KeeperChoice pickKeeper(
            List<InstalledModsSource.InstalledCandidate> candidates,
            Set<String> referenceShas,
            VersionJson latestAllowed
    ) {
        if (!referenceShas.isEmpty()) {
            List<InstalledModsSource.InstalledCandidate> referenceMatches = candidates.stream()
                    .filter(candidate -> referenceShas.contains(candidate.mod().sha1().toLowerCase(Locale.ROOT)))
                    .toList();
            if (referenceMatches.size() == 1) {
                return new KeeperChoice(referenceMatches.get(0), InstalledModsSource.DuplicateReason.MANAGED_REFERENCE);
            }
            if (referenceMatches.size() > 1) {
                return KeeperChoice.ambiguous();
            }
        }
        if (latestAllowed != null) {
            List<InstalledModsSource.InstalledCandidate> latestMatches = candidates.stream()
                    .filter(candidate -> matchesVersion(candidate, latestAllowed))
                    .toList();
            if (latestMatches.size() == 1) {
                return new KeeperChoice(latestMatches.get(0), InstalledModsSource.DuplicateReason.LATEST_ALLOWED);
            }
            if (latestMatches.size() > 1) {
                return KeeperChoice.ambiguous();
            }
        }
        InstalledModsSource.InstalledCandidate newest = newestByPublishDate(candidates);
        Instant newestDate = InstalledModsClassifier.publishedAt(newest.version());
        // The count includes the newest jar itself, so a value above one means another jar shares
        // its date. For example, dates of day 1, day 3 and day 3 give ties = 2, so the result is
        // ambiguous.
        long ties = candidates.stream()
                .filter(candidate -> InstalledModsClassifier.publishedAt(candidate.version()).equals(newestDate))
                .count();
        if (ties > 1L) {
            return KeeperChoice.ambiguous();
        }
        return new KeeperChoice(newest, InstalledModsSource.DuplicateReason.PUBLISH_DATE);
    }

    private static boolean matchesVersion(InstalledModsSource.InstalledCandidate candidate, VersionJson version) {
        // Compares by version or by file, using the candidate's sha1 for the file check.
        return version != null && InstalledModsClassifier.sameVersionOrFile(candidate.version(), version, candidate.mod().sha1());
    }

    private static InstalledModsSource.InstalledCandidate newestByPublishDate(List<InstalledModsSource.InstalledCandidate> candidates) {
        // Starts from the first candidate and replaces it only when prefersForDuplicate favors the
        // other version; the list must not be empty.
        InstalledModsSource.InstalledCandidate newest = candidates.get(0);
        for (InstalledModsSource.InstalledCandidate candidate : candidates) {
            if (InstalledModsClassifier.prefersForDuplicate(candidate.version(), newest.version())) {
                newest = candidate;
            }
        }
        return newest;
    }

    /**
     * The returned text is stored with each DuplicateResolution next to its reason.
     */
    private static String describeReason(InstalledModsSource.DuplicateReason reason) {
        return switch (reason) {
            case MANAGED_REFERENCE -> "matches managed reference";
            case LATEST_ALLOWED -> "matches latest allowed release";
            case PUBLISH_DATE -> "newer publish date";
            case AMBIGUOUS -> "ambiguous";
        };
    }
}
