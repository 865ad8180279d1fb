/*
 * A blocked mod row. The two-argument form leaves version and versionType null.
 */
package com.elteren.msu.output;

/** Blocked mod row. */
record BlockedModLine(String name, String version, String status, String versionType) implements MsuOutputLine {

    public BlockedModLine(String name, String status) {
        this(name, null, status, null);
    }
}
