/*
 * Maps the console colour setting onto three modes, accepting several spellings when parsing and
 * consulting the environment when the mode is auto.
 */
package com.elteren.msu.config;

import java.util.Locale;

public enum ConsoleColorMode {
    AUTO("auto"),
    ALWAYS("always"),
    NEVER("never");

    private final String configName;

    ConsoleColorMode(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    /**
     * Parsing trims and ignores case. Null, blank or any unrecognized word falls back to AUTO, so
     * On gives ALWAYS and maybe gives AUTO.
     */
    public static ConsoleColorMode parse(String value) {
        if (value == null || value.isBlank()) {
            return AUTO;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "auto" -> AUTO;
            case "always", "on", "true", "force", "forced" -> ALWAYS;
            case "never", "off", "false", "plain", "none", "no-color" -> NEVER;
            default -> AUTO;
        };
    }

    /**
     * Only the three config names count here, so aliases such as on or off return false.
     */
    public static boolean isCanonical(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return "auto".equals(normalized) || "always".equals(normalized) || "never".equals(normalized);
    }

    /**
     * A null mode behaves like NEVER. AUTO allows colour only when NO_COLOR is unset, a system
     * console is attached and TERM is not dumb.
     */
    public static boolean allowsServerLogColour(ConsoleColorMode mode) {
        if (mode == null || mode == NEVER) {
            return false;
        }
        if (mode == ALWAYS) {
            return true;
        }
        String term = System.getenv("TERM");
        return System.getenv("NO_COLOR") == null
            && System.console() != null
            && (term == null || !"dumb".equalsIgnoreCase(term));
    }
}
