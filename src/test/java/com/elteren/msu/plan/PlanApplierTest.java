/*
 * Builds a one-file staged plan, applies it with PlanApplier and checks the live file, the pending
 * boot record and which backups stay restorable. The apply helpers are also called from the other
 * plan tests to reach an applied state.
 */
package com.elteren.msu.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.util.Hashes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wrapper applies a staged plan before the server starts and leaves what rollback and boot verification need. */
class PlanApplierTest {
    static String apply(Path dir, String content) throws IOException {
        return apply(dir, content, plan -> { });
    }

    /** Stages mods/a.jar with the given content as a mod-list plan, applies it and returns the backup id. */
    static String apply(Path dir, String content, Consumer<StagedPlan> edit) throws IOException {
        // The entry maps the staged a.jar to mods/a.jar and records the SHA-1 of the staged bytes.
        Path staged = StagedPlan.stagedFiles(dir).resolve("a.jar");
        Files.createDirectories(staged.getParent());
        Files.writeString(staged, content);
        StagedPlan plan = new StagedPlan();
        plan.sourceName = "mod-list";
        plan.sourceVersion = "list " + content;
        plan.files.add(new StagedPlan.FileEntry("mods/a.jar", "a.jar", Hashes.sha1Fresh(staged), ""));
        // The edit runs after the default entry is built and before the plan is written, so
        // callers can change any field the apply will read.
        edit.accept(plan);
        plan.write(dir);
        // A false return means nothing was applied, which fails the calling test.
        assertTrue(PlanApplier.applyIfPresent(dir));
        return UpdateMetadata.readApplyJournal(dir).backupId;
    }

    @Test
    void applyLeavesAPendingBootAndKeepsOnlyTheNewestRestorableBackup(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/a.jar"), "v1");
        // A duplicates folder under backups is planted to check that it is neither listed as a
        // backup nor removed when older backups are pruned.
        Path duplicates = Files.createDirectories(StagedPlan.root(dir).resolve("backups/duplicates-20250101-000000"));
        String first = apply(dir, "v2");
        assertEquals("v2", Files.readString(dir.resolve("mods/a.jar")));
        assertFalse(StagedPlan.exists(dir));
        assertEquals(first, UpdateMetadata.readPendingBootVerification(dir).backupId);

        // The second apply must prune the first backup, leaving only the newest listed and the
        // first one's folder gone.
        String second = apply(dir, "v3");
        RollbackService.RollbackStatus status = new RollbackService().status(dir);
        assertEquals(List.of(second), status.backupIds());
        assertTrue(status.rollbackAvailable());
        assertEquals(second, status.lastApplyBackupId());
        assertFalse(Files.exists(duplicates.resolveSibling(first)));
        assertTrue(Files.isDirectory(duplicates));
    }
}
