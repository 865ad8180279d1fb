/*
 * Scans chunks of server console text for fixed substrings that mark a finished boot or a failed
 * start, and pulls out the last mod id named in a "provided by '...'" phrase. Every method treats
 * null or blank text as no match, so callers can pass whatever a log read returned. parseCulprit
 * carries the previous best answer forward, so it can be called once per chunk and keeps the
 * latest id seen.
 */
package com.elteren.msu.plan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Heuristic parsing of server console output for boot-failure auto-hold.
 */
public final class BootFailureLogParser {

    /**
     * Group 1 captures a quoted run of word characters and hyphens; for the text provided by
     * 'foo-bar' it yields foo-bar.
     */
    private static final Pattern PROVIDED_BY = Pattern.compile("provided by '([\\w-]+)'");
    private static final String FAILED_TO_START = "Failed to start the minecraft server";
    private static final String ENTRYPOINT_FAILURE = "Could not execute entrypoint stage 'server'";
    /**
     * Matched as a plain substring anywhere in the chunk, so any line containing "Done (" counts
     * as a finished boot.
     */
    private static final String BOOT_SUCCESS = "Done (";

    private BootFailureLogParser() {
    }

    public static boolean hasBootSuccessSignature(String logChunk) {
        if (logChunk == null || logChunk.isBlank()) {
            return false;
        }
        return logChunk.contains(BOOT_SUCCESS);
    }

    public static boolean hasFailureSignature(String logChunk) {
        if (logChunk == null || logChunk.isBlank()) {
            return false;
        }
        return logChunk.contains(FAILED_TO_START) || logChunk.contains(ENTRYPOINT_FAILURE);
    }

    /**
     * Returns the last culprit mod id found in log text, or {@code currentBest} (empty when null) when not found.
     */
    public static String parseCulprit(String logChunk, String currentBest) {
        if (logChunk == null || logChunk.isBlank()) {
            return nullToEmpty(currentBest);
        }
        String result = nullToEmpty(currentBest);
        Matcher matcher = PROVIDED_BY.matcher(logChunk);
        // Each match overwrites result, so the last id in the chunk wins and is lower-cased; with
        // no match, currentBest comes back unchanged and is not lower-cased.
        while (matcher.find()) {
            String candidate = matcher.group(1);
            if (candidate != null && !candidate.isBlank()) {
                result = candidate.trim().toLowerCase(Locale.ROOT);
            }
        }
        return result;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
