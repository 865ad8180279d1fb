/*
 * Guards new staging by delegating to StagingGate with the COMMAND trigger. The three-argument
 * form builds a probe StagedPlan carrying only source name and version for the gate to compare,
 * and passes null when either value is missing.
 */
package com.elteren.msu.plan;

import com.elteren.msu.core.UpdateTrigger;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Checks with the staging gate whether new update work may be staged.
 */
public final class BootRecoveryGate {

    private BootRecoveryGate() {
    }

    public static void requireStagingAllowed(Path serverDir) throws IOException {
        requireStagingAllowed(serverDir, null, null);
    }

    public static void requireStagingAllowed(Path serverDir, String sourceName, String sourceVersion) throws IOException {
        StagedPlan probe = null;
        if (sourceName != null && sourceVersion != null) {
            probe = new StagedPlan();
            probe.sourceName = sourceName;
            probe.sourceVersion = sourceVersion;
        }
        StagingGate.requireAllowed(serverDir, probe, UpdateTrigger.COMMAND);
    }
}
