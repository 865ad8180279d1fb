/*
 * Classifies status strings, config values and counts into a ValueTone, and applyTone turns a tone
 * into the matching StyleSink call. NOTE marks a value as patch compatible. noteIndex locates it,
 * so both statusTone and OperatorMessages.displayStatus strip it before matching. Each classifier
 * tests its groups in a fixed order and the first match wins, so reordering the checks changes
 * results for strings that fit several groups.
 */
package com.elteren.msu.output;

import java.util.Locale;

/** Shared classification for MSU output wording and value presentation. */
public final class OutputSemantics {
    /**
     * The leading space and parentheses are part of the marker. noteIndex matches
     * case-sensitively, so " (Patch Compatible)" is not found.
     */
    public static final String NOTE = " (patch compatible)";

    /**
     * These are semantic tones, not colours. BODY means plain text prefixed by sink.body(), as
     * applyTone shows.
     */
    enum ValueTone {
        BODY,
        GOOD,
        WARN,
        DANGER,
        NOTICE,
        MUTED
    }

    private OutputSemantics() {
    }

    /**
     * Returns -1 for null or when the note is absent; otherwise it returns the start index of
     * NOTE.
     */
    public static int noteIndex(String value) {
        if (value == null) {
            return -1;
        }
        return value.indexOf(NOTE);
    }

    /**
     * Accepts both hyphenated codes and display forms such as "update available" and "policy
     * blocked", so it works before or after displayStatus. The note is stripped first, so
     * "update-available (patch compatible)" is GOOD. DANGER is tested before the "unknown" check,
     * so "blocked (unknown jar)" is DANGER. "unknown-source" and "Unknown" are MUTED, and anything
     * unmatched is BODY.
     */
    static ValueTone statusTone(String status) {
        if (status == null || status.isBlank()) {
            return ValueTone.BODY;
        }
        int patch = noteIndex(status);
        String base = patch < 0 ? status : status.substring(0, patch);
        String lower = base.trim().toLowerCase(Locale.ROOT);
        if (lower.equals("update-available")
                || lower.equals("update available")
                || lower.equals("staged")
                || lower.equals("applied")
                || lower.equals("current")
                || lower.equals("active")) {
            return ValueTone.GOOD;
        }
        if (lower.equals("not-installed") || lower.equals("not installed") || lower.equals("missing")) {
            return ValueTone.NOTICE;
        }
        if (lower.startsWith("blocked (")
                || lower.equals("blocked")
                || lower.equals("policy-blocked")
                || lower.equals("policy blocked")
                || lower.equals("incompatible")
                || lower.equals("failed")
                || lower.equals("error")) {
            return ValueTone.DANGER;
        }
        if (lower.equals("unknown") || lower.contains("unknown")) {
            return ValueTone.MUTED;
        }
        if (lower.equals("skipped")) {
            return ValueTone.WARN;
        }
        return ValueTone.BODY;
    }

    /**
     * Whole words are compared exactly, while phrases are matched with contains. The order is
     * GOOD, NOTICE, WARN, then DANGER. So "failed (not set)" is NOTICE rather than DANGER,
     * "blocked by policy" is DANGER, and "1.21.1 (patch compatible)" is WARN.
     */
    static ValueTone configValueTone(String value) {
        if (value == null || value.isBlank()) {
            return ValueTone.BODY;
        }
        String lower = value.trim().toLowerCase(Locale.ROOT);
        if (lower.equals("yes")
                || lower.equals("true")
                || lower.equals("on")
                || lower.equals("idle")
                || lower.equals("release")
                || lower.equals("active")) {
            return ValueTone.GOOD;
        }
        if (lower.equals("no")
                || lower.equals("false")
                || lower.equals("off")
                || lower.equals("disabled")
                || lower.equals("auto")
                || lower.equals("any")
                || lower.contains("not configured")
                || lower.contains("not detected")
                || lower.contains("not set")) {
            return ValueTone.NOTICE;
        }
        if (lower.equals("warn")
                || lower.equals("beta")
                || lower.equals("skipped")
                || lower.contains("patch compatible")) {
            return ValueTone.WARN;
        }
        if (lower.contains("failed") || lower.contains("blocked") || lower.equals("error")) {
            return ValueTone.DANGER;
        }
        return ValueTone.BODY;
    }

    /**
     * labelKey is matched exactly and case-sensitively, and must be non-null because a switch on a
     * null String throws NullPointerException.
     */
    static ValueTone countTone(String labelKey, String value) {
        return switch (labelKey) {
            case "current", "updates available" -> ValueTone.GOOD;
            case "blocked" -> blockedCountTone(value);
            case "unknown" -> unknownCountTone(value);
            case "missing" -> ValueTone.NOTICE;
            default -> ValueTone.BODY;
        };
    }

    /**
     * A null value is treated as "0" and gives GOOD, as does a negative count; a positive count
     * gives DANGER. Non-numeric text such as "n/a" gives BODY.
     */
    private static ValueTone blockedCountTone(String value) {
        try {
            return Integer.parseInt(value == null ? "0" : value.trim()) > 0
                    ? ValueTone.DANGER
                    : ValueTone.GOOD;
        } catch (NumberFormatException ignored) {
            return ValueTone.BODY;
        }
    }

    /**
     * Only a positive count is WARN. Zero, negative, null and non-numeric values are all MUTED.
     */
    private static ValueTone unknownCountTone(String value) {
        try {
            return Integer.parseInt(value == null ? "0" : value.trim()) > 0
                    ? ValueTone.WARN
                    : ValueTone.MUTED;
        } catch (NumberFormatException ignored) {
            return ValueTone.MUTED;
        }
    }

    static boolean isPathOrUrl(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        String trimmed = value.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return true;
        }
        return trimmed.contains("/") || trimmed.contains("\\");
    }

    /**
     * The caller must pass a non-null, already lowercased key, since matching is exact.
     */
    static boolean isPathFriendlyLabel(String labelKey) {
        return switch (labelKey) {
            case "source", "sourcepath", "source path", "target path", "files", "file" -> true;
            default -> false;
        };
    }

    /**
     * BODY prepends sink.body() to the value instead of wrapping it; every other tone delegates
     * the wrapping to the sink.
     */
    static String applyTone(ValueTone tone, String value, StyleSink sink) {
        return switch (tone) {
            case GOOD -> sink.good(value);
            case WARN -> sink.warn(value);
            case DANGER -> sink.danger(value);
            case NOTICE -> sink.notice(value);
            case MUTED -> sink.muted(value);
            case BODY -> sink.body() + value;
        };
    }
}
