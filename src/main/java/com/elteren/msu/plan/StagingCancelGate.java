/*
 * Keeps a process-wide staging cancel flag and removes temporary staging directories under the
 * StagedPlan root. Once requestCancel sets the flag, each checkCancelled call deletes the given
 * temporary root if it exists and throws, until clear resets the flag. Temporary directories are
 * recognized by the "staged-files.tmp-" name prefix.
 */
package com.elteren.msu.plan;

import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public final class StagingCancelGate {
    private static final AtomicBoolean CANCEL_REQUESTED = new AtomicBoolean(false);

    private StagingCancelGate() {
    }

    public static void requestCancel() {
        CANCEL_REQUESTED.set(true);
    }

    public static void clear() {
        CANCEL_REQUESTED.set(false);
    }

    public static boolean isCancelRequested() {
        return CANCEL_REQUESTED.get();
    }

    public static void checkCancelled(Path serverDir, Path temporaryStagedRoot) throws IOException {
        if (!CANCEL_REQUESTED.get()) {
            return;
        }
        // A failed delete is swallowed, so the caller still receives the cancellation IOException.
        if (temporaryStagedRoot != null && Files.exists(temporaryStagedRoot)) {
            try {
                PathsUtil.deleteTree(temporaryStagedRoot);
            } catch (IOException ignored) {
            }
        }
        throw new IOException("Staging cancelled.");
    }

    public static boolean hasInFlightTemporaryStaging(Path serverDir) throws IOException {
        Path stateRoot = StagedPlan.root(serverDir);
        if (!Files.isDirectory(stateRoot)) {
            return false;
        }
        try (Stream<Path> stream = Files.list(stateRoot)) {
            // Only directories count; a plain file with the prefix is ignored.
            return stream.anyMatch(path -> Files.isDirectory(path)
                    && path.getFileName().toString().startsWith("staged-files.tmp-"));
        }
    }

    public static void cleanupAllTemporaryStagedFiles(Path serverDir) throws IOException {
        Path stateRoot = StagedPlan.root(serverDir);
        if (!Files.isDirectory(stateRoot)) {
            return;
        }
        try (Stream<Path> stream = Files.list(stateRoot)) {
            // The listing is collected before deleting. A failing deleteTree stops the loop and
            // propagates its IOException, leaving later directories in place.
            for (Path path : stream.filter(dir -> Files.isDirectory(dir)).toList()) {
                if (path.getFileName().toString().startsWith("staged-files.tmp-")) {
                    PathsUtil.deleteTree(path);
                }
            }
        }
    }
}
