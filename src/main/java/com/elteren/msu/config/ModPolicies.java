/*
 * Manages the per-mod override map: finding which entry applies to a project or installed jar, and
 * producing changed copies of the map. Most updates normalize keys to trimmed lower case and drop
 * entries whose policy has nothing set. Every update returns an unmodifiable copy instead of
 * changing its input. Lookups compare case-insensitively, so a key with different case or spacing
 * still matches. fingerprint produces an order-independent string for comparing two maps.
 */
package com.elteren.msu.config;

import com.elteren.msu.InstalledModsSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ModPolicies {
    private ModPolicies() {
    }

    public static boolean hasPerModReleaseChannel(Map<String, ModPolicy> policies) {
        if (policies == null || policies.isEmpty()) {
            return false;
        }
        for (ModPolicy policy : policies.values()) {
            if (policy != null && policy.hasReleaseChannel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the channel of the first entry, in the map's iteration order, that names this
     * project by id, slug or title and has a channel set. Matching entries that only set held or
     * required are passed over. Null means no override applies.
     */
    public static String resolveReleaseChannel(
        Map<String, ModPolicy> policies,
        String projectId,
        String projectSlug,
        String projectTitle
    ) {
        if (policies == null || policies.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, ModPolicy> entry : policies.entrySet()) {
            if (!matchesProject(entry.getKey(), projectId, projectSlug, projectTitle)) {
                continue;
            }
            ModPolicy policy = entry.getValue();
            if (policy != null && policy.hasReleaseChannel()) {
                return policy.releaseChannel;
            }
        }
        return null;
    }

    /**
     * Unlike resolveReleaseChannel, the first matching key decides even if its policy is null or
     * empty. Matching here also accepts a filename substring (see matchesToken).
     */
    public static ModPolicy resolve(Map<String, ModPolicy> policies, InstalledModsSource.Result result) {
        if (policies == null || policies.isEmpty() || result == null) {
            return ModPolicy.empty();
        }
        for (Map.Entry<String, ModPolicy> entry : policies.entrySet()) {
            if (matchesToken(entry.getKey(), result)) {
                return entry.getValue() == null ? ModPolicy.empty() : entry.getValue();
            }
        }
        return ModPolicy.empty();
    }

    /**
     * Folds the older held and required string arrays into the map. A token in heldMods sets held,
     * a token in requiredMods sets required, and a token in both gets both; any existing channel
     * is kept.
     */
    public static Map<String, ModPolicy> mergeLegacyArrays(
        String[] heldMods,
        String[] requiredMods,
        Map<String, ModPolicy> existing
    ) {
        Map<String, ModPolicy> merged = existing == null ? new LinkedHashMap<>() : new LinkedHashMap<>(existing);
        mergeTokens(merged, heldMods, true, false);
        mergeTokens(merged, requiredMods, false, true);
        // Null or empty entries must be removed before copying, because Map.copyOf throws on null
        // values.
        merged.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().isEmpty());
        return Map.copyOf(merged);
    }

    /**
     * Strips every channel override and drops any policy left with neither held nor required. Keys
     * are kept as they are.
     */
    public static Map<String, ModPolicy> clearReleaseChannels(Map<String, ModPolicy> policies) {
        if (policies == null || policies.isEmpty()) {
            return Map.of();
        }
        Map<String, ModPolicy> updated = new LinkedHashMap<>();
        for (Map.Entry<String, ModPolicy> entry : policies.entrySet()) {
            ModPolicy cleared = entry.getValue().withoutReleaseChannel();
            if (!cleared.isEmpty()) {
                updated.put(entry.getKey(), cleared);
            }
        }
        return Map.copyOf(updated);
    }

    /**
     * Keeps only true flags, so false becomes unset, and lowercases keys. If two keys normalize to
     * the same value, the later one in iteration order replaces the earlier. For example, Sodium
     * with held false and channel beta becomes sodium with only channel beta.
     */
    public static Map<String, ModPolicy> compact(Map<String, ModPolicy> policies) {
        if (policies == null || policies.isEmpty()) {
            return Map.of();
        }
        Map<String, ModPolicy> updated = new LinkedHashMap<>();
        for (Map.Entry<String, ModPolicy> entry : policies.entrySet()) {
            ModPolicy policy = entry.getValue();
            if (policy == null) {
                continue;
            }
            ModPolicy compacted = new ModPolicy(
                policy.releaseChannel,
                Boolean.TRUE.equals(policy.held) ? Boolean.TRUE : null,
                Boolean.TRUE.equals(policy.required) ? Boolean.TRUE : null
            );
            if (!compacted.isEmpty()) {
                updated.put(normalizeToken(entry.getKey()), compacted);
            }
        }
        return Map.copyOf(updated);
    }

    public static Map<String, ModPolicy> putPolicy(
        Map<String, ModPolicy> policies,
        String modToken,
        ModPolicy patch
    ) {
        Map<String, ModPolicy> updated = policies == null ? new LinkedHashMap<>() : new LinkedHashMap<>(policies);
        String key = normalizeToken(modToken);
        ModPolicy current = updated.getOrDefault(key, ModPolicy.empty());
        ModPolicy merged = mergePolicy(current, patch);
        if (merged.isEmpty()) {
            updated.remove(key);
        } else {
            updated.put(key, merged);
        }
        return Map.copyOf(updated);
    }

    public static Map<String, ModPolicy> removeMod(Map<String, ModPolicy> policies, String modToken) {
        if (policies == null || policies.isEmpty()) {
            return Map.of();
        }
        Map<String, ModPolicy> updated = new LinkedHashMap<>(policies);
        updated.remove(normalizeToken(modToken));
        return Map.copyOf(updated);
    }

    /**
     * A null field in the patch keeps the current value, true sets it, and false clears it to
     * null, because the stored form records only true. For example, current held true plus patch
     * held false gives held null. A channel cannot be cleared through a patch: blank or unknown
     * channels normalize to null, and null means keep.
     */
    private static ModPolicy mergePolicy(ModPolicy current, ModPolicy patch) {
        String channel = patch.releaseChannel != null ? patch.releaseChannel : current.releaseChannel;
        Boolean held = patch.held != null
            ? (patch.held ? Boolean.TRUE : null)
            : current.held;
        Boolean required = patch.required != null
            ? (patch.required ? Boolean.TRUE : null)
            : current.required;
        return new ModPolicy(channel, held, required);
    }

    private static void mergeTokens(
        Map<String, ModPolicy> merged,
        String[] tokens,
        boolean held,
        boolean required
    ) {
        if (tokens == null) {
            return;
        }
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            String key = normalizeToken(token);
            ModPolicy current = merged.getOrDefault(key, ModPolicy.empty());
            merged.put(key, new ModPolicy(
                current.releaseChannel,
                held ? Boolean.TRUE : current.held,
                required ? Boolean.TRUE : current.required
            ));
        }
    }

    /**
     * First tries an exact, case-insensitive match against the id, slug or project name, then
     * falls back to a substring of the old jar filename, so the entry sodium matches
     * sodium-fabric-0.5.8.jar. A short entry can therefore match several jars.
     */
    public static boolean matchesToken(String entry, InstalledModsSource.Result result) {
        if (entry == null || entry.isBlank() || result == null) {
            return false;
        }
        if (matchesProject(entry, result.projectId, result.projectSlug, result.project)) {
            return true;
        }
        return filenameContains(entry.trim().toLowerCase(Locale.ROOT), result.oldFilename);
    }

    public static boolean matchesProject(String entry, String projectId, String projectSlug, String projectTitle) {
        if (entry == null || entry.isBlank()) {
            return false;
        }
        String normalized = entry.trim().toLowerCase(Locale.ROOT);
        return tokenEquals(normalized, projectId)
            || tokenEquals(normalized, projectSlug)
            || tokenEquals(normalized, projectTitle);
    }

    private static boolean tokenEquals(String normalizedEntry, String value) {
        return value != null && !value.isBlank() && normalizedEntry.equals(value.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean filenameContains(String normalizedEntry, String filename) {
        if (filename == null || filename.isBlank()) {
            return false;
        }
        return filename.toLowerCase(Locale.ROOT).contains(normalizedEntry);
    }

    public static String normalizeToken(String token) {
        return token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keys are sorted so equal maps give equal strings regardless of order. Each entry is written
     * as key=c:channel,h:flag,r:flag with absent parts left out, and entries are joined by
     * semicolons. For example, sodium with channel beta and held true gives sodium=c:beta,h:true.
     * Null or empty maps and empty policies contribute nothing.
     */
    public static String fingerprint(Map<String, ModPolicy> policies) {
        if (policies == null || policies.isEmpty()) {
            return "";
        }
        List<String> keys = new ArrayList<>(policies.keySet());
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            ModPolicy policy = policies.get(key);
            if (policy == null || policy.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(key).append('=');
            if (policy.hasReleaseChannel()) {
                builder.append("c:").append(policy.releaseChannel);
            }
            if (policy.held != null) {
                builder.append(",h:").append(policy.held);
            }
            if (policy.required != null) {
                builder.append(",r:").append(policy.required);
            }
        }
        return builder.toString();
    }
}
