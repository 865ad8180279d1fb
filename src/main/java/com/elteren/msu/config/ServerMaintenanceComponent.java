/*
 * Names the server parts that maintenance can manage and maps config spellings to them. parse
 * accepts several aliases, and fromConfigNames turns a list of names into a set that is never
 * empty.
 */
package com.elteren.msu.config;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public enum ServerMaintenanceComponent {
    /**
     * configName is the spelling used in config; parse also accepts the constant name.
     */
    FABRIC_LAUNCHER("loader"),
    SERVER_JAR("serverJar"),
    FABRIC_API("fabricApi");

    private final String configName;

    ServerMaintenanceComponent(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    public static ServerMaintenanceComponent parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String normalized = raw.trim();
        // These aliases, including the forge ones, map to FABRIC_LAUNCHER before the regular
        // lookup runs.
        if ("fabricLauncher".equalsIgnoreCase(normalized)
            || "forgeInstall".equalsIgnoreCase(normalized)
            || "forgeInstaller".equalsIgnoreCase(normalized)
            || "forge".equalsIgnoreCase(normalized)
            || "loader".equalsIgnoreCase(normalized)) {
            return FABRIC_LAUNCHER;
        }
        for (ServerMaintenanceComponent component : values()) {
            // Matches the config name or the constant name, ignoring case; for example serverjar
            // and SERVER_JAR both give SERVER_JAR.
            if (component.configName.equalsIgnoreCase(normalized) || component.name().equalsIgnoreCase(normalized)) {
                return component;
            }
        }
        return null;
    }

    /**
     * Unrecognized names are dropped without error; if none remain, or the list is null or empty,
     * the result is FABRIC_LAUNCHER alone. For example ["fabricApi", "bogus"] gives {FABRIC_API}.
     */
    public static Set<ServerMaintenanceComponent> fromConfigNames(List<String> configNames) {
        if (configNames == null || configNames.isEmpty()) {
            return EnumSet.of(FABRIC_LAUNCHER);
        }
        EnumSet<ServerMaintenanceComponent> components = EnumSet.noneOf(ServerMaintenanceComponent.class);
        for (String name : configNames) {
            ServerMaintenanceComponent component = parse(name);
            if (component != null) {
                components.add(component);
            }
        }
        if (components.isEmpty()) {
            return EnumSet.of(FABRIC_LAUNCHER);
        }
        return components;
    }

    public static String[] defaultConfigNames() {
        return new String[] {FABRIC_LAUNCHER.configName};
    }
}
