/*
 * Checks remote URLs before use and throws IOException with a labeled message when one is not
 * allowed; both public validators trim their input and share validateHttpUrl.
 */
package com.elteren.msu.config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Remote URL validation: HTTPS, or plain HTTP only to localhost. */
public final class RemoteUrlPolicy {

    private RemoteUrlPolicy() {
    }

    public static void validateMrpackUrl(String url) throws IOException {
        if (url == null || url.isBlank()) {
            throw new IOException("Mrpack URL is required.");
        }
        validateHttpUrl(url.trim(), "mrpack URL");
    }

    /**
     * Unlike validateMrpackUrl, a missing or blank base is accepted without error.
     */
    public static void validateModrinthOverrideBase(String baseUrl) throws IOException {
        if (baseUrl == null || baseUrl.isBlank()) {
            return;
        }
        validateHttpUrl(baseUrl.trim(), "Modrinth base override");
    }

    public static boolean isLocalhostHttp(URI uri) {
        if (uri == null || !"http".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        String lower = host.toLowerCase(Locale.ROOT);
        // URI.getHost() keeps the brackets around IPv6 literals
        return "localhost".equals(lower) || "127.0.0.1".equals(lower) || "::1".equals(lower) || "[::1]".equals(lower);
    }

    private static void validateHttpUrl(String url, String label) throws IOException {
        URI uri = parseUri(url, label);
        String scheme = uri.getScheme();
        // A relative reference such as files/pack.mrpack parses but has no scheme, so it is
        // rejected with the same HTTPS message.
        if (scheme == null) {
            throw new IOException("HTTPS required for remote " + label + ": " + url);
        }
        if ("https".equalsIgnoreCase(scheme)) {
            return;
        }
        if ("http".equalsIgnoreCase(scheme) && isLocalhostHttp(uri)) {
            return;
        }
        throw new IOException("HTTPS required for remote " + label + ": " + url);
    }

    private static URI parseUri(String url, String label) throws IOException {
        try {
            return new URI(url);
        } catch (URISyntaxException exception) {
            // Syntax errors are rethrown as IOException with the cause attached, so callers handle
            // one exception type.
            throw new IOException("Invalid " + label + ": " + url, exception);
        }
    }
}
