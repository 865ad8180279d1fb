/*
 * Removes # and // line comments from config text while leaving the contents of JSON strings
 * intact, so the result can then be parsed as JSON.
 */
package com.elteren.msu.config;

/**
 * Strips line comments from config text before JSON parsing.
 */
public final class ConfigComments {

    private ConfigComments() {
    }

    /**
     * Removes {@code #} and {@code //} line comments that appear outside JSON string literals.
     */
    public static String strip(String raw) {
        // Null and empty input are returned as they came.
        if (raw == null || raw.isEmpty()) {
            return raw;
        }
        StringBuilder out = new StringBuilder(raw.length());
        // The escape flag makes an escaped quote like \" stay inside the string instead of ending
        // it.
        boolean inString = false;
        boolean escape = false;
        int i = 0;
        while (i < raw.length()) {
            char c = raw.charAt(i);
            if (inString) {
                out.append(c);
                if (escape) {
                    escape = false;
                } else if (c == '\\') {
                    escape = true;
                } else if (c == '"') {
                    inString = false;
                }
                i++;
                continue;
            }
            if (c == '"') {
                inString = true;
                out.append(c);
                i++;
                continue;
            }
            if (c == '#') {
                // The skip stops before the newline, so the newline is copied on the next pass and
                // line breaks survive.
                while (i < raw.length() && raw.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            // A single slash is not a comment and is copied as is.
            if (c == '/' && i + 1 < raw.length() && raw.charAt(i + 1) == '/') {
                i += 2;
                while (i < raw.length() && raw.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
