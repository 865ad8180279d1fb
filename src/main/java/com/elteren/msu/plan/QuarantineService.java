/*
 * Tracks an invalid staged plan that was moved into a quarantine folder under the staged-plan
 * root, together with one pending record stored through UpdateMetadata. markQuarantinePending
 * writes that record as unacknowledged, and acknowledge sets the flag and a timestamp.
 * deleteAcknowledged refuses to run until that has happened, then removes the newest quarantine
 * folder and clears the record. The newest folder is picked by the largest file name in string
 * order, and the check, the summary and the delete all use that same pick.
 */
package com.elteren.msu.plan;

import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

public final class QuarantineService {
    private QuarantineService() {
    }

    /**
     * True only when a record exists, is not yet acknowledged, and at least one quarantine folder
     * is still on disk; a record whose folders are gone counts as nothing pending.
     */
    public static boolean hasUnacknowledgedQuarantine(Path serverDir) throws IOException {
        QuarantinePending pending = UpdateMetadata.readQuarantinePending(serverDir);
        return pending != null && !pending.acknowledged && latestQuarantineDirectory(serverDir).isPresent();
    }

    public static Optional<Path> latestQuarantineDirectory(Path serverDir) throws IOException {
        Path root = invalidStagesRoot(serverDir);
        if (!Files.isDirectory(root)) return Optional.empty();
        try (Stream<Path> s = Files.list(root)) {
            // Names are compared as plain strings, so between folders "9" and "10" the folder "9"
            // is the maximum.
            return s.filter(Files::isDirectory)
                    .max(Comparator.comparing(path -> path.getFileName().toString()));
        }
    }

    public static String latestSummary(Path serverDir) throws IOException {
        Optional<Path> latest = latestQuarantineDirectory(serverDir);
        if (latest.isEmpty()) return "";
        // Only the first line of reason.txt is returned, so "Bad hash\nDetails" gives "Bad hash";
        // a missing or blank file falls back to the generic message below.
        Path reason = latest.get().resolve("reason.txt");
        if (Files.isRegularFile(reason)) {
            String text = Files.readString(reason).trim();
            if (!text.isBlank()) {
                int newline = text.indexOf('\n');
                return newline >= 0 ? text.substring(0, newline).trim() : text;
            }
        }
        return "Invalid staged plan quarantined at " + latest.get().getFileName();
    }

    public static void markQuarantinePending(Path serverDir, Path quarantineDir, String reason) throws IOException {
        QuarantinePending pending = new QuarantinePending();
        pending.writtenAt = Instant.now().toString();
        // Only the folder's file name is kept, not its full path; a null directory or reason is
        // stored as "".
        pending.quarantineDir = quarantineDir == null ? "" : quarantineDir.getFileName().toString();
        pending.reason = reason == null ? "" : reason.trim();
        pending.acknowledged = false;
        UpdateMetadata.writeQuarantinePending(serverDir, pending);
    }

    public static void acknowledge(Path serverDir) throws IOException {
        QuarantinePending pending = UpdateMetadata.readQuarantinePending(serverDir);
        if (pending == null) {
            throw new IOException("No quarantined staged update is pending acknowledgement.");
        }
        pending.acknowledged = true;
        pending.acknowledgedAt = Instant.now().toString();
        UpdateMetadata.writeQuarantinePending(serverDir, pending);
    }

    public static void deleteAcknowledged(Path serverDir) throws IOException {
        QuarantinePending pending = UpdateMetadata.readQuarantinePending(serverDir);
        if (pending == null) {
            throw new IOException("No quarantine record exists.");
        }
        if (!pending.acknowledged) {
            throw new IOException("Acknowledge the quarantine with /msu quarantine acknowledge before deleting evidence.");
        }
        // The folder deleted is whichever is newest on disk now, found by the same name ordering,
        // not looked up from the record's quarantineDir.
        Optional<Path> latest = latestQuarantineDirectory(serverDir);
        if (latest.isPresent()) PathsUtil.deleteTree(latest.get());
        // The record is cleared only after the delete; if deleteTree throws, the acknowledged
        // record stays and the call can be repeated.
        UpdateMetadata.clearQuarantinePending(serverDir);
    }

    public static Path invalidStagesRoot(Path serverDir) {
        return StagedPlan.root(serverDir).resolve("invalid-stages");
    }

    /**
     * Mutable record read and written by UpdateMetadata; every string defaults to "" and
     * acknowledgedAt stays "" until acknowledge runs.
     */
    public static final class QuarantinePending {
        public String writtenAt = "";
        public String quarantineDir = "";
        public String reason = "";
        public boolean acknowledged = false;
        public String acknowledgedAt = "";
    }
}
