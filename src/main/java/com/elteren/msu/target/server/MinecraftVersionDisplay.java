package com.elteren.msu.target.server;

import com.elteren.msu.Compatibility;

/**
 * Encodes and splits Minecraft version values for display.
 *
 * <p>A patch-compatible install is encoded as {@code "<listed>·<server>"}. When both versions share the same
 * major and minor components and the server version has at least three numeric components, the shared
 * {@code "<major>.<minor>"} prefix is stable and the remaining tail is highlighted; otherwise the server
 * version is returned without a highlight.</p>
 */
public final class MinecraftVersionDisplay {
    public static final char SEPARATOR = '·';

    private MinecraftVersionDisplay() {
    }

    /**
     * The rendered form of a version: a {@link #stable()} span followed by a {@link #highlighted()} tail.
     */
    public record Parts(String stable, String highlighted) {
        public static Parts plain(String version) {
            return new Parts(version == null ? "" : version, "");
        }

        public boolean hasHighlight() {
            return highlighted != null && !highlighted.isEmpty();
        }
    }

    /**
     * Splits {@code server} into a stable span and a highlighted tail by comparing it against {@code listed}.
     * Only when both share major and minor components is the {@code "<major>.<minor>"} prefix stable and the
     * rest highlighted.
     *
     * <p>A blank server version yields {@code listed} unhighlighted. Server versions with fewer than three
     * numeric components, or whose major/minor differ from {@code listed}, are returned unhighlighted.</p>
     */
    public static Parts patchInstallParts(String listed, String server) {
        if (server == null || server.isBlank()) {
            return Parts.plain(listed == null ? "" : listed);
        }
        int[] listedParts = Compatibility.parseNumericVersion(listed);
        int[] serverParts = Compatibility.parseNumericVersion(server);
        // Fewer than three numeric components leaves no patch tail to highlight.
        if (serverParts == null || serverParts.length < 3) {
            return Parts.plain(server);
        }
        // Only a shared "<major>.<minor>" prefix stays stable.
        if (listedParts == null || listedParts.length < 2
                || listedParts[0] != serverParts[0] || listedParts[1] != serverParts[1]) {
            return Parts.plain(server);
        }
        // If both versions parse with major 1 and minor 20, server "1.20.1" splits into stable
        // "1.20" and highlighted ".1".
        String base = serverParts[0] + "." + serverParts[1];
        if (!server.startsWith(base)) {
            // The text form doesn't begin with the numeric prefix, so there is nothing to split.
            return Parts.plain(server);
        }
        String highlighted = server.substring(base.length());
        // An empty tail falls back to plain, so hasHighlight() is false whenever nothing follows
        // the prefix.
        return highlighted.isEmpty() ? Parts.plain(server) : new Parts(base, highlighted);
    }

    /**
     * Encodes a detail value: for a patch-compatible install the listed and server versions joined by the
     * separator, otherwise the game versions, the listed version or the server version, in that order.
     */
    public static String encodeDetailValue(String listed, String server, String compatibilityMode, String gameVersions) {
        if ("patch-compatible".equals(compatibilityMode)) {
            // Null sides become empty, so the separator is always present and parseDetailValue
            // routes the value to patchInstallParts.
            return (listed == null ? "" : listed) + SEPARATOR + (server == null ? "" : server);
        }
        if (gameVersions != null && !gameVersions.isBlank()) {
            return gameVersions;
        }
        if (listed != null && !listed.isBlank()) {
            return listed;
        }
        return server == null ? "" : server;
    }

    /**
     * Parses a detail value: a plain version is its own {@link Parts#stable()} span; a
     * {@code <listed>·<server>} encoding is split via {@link #patchInstallParts}.
     */
    public static Parts parseDetailValue(String value) {
        if (value == null || value.isBlank()) {
            return Parts.plain("");
        }
        // This splits at the first separator, so any later separator stays in the server part.
        int separatorIndex = value.indexOf(SEPARATOR);
        if (separatorIndex < 0) {
            return Parts.plain(value);
        }
        String listed = value.substring(0, separatorIndex);
        String server = value.substring(separatorIndex + 1);
        return patchInstallParts(listed, server);
    }

    /** The full, un-highlighted version string (stable + highlighted spans, in order). */
    public static String plain(Parts parts) {
        // For a patch encoding this returns the server text, or the listed text when the server
        // side was blank.
        return parts.stable() + parts.highlighted();
    }
}
