/*
 * Runs Modrinth HTTP requests through a single retry loop. request rewrites the URL with the
 * configured resolver and opens a connection through open, which follows GET redirects by hand
 * under scheme and host rules. It then sends any JSON body, turns status 400 and above into
 * HttpFailure, and passes a successful response to a ResponseReader. getJson and postJson read
 * bounded UTF-8 text, while download streams into a temp file beside the target, syncs it and
 * moves it over the target. The attempt count, backoff base and JSON size cap can be tuned through
 * system properties.
 */
package com.elteren.msu.modrinth;

import com.elteren.msu.config.MsuConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

/** HTTP helper for Modrinth requests with retries, redirect checks and response size limits. */
public final class ModrinthHttp {
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int MAX_ATTEMPTS = 3;
    private static final long DEFAULT_BACKOFF_MS = 250;
    private static final long MAX_BACKOFF_MS = 2_000;
    private static final int DEFAULT_MAX_JSON_BYTES = 8 * 1024 * 1024;
    private static final int MAX_ERROR_SNIPPET_BYTES = 4 * 1024;
    private static final int MAX_REDIRECTS = 5;
    /**
     * configure maps null to DISABLED, so rewriteUrl can be called without a null check.
     */
    private static volatile ModrinthUrlResolver urlResolver = ModrinthUrlResolver.DISABLED;

    private ModrinthHttp() {
    }

    public static void configure(ModrinthUrlResolver resolver) {
        urlResolver = resolver == null ? ModrinthUrlResolver.DISABLED : resolver;
    }

    static ModrinthUrlResolver urlResolver() {
        return urlResolver;
    }

    public static String getJson(String url, int readTimeoutMs) throws IOException {
        return request(url, "GET", readTimeoutMs, null, false, connection -> {
            try (InputStream input = connection.getInputStream()) {
                return readUtf8Limited(input, maxJsonBytes(), "Modrinth JSON response");
            }
        });
    }

    public static String postJson(String url, String body, int readTimeoutMs) throws IOException {
        return request(url, "POST", readTimeoutMs, body, false, connection -> {
            try (InputStream input = connection.getInputStream()) {
                return readUtf8Limited(input, maxJsonBytes(), "Modrinth JSON response");
            }
        });
    }

    public static void download(String url, Path target, int readTimeoutMs) throws IOException {
        // Only downloads allow cross-host redirects; the JSON calls pass false.
        request(url, "GET", readTimeoutMs, null, true, connection -> {
            downloadAtomically(connection, target);
            return null;
        });
    }

