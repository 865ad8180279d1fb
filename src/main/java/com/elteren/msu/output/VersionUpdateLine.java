package com.elteren.msu.output;

/**
 * An update line: the changed mod, its version transition, the resulting status, the line prefix, and an optional
 * version-type badge label.
 */
record VersionUpdateLine(String name, String oldVersion, String newVersion, UpdateStatus status, String prefix,
		String versionType) implements MsuOutputLine {

	/** Constructor without a version type: {@code versionType} defaults to {@code null}. */
	public VersionUpdateLine(String name, String oldVersion, String newVersion, UpdateStatus status, String prefix) {
		// This leaves versionType null, and the styled renderer passes it straight to the sink's
		// badge method.
		this(name, oldVersion, newVersion, status, prefix, null);
	}
}
