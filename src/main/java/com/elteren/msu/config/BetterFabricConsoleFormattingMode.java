/*
 * Maps the console formatting setting to AUTO, ON or OFF. parse also accepts true and false as
 * aliases and falls back to AUTO for null, blank or unknown text. isCanonical accepts only the
 * three config names after trimming and lowercasing, so "true" parses to ON yet is not canonical.
 */
package com.elteren.msu.config;

import java.util.Locale;

public enum BetterFabricConsoleFormattingMode {
    AUTO("auto"),
    ON("on"),
    OFF("off");

    private final String configName;

    BetterFabricConsoleFormattingMode(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    public static BetterFabricConsoleFormattingMode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return AUTO;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "on", "true" -> ON;
            case "off", "false" -> OFF;
            case "auto" -> AUTO;
            // Runtime parsing stays lenient: unrecognized values fall back to auto.
            default -> AUTO;
        };
    }

    public static boolean isCanonical(String raw) {
        // Unlike parse, blank input is rejected here rather than treated as auto.
        if (raw == null || raw.isBlank()) {
            return false;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return AUTO.configName().equals(normalized)
                || ON.configName().equals(normalized)
                || OFF.configName().equals(normalized);
    }
}
