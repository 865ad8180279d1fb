/*
 * Reduces the parts of a staged plan that decide what a destructive apply does, plus the live
 * files it would remove, to one SHA-256 text, so a stored approval can be checked against the
 * current plan with matches. Inputs are normalized first: separators are unified, text is trimmed
 * and lists are sorted. The same plan therefore gives the same fingerprint whatever its list order
 * or path separators.
 */
package com.elteren.msu.plan;

import com.elteren.msu.util.Hashes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Deterministic SHA-256 fingerprint for destructive plan approval.
 */
public final class DestructiveApprovalFingerprint {

    private DestructiveApprovalFingerprint() {
    }

    /**
     * Writes one key=value line per field in fixed order; files enter as their own hash, and
     * removals are joined with |, so [b\x, a] becomes a|b/x. A null plan gives empty, which
     * matches never accepts.
     */
    public static String compute(StagedPlan plan, List<String> liveRemovals) {
        if (plan == null) {
            return "";
        }
        List<String> sorted = sortedCopy(liveRemovals);
        StringBuilder body = new StringBuilder();
        body.append("sourceMode=").append(nullToEmpty(plan.sourceMode)).append('\n');
        body.append("sourceName=").append(nullToEmpty(plan.sourceName)).append('\n');
        body.append("sourceVersion=").append(nullToEmpty(plan.sourceVersion)).append('\n');
        body.append("removeUnmanagedMods=").append(plan.removeUnmanagedMods).append('\n');
        body.append("planFiles=").append(planFilesHash(plan)).append('\n');
        body.append("liveRemovals=").append(String.join("|", sorted)).append('\n');
        return Hashes.sha256Text(body.toString());
    }

    public static boolean matches(StagedPlan plan, List<String> liveRemovals, String storedFingerprint) {
        if (storedFingerprint == null || storedFingerprint.isBlank()) {
            return false;
        }
        // Case is ignored, so a stored hash in upper case still matches.
        return storedFingerprint.equalsIgnoreCase(compute(plan, liveRemovals));
    }

    /**
     * Null and blank entries are dropped before sorting, so lists that differ only in those, in
     * order or in separators compare equal.
     */
    public static List<String> sortedCopy(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return List.of();
        }
        List<String> sorted = new ArrayList<>();
        for (String path : paths) {
            if (path == null || path.isBlank()) {
                continue;
            }
            sorted.add(path.replace('\\', '/'));
        }
        Collections.sort(sorted);
        return sorted;
    }

    public static boolean sameRemovalList(List<String> left, List<String> right) {
        return sortedCopy(left).equals(sortedCopy(right));
    }

    /**
     * Each entry becomes path:sha1, with a missing sha1 as empty, and sorting makes file order
     * irrelevant; a null or empty list gives empty text instead of a digest.
     */
    private static String planFilesHash(StagedPlan plan) {
        if (plan.files == null || plan.files.isEmpty()) {
            return "";
        }
        List<String> parts = plan.files.stream()
                .filter(entry -> entry != null && entry.path != null && !entry.path.isBlank())
                .map(entry -> entry.path.replace('\\', '/') + ":" + nullToEmpty(entry.sha1))
                .sorted()
                .collect(Collectors.toList());
        return Hashes.sha256Text(String.join("|", parts));
    }

    /**
     * Unlike the parser's helper of the same name, this one also trims, so padded values hash the
     * same as unpadded ones.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
