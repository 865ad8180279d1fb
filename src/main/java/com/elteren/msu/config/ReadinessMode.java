/*
 * Config enum for readiness. parse trims the text, lower-cases it with the root locale, and maps
 * "all" or "custom". Null, blank or unknown text yields null, which parseOrDefault replaces with
 * the supplied fallback.
 */
package com.elteren.msu.config;

import java.util.Locale;

public enum ReadinessMode {
    ALL("all"),
    CUSTOM("custom");

    private final String configName;

    ReadinessMode(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    public static ReadinessMode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "all" -> ALL;
            case "custom" -> CUSTOM;
            default -> null;
        };
    }

    public static ReadinessMode parseOrDefault(String raw, ReadinessMode fallback) {
        ReadinessMode parsed = parse(raw);
        return parsed == null ? fallback : parsed;
    }
}
