/*
 * Names the two operations, check and stage, that UpdaterState records.
 */
package com.elteren.msu.core;

public enum UpdateAction {
    CHECK,
    STAGE
}
