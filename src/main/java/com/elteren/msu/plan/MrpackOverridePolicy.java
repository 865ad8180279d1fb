/*
 * Accepts or rejects a relative mrpack override path, and signals rejection with an IOException.
 * The trust flag allows root-level files and any other path.
 */
package com.elteren.msu.plan;

import java.io.IOException;
import java.util.List;

/**
 * Path policy for mrpack override files.
 */
public final class MrpackOverridePolicy {
	private static final List<String> DEFAULT_ALLOWED_PREFIXES = List.of(
		"config/",
		"defaultconfigs/",
		"kubejs/"
	);

	private MrpackOverridePolicy() {
	}

	/**
	 * Any ".." substring is rejected, even inside a name such as "a..b". Examples without trust:
	 * "config/a.toml" passes, "server.properties" is a blocked root override, and "mods/x.jar" is
	 * blocked as outside the allowlist. With trust, all three pass.
	 */
	public static void validateOverride(String relative, boolean trustMrpackRootOverrides) throws IOException {
		String normalized = relative.replace('\\', '/');
		if (normalized.isBlank() || normalized.contains("..")) {
			throw new IOException("Blocked mrpack override path: " + relative);
		}
		if (isRootLevel(normalized)) {
			if (!trustMrpackRootOverrides) {
				throw new IOException("Blocked mrpack root override: " + relative
					+ ". Set advanced.trustMrpackRootOverrides to true only if you accept full server risk.");
			}
			return;
		}
		if (trustMrpackRootOverrides) {
			return;
		}
		for (String prefix : DEFAULT_ALLOWED_PREFIXES) {
			if (normalized.startsWith(prefix)) {
				return;
			}
		}
		throw new IOException("Blocked mrpack override outside allowlist: " + relative
			+ ". Allowed prefixes: " + String.join(", ", DEFAULT_ALLOWED_PREFIXES) + ".");
	}

	/**
	 * Root level means the path has no slash after backslashes are normalized.
	 */
	private static boolean isRootLevel(String normalized) {
		return normalized.indexOf('/') < 0;
	}
}
