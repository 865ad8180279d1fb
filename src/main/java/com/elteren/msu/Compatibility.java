/*
 * Decides whether a mod build listed for some Minecraft versions can run on a target version,
 * trying three tiers in order: an exact listing, a two-part listing that covers a patch target,
 * and a per-project override whose version range contains the target. classify applies these tiers
 * and returns a Result, and acceptsVersion and bestListedMinecraftVersion both start from it and
 * then read its mode. acceptedGameVersions builds the request filter so that it matches what
 * classify can accept. Versions are parsed into integer parts by parseNumericVersion and compared
 * part by part, with missing trailing parts counted as zero.
 */
package com.elteren.msu;

import com.elteren.msu.config.CompatibilityOverride;
import com.elteren.msu.config.MsuRuntimeConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Compatibility {
    private Compatibility() {}

    /**
     * Any mode except "missing" passes. When the config sets strict mod upgrade,
     * "patch-compatible" is also rejected, so only exact listings and overrides get through.
     */
    public static boolean acceptsVersion(List<String> listedVersions, String targetVersion, MsuRuntimeConfig config, String projectId, String projectSlug) {
        Result result = classify(listedVersions, targetVersion, config, projectId, projectSlug);
        if ("missing".equals(result.mode)) {
            return false;
        }
        boolean strictModUpgrade = config != null && config.isStrictModUpgrade();
        if (strictModUpgrade && "patch-compatible".equals(result.mode)) {
            return false;
        }
        return true;
    }

    /**
     * The exact check runs before the patch scan, so a list holding both "1.21" and "1.21.1" gives
     * "strict" for target "1.21.1". The patch scan returns the first qualifying entry in list
     * order. Overrides are consulted only when no listing fits.
     */
    public static Result classify(List<String> listedVersions, String targetVersion, MsuRuntimeConfig config, String projectId, String projectSlug) {
        if (targetVersion != null && listedVersions != null && listedVersions.stream().anyMatch(targetVersion::equals)) {
            return new Result("strict", "Listed directly for target Minecraft version.", targetVersion);
        }
        if (listedVersions != null) {
            for (String listedVersion : listedVersions) {
                if (isPatchCompatible(listedVersion, targetVersion)) {
                    // The matched version here is the listed two-part entry, not the target, so
                    // callers can report which listing was used.
                    return new Result("patch-compatible", "Listed for " + listedVersion + ", accepted for " + targetVersion + " patch version.", listedVersion);
                }
            }
        }
        CompatibilityOverride override = matchOverride(config, targetVersion, projectId, projectSlug);
        if (override != null) {
            // A null or blank override reason falls back to the generic text, so a Result always
            // carries a readable reason for this mode.
            String reason = override.reason == null || override.reason.isBlank() ? "Allowed by compatibility override." : override.reason;
            // For an override, the matched version is the target itself, because no listed version
            // actually fits.
            return new Result("override", reason, targetVersion == null ? "" : targetVersion);
        }
        // Both the reason and the matched version are empty for "missing", so callers test the
        // mode rather than the text.
        return new Result("missing", "", "");
    }

    /**
     * Uses the classify match when there is one. Otherwise it returns the target if it is listed,
     * or else the first listed entry. A null or empty list gives an empty string.
     */
    public static String bestListedMinecraftVersion(List<String> listedVersions, String targetVersion, MsuRuntimeConfig config, String projectId, String projectSlug) {
        Result result = classify(listedVersions, targetVersion, config, projectId, projectSlug);
        if (!"missing".equals(result.mode) && result.matchedMinecraftVersion != null && !result.matchedMinecraftVersion.isBlank()) {
            return result.matchedMinecraftVersion;
        }
        if (listedVersions == null || listedVersions.isEmpty()) {
            return "";
        }
        if (targetVersion != null && listedVersions.contains(targetVersion)) {
            return targetVersion;
        }
        return listedVersions.get(0);
    }

    /**
     * Minecraft versions to request from Modrinth for a target, covering every version classify
     * can accept: the target and, for a target of three or more parts, its two-part version. An
     * empty list means no filter. It is returned for a blank or unknown target and when an
     * override range contains the target, since an override may accept builds listed for any
     * version.
     */
    public static List<String> acceptedGameVersions(MsuRuntimeConfig config, String targetVersion) {
        // "unknown" is matched case-insensitively after trimming, so " Unknown " also disables
        // filtering.
        if (targetVersion == null || targetVersion.isBlank() || "unknown".equalsIgnoreCase(targetVersion.trim())) {
            return List.of();
        }
        if (config != null) {
            // Only the range is checked here, not which project the override names. One override
            // covering the target therefore removes the filter for every project, because classify
            // may then accept builds listed for any version.
            for (CompatibilityOverride candidate : config.advanced.compatibilityOverrides) {
                if (candidate != null && candidate.project != null && !candidate.project.isBlank()
                        && inRange(targetVersion, candidate.minMinecraftVersion, candidate.maxMinecraftVersion)) {
                    return List.of();
                }
            }
        }
        // Examples: "1.21.1" gives ["1.21.1", "1.21"], "1.21" gives ["1.21"], and a non-numeric
        // "1.21-pre1" gives only itself because it does not parse.
        int[] target = parseNumericVersion(targetVersion);
        if (target != null && target.length > 2) {
            return List.of(targetVersion, target[0] + "." + target[1]);
        }
        return List.of(targetVersion);
    }

    /**
     * Only a two-part listing covers a target with three or more parts that shares its first two
     * parts. "1.20" covers "1.20.4", but "1.20.1" does not cover "1.20.4", and "1.20" does not
     * count as patch-compatible with "1.20" itself.
     */
    public static boolean isPatchCompatible(String listedVersion, String targetVersion) {
        int[] listed = parseNumericVersion(listedVersion);
        int[] target = parseNumericVersion(targetVersion);
        return listed != null && target != null && listed.length == 2 && target.length > 2 && listed[0] == target[0] && listed[1] == target[1];
    }

    /**
     * The minimum is inclusive and the maximum exclusive, and a null or blank bound is unbounded.
     * If either side is non-numeric, the minimum needs exact string equality and the maximum falls
     * back to string ordering. A null version is outside any bound that is set.
     */
    public static boolean inRange(String version, String minVersion, String maxVersion) {
        if (minVersion != null && !minVersion.isBlank()) {
            Integer comparison = compareNumeric(version, minVersion);
            if (comparison == null) {
                // With a non-numeric minimum such as "24w10a", only that exact string passes. Any
                // other version, numeric or not, is rejected.
                if (!minVersion.equals(version)) {
                    return false;
                }
            } else if (comparison < 0) {
                return false;
            }
        }
        if (maxVersion != null && !maxVersion.isBlank()) {
            Integer comparison = compareNumeric(version, maxVersion);
            if (comparison == null) {
                // String ordering decides this branch. For example, "1.21-pre1" against a maximum
                // of "1.21" compares greater, because the maximum is a prefix of it, so the
                // version is out of range.
                if (version == null || version.compareTo(maxVersion) >= 0) {
                    return false;
                }
            } else if (comparison >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first override, in config order, whose project matches the id or the slug
     * case-insensitively and whose range contains the target. Later overrides for the same project
     * are never seen once one matches.
     */
    private static CompatibilityOverride matchOverride(MsuRuntimeConfig config, String targetVersion, String projectId, String projectSlug) {
        if (config == null || config.advanced.compatibilityOverrides == null) {
            return null;
        }
        for (CompatibilityOverride candidate : config.advanced.compatibilityOverrides) {
            if (candidate == null || candidate.project == null || candidate.project.isBlank()) {
                continue;
            }
            String configured = candidate.project.toLowerCase(Locale.ROOT);
            // nullToEmpty keeps a null id or slug from throwing. The configured value is
            // non-blank, so it can never match the empty string that stands in for a missing id.
            boolean projectMatches = configured.equals(nullToEmpty(projectId).toLowerCase(Locale.ROOT)) || configured.equals(nullToEmpty(projectSlug).toLowerCase(Locale.ROOT));
            if (!projectMatches) {
                continue;
            }
            if (inRange(targetVersion, candidate.minMinecraftVersion, candidate.maxMinecraftVersion)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns null when either side is not purely numeric. The shorter side is padded with zeros,
     * so "1.21" equals "1.21.0" and "1.21" is below "1.21.1".
     */
    private static Integer compareNumeric(String leftRaw, String rightRaw) {
        int[] left = parseNumericVersion(leftRaw);
        int[] right = parseNumericVersion(rightRaw);
        if (left == null || right == null) {
            return null;
        }
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            int leftPart = i < left.length ? left[i] : 0;
            int rightPart = i < right.length ? right[i] : 0;
            if (leftPart != rightPart) {
                return Integer.compare(leftPart, rightPart);
            }
        }
        return 0;
    }

    /**
     * Returns null for a null or blank string or for any part that is not all digits, so
     * "1.21-pre1" and "1..2" fail.
     */
    public static int[] parseNumericVersion(String version) {
        if (version == null || version.isBlank()) {
            return null;
        }
        // String.split drops trailing empty strings. As a result, "1.21." parses as [1, 21], and
        // "..." splits to an empty array, which the length check below rejects.
        String[] parts = version.split("\\.");
        if (parts.length == 0 || Arrays.stream(parts).anyMatch(part -> !part.matches("\\d+"))) {
            return null;
        }
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds a classification. mode is one of "strict", "patch-compatible", "override" or
     * "missing".
     */
    public static final class Result {
        public final String mode;
        public final String reason;
        public final String matchedMinecraftVersion;

        public Result(String mode, String reason, String matchedMinecraftVersion) {
            this.mode = mode;
            this.reason = reason;
            // A null match is stored as an empty string, so callers can call isBlank on it without
            // a null check.
            this.matchedMinecraftVersion = matchedMinecraftVersion == null ? "" : matchedMinecraftVersion;
        }
    }
}
