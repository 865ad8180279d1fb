/*
 * Holds one mod's overrides as an immutable value: an optional release channel plus held and
 * required flags, where null means not set.
 */
package com.elteren.msu.config;

import java.util.List;
import java.util.Locale;

public final class ModPolicy {
    private static final List<String> ALLOWED_CHANNELS = List.of("any", "release", "beta", "alpha");

    public final String releaseChannel;
    public final Boolean held;
    public final Boolean required;

    /**
     * The channel is normalized on construction, so any value other than any, release, beta or
     * alpha is silently stored as null. For example, " Beta " becomes beta and stable becomes
     * null.
     */
    public ModPolicy(String releaseChannel, Boolean held, Boolean required) {
        this.releaseChannel = normalizeChannel(releaseChannel);
        this.held = held;
        this.required = required;
    }

    public static ModPolicy empty() {
        return new ModPolicy(null, null, null);
    }

    public ModPolicy withReleaseChannel(String channel) {
        return new ModPolicy(channel, held, required);
    }

    public ModPolicy withHeld(boolean value) {
        return new ModPolicy(releaseChannel, value, required);
    }

    public ModPolicy withRequired(boolean value) {
        return new ModPolicy(releaseChannel, held, value);
    }

    public ModPolicy withoutReleaseChannel() {
        return new ModPolicy(null, held, required);
    }

    public boolean hasReleaseChannel() {
        return releaseChannel != null && !releaseChannel.isBlank();
    }

    /**
     * Empty means nothing is set; a held or required value of false still counts as set.
     */
    public boolean isEmpty() {
        return !hasReleaseChannel() && held == null && required == null;
    }

    public static String normalizeChannel(String channel) {
        if (channel == null || channel.isBlank()) {
            return null;
        }
        String normalized = channel.trim().toLowerCase(Locale.ROOT);
        if (!ALLOWED_CHANNELS.contains(normalized)) {
            return null;
        }
        return normalized;
    }
}
