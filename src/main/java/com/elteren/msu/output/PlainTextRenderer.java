/*
 * Turns each MsuOutputLine variant into one line of unstyled text, with one switch case per record
 * type and no default branch. Most cases build "- name [detail]" or "label: value" shapes, while
 * message-only lines print their message unchanged. Key-value lines labelled "supports" are passed
 * through StyledModsOutput.plainSupports.
 */
package com.elteren.msu.output;

/** Renders build-agnostic MSU lines for conservative log sinks. */
public final class PlainTextRenderer {
    private PlainTextRenderer() {
    }

    public static String render(MsuOutputLine line) {
        return switch (line) {
            // With a count this gives "--- Reverted updates (2) ---"; a null count drops the
            // parenthesised part.
            case SectionLine section -> section.count() != null
                    ? "--- " + section.title() + " (" + section.count() + ") ---"
                    : "--- " + section.title() + " ---";
            case SummaryLine summary -> summary.prefix() + ": " + summary.stats();
            // A non-bullet row gets two spaces so it lines up with the "- " of bullet rows.
            case KeyValueLine kv -> (kv.bullet() ? "- " : "  ") + kv.label() + ": " + plainKeyValue(kv);
            // A blank old version shows only the new one, e.g. "[2.0]"; otherwise the result is
            // "[1.0 -> 2.0]". oldVersion must be non-null.
            case VersionUpdateLine version ->
                    version.prefix() + version.name() + " [" + (version.oldVersion().isBlank()
                            ? version.newVersion()
                            : version.oldVersion() + " -> " + version.newVersion()) + "]";
            case ModVersionLine mod -> "- " + mod.name() + " [" + mod.version() + "]";
            case HeldModLine held -> "- " + held.name() + " [" + OperatorMessages.HELD_NOT_STAGED_LABEL + "]";
            // A non-blank version is preferred; only when it is null or blank is the status shown
            // in the brackets.
            case BlockedModLine blocked -> blocked.version() != null && !blocked.version().isBlank()
                    ? "- " + blocked.name() + " [" + blocked.version() + "]"
                    : "- " + blocked.name() + " [" + blocked.status() + "]";
            case DownloadLine download -> "Downloading " + download.name() + " [" + download.oldVersion()
                    + " -> " + download.newVersion() + "]: " + download.fileName();
            case StatusLine status -> "- " + status.label() + ": " + status.detail();
            case FailureLine failure -> failure.message();
            case WarningLine warning -> warning.message();
            case CountdownLine countdown -> countdown.message();
            case ApplyLine apply -> apply.message();
            case RollbackLine rollback -> rollback.message();
            case DebugLine debug -> debug.message();
            case AutomationLine automation -> automation.message();
            case PlainLine plain -> plain.message();
        };
    }

    /**
     * The label is trimmed and compared case-insensitively, and a null label counts as empty. Only
     * "supports" values are reformatted; all others are printed as given.
     */
    private static String plainKeyValue(KeyValueLine kv) {
        String label = kv.label() == null ? "" : kv.label().trim();
        if ("supports".equalsIgnoreCase(label)) {
            return StyledModsOutput.plainSupports(kv.value());
        }
        return kv.value();
    }
}
