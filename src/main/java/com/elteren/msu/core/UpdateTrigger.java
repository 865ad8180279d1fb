/*
 * Records where a run came from: an operator command or automation.
 */
package com.elteren.msu.core;

public enum UpdateTrigger {
	COMMAND,
	AUTOMATION
}
