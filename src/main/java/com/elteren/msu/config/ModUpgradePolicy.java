/*
 * Config enum for the mod upgrade policy. parse trims the raw text, lower-cases it with the root
 * locale, and accepts "warn" or "strict". It returns null for null, blank or unknown text, and
 * parseOrDefault swaps that null for the fallback.
 */
package com.elteren.msu.config;

import java.util.Locale;

public enum ModUpgradePolicy {
    WARN("warn"),
    STRICT("strict");

    private final String configName;

    ModUpgradePolicy(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    public static ModUpgradePolicy parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "warn" -> WARN;
            case "strict" -> STRICT;
            default -> null;
        };
    }

    public static ModUpgradePolicy parseOrDefault(String raw, ModUpgradePolicy fallback) {
        ModUpgradePolicy parsed = parse(raw);
        return parsed == null ? fallback : parsed;
    }
}
