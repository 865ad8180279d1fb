/*
 * Prints the progress of applying a staged update plan to the wrapper console. Each public
 * reporting method adds lines to a shared MsuOutputBuilder and then flushes them through a
 * console-only router, so output appears in the order the methods are called. Static helpers
 * derive display names, short paths and the section title from the plan's file entries. Paths are
 * shortened against the normalized server directory, with "/mods/" and updater-directory fallbacks
 * for paths outside it.
 */
package com.elteren.msu.output;

import com.elteren.msu.plan.StagedPlan;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Console reporter for staged update application (wrapper console). Uses shared {@link MsuOutputBuilder} layout.
 */
public final class ApplyPlanReporter {

    public static final String STATUS_APPLIED = "applied";

    private final Path serverDir;
    /**
     * Holds the lines of the current block between flushes. It is shared by all reporting methods
     * and emptied by flush.
     */
    private final MsuOutputBuilder builder = new MsuOutputBuilder();
    private final MsuOutputRouter router = MsuOutputRouter.wrapperConsoleOnly();

    public ApplyPlanReporter(Path serverDir) {
        // Made absolute and normalized so that startsWith in shortenPath compares like-for-like
        // paths. A null directory falls back to the working directory.
        this.serverDir = serverDir == null ? Path.of(".").toAbsolutePath().normalize()
                : serverDir.toAbsolutePath().normalize();
    }

    public void header(StagedPlan plan) {
        builder.plain("Applying staged update");
        builder.keyValue("Source", blankToEmpty(plan.sourceName), KeyValueType.CONFIG);
        // sourceVersion is treated as a path and shortened. It is shown under "List" only when the
        // result is not blank.
        String list = shortenPath(plan.sourceVersion);
        if (!list.isBlank()) {
            builder.keyValue("List", list, KeyValueType.CONFIG);
        }
        if (plan.minecraftVersion != null && !plan.minecraftVersion.isBlank()) {
            builder.keyValue("Minecraft", plan.minecraftVersion.trim(), KeyValueType.CONFIG);
        }
        flush();
    }

    /**
     * Lists only file names, not full relative paths. A null or empty list prints nothing.
     */
    public void removed(List<String> relativePaths) {
        if (relativePaths == null || relativePaths.isEmpty()) {
            return;
        }
        builder.section("Removed", relativePaths.size());
        for (String relative : relativePaths) {
            builder.item(fileName(relative));
        }
        flush();
    }

    /**
     * Prints nothing when the plan has no files. Otherwise the section title depends on whether
     * server jars, mod files or both are present.
     */
    public void updated(StagedPlan plan) {
        if (plan.files == null || plan.files.isEmpty()) {
            return;
        }
        String section = updateSection(plan);
        builder.section(section, plan.files.size());
        for (StagedPlan.FileEntry entry : plan.files) {
            appendUpdate(entry);
        }
        flush();
    }

    /**
     * A non-blank backupId is shown as pending boot verification. The closing line is always
     * printed, even with no backup details.
     */
    public void footer(String backupId, Path backupRoot) {
        if (backupId != null && !backupId.isBlank()) {
            builder.keyValue("Boot verification", backupId + " (pending)", KeyValueType.CONFIG);
        }
        if (backupRoot != null) {
            builder.keyValue("Backups", shortenPath(backupRoot.toString()), KeyValueType.CONFIG);
        }
        builder.plain("Staged update applied.");
        flush();
    }

    public void warning(String message) {
        builder.warning(message);
        flush();
    }

    /**
     * Picks a layout: old and new versions give a version-change line, only a new version gives a
     * version line, and neither falls back to the name plus file name. Every case ends with an
     * "applied" status detail.
     */
    private void appendUpdate(StagedPlan.FileEntry entry) {
        String name = displayName(entry);
        String previous = blankToEmpty(entry.previousVersion);
        String latest = blankToEmpty(entry.newVersion);
        if (!previous.isBlank() && !latest.isBlank()) {
            builder.versionUpdate(name, previous, latest, UpdateStatus.APPLIED);
        } else if (!latest.isBlank()) {
            builder.modVersion(name, latest, UpdateStatus.APPLIED);
        } else {
            builder.item(name);
            builder.detail("File", fileName(entry.path));
        }
        builder.detail("Status", STATUS_APPLIED);
        if (entry.dependencyFor != null && !entry.dependencyFor.isEmpty()) {
            // Joins the non-blank dependents with ", ". For example, ["a", "", "b"] becomes "a,
            // b". If every entry is blank, no "Required by" detail is added.
            String requiredBy = entry.dependencyFor.stream()
                    .filter(value -> value != null && !value.isBlank())
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("");
            if (!requiredBy.isBlank()) {
                builder.detail("Required by", requiredBy);
            }
        }
    }

