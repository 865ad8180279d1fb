/*
 * A contract for one update target: id() names it, check() and stage() act on an UpdateContext and
 * may throw, and supportsStage() returns true unless overridden.
 */
package com.elteren.msu;

import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.StageResult;
import com.elteren.msu.core.UpdateContext;

public interface UpdateTargetHandler {
    UpdateTargetId id();

    CheckResult check(UpdateContext context) throws Exception;

    StageResult stage(UpdateContext context) throws Exception;

    default boolean supportsStage() {
        return true;
    }
}
