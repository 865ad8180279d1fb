package com.elteren.msu.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.target.server.ServerUpdater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wrapper's boot watchdog, and the state readers it and the server sync rely on. */
class BootWatchdogTest {
    private static final MsuRuntimeConfig.BootWatchdogSection TWO_SECOND_BOOT =
            new MsuRuntimeConfig.BootWatchdogSection(true, 10, 2, 1, 3, true, "culprit");

    @Test
    void pendingBootIsStoppedAtTheLimitUnlessTheServerConfirmsIt(@TempDir Path dir) throws Exception {
        PlanApplierTest.apply(dir, "v2");
        UpdateMetadata.writeBootAttempted(dir);
        Process hung = new ProcessBuilder("sleep", "30").start();
        assertEquals(BootWatchdog.EXIT_HUNG, BootWatchdog.waitForBoot(hung, dir, TWO_SECOND_BOOT).exitCode());

        UpdateMetadata.writeBootAttempted(dir);
        Process confirmed = new ProcessBuilder("sleep", "4").start();
        CompletableFuture<Void> started = CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(200);
                UpdateMetadata.writeBootSuccess(dir, "1.21.4", "0.16.9", true, false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(0, BootWatchdog.waitForBoot(confirmed, dir, TWO_SECOND_BOOT).exitCode());
        started.join();
    }

    @Test
    void malformedStateFilesReadAsUnreadable(@TempDir Path dir) throws Exception {
        Files.createDirectories(StagedPlan.root(dir));
        Files.writeString(StagedPlan.root(dir).resolve("boot-attempted.json"), "{\"logStartOffset\": \"x");
        Files.writeString(UpdateMetadata.appliedServerFilesFile(dir), "[");
        assertEquals(0, BootWatchdog.waitForBoot(new ProcessBuilder("true").start(), dir, TWO_SECOND_BOOT).exitCode());
        assertTrue(ServerUpdater.computeSyncDriftReasons(dir, "1.21.4", "0.16.9", "1.0.1", "0.16.9", Set.of())
                .contains("baseline metadata unreadable"));
    }
}
