package com.elteren.msu.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.UpdaterMod;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.platform.fabric.FabricPlatform;
import com.elteren.msu.util.PathsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server start and the /msu commands that read and clear the updater's boot, rollback and quarantine state. */
class StateCommandsTest {
    @TempDir
    Path dir;
    private MinecraftServer server;
    private UpdaterMod mod;

    private void start() {
        server = new MinecraftServer(dir);
        mod = new UpdaterMod(new FabricPlatform());
        mod.registerCommands(server.getCommands());
        mod.onServerStarted(server);
    }

    @AfterEach
    void stop() {
        if (mod != null) {
            mod.onServerStopped(server);
        }
    }

    /** Runs a console command and returns what it printed. */
    private String run(String command, int expected) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            assertEquals(expected, server.getCommands().execute(command, CommandSourceStack.console()), command);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", "");
    }

    /** v1 is live after a v2 apply whose boot failed: a failed boot record, a streak of 1 and a failed fingerprint. */
    private void failedBoot() throws IOException {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/a.jar"), "v1");
        PlanApplierTest.apply(dir, "v2");
        assertTrue(new RollbackService().handleServerExit(dir, 1, "amod"));
    }

    @Test
    void startConfirmsThePendingBootAndAddsAutoInstalledDependenciesToTheModList() throws Exception {
        failedBoot();
        Path modList = dir.resolve(MsuConstants.DEFAULT_MOD_LIST_FILE);
        Files.writeString(modList, "sodium\n");
        PlanApplierTest.apply(dir, "v3", plan -> {
            plan.sourceVersion = modList.toString();
            plan.files.get(0).projectId = "P7dR8mSH";
            plan.files.get(0).autoInstallDependencyType = "required";
        });
        start();
        assertFalse(UpdateMetadata.hasPendingBootVerification(dir));
        assertEquals(List.of("sodium", "P7dR8mSH"), Files.readAllLines(modList));
        assertTrue(UpdateMetadata.hasFailedBootRecord(dir));
        assertEquals(1, UpdateMetadata.readBootFailureStreak(dir).count);
    }

    @Test
    void statusShowsTheBootRecoveryAndSafetyState() throws Exception {
        failedBoot();
        String backupId = PlanApplierTest.apply(dir, "server v3", plan -> plan.files.get(0).path = "server.jar");
        Files.writeString(dir.resolve("server.jar"), "replaced by hand");
        start();
        String status = run("msu status", 1);
        for (String expected : List.of("Last failed apply: mod-list list v2", "Culprit mod: amod", "Consecutive failed boots: 1",
                "Known backup ids: " + backupId, "Failed update fingerprint blocks automation retry",
                "Applied server metadata may be stale")) {
            assertTrue(status.contains(expected), expected + " in\n" + status);
        }
    }

    @Test
    void clearFailureDropsTheRecordAndTheStreak() throws Exception {
        failedBoot();
        start();
        run("msu boot clear-failure", 1);
        assertFalse(UpdateMetadata.hasFailedBootRecord(dir));
        assertTrue(UpdateMetadata.readBootFailureStreak(dir) == null);
    }

    @Test
    void forceRetryClearsOnlyAMatchingOrTheCurrentFingerprint() throws Exception {
        failedBoot();
        start();
        String stored = UpdateMetadata.readFailedUpdateFingerprint(dir).fingerprintId;
        assertTrue(run("msu boot force-retry 000000000000", 0).contains("Stored id: " + stored));
        assertTrue(run("msu boot force-retry current", 1).contains(stored));
        assertFalse(UpdateMetadata.hasFailedUpdateFingerprint(dir));
    }

    @Test
    void quarantineEvidenceIsDeletedOnlyAfterAcknowledgement() throws Exception {
        Path evidence = Files.createDirectories(QuarantineService.invalidStagesRoot(dir).resolve("20250101-000000-000"));
        QuarantineService.markQuarantinePending(dir, evidence, "bad plan");
        start();
        run("msu quarantine delete confirm", 0);
        assertTrue(Files.isDirectory(evidence));
        run("msu quarantine acknowledge", 1);
        run("msu quarantine delete confirm", 1);
        assertFalse(Files.exists(evidence));
        assertTrue(UpdateMetadata.readQuarantinePending(dir) == null);
    }

    @Test
    void rollbackSuggestsRestorableBackupsAndForgetsOneWhoseFolderIsGone() throws Exception {
        String backupId = PlanApplierTest.apply(dir, "v2");
        Files.createDirectories(StagedPlan.root(dir).resolve("backups/duplicates-20250101-000000"));
        start();
        CommandSourceStack console = CommandSourceStack.console();
        assertEquals(List.of(backupId), server.getCommands().getCompletionSuggestions("msu rollback ", console).join().getList());

        PathsUtil.deleteTree(StagedPlan.root(dir).resolve("backups").resolve(backupId));
        assertEquals(List.of(), server.getCommands().getCompletionSuggestions("msu rollback ", console).join().getList());
        assertTrue(run("msu rollback " + backupId, 0).contains("folder missing"));
        assertTrue(run("msu rollback " + backupId, 0).contains("Unknown backup id"));
    }

    @Test
    void stageCancelDropsThePlanAndAQueuedRollback() throws Exception {
        StagedPlan plan = new StagedPlan();
        plan.write(dir);
        UpdateMetadata.writePendingRollback(dir, "20250101-000000");
        start();
        assertTrue(run("msu stage cancel", 1).contains("Cancelled staged plan, queued rollback"));
        assertFalse(StagedPlan.exists(dir) || UpdateMetadata.hasPendingRollback(dir));
    }
}
