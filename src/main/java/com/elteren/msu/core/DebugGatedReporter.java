/*
 * Decorates another UpdateReporter with a debug flag fixed at construction; only info() consults
 * the flag.
 */
package com.elteren.msu.core;

/**
 * Suppresses info messages unless debug is enabled. Warnings and errors
 * always pass through to the delegate.
 */
public final class DebugGatedReporter implements UpdateReporter {
	private final UpdateReporter delegate;
	private final boolean debug;

	public DebugGatedReporter(UpdateReporter delegate, boolean debug) {
		this.delegate = delegate;
		this.debug = debug;
	}

	/**
	 * An existing gated reporter is unwrapped before rewrapping, so repeated calls never stack
	 * gates and the newest debug flag replaces the old one instead of both needing to be true.
	 */
	public static UpdateReporter wrap(UpdateReporter reporter, boolean debug) {
		if (reporter instanceof DebugGatedReporter gated) {
			return new DebugGatedReporter(gated.delegate, debug);
		}
		return new DebugGatedReporter(reporter, debug);
	}

	@Override
	public void info(String message) {
		if (debug) {
			delegate.info(message);
		}
	}

	@Override
	public void warn(String message) {
		delegate.warn(message);
	}

	@Override
	public void error(String message) {
		delegate.error(message);
	}
}
