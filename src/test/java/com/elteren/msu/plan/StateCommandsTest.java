/*
 * Starts a ConsoleServer over a temp directory prepared with plan and boot state files, then runs
 * /msu commands and checks both their text and the files left behind. Several tests first call
 * failedBoot, which leaves v1 live with the failure records in place, and only then start the
 * server. Commands expected to succeed pass 1 to console.run and those expected to be refused pass
 * 0.
 */
package com.elteren.msu.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.ConsoleServer;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server start and the /msu commands that read and clear the updater's boot, rollback and quarantine state. */
class StateCommandsTest {
    @TempDir
    Path dir;
    private ConsoleServer console;

    private void start() {
        console = new ConsoleServer(dir);
    }

    @AfterEach
    void stop() {
        if (console != null) {
            console.close();
        }
    }

    /** v1 is live after a v2 apply whose boot failed: a failed boot record, a streak of 1 and a failed fingerprint. */
    private void failedBoot() throws IOException {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/a.jar"), "v1");
        PlanApplierTest.apply(dir, "v2");
        // Exit code 1 with culprit amod rolls v2 back, and the call must report that a rollback
        // took place.
        assertTrue(new RollbackService().handleServerExit(dir, 1, "amod"));
    }

    @Test
    void startConfirmsThePendingBootAndAddsAutoInstalledDependenciesToTheModList() throws Exception {
        failedBoot();
        Path modList = dir.resolve(MsuConstants.DEFAULT_MOD_LIST_FILE);
        Files.writeString(modList, "sodium\n");
        // The v3 plan names the default mod list as its source and marks its file as a required
        // auto-installed dependency with project id FAPI0001.
        PlanApplierTest.apply(dir, "v3", plan -> {
            plan.sourceVersion = MsuConstants.DEFAULT_MOD_LIST_FILE;
            plan.files.get(0).projectId = "FAPI0001";
            plan.files.get(0).autoInstallDependencyType = "required";
        });
        // Starting the server confirms the v3 boot and appends the dependency's project id after
        // the existing entry.
        start();
        assertFalse(UpdateMetadata.hasPendingBootVerification(dir));
        assertEquals(List.of("sodium", "FAPI0001"), Files.readAllLines(modList));
        // A confirmed boot leaves the earlier failure record and its streak of 1 in place.
        assertTrue(UpdateMetadata.hasFailedBootRecord(dir));
        assertEquals(1, UpdateMetadata.readBootFailureStreak(dir).count);
    }

    @Test
    void statusShowsTheBootRecoveryAndSafetyState() throws Exception {
        failedBoot();
        // This plan writes server.jar, and the file is then changed by hand, so the status must
        // report the applied server metadata as stale.
        String backupId = PlanApplierTest.apply(dir, "server v3", plan -> plan.files.get(0).path = "server.jar");
        Files.writeString(dir.resolve("server.jar"), "replaced by hand");
        start();
        String status = console.run("msu status", 1);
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
        console.run("msu boot clear-failure", 1);
        assertFalse(UpdateMetadata.hasFailedBootRecord(dir));
        assertTrue(UpdateMetadata.readBootFailureStreak(dir) == null);
    }

    @Test
    void forceRetryClearsOnlyAMatchingOrTheCurrentFingerprint() throws Exception {
        failedBoot();
        start();
        String stored = UpdateMetadata.readFailedUpdateFingerprint(dir).fingerprintId;
        // A force-retry with an id that does not match is refused and shows the stored id; current
        // clears whatever id is stored.
        assertTrue(console.run("msu boot force-retry 000000000000", 0).contains("Stored id: " + stored));
        assertTrue(console.run("msu boot force-retry current", 1).contains(stored));
        assertFalse(UpdateMetadata.hasFailedUpdateFingerprint(dir));
    }

    @Test
    void quarantineEvidenceIsDeletedOnlyAfterAcknowledgement() throws Exception {
        Path evidence = Files.createDirectories(QuarantineService.invalidStagesRoot(dir).resolve("20250101-000000-000"));
        QuarantineService.markQuarantinePending(dir, evidence, "bad plan");
        start();
        // Deleting before acknowledgement is refused and must leave the evidence folder.
        console.run("msu quarantine delete confirm", 0);
        assertTrue(Files.isDirectory(evidence));
        console.run("msu quarantine acknowledge", 1);
        // After acknowledgement the delete removes the folder and the pending record.
        console.run("msu quarantine delete confirm", 1);
        assertFalse(Files.exists(evidence));
        assertTrue(UpdateMetadata.readQuarantinePending(dir) == null);
    }

    @Test
    void rollbackSuggestsRestorableBackupsAndForgetsOneWhoseFolderIsGone() throws Exception {
        String backupId = PlanApplierTest.apply(dir, "v2");
        // A duplicates folder under backups must not be offered as a rollback target.
        Files.createDirectories(StagedPlan.root(dir).resolve("backups/duplicates-20250101-000000"));
        start();
        CommandSourceStack source = CommandSourceStack.console();
        assertEquals(List.of(backupId), console.server.getCommands().getCompletionSuggestions("msu rollback ", source).join().getList());

        // Deleting the backup folder drops it from the suggestions; the first rollback to it
        // reports the missing folder and forgets it, so the second calls it unknown.
        PathsUtil.deleteTree(StagedPlan.root(dir).resolve("backups").resolve(backupId));
        assertEquals(List.of(), console.server.getCommands().getCompletionSuggestions("msu rollback ", source).join().getList());
        assertTrue(console.run("msu rollback " + backupId, 0).contains("folder missing"));
        assertTrue(console.run("msu rollback " + backupId, 0).contains("Unknown backup id"));
    }

    @Test
    void stageCancelDropsThePlanAndAQueuedRollback() throws Exception {
        // An empty plan is enough for stage cancel to find one, and a rollback is queued beside
        // it.
        StagedPlan plan = new StagedPlan();
        plan.write(dir);
        UpdateMetadata.writePendingRollback(dir, "20250101-000000");
        start();
        assertTrue(console.run("msu stage cancel", 1).contains("Cancelled staged plan, queued rollback"));
        assertFalse(StagedPlan.exists(dir) || UpdateMetadata.hasPendingRollback(dir));
    }
}
