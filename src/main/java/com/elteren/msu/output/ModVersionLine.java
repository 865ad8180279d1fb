/*
 * Output line for one mod's version and update status. The three-argument constructor leaves
 * versionType null.
 */
package com.elteren.msu.output;

record ModVersionLine(String name, String version, UpdateStatus status, String versionType) implements MsuOutputLine {
    public ModVersionLine(String name, String version, UpdateStatus status) {
        this(name, version, status, null);
    }
}
