/*
 * Supervises a started server process. It polls for exit every pollIntervalSeconds and, between
 * polls, reads only the log bytes written since the last read, starting at the offset stored in
 * the boot-attempted marker. A Done line, or a boot-success marker newer than the boot attempt,
 * confirms the boot, after which it simply waits for exit. A failure line starts a grace period
 * that ends in a kill, and a pending verification adds an overall boot deadline. Result carries
 * the exit code, or EXIT_HUNG after a kill, plus the last culprit id seen in the log.
 */
package com.elteren.msu.plan;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.logging.MsuLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

/**
 * Monitors server startup and kills the process if boot hangs or fails early.
 *
 * <p>The boot timeout only applies while a boot verification is pending. Boot is confirmed by a Done line in
 * {@code latest.log} or by a success marker timestamped after the boot attempt.
 */
public final class BootWatchdog {

    /**
     * Returned in place of the real exit code whenever the watchdog itself stops the process.
     */
    public static final int EXIT_HUNG = 199;

    public record Result(int exitCode, String culpritModId) {
    }

    private BootWatchdog() {
    }

    /**
     * Waits for the server process to exit, stopping it early if a startup failure is detected in logs or boot times out.
     */
    public static Result waitForBoot(Process process, Path serverDir, MsuRuntimeConfig.BootWatchdogSection config)
            throws InterruptedException {
        // Disabled or missing config means a plain blocking wait with no culprit.
        if (config == null || !config.enabled) {
            return new Result(process.waitFor(), "");
        }

        boolean verificationPending = UpdateMetadata.hasPendingBootVerification(serverDir);
        Path logPath = serverDir.resolve("logs").resolve("latest.log");
        // Settings are clamped: a grace of 0 kills in the same poll that first sees a failure
        // line, maxBootSeconds 0 becomes 1000 ms, and the poll interval is at least one second.
        long graceMs = Math.max(0L, config.startupFailureGraceSeconds) * 1000L;
        long maxBootMs = Math.max(1L, config.maxBootSeconds) * 1000L;
        int pollSeconds = Math.max(1, config.pollIntervalSeconds);

        long startedAt = System.currentTimeMillis();
        Instant bootAttempted = readBootAttemptedInstant(serverDir);
        long logOffset = readBootLogStartOffset(serverDir);

        String culprit = "";
        boolean failureDetected = false;
        long failureDetectedAt = 0L;
        boolean bootConfirmedViaLog = false;

        while (true) {
            // Exit is checked first, so a process that dies on its own keeps its real exit code
            // even after a failure line was seen.
            boolean exited = process.waitFor(pollSeconds, TimeUnit.SECONDS);
            if (exited) {
                return new Result(process.exitValue(), culprit);
            }

            // A success marker written during the last wait ends supervision before any log read;
            // after confirmation the wait has no limit.
            if (isBootConfirmed(serverDir, bootAttempted, bootConfirmedViaLog)) {
                return new Result(process.waitFor(), culprit);
            }

            LogTail tail = readLogTail(logPath, logOffset);
            logOffset = tail.nextOffset();
            String chunk = tail.text();
            if (BootFailureLogParser.hasBootSuccessSignature(chunk)) {
                bootConfirmedViaLog = true;
            }
            // Checked again so a Done line in this chunk is honoured before the failure and
            // deadline checks below.
            if (isBootConfirmed(serverDir, bootAttempted, bootConfirmedViaLog)) {
                return new Result(process.waitFor(), culprit);
            }
            // The culprit is refreshed from every chunk, even after a failure was detected, so a
            // kill reports the latest id named.
            culprit = BootFailureLogParser.parseCulprit(chunk, culprit);
            // Only the first failure line starts the timer, so later ones do not delay the kill;
            // with a 10 s grace and 5 s polls, the kill comes on the first poll at least 10 s
            // after detection.
            if (!failureDetected && BootFailureLogParser.hasFailureSignature(chunk)) {
                failureDetected = true;
                failureDetectedAt = System.currentTimeMillis();
            }

            if (failureDetected && System.currentTimeMillis() - failureDetectedAt >= graceMs) {
                return killHung(process, culprit, "startup failure detected in server log");
            }

            // The deadline applies only if a verification was pending at start, and it counts from
            // startedAt, not from process launch.
            if (verificationPending && System.currentTimeMillis() - startedAt >= maxBootMs) {
                if (isBootConfirmed(serverDir, bootAttempted, bootConfirmedViaLog)) {
                    return new Result(process.waitFor(), culprit);
                }
                return killHung(process, culprit, "boot did not complete within " + config.maxBootSeconds + "s");
            }
        }
    }

