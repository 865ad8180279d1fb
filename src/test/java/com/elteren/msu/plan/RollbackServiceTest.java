/*
 * Covers the wrapper's recovery paths with real files in a temp server directory: each test starts
 * from mods/a.jar at v1, applies v2 through PlanApplierTest.apply, and then drives RollbackService
 * to decide whether v1 comes back. The last test runs the rollback command in a separate JVM with
 * wrapper environment variables, then handles the queued rollback in this JVM.
 */
package com.elteren.msu.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.UpdaterMod;
import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.platform.fabric.FabricPlatform;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wrapper's recovery: automatic rollback after a failed boot, the failure streak stop, a queued rollback. */
class RollbackServiceTest {
    @Test
    void failedBootIsRolledBackAndRecordedUntilTheStreakStopsTheWrapper(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/a.jar"), "v1");
        Files.createDirectories(MsuConstants.configPath(dir).getParent());
        // A config with one non-default advanced flag is planted so the test can show that the
        // auto-hold keeps other settings.
        Files.writeString(MsuConstants.configPath(dir), "{\"advanced\":{\"allowModrinthBaseOverride\":true}}");
        String backupId = PlanApplierTest.apply(dir, "v2");
        UpdateMetadata.writeBootAttempted(dir);
        // Exit code 1 after a recorded boot attempt, with culprit amod, must trigger a rollback,
        // which returns true.
        assertTrue(new RollbackService().handleServerExit(dir, 1, "amod"));
        // The auto-hold changes only modPolicies.
        MsuRuntimeConfig.AdvancedSection advanced = ConfigFile.load(dir).config().advanced;
        assertEquals(Boolean.TRUE, advanced.modPolicies.get("amod").held);
        assertTrue(advanced.allowModrinthBaseOverride);

        assertEquals("v1", Files.readString(dir.resolve("mods/a.jar")));
        assertFalse(UpdateMetadata.hasPendingBootVerification(dir) || UpdateMetadata.hasBootAttempted(dir));
        UpdateMetadata.FailedBootRecord record = UpdateMetadata.readFailedBootRecord(dir);
        // The record keeps the exit code, culprit, backup id, the plan's source version and the
        // staged file names as projects.
        assertEquals(List.of(1, "amod", backupId, "list v2", List.of("a.jar")),
                List.of(record.exitCode, record.culpritModId, record.backupId, record.sourceVersion, record.projects));
        assertTrue(UpdateMetadata.hasFailedUpdateFingerprint(dir));
        // After one failed boot the streak is exceeded for a limit of 1 but not for 2, so a count
        // equal to the limit is enough.
        assertTrue(UpdateMetadata.isBootFailureStreakExceeded(dir, 1));
        assertFalse(UpdateMetadata.isBootFailureStreakExceeded(dir, 2));
        // With a failed boot record in place, staging is blocked and the reason names that
        // record's file.
        assertTrue(StagingGate.blockedReason(dir, null, null).orElseThrow().contains("failed-boot-record.json"));
    }

    @Test
    void aPendingRecordWithoutABackupIdFallsBackToTheLastApply(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/a.jar"), "v1");
        PlanApplierTest.apply(dir, "v2");
        // The pending record is overwritten with a null backup id, so the rollback must take the
        // backup from the last apply instead.
        Files.writeString(StagedPlan.root(dir).resolve("pending-boot-verification.json"), "{\"backupId\": null}");
        UpdateMetadata.writeBootAttempted(dir);
        assertTrue(new RollbackService().rollbackStalePendingBoot(dir));
        assertEquals("v1", Files.readString(dir.resolve("mods/a.jar")));

        // After the first rollback v1 is live, so this apply backs up v1 and the exit below
        // restores it again through the same fallback.
        PlanApplierTest.apply(dir, "v3");
        Files.writeString(StagedPlan.root(dir).resolve("pending-boot-verification.json"), "{\"backupId\": null}");
        assertTrue(new RollbackService().handleServerExit(dir, 1));
        assertEquals("v1", Files.readString(dir.resolve("mods/a.jar")));
    }

    @Test
    void aConfirmedBootLeavesTheNextApplyAwaitingItsOwnBoot(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/a.jar"), "v1");
        PlanApplierTest.apply(dir, "v2");
        UpdateMetadata.writeBootAttempted(dir);
        // The boot of v2 is confirmed, so exit code 0 must not roll back.
        UpdateMetadata.writeBootSuccess(dir, "1.21.4", "0.16.10", true, false);
        assertFalse(new RollbackService().handleServerExit(dir, 0));
        PlanApplierTest.apply(dir, "v3");

        // No boot attempt follows the v3 apply, so the stale check finds nothing to roll back and
        // v3 stays live.
        assertFalse(new RollbackService().rollbackStalePendingBoot(dir));
        assertEquals("v3", Files.readString(dir.resolve("mods/a.jar")));
    }

    @Test
    void rollbackCommandUnderTheWrapperQueuesTheLastApplyForTheWrapperToRestore(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/a.jar"), "v1");
        String backupId = PlanApplierTest.apply(dir, "v2");
        String classPath = Stream.of(QueueRollback.class, UpdaterMod.class, Gson.class, MinecraftServer.class, ModInitializer.class)
                .map(type -> Path.of(type.getProtectionDomain().getCodeSource().getLocation().getPath()).toString())
                .distinct().collect(Collectors.joining(File.pathSeparator));
        Path log = dir.resolve("server.log");
        ProcessBuilder server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, QueueRollback.class.getName(), dir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile());
        // The environment marks the child as started by a wrapper whose pid is this test JVM's,
        // with the temp directory as the server directory, and the test expects the rollback to be
        // queued rather than run.
        server.environment().put("MSU_WRAPPER_ACTIVE", "1");
        server.environment().put("MSU_WRAPPER_PID", String.valueOf(ProcessHandle.current().pid()));
        server.environment().put("MSU_SERVER_DIR", dir.toString());
        // The child's exit status is the command's result, which must be 1.
        assertEquals(1, server.start().waitFor(), () -> log.toString());

        // The queued rollback names the last apply's backup, and handling it restores v1 and
        // removes the queue entry.
        assertEquals(backupId, UpdateMetadata.readPendingRollback(dir).backupId);
        assertTrue(new RollbackService().handlePendingRollback(dir));
        assertEquals("v1", Files.readString(dir.resolve("mods/a.jar")));
        assertFalse(UpdateMetadata.hasPendingRollback(dir));
    }

    /** A server started by the wrapper (its environment) whose console runs /msu rollback. */
    public static final class QueueRollback {
        public static void main(String[] args) throws Exception {
            MinecraftServer server = new MinecraftServer(Path.of(args[0]));
            UpdaterMod mod = new UpdaterMod(new FabricPlatform());
            mod.registerCommands(server.getCommands());
            mod.onServerStarted(server);
            System.exit(server.getCommands().execute("msu rollback", CommandSourceStack.console()));
        }
    }
}
