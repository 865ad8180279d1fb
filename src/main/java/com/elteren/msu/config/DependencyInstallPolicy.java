/*
 * Decides from a Modrinth dependency type whether that dependency is installed automatically:
 * required ones always, optional ones only when advanced.autoInstallOptionalDependencies is on,
 * and any other or empty type never.
 */
package com.elteren.msu.config;

import java.util.Locale;

public final class DependencyInstallPolicy {
    private DependencyInstallPolicy() {
    }

    public static boolean shouldAutoInstallModrinth(String dependencyType, MsuRuntimeConfig config) {
        String type = normalizeType(dependencyType);
        if ("required".equals(type)) {
            return true;
        }
        if ("optional".equals(type)) {
            return config != null && config.advanced != null && config.advanced.autoInstallOptionalDependencies;
        }
        return false;
    }

    /**
     * Applies the same rule as automatic install, so the two answers always agree.
     */
    public static boolean shouldProveModrinthDependency(String dependencyType, MsuRuntimeConfig config) {
        return shouldAutoInstallModrinth(dependencyType, config);
    }

    public static String normalizeType(String dependencyType) {
        return dependencyType == null ? "" : dependencyType.trim().toLowerCase(Locale.ROOT);
    }
}