    private static boolean isBootConfirmed(Path serverDir, Instant bootAttempted, boolean bootConfirmedViaLog) {
        return bootConfirmedViaLog || bootConfirmedSince(serverDir, bootAttempted);
    }

    /**
     * Asks the process to stop, waits up to 5 s, then forces it and waits up to 5 s more;
     * EXIT_HUNG is returned whatever the process does in that time.
     */
    private static Result killHung(Process process, String culprit, String reason) throws InterruptedException {
        MsuLog.consoleWarn("Boot watchdog: " + reason + "; stopping server process.");
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            process.waitFor(5, TimeUnit.SECONDS);
        }
        return new Result(EXIT_HUNG, culprit == null ? "" : culprit);
    }

    /**
     * A missing file, blank timestamp or parse error gives null, which makes bootConfirmedSince
     * always report false.
     */
    private static Instant readBootAttemptedInstant(Path serverDir) {
        try {
            Path path = StagedPlan.root(serverDir).resolve("boot-attempted.json");
            if (Files.notExists(path)) {
                return null;
            }
            UpdateMetadata.BootAttempted marker = UpdateMetadata.readBootAttempted(serverDir);
            if (marker == null || marker.writtenAt == null || marker.writtenAt.isBlank()) {
                return null;
            }
            return Instant.parse(marker.writtenAt);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Offset in latest.log where this boot's output begins, so earlier runs' lines are not
     * rescanned; no marker or an IOException starts at 0, and negative values are clamped to 0.
     */
    private static long readBootLogStartOffset(Path serverDir) {
        try {
            UpdateMetadata.BootAttempted marker = UpdateMetadata.readBootAttempted(serverDir);
            if (marker == null) {
                return 0L;
            }
            return Math.max(0L, marker.logStartOffset);
        } catch (IOException exception) {
            return 0L;
        }
    }

    /**
     * Requires a success timestamp strictly after the boot attempt, so a marker left by an earlier
     * boot cannot confirm this one.
     */
    private static boolean bootConfirmedSince(Path serverDir, Instant bootAttempted) {
        if (bootAttempted == null) {
            return false;
        }
        try {
            UpdateMetadata.BootSuccess success = UpdateMetadata.readBootSuccess(serverDir);
            if (success == null || success.writtenAt == null || success.writtenAt.isBlank()) {
                return false;
            }
            Instant bootSuccess = Instant.parse(success.writtenAt);
            return bootSuccess.isAfter(bootAttempted);
        } catch (Exception exception) {
            return false;
        }
    }

    private record LogTail(String text, long nextOffset) {
    }

    /**
     * If the file shrank below the offset, reading restarts at 0. At most the last 256 KiB of new
     * data is read; offset 0 with a 1 MiB file reads from 768 KiB and skips the earlier bytes. The
     * next offset is the size seen here. On an I/O error the offset is kept so the bytes are
     * retried, but a missing file resets it to 0.
     */
    private static LogTail readLogTail(Path logPath, long offset) {
        try {
            if (Files.notExists(logPath)) {
                return new LogTail("", 0L);
            }
            long size = Files.size(logPath);
            if (size < offset) {
                offset = 0L;
            }
            if (size <= offset) {
                return new LogTail("", offset);
            }
            int maxBytes = 256 * 1024;
            long start = Math.max(offset, size - maxBytes);
            if (start < offset) {
                start = offset;
            }
            int toRead = (int) Math.min(size - start, maxBytes);
            try (FileChannel channel = FileChannel.open(logPath, StandardOpenOption.READ)) {
                channel.position(start);
                byte[] bytes = new byte[toRead];
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // read may return fewer bytes than requested, so it loops until the buffer is full
                // or end of file, and length counts only the bytes actually read.
                while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
                    // fill buffer
                }
                int length = toRead - buffer.remaining();
                String text = new String(bytes, 0, length, StandardCharsets.UTF_8);
                return new LogTail(text, size);
            }
        } catch (IOException exception) {
            return new LogTail("", offset);
        }
    }
}
