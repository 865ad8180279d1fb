/*
 * Reads the required dependencies declared inside each candidate mod jar and turns unmet ones into
 * Modrinth project dependencies on that result, or into risk messages when they cannot be
 * resolved. appendEmbeddedJarDependencies first collects the mod ids and versions already present
 * in the live mods folder. For each owner candidate it then picks a jar (the installed file, or a
 * hash-verified cached download) and reads its metadata. Each requirement is filtered through
 * bundled ids, builtins, installed versions, existing dependencies and hold policy. Results are
 * changed in place through their dependencies and dependencyRisks lists, and downloaded jars stay
 * in a cache under the state root between runs.
 */
package com.elteren.msu;

import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.modrinth.ModrinthHttp;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;
import com.elteren.msu.util.RuntimeModMetadata;
import com.elteren.msu.util.SelfJarDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

final class EmbeddedDependencyScanner {
    private EmbeddedDependencyScanner() {
    }

    static void appendEmbeddedJarDependencies(
            Path serverDir,
            MsuRuntimeConfig config,
            InstalledModsSource.Inspection inspection,
            Map<String, InstalledModsSource.ModFile> installedByProject
    ) throws IOException {
        // Computed once before the loop and shared by every result, so a requirement is judged
        // against what is on disk now, not against other pending updates.
        Map<String, String> providedVersions = installedModVersions(serverDir, inspection.modsDir);
        for (InstalledModsSource.Result result : inspection.results) {
            // Only results whose status is update-available, not-installed or up-to-date are
            // scanned; any other status, or a null result, is skipped.
            if (!isDependencyOwnerCandidate(result)) continue;
            final Path jar;
            try {
                jar = resolveJarForEmbeddedScan(serverDir, inspection.modsDir, result, installedByProject);
            } catch (IOException exception) {
                // A failed download or hash check becomes a risk on this result only; the loop
                // goes on with the next result.
                result.dependencyRisks.add("embedded metadata download failed for " + displayName(result) + ": " + exception.getMessage());
                continue;
            }
            // Null means there is no installed file and no download URL; an installed filename
            // that no longer exists on disk is also skipped without a risk.
            if (jar == null || !Files.isRegularFile(jar)) continue;
            final RuntimeModMetadata.Metadata metadata;
            try {
                metadata = RuntimeModMetadata.read(jar);
            }
            catch (IOException exception) {
                result.dependencyRisks.add("embedded metadata unreadable for " + displayName(result));
                continue;
            }
            // Mod ids the jar declares itself; a requirement on one of these is met from inside
            // the jar.
            Set<String> bundledModIds = new HashSet<>(metadata.modIds);
            // Lowercased project ids already listed as dependencies; ids added further down also
            // go in here, so two embedded requirements that resolve to one project add it once.
            Set<String> knownDepProjects = new HashSet<>();
            for (InstalledModsSource.DependencyInfo dependency : result.dependencies) {
                if (dependency.projectId() != null && !dependency.projectId().isBlank()) {
                    knownDepProjects.add(dependency.projectId().toLowerCase(Locale.ROOT));
                }
            }
            for (RuntimeModMetadata.Dependency embedded : metadata.requiredDependencies) {
                String modId = RuntimeModMetadata.normalize(embedded.modId());
                if (modId.isBlank() || RuntimeModMetadata.isBuiltinDependency(modId) || bundledModIds.contains(modId)) continue;
                // fabric-api is ignored only when the real Fabric runtime is present; otherwise it
                // is handled like any other requirement.
                if ("fabric-api".equals(modId) && InstalledModsSource.isActualFabricRuntime()) continue;
                String providedVersion = providedVersions.get(modId);
                // An installed mod is enough only when its version meets the declared range; an
                // installed mod with a version outside the range still goes to the Modrinth
                // lookup.
                if (providedVersion != null && RuntimeModMetadata.versionSatisfies(providedVersion, embedded.versionRange())) continue;
                final InstalledModsSource.ProjectJson project;
                try {
                    // The lookup takes the mod id as declared, not the normalized form used for
                    // the checks above.
                    project = ModrinthProjectResolver.projectByIdSlugOrExactSearch(serverDir, embedded.modId());
                } catch (IOException exception) {
                    result.dependencyRisks.add("embedded required " + embedded.display() + " lookup failed: " + exception.getMessage());
                    continue;
                }
                // A null project and a project with a blank id are treated alike: both become a
                // risk asking for manual addition.
                String projectId = project == null ? "" : InstalledModsSource.nullToEmpty(project.id);
                if (projectId.isBlank()) {
                    result.dependencyRisks.add("embedded required " + embedded.display() + " has no Modrinth project; add it to the managed source manually");
                    continue;
                }
                String normalizedProjectId = projectId.toLowerCase(Locale.ROOT);
                if (knownDepProjects.contains(normalizedProjectId)) continue;
                // A throwaway result carrying only id, slug and name, built so the hold policy can
                // be checked as it would be for an installed mod.
                InstalledModsSource.Result probe = new InstalledModsSource.Result();
                probe.projectId = projectId;
                probe.projectSlug = InstalledModsSource.nullToEmpty(project.slug);
                probe.project = project.displayName(embedded.modId());
                if (ModPolicyMatcher.isOnHold(probe, config)) {
                    result.dependencyRisks.add("embedded required " + embedded.display() + " resolves to held project " + probe.project + "; unhold " + probe.project + " or cancel update");
                    continue;
                }
                // Recorded before the add so later requirements in this jar that resolve to the
                // same project are skipped.
                knownDepProjects.add(normalizedProjectId);
                result.dependencies.add(new InstalledModsSource.DependencyInfo(projectId, project.displayName(embedded.modId()), "required", "", ""));
            }
        }
    }

