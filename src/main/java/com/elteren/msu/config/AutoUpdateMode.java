/*
 * Maps the automation mode setting from text to one of four update behaviours. parse is lenient:
 * null, blank or unknown text all become DISABLED. parseRequired first checks the text with
 * isCanonical and throws ConfigException with an operator message for anything outside the four
 * config names. Only then does it parse.
 */
package com.elteren.msu.config;

import com.elteren.msu.output.OperatorMessages;

import java.util.Locale;

public enum AutoUpdateMode {
    DISABLED("disabled"),
    CHECK("check"),
    STAGE("stage"),
    INSTALL("install");

    private final String configName;

    AutoUpdateMode(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    public static AutoUpdateMode parse(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "" -> DISABLED;
            case "disabled" -> DISABLED;
            case "check" -> CHECK;
            case "stage" -> STAGE;
            case "install" -> INSTALL;
            default -> DISABLED;
        };
    }

    public static AutoUpdateMode parseRequired(String value) throws ConfigException {
        // Both methods trim and lowercase the same way, so " Install " passes this check and parse
        // then yields INSTALL, while "yes" is rejected here instead of quietly becoming DISABLED.
        if (!isCanonical(value)) {
            throw new ConfigException(OperatorMessages.formatInvalidAutomationMode(value));
        }
        return parse(value);
    }

    public static boolean isCanonical(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return DISABLED.configName().equals(normalized)
                || CHECK.configName().equals(normalized)
                || STAGE.configName().equals(normalized)
                || INSTALL.configName().equals(normalized);
    }
}
