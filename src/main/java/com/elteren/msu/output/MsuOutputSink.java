/*
 * Destinations a line can be emitted to. SERVER_LOG is emit's fallback.
 */
package com.elteren.msu.output;

public enum MsuOutputSink { CHAT, SERVER_LOG, WRAPPER_CONSOLE, BROADCAST }