    /**
     * Maps each mod id to its version across all jars in the live mods folder, leaving out this
     * program's own jar. A missing folder gives an empty map. When two jars declare the same mod
     * id, putIfAbsent keeps the first one seen, and Files.list gives no fixed order.
     */
    private static Map<String, String> installedModVersions(Path serverDir, String modsDir) throws IOException {
        Map<String, String> versions = new LinkedHashMap<>();
        Path liveMods = PathsUtil.safeResolve(serverDir, modsDir);
        if (!Files.isDirectory(liveMods)) return versions;
        try (Stream<Path> stream = Files.list(liveMods)) {
            for (Path jar : stream
                    .filter(file -> Files.isRegularFile(file))
                    .filter(InstalledModsSource::isJar)
                    .toList()) {
                if (SelfJarDetector.isSelfJar(jar)) continue;
                try {
                    RuntimeModMetadata.Metadata metadata = RuntimeModMetadata.read(jar);
                    for (String modId : metadata.modIds) {
                        // A mod id with no declared version maps to an empty string rather than
                        // being left out.
                        String version = metadata.modVersions.getOrDefault(modId, "");
                        versions.putIfAbsent(modId, version);
                    }
                } catch (IOException ignored) {
                    // Jars whose metadata cannot be read are skipped here.
                }
            }
        }
        return versions;
    }

    /**
     * Prefers the jar already installed for the project, unless an update replaces it, since the
     * new version may declare other requirements. Otherwise it downloads into a cache under
     * the state root, keyed by the lowercase sha1, or by the sha256 of the URL when there is no
     * sha1. Returns null when there is no installed file and no URL.
     */
    private static Path resolveJarForEmbeddedScan(
            Path serverDir,
            String modsDir,
            InstalledModsSource.Result result,
            Map<String, InstalledModsSource.ModFile> installedByProject
    ) throws IOException {
        InstalledModsSource.ModFile installed = installedByProject == null ? null : installedByProject.get(result.projectId);
        if (installed != null && installed.filename() != null && !installed.filename().isBlank()
                && !"update-available".equals(result.status)) {
            return PathsUtil.safeResolve(serverDir, modsDir).resolve(installed.filename());
        }
        if (result.downloadUrl == null || result.downloadUrl.isBlank()) return null;
        Path cache = MsuConstants.stateRoot(serverDir).resolve("embedded-dep-scan");
        Files.createDirectories(cache);
        // Keying by sha1 lets the same release be reused from the cache across runs; a release
        // with no sha1 is keyed by a hash of its URL instead.
        String key = result.sha1 != null && !result.sha1.isBlank() ? result.sha1.toLowerCase(Locale.ROOT) : Hashes.sha256Text(result.downloadUrl);
        Path cached = cache.resolve(key + ".jar");
        // A file already in the cache is used as is, without hashing it again.
        if (!Files.exists(cached)) {
            ModrinthHttp.download(result.downloadUrl, cached, 120_000);
            try {
                verifyDownload(cached, result.sha1, result.sha512, result.newFilename);
            } catch (IOException exception) {
                // The rejected file is removed so the next run does not find it and treat it as a
                // cache hit.
                Files.deleteIfExists(cached);
                throw exception;
            }
        }
        return cached;
    }

    /**
     * Fails when neither hash is given. Each hash that is present must match the file, compared
     * without regard to case; for example, with both sha512 and sha1 set, a file matching only the
     * sha1 is still rejected.
     */
    private static void verifyDownload(Path stagedFile, String sha1, String sha512, String filename) throws IOException {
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

    private static boolean isDependencyOwnerCandidate(InstalledModsSource.Result result) {
        return result != null && ("update-available".equals(result.status) || "not-installed".equals(result.status) || "up-to-date".equals(result.status));
    }

    /**
     * Falls back from project name, to a simplified label of the old jar filename, to the project
     * id, then to "unknown".
     */
    private static String displayName(InstalledModsSource.Result result) {
        if (result == null) return "unknown";
        if (result.project != null && !result.project.isBlank()) return result.project;
        if (result.oldFilename != null && !result.oldFilename.isBlank()) return InstalledModsSource.simplifiedJarLabel(result.oldFilename);
        return result.projectId != null && !result.projectId.isBlank() ? result.projectId : "unknown";
    }
}
