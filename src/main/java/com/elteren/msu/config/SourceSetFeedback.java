/*
 * Builds the messages shown after the mods source type is set: a confirmation that is always
 * produced, and a warning that is present only when a path is needed but missing. The type is
 * trimmed and lowercased before any comparison. The raw path argument is used only to tell whether
 * the user omitted it, and the stored path decides the wording. This lets an omitted argument be
 * reported as reusing the existing path or the default.
 */
package com.elteren.msu.config;

import java.util.Locale;

public record SourceSetFeedback(String confirmation, String warning) {
    public static boolean pathArgumentOmitted(String pathArg) {
        return pathArg == null || pathArg.isBlank();
    }

    /**
     * Null or blank types count as needing a path; only mod-list and mods-folder, matched after
     * trimming and lowercasing, can do without one.
     */
    public static boolean sourceTypeRequiresPath(String sourceType) {
        if (sourceType == null || sourceType.isBlank()) return true;
        return switch (sourceType.trim().toLowerCase(Locale.ROOT)) {
            case "mod-list", "mods-folder" -> false;
            default -> true;
        };
    }

    public static SourceSetFeedback forSourceSet(String sourceTypeArg, String pathArg, String resolvedSourcePath) {
        String sourceType = sourceTypeArg == null ? "" : sourceTypeArg.trim().toLowerCase(Locale.ROOT);
        String path = resolvedSourcePath == null ? "" : resolvedSourcePath.trim();
        boolean omitted = pathArgumentOmitted(pathArg);

        String confirmation = buildConfirmation(sourceType, path, omitted);
        // For example, type mrpack with an empty resolved path gives a warning telling the user to
        // run set source mrpack with a path or URL; otherwise the warning is null.
        String warning = sourceTypeRequiresPath(sourceType) && path.isBlank()
                ? "Set source to " + sourceType + ", but no source path is configured. Use /msu config set source " + sourceType + " <path-or-url>."
                : null;
        return new SourceSetFeedback(confirmation, warning);
    }

    private static String buildConfirmation(String sourceType, String path, boolean omitted) {
        if ("mods-folder".equals(sourceType)) {
            // An omitted argument whose stored path equals the default still gets the default
            // wording, so the user is not told an existing folder was kept.
            if (path.isBlank() || (omitted && ".minecraft-server-updater/mods-folder".equals(path))) {
                return "Set source to mods-folder using the default reference folder .minecraft-server-updater/mods-folder.";
            }
            // Omitted argument plus a non-default stored path means the previous setting was kept.
            if (omitted) return "Set source to mods-folder using existing reference folder " + path + ".";
            return "Set source to mods-folder using reference folder " + path + ".";
        }
        if ("mod-list".equals(sourceType)) {
            if (path.isBlank() || (omitted && ".minecraft-server-updater/mod-list".equals(path))) {
                return "Set source to mod-list using the default project list file .minecraft-server-updater/mod-list.";
            }
            if (omitted) return "Set source to mod-list using existing project list file " + path + ".";
            return "Set source to mod-list using project list file " + path + ".";
        }
        // Other types get no default wording: with no path only the type is confirmed, and the
        // warning from forSourceSet covers the gap.
        if (path.isBlank()) return "Set source to " + sourceType + ".";
        if (omitted) return "Set source to " + sourceType + " using existing path " + path + ".";
        return "Set source to " + sourceType + " using path " + path + ".";
    }
}
