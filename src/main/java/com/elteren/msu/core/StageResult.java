/*
 * Immutable outcome of staging one target: a summary, detail lines, and flags for whether a plan
 * was written, whether the wrapper is needed and whether the server should stop.
 */
package com.elteren.msu.core;

import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.output.MsuOutputLine;

import java.util.List;

public record StageResult(
        UpdateTargetId target,
        String summary,
        List<MsuOutputLine> details,
        boolean planWritten,
        boolean requiresWrapper,
        boolean shouldStopServer) {
    /**
     * Turns null details into an empty list and otherwise copies them with List.copyOf, so later
     * changes to the caller's list do not show here; List.copyOf rejects null elements.
     */
    public static StageResult of(
            UpdateTargetId target,
            String summary,
            List<MsuOutputLine> details,
            boolean planWritten,
            boolean requiresWrapper,
            boolean shouldStopServer) {
        return new StageResult(
                target,
                summary,
                details == null ? List.of() : List.copyOf(details),
                planWritten,
                requiresWrapper,
                shouldStopServer);
    }
}
