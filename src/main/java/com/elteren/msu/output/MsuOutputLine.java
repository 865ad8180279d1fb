/*
 * Sealed set of output line kinds, so code can pattern-match exhaustively over exactly these
 * permitted types.
 */
package com.elteren.msu.output;

public sealed interface MsuOutputLine permits
        SectionLine,
        SummaryLine,
        KeyValueLine,
        VersionUpdateLine,
        ModVersionLine,
        HeldModLine,
        BlockedModLine,
        DownloadLine,
        StatusLine,
        FailureLine,
        WarningLine,
        CountdownLine,
        ApplyLine,
        RollbackLine,
        DebugLine,
        AutomationLine,
        PlainLine {
}