    /**
     * Skips empty blocks. Clearing after emitting stops the same lines from being printed again by
     * the next flush.
     */
    private void flush() {
        if (builder.lines().isEmpty()) {
            return;
        }
        router.emitAll(builder.lines(), MsuOutputSink.WRAPPER_CONSOLE);
        builder.clear();
    }

    /**
     * Matches the source name "server" or "server-sync" in any letter case. It also matches any
     * plan that contains a server jar entry.
     */
    public static boolean isServerFilesPlan(StagedPlan plan) {
        if (plan == null) {
            return false;
        }
        String source = plan.sourceName == null ? "" : plan.sourceName.toLowerCase(Locale.ROOT);
        return source.equals("server") || source.equals("server-sync") || containsServerEntry(plan);
    }

    /**
     * Backslashes in entry paths are turned into forward slashes before the modsDir prefix test.
     * For example, with modsDir "mods", "mods\a.jar" counts as a mod. A plan with both server jars
     * and mods gets the combined title.
     */
    private static String updateSection(StagedPlan plan) {
        boolean server = containsServerEntry(plan);
        boolean mod = plan.files != null
                && plan.files.stream().anyMatch(entry -> entry != null
                && entry.path != null
                && entry.path.replace('\\', '/').startsWith(plan.modsDir + "/"));
        if (server && mod) {
            return "Updated files";
        }
        return isServerFilesPlan(plan) ? "Updated server files" : "Updated mods";
    }

    private static boolean containsServerEntry(StagedPlan plan) {
        if (plan == null || plan.files == null) {
            return false;
        }
        for (StagedPlan.FileEntry entry : plan.files) {
            // Paths are compared exactly, so only "server.jar" or "fabric-server-launch.jar" at
            // the top level count, not jars in subdirectories.
            if (entry != null
                    && entry.path != null
                    && ("server.jar".equals(entry.path) || "fabric-server-launch.jar".equals(entry.path))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the trimmed display name and falls back to the file name taken from the entry path.
     */
    public static String displayName(StagedPlan.FileEntry entry) {
        if (entry.displayName != null && !entry.displayName.isBlank()) {
            return entry.displayName.trim();
        }
        return fileName(entry.path);
    }

    /**
     * Takes the part after the last slash of either kind. For example, "mods\\sub/a.jar" becomes
     * "a.jar". Null or blank gives "".
     */
    public static String fileName(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            return "";
        }
        String normalized = relativePath.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    /**
     * First tries a path relative to serverDir: with serverDir "/srv/mc", "/srv/mc/mods/a.jar"
     * becomes "mods/a.jar". Exceptions from strings that are not valid paths are swallowed.
     * Outside serverDir, the text from the first "/mods/" or updater-directory segment is kept, so
     * "/tmp/x/mods/a.jar" also becomes "mods/a.jar".
     */
    public String shortenPath(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        try {
            Path path = Path.of(raw.trim()).toAbsolutePath().normalize();
            if (path.startsWith(serverDir)) {
                return serverDir.relativize(path).toString().replace('\\', '/');
            }
        } catch (Exception ignored) {
        }
        String trimmed = raw.trim().replace('\\', '/');
        int mods = trimmed.indexOf("/mods/");
        if (mods >= 0) {
            return trimmed.substring(mods + 1);
        }
        int dot = trimmed.indexOf("/.minecraft-server-updater/");
        if (dot >= 0) {
            return trimmed.substring(dot + 1);
        }
        return trimmed;
    }

    /**
     * Null becomes "", and any other value is trimmed, so an all-whitespace value also ends up
     * empty.
     */
    private static String blankToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
