/*
 * Turns a mods inspection into report lines for the operator, built with MsuOutputBuilder.
 * formatDetails writes the managed counts, the scope and the held-mod details. It then writes
 * sections for missing mods, version updates, policy-blocked mods or upgrade blockers, inspection
 * errors and unknown jars, each capped and ended by an omission warning. Before the update
 * sections are sorted, markDependencyUpdates changes the Result objects themselves by adding the
 * owner's label to each dependency's dependencyFor, so dependencies end up listed after the mods
 * that need them. The other public helpers (staged entries, display names, blocked status text,
 * dependency marking) can also be called without formatDetails.
 */
package com.elteren.msu.target.mods;

import com.elteren.msu.InstalledModsSource;
import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.ModPolicyMatcher;
import com.elteren.msu.config.DependencyInstallPolicy;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.output.UpdateStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModsOutput {
    /**
     * Caps the entries shown in most sections, and the unknown-jar section when debug is on; any
     * rows past the cap are only counted in the emitSectionOmission warning.
     */
    public static final int MAX_MODS_PER_DETAIL_SECTION = 25;
    /**
     * Above this many comma-separated Minecraft versions, output without debug collapses the list
     * to one version plus a count.
     */
    private static final int MAX_VERSION_LIST_PARTS = 8;

    private ModsOutput() {
    }

    /**
     * Returns an empty list for a null inspection or one with no duplicates, so the result can be
     * appended without a check; each duplicate gives an item plus Keep (with its reason) and
     * Remove details.
     */
    public static List<MsuOutputLine> formatDuplicateDetails(InstalledModsSource.Inspection inspection) {
        MsuOutputBuilder builder = new MsuOutputBuilder();
        if (inspection == null || inspection.duplicateResolutions.isEmpty()) {
            return builder.lines();
        }
        builder.section("Duplicate mods in mods/");
        List<InstalledModsSource.DuplicateResolution> duplicates = inspection.duplicateResolutions;
        // Example: 30 duplicates shows 25, and the warning reports 5 omitted.
        int limit = Math.min(duplicates.size(), MAX_MODS_PER_DETAIL_SECTION);
        for (int index = 0; index < limit; index += 1) {
            InstalledModsSource.DuplicateResolution duplicate = duplicates.get(index);
            builder.item(duplicate.projectLabel());
            builder.detail("Keep", duplicate.keepFilename() + " (" + duplicate.reasonLabel() + ")");
            builder.detail("Remove", duplicate.removeFilename());
        }
        emitSectionOmission(builder, duplicates.size() - limit);
        return builder.lines();
    }

    /**
     * Running-server form: no target review and no upgrade blockers.
     */
    public static List<MsuOutputLine> formatDetails(InstalledModsSource.Inspection inspection, MsuRuntimeConfig config, String updateStatus) {
        return formatDetails(inspection, config, updateStatus, false, List.of());
    }

    /**
     * targetReviewMode changes the scope label to the target Minecraft version, folds
     * policy-blocked rows into Version updates, drops the separate Policy blocked section and
     * enables the blocker section. inspection and config are dereferenced at once, so both must be
     * non-null.
     */
    public static List<MsuOutputLine> formatDetails(
            InstalledModsSource.Inspection inspection,
            MsuRuntimeConfig config,
            String updateStatus,
            boolean targetReviewMode,
            List<InstalledModsSource.Result> targetBlockers
    ) {
        MsuOutputBuilder builder = new MsuOutputBuilder();
        appendManagedCounts(builder, inspection, config);
        builder.keyValue("Scope", (targetReviewMode ? "target Minecraft " : "running Minecraft ") + inspection.minecraftVersion);
        builder.addAll(ManagedModReadiness.heldDetails(inspection, config));
        // Held mods are filtered out of this list and the two below, because heldDetails above
        // already reports them.
        List<InstalledModsSource.Result> missing = inspection.results.stream()
                .filter(result -> "not-installed".equals(result.status))
                .filter(result -> !ModPolicyMatcher.isOnHold(result, config))
                .toList();
        // In target review, policy-blocked rows land here and show their blocked status through
        // formatStatus.
        List<InstalledModsSource.Result> versionUpdates = inspection.results.stream()
                .filter(result -> "update-available".equals(result.status)
                        || (targetReviewMode && "policy-blocked".equals(result.status)))
                .filter(result -> !ModPolicyMatcher.isOnHold(result, config))
                .toList();
        if (!missing.isEmpty()) {
            builder.section("Missing from mods/");
            // emitUpdateEntries changes the rows' dependencyFor lists, and that change persists on
            // the inspection's Result objects.
            emitUpdateEntries(builder, missing, updateStatus, inspection.minecraftVersion, config);
        }
        if (!versionUpdates.isEmpty()) {
            builder.section("Version updates");
            emitUpdateEntries(builder, versionUpdates, updateStatus, inspection.minecraftVersion, config);
        }
        List<InstalledModsSource.Result> policyBlocked = inspection.results.stream()
                .filter(result -> "policy-blocked".equals(result.status))
                .filter(result -> !ModPolicyMatcher.isOnHold(result, config))
                .toList();
        // Only outside target review, because in review mode these rows were already listed under
        // Version updates.
        if (!targetReviewMode && !policyBlocked.isEmpty()) {
            builder.section("Policy blocked");
            emitPolicyBlockedEntries(builder, policyBlocked, updateStatus, inspection.minecraftVersion, config);
        }
        if (targetReviewMode && targetBlockers != null && !targetBlockers.isEmpty()) {
            appendBlockedForTarget(builder, targetBlockers, inspection.minecraftVersion, config.debug);
        }
        // The inspection.errors count decides whether the section appears, but the rows come from
        // results with status "error"; the omission count is right only while the two agree.
        if (inspection.errors > 0) {
            builder.section("Inspection errors");
            inspection.results.stream()
                    .filter(result -> "error".equals(result.status))
                    .limit(5)
                    .forEach(result -> {
                        builder.item(displayName(result));
                        if (result.attemptedOperation != null && !result.attemptedOperation.isBlank()) {
                            builder.detail("Operation", result.attemptedOperation);
                        }
                        builder.detail("Reason", result.reason);
                        // Rows with errors are always shown as blocking staging.
                        builder.detail("Staging", "blocked");
                        if (result.suggestedAction != null && !result.suggestedAction.isBlank()) {
                            builder.detail("Suggested action", result.suggestedAction);
                        }
                        builder.blank();
                    });
            int shown = Math.min(inspection.errors, 5);
            emitSectionOmission(builder, inspection.errors - shown);
        }
        if (inspection.unknown > 0) {
            builder.section("Unknown/custom jars");
            inspection.results.stream()
                    .filter(result -> "unknown-source".equals(result.status))
                    .limit(config.debug ? MAX_MODS_PER_DETAIL_SECTION : 8)
                    .forEach(result -> {
                        builder.item(displayName(result));
                        builder.detail("File", result.oldFilename);
                        builder.detail("Reason", blankTo(result.reason, "hash not found on Modrinth"));
                        builder.detail("Staging", unknownStagingImpact(config));
                        builder.detail("Suggested action", blankTo(result.suggestedAction, "Add this jar to the managed source if it should be updated, or hold it as a local file policy."));
                        builder.blank();
                    });
            // Must match the limit used above, or the omission count will be wrong.
            int shown = config.debug ? Math.min(inspection.unknown, MAX_MODS_PER_DETAIL_SECTION) : Math.min(inspection.unknown, 8);
            emitSectionOmission(builder, inspection.unknown - shown);
        }
        return builder.lines();
    }

    /**
     * Each blocker shows its installed version, falling back to the latest, and its full version
     * list, falling back to the compatible version. currentMc fills both of the last two
     * arguments.
     */
    public static void appendBlockedForTarget(MsuOutputBuilder builder, List<InstalledModsSource.Result> blockers, String currentMc, boolean debug) {
        if (blockers == null || blockers.isEmpty()) {
            return;
        }
        builder.section("Mods blocking server upgrade");
        int limit = Math.min(blockers.size(), MAX_MODS_PER_DETAIL_SECTION);
        for (int index = 0; index < limit; index += 1) {
            InstalledModsSource.Result blocker = blockers.get(index);
            String targetVersion = blocker.installedVersion;
            if (targetVersion == null || targetVersion.isBlank()) {
                targetVersion = blocker.latestVersion;
            }
            String targetLabel = blocker.minecraftVersions;
            if (targetLabel == null || targetLabel.isBlank()) {
                targetLabel = blocker.compatibleMinecraftVersion;
            }
            builder.blockedModEntry(
                    displayName(blocker),
                    targetVersion,
                    blocker.status,
                    blocker.versionType,
                    targetLabel,
                    currentMc,
                    currentMc
            );
            // Reason, Attempted and Suggested action appear only in debug or for error and
            // unknown-source rows; the status match here ignores case, unlike most status checks
            // in this class.
            boolean operatorDetail = debug
                    || "error".equalsIgnoreCase(blocker.status)
                    || "unknown-source".equalsIgnoreCase(blocker.status);
            if (operatorDetail && blocker.reason != null && !blocker.reason.isBlank()) {
                builder.detail("Reason", blocker.reason);
            }
            if (operatorDetail && blocker.attemptedOperation != null && !blocker.attemptedOperation.isBlank()) {
                builder.detail("Attempted", blocker.attemptedOperation);
            }
            if (operatorDetail && blocker.suggestedAction != null && !blocker.suggestedAction.isBlank()) {
                builder.detail("Suggested action", blocker.suggestedAction);
            }
            builder.blank();
        }
        emitSectionOmission(builder, blockers.size() - limit);
    }

    /**
     * The first six rows are always written, even when zero; Incompatible and Errors appear only
     * when non-zero.
     */
    public static void appendManagedCounts(MsuOutputBuilder builder, InstalledModsSource.Inspection inspection, MsuRuntimeConfig config) {
        builder.keyValue("Managed", inspection.scanned);
        builder.keyValue("Current", inspection.upToDate);
        builder.keyValue("Updates available", inspection.outdatedCount);
        builder.keyValue("Missing", inspection.missingCount);
        builder.keyValue("Blocked", inspection.policyBlocked);
        builder.keyValue("Unknown", inspection.unknown);
        if (inspection.incompatible > 0) {
            builder.keyValue("Incompatible", inspection.incompatible);
        }
        if (inspection.errors > 0) {
            builder.keyValue("Errors", inspection.errors);
        }
    }

    /**
     * A not-installed row shows a single version; any other row shows installed to latest. The
     * Type detail is skipped when blank.
     */
    public static void addStagedEntry(MsuOutputBuilder builder, InstalledModsSource.Result result) {
        if ("not-installed".equals(result.status)) {
            builder.modVersion(
                    displayName(result),
                    result.latestVersion,
                    UpdateStatus.STAGED,
                    result.versionType
            );
        } else {
            builder.versionUpdate(
                    displayName(result),
                    result.installedVersion,
                    result.latestVersion,
                    UpdateStatus.STAGED,
                    result.versionType
            );
        }
        builder.detail("Status", OperatorMessages.displayStatus("staged"));
        if (result.versionType != null && !result.versionType.isBlank()) {
            builder.detail("Type", result.versionType);
        }
    }

    /**
     * Falls back from the project name to a simplified label from oldFilename, then to "Unknown
     * project". Unknown-source rows go straight to the jar label without the blank check on
     * oldFilename.
     */
    public static String displayName(InstalledModsSource.Result result) {
        if (result.project != null && !result.project.isBlank()) {
            return result.project;
        }
        if ("unknown-source".equals(result.status)) {
            return InstalledModsSource.simplifiedJarLabel(result.oldFilename);
        }
        if (result.oldFilename != null && !result.oldFilename.isBlank()) {
            return InstalledModsSource.simplifiedJarLabel(result.oldFilename);
        }
        return "Unknown project";
    }

    /**
     * Debug adds the old and new filenames and up to 8 Dependency lines. Unlike addStagedEntry,
     * the Type detail is always written. dependencyFor must be non-null.
     */
    private static void addUpdate(MsuOutputBuilder builder, InstalledModsSource.Result result, String updateStatus, String currentMc, boolean debug) {
        if ("not-installed".equals(result.status)) {
            builder.modVersion(
                    displayName(result),
                    result.latestVersion,
                    UpdateStatus.NOT_INSTALLED,
                    result.versionType
            );
        } else {
            builder.versionUpdate(
                    displayName(result),
                    result.installedVersion,
                    result.latestVersion,
                    UpdateStatus.UPDATE_AVAILABLE,
                    result.versionType
            );
        }
        if (debug) {
            builder.detail("File", result.oldFilename + " -> " + result.newFilename);
        }
        builder.detail("Status", formatStatus(result, updateStatus));
        builder.detail("Type", result.versionType);
        builder.detail("Version", supportedMinecraftVersions(result, currentMc, debug));
        String dependencies = dependencySummary(result);
        if (!dependencies.isBlank()) {
            builder.detail("Dependencies", dependencies);
        }
        if (!result.dependencyFor.isEmpty()) {
            builder.detail("Required by", String.join(", ", result.dependencyFor));
        }
        if (result.dependencyRisks != null && !result.dependencyRisks.isEmpty()) {
            // At most four risks are shown, joined with semicolons.
            builder.detail("Dependency risk", String.join("; ", result.dependencyRisks.stream().limit(4).toList()));
        }
        if (debug) {
            result.dependencies.stream().limit(8).forEach(dependency -> builder.detail("Dependency", dependency.display()));
        }
        builder.blank();
    }

    /**
     * Gives staging the same dependency marking that the output sections apply before sorting.
     */
    public static void applyDependencyOwnersForStaging(List<InstalledModsSource.Result> updates, MsuRuntimeConfig config) {
        markDependencyUpdates(updates, config);
    }

    /**
     * The first pass indexes rows with a non-blank projectId; a later row with the same id
     * replaces an earlier one. The second pass records each row's display name on every other
     * listed row that it depends on, when the install policy allows auto-installing that
     * dependency type. Example: A requires B, and both are in the list, so B.dependencyFor gets
     * "A". Dependencies not in the list, and rows that share the owner's display name, are
     * skipped.
     */
    private static void markDependencyUpdates(List<InstalledModsSource.Result> updates, MsuRuntimeConfig config) {
        Map<String, InstalledModsSource.Result> updateByProject = new LinkedHashMap<>();
        for (InstalledModsSource.Result update : updates) {
            if (update.projectId != null && !update.projectId.isBlank()) {
                updateByProject.put(update.projectId, update);
            }
        }
        for (InstalledModsSource.Result update : updates) {
            for (InstalledModsSource.DependencyInfo dependency : update.dependencies) {
                if (!DependencyInstallPolicy.shouldAutoInstallModrinth(dependency.type(), config)) {
                    continue;
                }
                InstalledModsSource.Result dependencyUpdate = updateByProject.get(dependency.projectId());
                if (dependencyUpdate == null || displayName(dependencyUpdate).equals(displayName(update))) {
                    continue;
                }
                dependencyUpdate.addDependencyFor(displayName(update));
            }
        }
    }

    /**
     * The type is trimmed and compared ignoring case, and a null type counts as not required.
     * Example: required X with optional Y gives "OK (required: X)"; only optional Y and Z gives
     * "OK (optional: Y, Z)". Either list is capped at four names.
     */
    private static String dependencySummary(InstalledModsSource.Result result) {
        if (result.dependencies == null || result.dependencies.isEmpty()) {
            return "";
        }
        List<String> required = result.dependencies.stream()
                .filter(dependency -> "required".equalsIgnoreCase(dependency.type() == null ? "" : dependency.type().trim()))
                .map(InstalledModsSource.DependencyInfo::name)
                .toList();
        if (required.isEmpty()) {
            return "OK (optional: " + result.dependencies.stream()
                    .map(InstalledModsSource.DependencyInfo::name)
                    .limit(4)
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("")
                    + ")";
        }
        return "OK (required: " + String.join(", ", required.stream().limit(4).toList()) + ")";
    }

    /**
     * A check-wide "staged" status overrides the row's own status; the patch-compatible suffix is
     * added only for not-installed and update-available rows.
     */
    private static String formatStatus(InstalledModsSource.Result result, String updateStatus) {
        if ("staged".equals(updateStatus)) {
            return OperatorMessages.displayStatus("staged");
        }
        if ("policy-blocked".equals(result.status)) {
            return policyBlockedStatus(result);
        }
        if ("not-installed".equals(result.status)) {
            if ("patch-compatible".equals(result.compatibilityMode)) {
                return OperatorMessages.displayStatus("not-installed") + " (patch compatible)";
            }
            return OperatorMessages.displayStatus("not-installed");
        }
        if ("update-available".equals(result.status)) {
            if ("patch-compatible".equals(result.compatibilityMode)) {
                return OperatorMessages.displayStatus("update-available") + " (patch compatible)";
            }
            return OperatorMessages.displayStatus("update-available");
        }
        return OperatorMessages.displayStatus(result.status);
    }

    /**
     * Example: reason " pinned " gives blocked ("pinned"); a null or blank reason gives blocked
     * ("policy blocked").
     */
    public static String policyBlockedStatus(InstalledModsSource.Result result) {
        String reason = result.reason;
        if (reason == null || reason.isBlank()) {
            reason = "policy blocked";
        } else {
            reason = reason.trim();
        }
        return "blocked (\"" + reason + "\")";
    }

    private static void emitPolicyBlockedEntries(MsuOutputBuilder builder, List<InstalledModsSource.Result> blocked, String updateStatus, String currentMc, MsuRuntimeConfig config) {
        List<InstalledModsSource.Result> sorted = new ArrayList<>(blocked);
        // Sorts a copy by name, ignoring case, so the caller's list keeps its order.
        sorted.sort((left, right) -> displayName(left).compareToIgnoreCase(displayName(right)));
        int limit = Math.min(sorted.size(), MAX_MODS_PER_DETAIL_SECTION);
        for (int index = 0; index < limit; index += 1) {
            addUpdate(builder, sorted.get(index), updateStatus, currentMc, config.debug);
        }
        emitSectionOmission(builder, sorted.size() - limit);
    }

    private static void emitUpdateEntries(MsuOutputBuilder builder, List<InstalledModsSource.Result> rows, String updateStatus, String currentMc, MsuRuntimeConfig config) {
        // Marking has to run before the sort, because the comparator reads dependencyFor.
        markDependencyUpdates(rows, config);
        List<InstalledModsSource.Result> sorted = new ArrayList<>(rows);
        // Rows that another row depends on sort after rows that no other row depends on, and ties
        // go by name. Example: Zeta, Alpha and a library required by Zeta sort as Alpha, Zeta,
        // then the library.
        sorted.sort((left, right) -> {
            boolean leftDependency = !left.dependencyFor.isEmpty();
            boolean rightDependency = !right.dependencyFor.isEmpty();
            if (leftDependency != rightDependency) {
                return leftDependency ? 1 : -1;
            }
            return displayName(left).compareToIgnoreCase(displayName(right));
        });
        int limit = Math.min(sorted.size(), MAX_MODS_PER_DETAIL_SECTION);
        for (int index = 0; index < limit; index += 1) {
            addUpdate(builder, sorted.get(index), updateStatus, currentMc, config.debug);
        }
        emitSectionOmission(builder, sorted.size() - limit);
    }

    private static void emitSectionOmission(MsuOutputBuilder builder, int omitted) {
        // Zero or negative counts add nothing.
        if (omitted <= 0) {
            return;
        }
        builder.warning("... " + omitted + " more mod(s) omitted in this section. Use /msu config set debug on, then rerun the check for full detail.");
    }

    private static String unknownStagingImpact(MsuRuntimeConfig config) {
        // Only the "error" policy, in any case, counts as blocking; any other value, including
        // null, leaves the jar untouched.
        if ("error".equalsIgnoreCase(config.advanced.unknownModPolicy)) {
            return "blocked by unknown mod policy";
        }
        return "left untouched; not managed or updateable by MSU";
    }

    private static String blankTo(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Patch-compatible rows show one version. In debug, or with eight or fewer entries, the full
     * trimmed list is returned. Example: ten versions including the current 1.20.1 give "1.20.1
     * (+9 more; enable debug for full list)"; if the current version is absent, the first entry is
     * used instead.
     */
    private static String supportedMinecraftVersions(InstalledModsSource.Result result, String currentMc, boolean debug) {
        if ("patch-compatible".equals(result.compatibilityMode)) {
            return firstSupportedMinecraftVersion(result);
        }
        String full = result.minecraftVersions == null || result.minecraftVersions.isBlank()
                ? (result.compatibleMinecraftVersion == null ? "" : result.compatibleMinecraftVersion.trim())
                : result.minecraftVersions.trim();
        if (debug || full.isBlank()) {
            return full;
        }
        String[] parts = full.split(",");
        if (parts.length <= MAX_VERSION_LIST_PARTS) {
            return full;
        }
        String current = currentMc == null ? "" : currentMc.trim();
        for (String part : parts) {
            if (part.trim().equals(current)) {
                return current + " (+" + (parts.length - 1) + " more; enable debug for full list)";
            }
        }
        return parts[0].trim() + " (+" + (parts.length - 1) + " more; enable debug for full list)";
    }

    /**
     * Prefers compatibleMinecraftVersion, then the first comma-separated entry of
     * minecraftVersions, then an empty string.
     */
    private static String firstSupportedMinecraftVersion(InstalledModsSource.Result result) {
        if (result.compatibleMinecraftVersion != null && !result.compatibleMinecraftVersion.isBlank()) {
            return result.compatibleMinecraftVersion.trim();
        }
        if (result.minecraftVersions != null && !result.minecraftVersions.isBlank()) {
            int comma = result.minecraftVersions.indexOf(',');
            return comma >= 0 ? result.minecraftVersions.substring(0, comma).trim() : result.minecraftVersions.trim();
        }
        return "";
    }

}
