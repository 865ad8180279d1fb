/*
 * A singleton StyleSink that colours text with §#RRGGBB hex codes from a fixed palette. Each
 * styled fragment starts with its colour and ends with §r plus the body colour, so text after the
 * fragment continues in the body style rather than the unstyled default. Diff styles reuse the
 * danger and good colours, and version-type badges are short bracketed letters.
 */
package com.elteren.msu.output;

import java.util.Locale;

/** Hex color styles for BFC ({@code §#RRGGBB} codes). */
final class BfcHexStyleSink implements StyleSink {

    static final BfcHexStyleSink INSTANCE = new BfcHexStyleSink();

    private static final String BODY = "§#D6DEE6";
    private static final String MUTED = "§#8B949E";
    private static final String BLUE = "§#60A5FA";
    private static final String GOOD = "§#22C55E";
    private static final String WARN = "§#F59E0B";
    private static final String DANGER = "§#EF4444";
    private static final String NOTICE = "§#7F9BB8";
    /**
     * §r clears all formatting, including bold. Adding BODY afterwards restores the base text
     * colour.
     */
    private static final String RESTORE_BODY = "§r" + BODY;

    private BfcHexStyleSink() {
    }

    @Override
    public String body() {
        return BODY;
    }

    @Override
    public String mutedFg() {
        return MUTED;
    }

    @Override
    public String muted(String content) {
        return wrap(MUTED, content);
    }

    @Override
    public String blue(String content) {
        return wrap(BLUE, content);
    }

    @Override
    public String good(String content) {
        return wrap(GOOD, content);
    }

    @Override
    public String warn(String content) {
        return wrap(WARN, content);
    }

    @Override
    public String danger(String content) {
        return wrap(DANGER, content);
    }

    @Override
    public String notice(String content) {
        return wrap(NOTICE, content);
    }

    @Override
    public String boldText(String content) {
        // Adds no colour of its own. Bold applies on top of the current colour, and the reset
        // afterwards also ends the bold.
        return "§l" + content + "§r" + BODY;
    }

    @Override
    public String diffOld(String content) {
        return wrap(DANGER, content);
    }

    @Override
    public String diffNew(String content) {
        return wrap(GOOD, content);
    }

    @Override
    public String badgeForVersionType(String versionType) {
        // The type is trimmed and lowercased first, so " Beta " gives "[B]" in the warn colour. A
        // null, blank or unknown type gives an empty string.
        return switch (normalizeVersionType(versionType)) {
            case "release" -> wrap(GOOD, "[R]");
            case "beta" -> wrap(WARN, "[B]");
            case "alpha" -> wrap(DANGER, "[A]");
            default -> "";
        };
    }

    private static String wrap(String hex, String content) {
        return hex + content + RESTORE_BODY;
    }

    private static String normalizeVersionType(String versionType) {
        return versionType == null || versionType.isBlank()
                ? ""
                : versionType.trim().toLowerCase(Locale.ROOT);
    }
}
