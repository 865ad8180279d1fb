/*
 * Keeps writes inside a server root and replaces files through a temporary sibling rather than
 * rewriting them in place. Relative path strings are checked by safeRelative and resolved by
 * safeResolve, and validateSecureWriteTarget then walks the path on disk for symbolic links that
 * lead outside the root. The copy, stream and text writers share one sequence: validate when a
 * root is given, create parent directories, write a hidden temp file beside the target, fsync it,
 * move it over the target, then fsync the directory. The temp file is deleted whenever the move
 * did not happen.
 */
package com.elteren.msu.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/** Small filesystem helpers. */
public final class PathsUtil {

    private PathsUtil() {
    }

    /**
     * A blank raw uses fallback as given, without trimming or slash conversion. Backslashes become
     * slashes so Windows-style input meets the same checks. Example: "a/../b" returns "b", while
     * "a/../../b" normalizes to "../b" and is rejected.
     */
    public static String safeRelative(String raw, String fallback) throws IOException {
        String relative = raw == null || raw.isBlank() ? fallback : raw.trim().replace('\\', '/');
        // Reached only when raw is blank and fallback is null or blank, which ends in the
        // exception.
        if (relative == null || relative.isBlank()) {
            if (fallback == null || fallback.isBlank()) {
                throw new IOException("Unsafe relative path: " + raw);
            }
            relative = fallback;
        }
        // Checked on the string because on a non-Windows filesystem "C:/x" would not count as
        // absolute below.
        if (relative.startsWith("/") || relative.matches("^[A-Za-z]:.*")) {
            throw new IOException("Unsafe relative path: " + raw);
        }
        Path path = Path.of(relative).normalize();
        if (path.isAbsolute() || path.startsWith("..")) {
            throw new IOException("Unsafe relative path: " + raw);
        }
        String normalized = path.toString().replace('\\', '/');
        // Inputs such as "." or "a/.." normalize to an empty path, so the fallback is returned
        // instead.
        return normalized.isBlank() ? fallback : normalized;
    }

    /**
     * Raw is its own fallback, so null or blank input always throws.
     */
    public static String safeRelative(String raw) throws IOException {
        return safeRelative(raw, raw);
    }

    /**
     * After the string checks, containment is checked again on absolute normalized paths and then
     * on disk for links. The returned path keeps serverRoot's form, relative or absolute.
     */
    public static Path safeResolve(Path serverRoot, String relative) throws IOException {
        String safeRelative = safeRelative(relative);
        Path target = serverRoot.resolve(safeRelative).normalize();
        Path root = serverRoot.toAbsolutePath().normalize();
        Path absoluteTarget = target.toAbsolutePath().normalize();
        if (!absoluteTarget.startsWith(root)) {
            throw new IOException("Unsafe path: " + relative);
        }
        validateSecureWriteTarget(root, absoluteTarget);
        return target;
    }