    private static void downloadAtomically(HttpURLConnection connection, Path target) throws IOException {
        // After normalising to an absolute path, getParent is null only for a filesystem root, so
        // the temp file normally lands in the target's directory.
        Path absoluteTarget = target.toAbsolutePath().normalize();
        Path parent = absoluteTarget.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        String filename = absoluteTarget.getFileName() == null ? "download" : absoluteTarget.getFileName().toString();
        // Keeping the temp file in the target directory lets the final move stay on one
        // filesystem, so it can be atomic.
        Path temp = parent == null
                ? Files.createTempFile("." + filename, ".download")
                : Files.createTempFile(parent, "." + filename, ".download");
        boolean moved = false;
        try {
            try (InputStream input = connection.getInputStream();
                 FileChannel output = FileChannel.open(
                         temp,
                         StandardOpenOption.WRITE,
                         StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] bytes = new byte[8192];
                int read;
                while ((read = input.read(bytes)) >= 0) {
                    // Checked after each read so an interrupted thread stops mid-download; the
                    // finally block then deletes the temp file.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Interrupted while downloading " + connection.getURL());
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, read);
                    // A FileChannel write may write fewer bytes than requested, so this loops
                    // until the buffer is empty.
                    while (buffer.hasRemaining()) {
                        output.write(buffer);
                    }
                }
                // Flushes data and metadata to disk before the rename, so the contents are stored
                // before they appear under the target name.
                output.force(true);
            }

            moveIntoPlace(temp, absoluteTarget);
            moved = true;
            forceDirectory(parent);
        } finally {
            // On any failure before the move succeeds, the temp file is removed; after a
            // successful move it no longer exists under its temp name.
            if (!moved) {
                Files.deleteIfExists(temp);
            }
        }
    }

    private static void moveIntoPlace(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void forceDirectory(Path parent) {
        if (parent == null) {
            return;
        }
        try (FileChannel channel = FileChannel.open(parent, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException ignored) {
            // Directory fsync is best-effort; some platforms do not expose it through FileChannel.
        }
    }

    private static <T> T request(
            String url,
            String method,
            int readTimeoutMs,
            String body,
            boolean allowCrossHostRedirects,
            ResponseReader<T> reader) throws IOException {
        // The URL is rewritten once, so every attempt starts from the same resolved URL.
        String resolved = urlResolver.rewriteUrl(url);
        IOException last = null;
        int attempts = attempts();
        // With the default of 3 attempts and no Retry-After, failures sleep 250 ms after attempt 1
        // and 500 ms after attempt 2, and attempt 3's failure is thrown.
        for (int attempt = 1; attempt <= attempts; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = open(resolved, method, readTimeoutMs, allowCrossHostRedirects);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw httpException(connection, resolved, code, attempt, attempts);
                }
                return reader.read(connection);
            } catch (HttpFailure failure) {
                // HttpFailure is caught before the generic IOException clause because it is a
                // subclass; 4xx codes other than 429 are not retryable and rethrow at once.
                last = failure;
                if (!failure.retryable || attempt >= attempts) {
                    throw failure;
                }
                sleepBeforeRetry(failure.retryAfterMillis, attempt);
            } catch (ResponseTooLarge exception) {
                // An oversized response is not retried, since a repeat would hit the cap again; it
                // is rethrown with the URL and attempt count.
                throw annotate(exception, resolved, attempt, attempts);
            } catch (IOException exception) {
                last = annotate(exception, resolved, attempt, attempts);
                if (attempt >= attempts) {
                    throw last;
                }
                // Network and read errors retry with plain linear backoff, since there is no
                // Retry-After value.
                sleepBeforeRetry(0, attempt);
            } finally {
                if (connection != null) {
                    // Disconnect runs on every path, including success, after the reader has
                    // consumed the stream.
                    connection.disconnect();
                }
            }
        }
        throw last == null ? new IOException("Modrinth request failed for " + resolved) : last;
    }

    private static HttpURLConnection open(String url, String method, int readTimeoutMs, boolean allowCrossHostRedirects) throws IOException {
        URL current = new URL(url);
        // Redirect counts 0 to 5 allow six connections, so five redirects are followed and a sixth
        // ends in "Too many HTTP redirects".
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Automatic redirects are off so each hop can be validated before it is followed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", MsuConstants.USER_AGENT);
            // Only GET probes for redirects; other methods return unconnected so request can still
            // write the body.
            if (!"GET".equals(method)) {
                return connection;
            }

            // getResponseCode sends the request; for a non-redirect the same connection is
            // returned with its response ready for the reader.
            int code = connection.getResponseCode();
            if (!isRedirect(code)) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.isBlank()) {
                throw new IOException("HTTP redirect for " + current + " did not include a Location header.");
            }
            URL next = new URL(current, location);
            validateRedirect(current, next, allowCrossHostRedirects);
            current = next;
        }
        throw new IOException("Too many HTTP redirects for " + url);
    }

    private static boolean isRedirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    private static void validateRedirect(URL from, URL to, boolean allowCrossHostRedirects) throws IOException {
        // Only http and https targets are accepted, and an https source may not redirect to http.
        String toProtocol = to.getProtocol() == null ? "" : to.getProtocol().toLowerCase(Locale.ROOT);
        if (!"http".equals(toProtocol) && !"https".equals(toProtocol)) {
            throw new IOException("Refusing redirect to unsupported scheme: " + to);
        }

        String fromProtocol = from.getProtocol() == null ? "" : from.getProtocol().toLowerCase(Locale.ROOT);
        if ("https".equals(fromProtocol) && !"https".equals(toProtocol)) {
            throw new IOException("Refusing HTTPS downgrade redirect from " + from + " to " + to);
        }

        if (!allowCrossHostRedirects && !sameHost(from, to)) {
            throw new IOException("Refusing cross-host API redirect from " + from + " to " + to);
        }
    }

    private static boolean sameHost(URL left, URL right) {
        String leftHost = left.getHost() == null ? "" : left.getHost();
        String rightHost = right.getHost() == null ? "" : right.getHost();
        return leftHost.equalsIgnoreCase(rightHost)
                && effectivePort(left) == effectivePort(right)
                && left.getProtocol().equalsIgnoreCase(right.getProtocol());
    }

    private static int effectivePort(URL url) {
        if (url.getPort() >= 0) {
            return url.getPort();
        }
        return url.getDefaultPort();
    }

    private static HttpURLConnection configure(HttpURLConnection connection, String method, int readTimeoutMs) throws IOException {
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeoutMs);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", MsuConstants.USER_AGENT);
        return connection;
    }

    private static HttpFailure httpException(HttpURLConnection connection, String url, int code, int attempt, int attempts) {
        // Only 429 and 5xx are retried; any other 4xx fails immediately.
        boolean retryable = code == 429 || (code >= 500 && code <= 599);
        String message =
                "Modrinth API returned HTTP " + code + " for " + url + responseSnippet(connection)
                        + " (attempt " + attempt + "/" + attempts + ")";
        return new HttpFailure(message, code, retryable, retryAfterMillis(connection));
    }

    private static IOException annotate(IOException exception, String url, int attempt, int attempts) {
        return new IOException(
                "Modrinth API request failed for " + url + ": " + exception.getMessage()
                        + " (attempt " + attempt + "/" + attempts + ")",
                exception);
    }

    private static long retryAfterMillis(HttpURLConnection connection) {
        String retryAfter = connection.getHeaderField("Retry-After");
        if (retryAfter == null || retryAfter.isBlank()) {
            return 0;
        }
        try {
            // Only the delay-seconds form is parsed: "1" gives 1000 ms and "30" is capped at 2000
            // ms, while an HTTP date or a negative value gives 0, which falls back to linear
            // backoff.
            return Math.min(MAX_BACKOFF_MS, Math.max(0, Long.parseLong(retryAfter.trim()) * 1000));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static void sleepBeforeRetry(long retryAfterMillis, int attempt) throws IOException {
        long base = Long.getLong("MSU_MODRINTH_RETRY_SLEEP_MS", DEFAULT_BACKOFF_MS);
        // Linear backoff of base times attempt, capped: with base 250, attempt 2 waits 500 ms and
        // attempt 9 is capped at 2000. A base of 0 or less skips the sleep.
        long delay = retryAfterMillis > 0 ? retryAfterMillis : Math.min(MAX_BACKOFF_MS, base * attempt);
        if (delay <= 0) {
            return;
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException exception) {
            // Sets the interrupt status again so callers can still see it after it becomes an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting to retry Modrinth request", exception);
        }
    }

    private static int attempts() {
        // At least one attempt is made even if the property is 0 or negative.
        return Math.max(1, Integer.getInteger("MSU_MODRINTH_HTTP_ATTEMPTS", MAX_ATTEMPTS));
    }

    private static int maxJsonBytes() {
        return Math.max(1024, Integer.getInteger("MSU_MODRINTH_MAX_JSON_BYTES", DEFAULT_MAX_JSON_BYTES));
    }

    private static String readUtf8Limited(InputStream input, int maxBytes, String label) throws IOException {
        // The initial capacity is limited by maxBytes, so small limits do not reserve a full 8
        // KiB.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(8192, maxBytes));
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            // The limit is checked before writing, so a body of exactly maxBytes is accepted and
            // one more byte throws ResponseTooLarge.
            total += read;
            if (total > maxBytes) {
                throw new ResponseTooLarge(label + " exceeded " + maxBytes + " bytes");
            }
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private static String responseSnippet(HttpURLConnection connection) {
        InputStream error = connection.getErrorStream();
        if (error == null) {
            return "";
        }
        try (InputStream input = error) {
            String body = readUtf8Limited(input, MAX_ERROR_SNIPPET_BYTES, "Modrinth error response").trim();
            if (body.isBlank()) {
                return "";
            }
            return ": " + (body.length() > 240 ? body.substring(0, 240) + "..." : body);
        } catch (IOException ignored) {
            // If the error body cannot be read, the snippet is dropped and the HTTP status message
            // is still produced.
            return "";
        }
    }

    /**
     * A separate type so request can tell it apart and rethrow it without retrying.
     */
    private static final class ResponseTooLarge extends IOException {
        private ResponseTooLarge(String message) {
            super(message);
        }
    }

    private interface ResponseReader<T> {
        T read(HttpURLConnection connection) throws IOException;
    }

    /**
     * Carries the retry decision and any Retry-After delay from httpException to the retry loop.
     */
    private static final class HttpFailure extends IOException {
        @SuppressWarnings("unused")
        private final int status;
        private final boolean retryable;
        private final long retryAfterMillis;

        private HttpFailure(String message, int status, boolean retryable, long retryAfterMillis) {
            super(message);
            this.status = status;
            this.retryable = retryable;
            this.retryAfterMillis = retryAfterMillis;
        }
    }
}
