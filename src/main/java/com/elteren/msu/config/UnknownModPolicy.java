/*
 * Config enum for handling unknown mods. parse trims the text, lower-cases it with the root
 * locale, and maps "error", "warn" or "ignore". It returns null for null, blank or unrecognized
 * text, which parseOrDefault replaces with the fallback.
 */
package com.elteren.msu.config;

import java.util.Locale;

public enum UnknownModPolicy {
    ERROR("error"),
    WARN("warn"),
    IGNORE("ignore");

    private final String configName;

    UnknownModPolicy(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    public static UnknownModPolicy parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        // "block" is accepted as an alias and parses to ERROR.
        if ("block".equals(normalized)) {
            return ERROR;
        }
        return switch (normalized) {
            case "error" -> ERROR;
            case "warn" -> WARN;
            case "ignore" -> IGNORE;
            default -> null;
        };
    }

    public static UnknownModPolicy parseOrDefault(String raw, UnknownModPolicy fallback) {
        UnknownModPolicy parsed = parse(raw);
        return parsed == null ? fallback : parsed;
    }
}
