package com.elteren.msu.output;

/** Lifecycle / status a line describes. */
public enum UpdateStatus {
	/**
	 * Declaration order defines ordinal(), so reordering these constants changes those values.
	 */
	CURRENT,
	UPDATE_AVAILABLE,
	PATCH_COMPATIBLE,
	BLOCKED,
	INCOMPATIBLE,
	NOT_INSTALLED,
	STAGED,
	APPLIED,
	REVERTED,
	FAILED
}
