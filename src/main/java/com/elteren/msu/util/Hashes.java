package com.elteren.msu.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Lowercase hex digests of files and text.
 */
public final class Hashes {
    /**
     * Cached sha1 values keyed by normalized absolute path. An entry is reused only while the
     * file's size and modification time are unchanged.
     */
    private static final BoundedCache<Path, CachedSha1> SHA1_CACHE = new BoundedCache<>(4096);

    private Hashes() {
    }

    /**
     * Cached form of sha1Fresh. A content change that keeps both size and mtime goes unseen; use
     * sha1Fresh when that matters.
     */
    public static String sha1(Path path) throws IOException {
        Path normalized = path.toAbsolutePath().normalize();
        long size = Files.size(normalized);
        long modified = Files.getLastModifiedTime(normalized).toMillis();
        CachedSha1 cached = SHA1_CACHE.get(normalized);
        if (cached != null && cached.size() == size && cached.modified() == modified) {
            return cached.sha1();
        }
        String sha1 = sha1Fresh(normalized);
        SHA1_CACHE.put(normalized, new CachedSha1(size, modified, sha1));
        return sha1;
    }

    public static String sha1Fresh(Path path) throws IOException {
        return digestFile(path, "SHA-1");
    }

    public static String sha512Fresh(Path path) throws IOException {
        return digestFile(path, "SHA-512");
    }

    /**
     * Returns 64 lowercase hex characters of the UTF-8 text's SHA-256; null is hashed as empty
     * text.
     */
    public static String sha256Text(String text) {
        MessageDigest digest = newDigest("SHA-256");
        return HexFormat.of().formatHex(digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Streams the file, so large server jars are never held in memory.
     */
    private static String digestFile(Path path, String algorithm) throws IOException {
        MessageDigest digest = newDigest(algorithm);
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, SHA-256 and SHA-512, so this only wraps the
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    private record CachedSha1(long size, long modified, String sha1) {
    }
}