    /**
     * The first test is purely lexical. The on-disk checks are skipped while the root does not
     * exist yet, since there is nothing to follow.
     */
    public static void validateSecureWriteTarget(Path serverRoot, Path absoluteTarget) throws IOException {
        Path root = serverRoot.toAbsolutePath().normalize();
        Path target = absoluteTarget.toAbsolutePath().normalize();
        if (!target.startsWith(root)) {
            throw new IOException("Unsafe path: " + absoluteTarget);
        }
        if (!Files.exists(root)) {
            return;
        }

        // Resolving the root's own links lets a root that is itself a symlink be compared by its
        // real location.
        Path rootReal = root.toRealPath();
        rejectSymlinkEscape(rootReal, root, target);
        // NOFOLLOW_LINKS makes a dangling link count as existing. Any link at the target itself is
        // refused, even one pointing inside the root, so writes never go through a link there.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && Files.isSymbolicLink(target)) {
            if (!target.toRealPath().startsWith(rootReal)) {
                throw new IOException("Symlink target escapes server root: " + target);
            }
            throw new IOException("Refusing to replace symlink target: " + target);
        }
    }

    public static void writeTextReplacingAtomically(Path serverRoot, String relative,
                                                     String content) throws IOException {
        Path target = safeResolve(serverRoot, relative);
        writeTextReplacingAtomically(serverRoot, target, content);
    }

    /**
     * Walks from the root one segment at a time: for root /srv and target /srv/world/data it
     * checks /srv/world, then /srv/world/data. Intermediate links are allowed only if their real
     * location stays inside rootReal.
     */
    private static void rejectSymlinkEscape(Path rootReal, Path root, Path target) throws IOException {
        Path current = root;
        Path relative = root.relativize(target);
        for (Path segment : relative) {
            // Relativizing the root against itself yields an empty path whose single name is "",
            // which must not be resolved.
            if (segment == null || segment.toString().isEmpty() || ".".equals(segment.toString())) {
                continue;
            }
            current = current.resolve(segment);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                    && Files.isSymbolicLink(current)
                    && !current.toRealPath().startsWith(rootReal)) {
                throw new IOException("Symlink escapes server root: " + current);
            }
        }
    }

    private static void rejectSymlinkEscape(Path root, Path target) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        rejectSymlinkEscape(root.toRealPath(),
                root.toAbsolutePath().normalize(),
                target.toAbsolutePath().normalize());
    }

    /**
     * Files are deleted when visited and each directory after its contents, so it is empty when
     * removed. Without FOLLOW_LINKS a symbolic link is deleted as an entry, not followed. A
     * listing error is rethrown and stops the walk.
     */
    public static void deleteTree(Path root) throws IOException {
        if (Files.notExists(root)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void copyFileReplacingAtomically(Path source, Path target) throws IOException {
        copyFileReplacingAtomically(source, target, null);
    }

    public static void copyFileReplacingAtomically(Path source, Path target, Path serverRoot)
            throws IOException {
        Path absoluteTarget = target.toAbsolutePath().normalize();
        if (serverRoot != null) {
            validateSecureWriteTarget(serverRoot, absoluteTarget);
        }
        Path parent = ensureParent(absoluteTarget);
        // The temp file sits in the target's directory so the move is a rename within one
        // filesystem, which lets ATOMIC_MOVE work.
        Path temp = createSiblingTemp(absoluteTarget, ".copy");
        boolean moved = false;
        try {
            try (FileChannel in = FileChannel.open(source, StandardOpenOption.READ);
                 FileChannel out = FileChannel.open(temp,
                         StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.allocate(8192);
                // read returns -1 only at end of file, and the inner loop repeats because a single
                // write may take only part of the buffer.
                while (in.read(buffer) >= 0) {
                    buffer.flip();
                    while (buffer.hasRemaining()) {
                        out.write(buffer);
                    }
                    buffer.clear();
                }
                // Flushes data and metadata before the rename so the replaced file's contents are
                // already on disk.
                out.force(true);
            }
            // createTempFile gives owner-only permissions on POSIX, so the source's permission
            // bits are copied onto the temp file before it is renamed.
            applyPosixPermissions(source, temp);
            moveReplacing(temp, absoluteTarget);
            moved = true;
            forceDirectory(parent);
        } finally {
            // Set only after a successful move, so any earlier failure removes the temp file.
            if (!moved) {
                Files.deleteIfExists(temp);
            }
        }
    }

    public static void copyStreamReplacingAtomically(InputStream source, Path target) throws IOException {
        copyStreamReplacingAtomically(source, target, null);
    }

    /**
     * The stream is read to its end but not closed here; the caller still owns it. No permissions
     * are applied, so the result keeps the temp file's defaults.
     */
    public static void copyStreamReplacingAtomically(InputStream source, Path target, Path serverRoot)
            throws IOException {
        Path absoluteTarget = target.toAbsolutePath().normalize();
        if (serverRoot != null) {
            validateSecureWriteTarget(serverRoot, absoluteTarget);
        }
        Path parent = ensureParent(absoluteTarget);
        Path temp = createSiblingTemp(absoluteTarget, ".copy");
        boolean moved = false;
        try {
            try (FileChannel out = FileChannel.open(temp, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) >= 0) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, read);
                    while (byteBuffer.hasRemaining()) {
                        out.write(byteBuffer);
                    }
                }
                out.force(true);
            }
            moveReplacing(temp, absoluteTarget);
            moved = true;
            forceDirectory(parent);
        } finally {
            if (!moved) {
                Files.deleteIfExists(temp);
            }
        }
    }

    public static void moveFileReplacingAtomically(Path source, Path target) throws IOException {
        moveFileReplacingAtomically(source, target, null);
    }

    /**
     * The source file itself is renamed, with no temp copy.
     */
    public static void moveFileReplacingAtomically(Path source, Path target, Path serverRoot)
            throws IOException {
        Path absoluteTarget = target.toAbsolutePath().normalize();
        if (serverRoot != null) {
            validateSecureWriteTarget(serverRoot, absoluteTarget);
        }
        Path parent = ensureParent(absoluteTarget);
        moveReplacing(source, absoluteTarget);
        forceDirectory(parent);
    }

    public static void writeTextReplacingAtomically(Path target, String content) throws IOException {
        writeTextReplacingAtomically(null, target, content);
    }

    /**
     * Null content writes an empty file.
     */
    private static void writeTextReplacingAtomically(Path serverRoot, Path target,
                                                      String content) throws IOException {
        Path absoluteTarget = target.toAbsolutePath().normalize();
        if (serverRoot != null) {
            validateSecureWriteTarget(serverRoot, absoluteTarget);
        }
        Path parent = ensureParent(absoluteTarget);
        Path temp = createSiblingTemp(absoluteTarget, ".tmp");
        boolean moved = false;
        try {
            try (FileChannel out = FileChannel.open(temp, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap((content == null ? "" : content)
                        .getBytes(StandardCharsets.UTF_8));
                while (buffer.hasRemaining()) {
                    out.write(buffer);
                }
                out.force(true);
            }
            // Checked again after the slow write and fsync so a link created at the target or a
            // parent in the meantime is still refused before the rename.
            if (serverRoot != null) {
                validateSecureWriteTarget(serverRoot, absoluteTarget);
            }
            moveReplacing(temp, absoluteTarget);
            moved = true;
            forceDirectory(parent);
        } finally {
            if (!moved) {
                Files.deleteIfExists(temp);
            }
        }
    }

    /**
     * Bytes are counted as they arrive, so a file over the limit fails after at most one extra
     * buffer. With maxBytes 10, a 12-byte file fails on the first read (total 12 > 10), and
     * maxBytes 0 accepts only an empty file.
     */
    public static String readUtf8Limited(Path path, int maxBytes, String label) throws IOException {
        if (maxBytes < 0) {
            throw new IOException("Invalid byte limit for " + label + ": " + maxBytes);
        }
        try (InputStream in = Files.newInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) >= 0) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException(label + " exceeded " + maxBytes + " bytes");
                }
                out.write(buffer, 0, read);
            }
            // Malformed UTF-8 sequences are replaced rather than raising an error.
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns null only for a path without a parent, which forceDirectory then skips.
     */
    private static Path ensureParent(Path target) throws IOException {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        return parent;
    }

    /**
     * The leading dot hides the file on Unix-like systems, and createTempFile adds random
     * characters, so target config.json gets a name like ".config.json<random>.tmp".
     */
    private static Path createSiblingTemp(Path target, String suffix) throws IOException {
        Path parent = target.getParent();
        String name = target.getFileName() == null
                ? "copy"
                : target.getFileName().toString();
        return parent == null
                ? Files.createTempFile("." + name, suffix)
                : Files.createTempFile(parent, "." + name, suffix);
    }

    /**
     * When the filesystem cannot move atomically, a plain replacing move is used instead.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Syncing the directory makes the rename itself durable. Failures are ignored because the file
     * data was already forced.
     */
    private static void forceDirectory(Path parent) {
        if (parent == null) {
            return;
        }
        try {
            try (FileChannel channel = FileChannel.open(parent, StandardOpenOption.READ)) {
                channel.force(true);
            }
        } catch (IOException ignored) {
            // Some platforms cannot force directory metadata through a channel.
        }
    }

    /**
     * Copies the source's POSIX permissions onto the temp file, or uses rw-r--r-- when the source
     * is missing or its store lacks POSIX support. It does nothing when the temp file's store
     * lacks POSIX support.
     */
    private static void applyPosixPermissions(Path source, Path temp) {
        try {
            if (!Files.getFileStore(temp).supportsFileAttributeView("posix")) {
                return;
            }
            Set<PosixFilePermission> permissions;
            if (Files.exists(source)
                    && Files.getFileStore(source).supportsFileAttributeView("posix")) {
                permissions = Files.getPosixFilePermissions(source);
            } else {
                permissions = PosixFilePermissions.fromString("rw-r--r--");
            }
            Files.setPosixFilePermissions(temp, permissions);
        } catch (IOException ignored) {
            // Preserving permissions is best-effort.
        }
    }
}
