/*
 * Reports a rollback in three phases. header emits the backup id, source and optional list path
 * straight away. The restored, restoredRemoved and removedNew methods collect file names while
 * files are processed. footer then emits one counted section for each non-empty list, followed by
 * the completion line. The constructor fixes the destination: wrapper console only, or the server
 * log through MsuLog.info. footer does not clear the collected lists, so each instance serves one
 * rollback.
 */
package com.elteren.msu.output;

import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.plan.UpdateMetadata;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Builds shared rollback result lines from restored file paths. */
public final class RollbackPlanReporter {
    private final Path serverDir;
    private final MsuOutputRouter router;
    private final MsuOutputSink[] sinks;
    private final List<String> restored = new ArrayList<>();
    private final List<String> restoredRemoved = new ArrayList<>();
    private final List<String> removedNew = new ArrayList<>();

    /**
     * A null serverDir falls back to the absolute, normalised working directory. Normalising here
     * lets shortenPath compare paths with startsWith reliably.
     */
    public RollbackPlanReporter(Path serverDir, boolean console) {
        this.serverDir = serverDir == null ? Path.of(".").toAbsolutePath().normalize() : serverDir.toAbsolutePath().normalize();
        if (console) {
            this.router = MsuOutputRouter.wrapperConsoleOnly();
            this.sinks = new MsuOutputSink[]{MsuOutputSink.WRAPPER_CONSOLE};
        } else {
            // In non-console mode, lines go to MsuLog.info and are emitted only to the SERVER_LOG
            // sink.
            this.router = new MsuOutputRouter(null, message -> MsuLog.info(message), null, null);
            this.sinks = new MsuOutputSink[]{MsuOutputSink.SERVER_LOG};
        }
    }

    public void header(UpdateMetadata.RollbackMetadata metadata) {
        MsuOutputBuilder builder = new MsuOutputBuilder();
        builder.plain("Rolling back backup");
        builder.keyValue("Backup", metadata.backupId, KeyValueType.CONFIG);
        builder.keyValue("Source", blankToEmpty(metadata.sourceName), KeyValueType.CONFIG);
        // sourceVersion is treated as a path and shortened. The List row is omitted when the
        // result is blank.
        String list = shortenPath(metadata.sourceVersion);
        if (!list.isBlank()) {
            builder.keyValue("List", list, KeyValueType.CONFIG);
        }
        emit(builder);
    }

    /**
     * Keeps only ApplyPlanReporter.fileName of the path. Entries keep their arrival order, and
     * duplicates are not removed.
     */
    public void restored(String relativePath) {
        restored.add(ApplyPlanReporter.fileName(relativePath));
    }

    public void restoredRemoved(String relativePath) {
        restoredRemoved.add(ApplyPlanReporter.fileName(relativePath));
    }

    public void removedNew(String relativePath) {
        removedNew.add(ApplyPlanReporter.fileName(relativePath));
    }

    /**
     * Sections appear in a fixed order: reverted updates, then restored removed mods, then removed
     * new installs. Empty lists produce no section, but the completion line is always emitted.
     */
    public void footer(String backupId) {
        MsuOutputBuilder builder = new MsuOutputBuilder();
        if (!restored.isEmpty()) {
            builder.section("Reverted updates", restored.size());
            restored.forEach(builder::item);
        }
        if (!restoredRemoved.isEmpty()) {
            builder.section("Restored removed mods", restoredRemoved.size());
            restoredRemoved.forEach(builder::item);
        }
        if (!removedNew.isEmpty()) {
            builder.section("Removed new installs", removedNew.size());
            removedNew.forEach(builder::item);
        }
        builder.plain("Rollback completed for backup " + backupId + ".");
        emit(builder);
    }

    public void warning(String message) {
        MsuOutputBuilder builder = new MsuOutputBuilder();
        builder.warning(message);
        emit(builder);
    }

    private void emit(MsuOutputBuilder builder) {
        router.emitAll(builder.lines(), sinks);
    }

    /**
     * Worked examples with serverDir /srv/mc: "/srv/mc/mods/list.txt" gives "mods/list.txt". A
     * path outside it, "/other/mods/x.txt", falls to the "/mods/" search and also gives
     * "mods/x.txt". Text without "/mods/" is returned trimmed, with backslashes turned into
     * slashes.
     */
    private String shortenPath(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        try {
            Path path = Path.of(raw.trim()).toAbsolutePath().normalize();
            if (path.startsWith(serverDir)) {
                return serverDir.relativize(path).toString().replace('\\', '/');
            }
        } catch (Exception ignored) {
            // Not a usable path; fall back to the raw text below.
        }
        String trimmed = raw.trim().replace('\\', '/');
        int mods = trimmed.indexOf("/mods/");
        return mods >= 0 ? trimmed.substring(mods + 1) : trimmed;
    }

    /**
     * A null value gives ""; any other value is trimmed.
     */
    private static String blankToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
