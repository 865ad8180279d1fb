/*
 * Config enum for mrpack handling. parse trims the text, lower-cases it with the root locale, and
 * maps "exact" or "tracking". Null, blank or unknown text gives null, which parseOrDefault
 * replaces with the caller's fallback.
 */
package com.elteren.msu.config;

import java.util.Locale;

public enum MrpackMode {
    EXACT("exact"),
    TRACKING("tracking");

    private final String configName;

    MrpackMode(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    public static MrpackMode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "exact" -> EXACT;
            case "tracking" -> TRACKING;
            default -> null;
        };
    }

    public static MrpackMode parseOrDefault(String raw, MrpackMode fallback) {
        MrpackMode parsed = parse(raw);
        return parsed == null ? fallback : parsed;
    }
}
