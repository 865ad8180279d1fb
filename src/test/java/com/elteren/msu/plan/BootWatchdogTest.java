/*
 * Runs BootWatchdog.waitForBoot against real child processes started with sleep and true, so these
 * tests need those commands on the path. The first test applies a plan and records a boot attempt,
 * then waits once with no boot success written and once with one written. The last test starts the
 * wrapper in a separate JVM to check how it passes on a stop.
 */
package com.elteren.msu.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.UpdaterLauncher;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.target.server.ServerUpdater;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wrapper's boot watchdog and its stop, and the state readers they and the server sync rely on. */
class BootWatchdogTest {
    private static final MsuRuntimeConfig.BootWatchdogSection TWO_SECOND_BOOT =
            new MsuRuntimeConfig.BootWatchdogSection(true, 10, 2, 1, 3, true, "culprit");

    @Test
    void pendingBootIsStoppedAtTheLimitUnlessTheServerConfirmsIt(@TempDir Path dir) throws Exception {
        PlanApplierTest.apply(dir, "v2");
        UpdateMetadata.writeBootAttempted(dir);
        Process hung = new ProcessBuilder("sleep", "30").start();
        // No boot success is ever written for this process, so the watchdog must report EXIT_HUNG.
        assertEquals(BootWatchdog.EXIT_HUNG, BootWatchdog.waitForBoot(hung, dir, TWO_SECOND_BOOT).exitCode());

        UpdateMetadata.writeBootAttempted(dir);
        Process confirmed = new ProcessBuilder("sleep", "4").start();
        // The success is written from another thread 200 ms in, while the watched process still
        // has seconds to run.
        CompletableFuture<Void> started = CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(200);
                UpdateMetadata.writeBootSuccess(dir, "1.21.4", "0.16.9", true, false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(0, BootWatchdog.waitForBoot(confirmed, dir, TWO_SECOND_BOOT).exitCode());
        // join rethrows any failure of the writer thread, which would otherwise go unseen.
        started.join();
    }

    @Test
    void malformedStateFilesReadAsUnreadable(@TempDir Path dir) throws Exception {
        Files.createDirectories(StagedPlan.root(dir));
        // The boot attempt file holds an unterminated string and the applied server files list is
        // a bare opening bracket, so both fail to parse.
        Files.writeString(StagedPlan.root(dir).resolve("boot-attempted.json"), "{\"logStartOffset\": \"x");
        Files.writeString(UpdateMetadata.appliedServerFilesFile(dir), "[");
        // A process that exits at once with an unreadable boot attempt file must still give exit
        // code 0, not an exception.
        assertEquals(0, BootWatchdog.waitForBoot(new ProcessBuilder("true").start(), dir, TWO_SECOND_BOOT).exitCode());
        assertTrue(ServerUpdater.computeSyncDriftReasons(dir, "1.21.4", "0.16.9", "1.0.1", "0.16.9", Set.of())
                .contains("baseline metadata unreadable"));
    }

    @Test
    void aWrapperAskedToStopLetsTheServerShutDownCleanly(@TempDir Path dir) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child JVM's class path is built from the code locations of the test classes, the
        // updater and Gson; distinct drops a location shared by two of them.
        String classPath = Stream.of(StoppableServer.class, UpdaterLauncher.class, Gson.class)
                .map(type -> Path.of(type.getProtectionDomain().getCodeSource().getLocation().getPath()).toString())
                .distinct().collect(Collectors.joining(File.pathSeparator));
        // Everything after -- is the server command the wrapper launches: StoppableServer with the
        // temp directory.
        Process wrapper = new ProcessBuilder(java, "-cp", classPath, UpdaterLauncher.class.getName(), "--wrap", "--",
                java, "-cp", classPath, StoppableServer.class.getName(), dir.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("wrapper.log").toFile()).start();
        // Waits up to 100 polls of 100 ms, 10 seconds in all, for the server's started marker
        // before stopping the wrapper.
        for (int i = 0; i < 100 && !Files.exists(dir.resolve("started")); i++) {
            Thread.sleep(100);
        }
        // destroy asks the wrapper to end; the test passes only if the server's shutdown hook
        // still ran and wrote the saved marker.
        wrapper.destroy();
        assertTrue(wrapper.waitFor(10, TimeUnit.SECONDS));
        assertTrue(Files.exists(dir.resolve("saved")), () -> dir.resolve("wrapper.log").toString());
    }

    /** A server that saves in its shutdown hook, as a dedicated server does when it is asked to stop. */
    public static final class StoppableServer {
        public static void main(String[] args) throws Exception {
            Path dir = Path.of(args[0]);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    Files.writeString(dir.resolve("saved"), "");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }));
            Files.writeString(dir.resolve("started"), "");
            // Sleeps long enough that only a stop, not a normal end, can make it exit within the
            // test's wait.
            Thread.sleep(60_000);
        }
    }
}
