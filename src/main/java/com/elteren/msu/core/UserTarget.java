/*
 * Lists the targets an operator can name in a command, each with its lowercase command word.
 */
package com.elteren.msu.core;

import java.util.Locale;

public enum UserTarget {
	MODS("mods"),
	SERVER("server"),
	SELF("self"),
	ALL("all");

	private final String commandName;

	UserTarget(String commandName) {
		this.commandName = commandName;
	}

	public String commandName() {
		return this.commandName;
	}

	/**
	 * Input is trimmed and lowercased before matching, so " Mods " parses to MODS; null, blank or
	 * unknown input returns null rather than throwing.
	 */
	public static UserTarget parse(String raw) {
		if (raw == null || raw.isBlank()) {
			return null;
		}
		String normalized = raw.trim().toLowerCase(Locale.ROOT);
		for (UserTarget target : values()) {
			if (target.commandName.equals(normalized)) {
				return target;
			}
		}
		return null;
	}

	/**
	 * Names come out in declaration order: mods, server, self, all.
	 */
	public static String[] commandNames() {
		UserTarget[] values = values();
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].commandName;
		}
		return names;
	}
}
