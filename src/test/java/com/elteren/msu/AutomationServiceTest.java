/*
 * Drives AutomationService through a Host whose submitJob captures the first submitted cycle
 * instead of running it, so the test decides when the cycle runs. While the cycle is pending, the
 * state is expected to report the auto-check operation. After stop and a late run of that cycle,
 * beginning another operation must succeed.
 */
package com.elteren.msu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.config.ConfigCommandService;
import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.core.UpdaterState;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The automation loop: a cycle the host runs only after the loop was stopped leaves the updater free. */
class AutomationServiceTest {
    @Test
    void aCycleRunAfterTheLoopStoppedReleasesTheState(@TempDir Path dir) throws Exception {
        // The automation setting asks for a check of the self target, which is why the pending
        // cycle's operation is auto-check.
        MsuRuntimeConfig config = new ConfigCommandService().applyAutomation(ConfigFile.defaults(), "check", List.of("self"));
        UpdaterState state = new UpdaterState();
        CompletableFuture<Runnable> submitted = new CompletableFuture<>();
        AutomationService automation = new AutomationService(state, null, new ConfigSourceResolver(), new AutomationService.Host() {
            public Path serverDir() { return dir; }
            // The cycle run after stop is expected never to build a context; reaching this throws
            // AssertionError.
            public UpdateContext automationContext(MsuRuntimeConfig ignored) { throw new AssertionError(); }
            // complete returns true only for the first job, so any later submission is reported to
            // the service as not accepted.
            public boolean submitJob(Runnable job) { return submitted.complete(job); }
            public void scheduleCountdownAndStop(MsuRuntimeConfig ignored) { }
            public boolean isWrapperActive() { return false; }
        }, () -> config, () -> true);

        automation.start();
        Runnable cycle = submitted.get(5, TimeUnit.SECONDS);
        assertEquals("auto-check", state.snapshot().operation);
        automation.stop();
        // Runs the captured cycle only after stop, as a host might run a queued job late; it must
        // still release the state.
        cycle.run();
        // The snapshot's operation is the failure message, so a failure shows which operation
        // still holds the state.
        assertTrue(state.begin("check self"), state.snapshot().operation);
    }
}
