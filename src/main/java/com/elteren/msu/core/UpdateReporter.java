/*
 * Receives progress messages at three levels: info, warn and error.
 */
package com.elteren.msu.core;

public interface UpdateReporter {
	void info(String message);

	void warn(String message);

	void error(String message);
}
