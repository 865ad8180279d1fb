/*
 * Checks a staged plan's file entries against the staged directory. Each entry must be non-null
 * and carry a non-blank staged path. That path, resolved through PathsUtil.safeResolve, must be a
 * regular file, and the file must match any SHA-512 and SHA-1 given. The first failure throws an
 * IOException, and a null or empty list passes without checks.
 */
package com.elteren.msu.plan;

import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class StagedFileValidator {
    private StagedFileValidator() {
    }

    public static void validate(Path stagedRoot, List<StagedPlan.FileEntry> files) throws IOException {
        if (files == null || files.isEmpty()) {
            return;
        }
        for (StagedPlan.FileEntry entry : files) {
            if (entry == null) {
                throw new IOException("Staged plan contains a null file entry.");
            }
            if (entry.stagedPath == null || entry.stagedPath.isBlank()) {
                throw new IOException("Staged plan contains a file entry with no staged path.");
            }
            Path staged = PathsUtil.safeResolve(stagedRoot, entry.stagedPath);
            if (!Files.isRegularFile(staged)) {
                throw new IOException("Missing staged file for " + entry.path + ": " + entry.stagedPath);
            }
            verifyHashes(staged, entry.sha1, entry.sha512, entry.path);
        }
    }

    private static void verifyHashes(Path staged,
            String sha1,
            String sha512,
            String label) throws IOException {
        // An entry that gives neither hash is accepted because the file exists.
        if ((sha512 == null || sha512.isBlank()) && (sha1 == null || sha1.isBlank())) {
            return;
        }
        // Errors name the entry's path; if that label is blank, the staged file name is used
        // instead.
        String name = label == null || label.isBlank() ? staged.getFileName().toString() : label;
        // SHA-512 is checked first, and both hashes are checked when both are given. Comparison
        // ignores hex case, so an expected "AB12" matches a computed "ab12".
        if (sha512 != null && !sha512.isBlank()) {
            String actual = Hashes.sha512Fresh(staged);
            if (!actual.equalsIgnoreCase(sha512)) {
                throw new IOException("SHA512 mismatch for staged file " + name);
            }
        }
        if (sha1 != null && !sha1.isBlank()) {
            String actual = Hashes.sha1Fresh(staged);
            if (!actual.equalsIgnoreCase(sha1)) {
                throw new IOException("SHA1 mismatch for staged file " + name);
            }
        }
    }
}
