/*
 * Rewrites URLs that contain the default Modrinth API or CDN base so they point at replacement
 * bases, which come from the constructor or, through fromEnv, from environment variables or system
 * properties. Rewriting happens only when allowOverride is true. Otherwise, matching URLs pass
 * through unchanged and a warning says the override was ignored. Before each replacement, the
 * override base goes through RemoteUrlPolicy.validateModrinthOverrideBase, which can throw
 * IOException. Two flags stop each kind of warning from repeating.
 */
package com.elteren.msu.modrinth;

import com.elteren.msu.config.RemoteUrlPolicy;
import com.elteren.msu.logging.MsuLog;

import java.io.IOException;

/**
 * Modrinth API/CDN base resolver (env override gated by config).
 */
public final class ModrinthUrlResolver {

    /**
     * Override is off and both bases are blank, so rewriteUrl skips both replacements and returns
     * every URL unchanged without logging.
     */
    public static final ModrinthUrlResolver DISABLED = new ModrinthUrlResolver(false, "", "");

    private static final String DEFAULT_API_BASE = "https://api.modrinth.com";
    private static final String DEFAULT_CDN_BASE = "https://cdn.modrinth.com";

    private final boolean allowOverride;
    private final String apiBase;
    private final String cdnBase;

    /**
     * Set by the first warning of each kind. They are volatile so that a flag set on one thread is
     * seen on others.
     */
    private volatile boolean overrideWarningLogged;
    private volatile boolean ignoredOverrideWarningLogged;

    public ModrinthUrlResolver(boolean allowOverride, String apiBase, String cdnBase) {
        this.allowOverride = allowOverride;
        // Null becomes empty. Throughout the class, a blank base means no override for that host.
        this.apiBase = apiBase == null ? "" : apiBase.trim();
        this.cdnBase = cdnBase == null ? "" : cdnBase.trim();
    }

    public static ModrinthUrlResolver fromEnv(boolean allowOverride) {
        String api = envOrProperty("MSU_MODRINTH_API_BASE");
        String cdn = envOrProperty("MSU_MODRINTH_CDN_BASE");
        return new ModrinthUrlResolver(allowOverride, api, cdn);
    }

    public String rewriteUrl(String url) throws IOException {
        if (url == null || url.isBlank()) {
            return url;
        }
        String resolved = url;
        if (!apiBase.isBlank()) {
            resolved = applyOverride(resolved, DEFAULT_API_BASE, apiBase);
        }
        if (!cdnBase.isBlank()) {
            resolved = applyOverride(resolved, DEFAULT_CDN_BASE, cdnBase);
        }
        return resolved;
    }

    private String applyOverride(String url, String defaultBase, String overrideBase) throws IOException {
        // Uses contains, not startsWith, and replace below swaps every occurrence, so the default
        // base is matched anywhere in the URL.
        if (!url.contains(defaultBase)) {
            return url;
        }
        // The ignored-override warning is logged only when a URL actually targets the default
        // base.
        if (!allowOverride) {
            logIgnoredOverrideOnce();
            return url;
        }
        // Validation runs on every rewrite. If it throws, the exception reaches the caller and no
        // rewritten URL is returned.
        RemoteUrlPolicy.validateModrinthOverrideBase(overrideBase);
        logActiveOverrideOnce(overrideBase);
        // Trailing slashes are stripped so that the path kept from the original URL, which starts
        // with "/", does not produce a double slash.
        return url.replace(defaultBase, trimTrailingSlash(overrideBase));
    }

    /**
     * Warns eagerly, without needing any URL to match. A CDN base equal to the API base is skipped
     * so the same base is not reported twice.
     */
    public void logOverrideWarningIfNeeded() {
        if (!allowOverride) {
            if (!apiBase.isBlank() || !cdnBase.isBlank()) {
                logIgnoredOverrideOnce();
            }
            return;
        }
        if (!apiBase.isBlank()) {
            logActiveOverrideOnce(apiBase);
        }
        if (!cdnBase.isBlank() && !cdnBase.equals(apiBase)) {
            logActiveOverrideOnce(cdnBase);
        }
    }

    /**
     * A single flag covers both bases, so only the first active base to reach this method is
     * printed.
     */
    private void logActiveOverrideOnce(String base) {
        if (overrideWarningLogged) {
            return;
        }
        overrideWarningLogged = true;
        MsuLog.consoleWarn("CRITICAL: Modrinth API base override is active: " + base);
    }

    private void logIgnoredOverrideOnce() {
        if (ignoredOverrideWarningLogged) {
            return;
        }
        ignoredOverrideWarningLogged = true;
        MsuLog.consoleWarn("MSU_MODRINTH_API_BASE/CDN_BASE is set but advanced.allowModrinthBaseOverride is false; override ignored.");
    }

    /**
     * A non-blank environment variable wins. Otherwise the system property of the same name is
     * used. The result is trimmed and never null.
     */
    private static String envOrProperty(String key) {
        String value = System.getenv(key);
        if (value == null || value.isBlank()) {
            value = System.getProperty(key, "");
        }
        return value == null ? "" : value.trim();
    }

    private static String trimTrailingSlash(String value) {
        String trimmed = value.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
