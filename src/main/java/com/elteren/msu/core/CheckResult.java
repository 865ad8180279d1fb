/*
 * Immutable outcome of one update check for a target: summary text, detail lines, flags for
 * available updates and staging readiness, plus optional attachment and fingerprint. The shorter
 * factory overloads pass null for the attachment and fingerprint, and withFingerprint adds a
 * fingerprint afterwards so CheckFingerprint.freshResult can later test the result.
 */
package com.elteren.msu.core;

import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.output.MsuOutputLine;

import java.util.List;

public record CheckResult(
        UpdateTargetId target,
        String summary,
        List<MsuOutputLine> details,
        boolean updatesAvailable,
        boolean safeToStage,
        CheckAttachment attachment,
        CheckFingerprint fingerprint
) {
    public static CheckResult of(UpdateTargetId target, String summary, List<MsuOutputLine> details, boolean updatesAvailable, boolean safeToStage) {
        return of(target, summary, details, updatesAvailable, safeToStage, null, null);
    }

    public static CheckResult of(UpdateTargetId target, String summary, List<MsuOutputLine> details, boolean updatesAvailable, boolean safeToStage, CheckAttachment attachment) {
        return of(target, summary, details, updatesAvailable, safeToStage, attachment, null);
    }

    public static CheckResult of(UpdateTargetId target, String summary, List<MsuOutputLine> details, boolean updatesAvailable, boolean safeToStage, CheckAttachment attachment, CheckFingerprint fingerprint) {
        // Null details become an empty list, and otherwise List.copyOf gives an unmodifiable copy,
        // which throws on null elements.
        return new CheckResult(
                target,
                summary,
                details == null ? List.of() : List.copyOf(details),
                updatesAvailable,
                safeToStage,
                attachment,
                fingerprint
        );
    }

    public static CheckResult withFingerprint(CheckResult result, CheckFingerprint fingerprint) {
        // Null passes through unchanged rather than throwing.
        if (result == null) return null;
        // Builds a new record identical to the given one except for the fingerprint.
        return new CheckResult(
                result.target(),
                result.summary(),
                result.details(),
                result.updatesAvailable(),
                result.safeToStage(),
                result.attachment(),
                fingerprint
        );
    }
}
