/*
 * Finds Modrinth dependencies that an inspection cannot show to be satisfied and appends an error
 * result for each. `appendErrors` first indexes results by project id. It then walks every owner
 * in one of three statuses and filters each declared dependency through `DependencyInstallPolicy`.
 * For each dependency it also marks the matching result with a "dependency for" link, plus a risk
 * note when the dependency gives no version proof. `dependencyStatusProven` then decides whether
 * the required version_id or file_name matches what is installed or staged. Errors are collected
 * apart and added to the inspection only after the scan, so new results never become owners in the
 * same pass.
 */
package com.elteren.msu;

import com.elteren.msu.config.DependencyInstallPolicy;
import com.elteren.msu.config.MsuRuntimeConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ModrinthDependencyInspector {
    private ModrinthDependencyInspector() {
    }

    /**
     * Changes the inspection in place: it adds links and risk strings to existing dependency
     * results and appends one error per unproven dependency. A null inspection or one with no
     * results returns with nothing changed.
     */
    static void appendErrors(MsuRuntimeConfig config, InstalledModsSource.Inspection inspection) {
        if (inspection == null || inspection.results.isEmpty()) {
            return;
        }
        Map<String, InstalledModsSource.Result> byProject = resultsByProject(inspection);
        List<InstalledModsSource.Result> dependencyErrors = new ArrayList<>();
        // Iterates a snapshot of the results, so the results list itself is not walked while
        // dependency results are being updated.
        for (InstalledModsSource.Result result : List.copyOf(inspection.results)) {
            if (!isDependencyOwnerCandidate(result)) {
                continue;
            }
            for (InstalledModsSource.DependencyInfo dependency : result.dependencies) {
                if (!DependencyInstallPolicy.shouldProveModrinthDependency(dependency.type(), config)) {
                    continue;
                }
                String dependencyLabel = DependencyInstallPolicy.normalizeType(dependency.type());
                InstalledModsSource.Result dependencyResult = byProject.get(dependency.projectId());
                // A dependency whose display name equals its owner's is not linked back to itself.
                // The risk note is added whenever the dependency has neither version_id nor
                // file_name, even if the check below later passes it.
                if (dependencyResult != null && !displayName(result).equals(displayName(dependencyResult))) {
                    dependencyResult.addDependencyFor(displayName(result));
                    if (!hasDependencyProof(dependency)) {
                        dependencyResult.dependencyRisks.add(dependencyLabel + " dependency required by " + displayName(result)
                            + "; Modrinth dependency metadata has no version_id/file_name proof for the updated dependency");
                    }
                }
                // A dependency whose project is absent from the managed source (null result) can
                // never be proven, so it always falls through to an error.
                if (dependencyResult != null && dependencyStatusProven(config, dependency, dependencyResult)) {
                    continue;
                }
                // The error is labelled with the owner's old filename, or with its project name
                // when that filename is blank. The identity fields are then copied so the error is
                // attributed to the dependent mod, not to the dependency.
                InstalledModsSource.Result error = InstalledModsSource.Result.error(
                    result.oldFilename == null || result.oldFilename.isBlank() ? result.project : result.oldFilename,
                    requiredDependencyError(dependency, dependencyResult)
                );
                error.project = result.project;
                error.projectId = result.projectId;
                error.projectSlug = result.projectSlug;
                error.attemptedOperation = "dependency validation";
                error.suggestedAction = "Add the dependency to the managed source or stage it together with the dependent mod.";
                dependencyErrors.add(error);
            }
        }
        for (InstalledModsSource.Result error : dependencyErrors) {
            inspection.add(error);
        }
    }

    /**
     * The first result seen for each projectId wins. Results with a null or blank id are left out,
     * so dependencies pointing at them are treated as absent.
     */
    private static Map<String, InstalledModsSource.Result> resultsByProject(InstalledModsSource.Inspection inspection) {
        Map<String, InstalledModsSource.Result> byProject = new LinkedHashMap<>();
        if (inspection == null) {
            return byProject;
        }
        for (InstalledModsSource.Result result : inspection.results) {
            if (result.projectId == null || result.projectId.isBlank()) {
                continue;
            }
            byProject.putIfAbsent(result.projectId, result);
        }
        return byProject;
    }

    private static boolean isDependencyOwnerCandidate(InstalledModsSource.Result result) {
        return result != null
            && ("update-available".equals(result.status)
            || "not-installed".equals(result.status)
            || "up-to-date".equals(result.status));
    }

    /**
     * The dependency must be in one of three statuses and not on hold with a pending change. A
     * required version_id is compared with the installed id when up-to-date, otherwise with the
     * staged latest id. For example, required "abc" passes when up-to-date with installed "abc",
     * but fails when update-available with latest "xyz". File names compare case-insensitively,
     * and empty requirements pass.
     */
    private static boolean dependencyStatusProven(
        MsuRuntimeConfig config,
        InstalledModsSource.DependencyInfo dependency,
        InstalledModsSource.Result dependencyResult
    ) {
        if (dependencyResult == null) {
            return false;
        }
        if (!"up-to-date".equals(dependencyResult.status)
            && !"update-available".equals(dependencyResult.status)
            && !"not-installed".equals(dependencyResult.status)) {
            return false;
        }
        if (config != null
            && ModPolicyMatcher.isOnHold(dependencyResult, config)
            && ("update-available".equals(dependencyResult.status) || "not-installed".equals(dependencyResult.status))) {
            return false;
        }
        String requiredVersionId = nullToEmpty(dependency.versionId());
        String requiredFileName = nullToEmpty(dependency.fileName());
        if (!requiredVersionId.isBlank()) {
            String provenVersionId = "up-to-date".equals(dependencyResult.status)
                ? nullToEmpty(dependencyResult.installedVersionId)
                : nullToEmpty(dependencyResult.latestVersionId);
            if (!requiredVersionId.equals(provenVersionId)) {
                return false;
            }
        }
        if (!requiredFileName.isBlank()) {
            String provenFileName = "up-to-date".equals(dependencyResult.status)
                ? nullToEmpty(dependencyResult.oldFilename)
                : nullToEmpty(dependencyResult.newFilename);
            if (!requiredFileName.equalsIgnoreCase(provenFileName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the operator message. For example, type "required", version_id "v1", a blank
     * file_name and no result give "required dependency not proven compatible: Name (id); required
     * version_id v1, actual not present in managed source". Without either proof field, only the
     * base text is returned.
     */
    private static String requiredDependencyError(
        InstalledModsSource.DependencyInfo dependency,
        InstalledModsSource.Result dependencyResult
    ) {
        String label = DependencyInstallPolicy.normalizeType(dependency.type());
        // A type that normalizes to blank is reported as "required".
        if (label.isBlank()) {
            label = "required";
        }
        String base = label + " dependency not proven compatible: "
            + dependency.name() + " (" + dependency.projectId() + ")";
        if ((dependency.versionId() == null || dependency.versionId().isBlank())
            && (dependency.fileName() == null || dependency.fileName().isBlank())) {
            return base;
        }
        String actual = dependencyResult == null
            ? "not present in managed source"
            : dependencyResult.status
            + " installed=" + nullToEmpty(dependencyResult.installedVersionId)
            + " staged=" + nullToEmpty(dependencyResult.latestVersionId)
            + " file=" + nullToEmpty(dependencyResult.oldFilename)
            + " stagedFile=" + nullToEmpty(dependencyResult.newFilename);
        String requirement = "";
        if (dependency.versionId() != null && !dependency.versionId().isBlank()) {
            requirement += " version_id " + dependency.versionId();
        }
        if (dependency.fileName() != null && !dependency.fileName().isBlank()) {
            // A comma separator is added only when a version_id clause already precedes the
            // file_name clause.
            requirement += (requirement.isBlank() ? "" : ",") + " file_name " + dependency.fileName();
        }
        return base + "; required" + requirement + ", actual " + actual;
    }

    private static boolean hasDependencyProof(InstalledModsSource.DependencyInfo dependency) {
        return dependency != null
            && (!nullToEmpty(dependency.versionId()).isBlank()
            || !nullToEmpty(dependency.fileName()).isBlank());
    }

    /**
     * Prefers the project name, then the old filename, and returns an empty string for a null
     * result or when both are missing.
     */
    private static String displayName(InstalledModsSource.Result result) {
        if (result == null) {
            return "";
        }
        if (result.project != null && !result.project.isBlank()) {
            return result.project;
        }
        return nullToEmpty(result.oldFilename);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
