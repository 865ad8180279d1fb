/*
 * Fixed palette of 24-bit ANSI escape helpers for terminal output. Each colour wrapper prints its
 * content in its colour and then calls text(). text() resets all attributes and restores the base
 * text colour, so wrapped pieces can be joined without tracking state.
 */
package com.elteren.msu.output;

import java.util.Locale;

public final class MsuAnsiTheme {
    private static final int TEXT_R = 214;
    private static final int TEXT_G = 222;
    private static final int TEXT_B = 230;

    private MsuAnsiTheme() {
    }

    public static String reset() {
        return "\u001b[0m";
    }

    public static String bold() {
        return "\u001b[1m";
    }

    public static String fg(int r, int g, int b) {
        return "\u001b[38;2;" + r + ";" + g + ";" + b + "m";
    }

    public static String bg(int r, int g, int b) {
        return "\u001b[48;2;" + r + ";" + g + ";" + b + "m";
    }

    /**
     * Because this starts with a full reset, boldText's trailing call ends bold as well as any
     * colour set before.
     */
    public static String text() {
        return reset() + fg(TEXT_R, TEXT_G, TEXT_B);
    }

    /**
     * Content is inserted verbatim, so any escape codes inside it stay active until the trailing
     * text().
     */
    public static String muted(String content) {
        return fg(139, 148, 158) + content + text();
    }

    public static String blue(String content) {
        return fg(96, 165, 250) + content + text();
    }

    public static String good(String content) {
        return fg(34, 197, 94) + content + text();
    }

    public static String warn(String content) {
        return fg(245, 158, 11) + content + text();
    }

    public static String danger(String content) {
        return fg(239, 68, 68) + content + text();
    }

    public static String notice(String content) {
        return fg(127, 155, 184) + content + text();
    }

    public static String diffOld(String content) {
        return fg(239, 68, 68) + content + text();
    }

    public static String diffNew(String content) {
        return fg(34, 197, 94) + content + text();
    }

    public static String boldText(String content) {
        return bold() + content + text();
    }

    public static String badgeRelease() {
        return good("[R]");
    }

    public static String badgeBeta() {
        return warn("[B]");
    }

    public static String badgeAlpha() {
        return danger("[A]");
    }

    /**
     * Matching is trimmed and case-insensitive, so " Beta " gives the beta badge. Null, blank or
     * any other type gives an empty string.
     */
    public static String badgeForVersionType(String versionType) {
        return switch (normalizeVersionType(versionType)) {
            case "release" -> badgeRelease();
            case "beta" -> badgeBeta();
            case "alpha" -> badgeAlpha();
            default -> "";
        };
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale.
     */
    static String normalizeVersionType(String versionType) {
        return versionType == null || versionType.isBlank() ? "" : versionType.trim().toLowerCase(Locale.ROOT);
    }
}
