/*
 * Builds the "Safety" section of the status report from server-dir metadata, the staged plan,
 * config, environment variables and the last state snapshot. Each check that finds a condition
 * prints a block through appendBlock, giving three flags (automation blocked, safe to start, files
 * changed), a next action and a do-not-run line; some checks print only a plain line or one
 * key-value row. All checks run in a fixed order inside one try, so an exception stops the later
 * checks and leaves one warning line. If nothing matched and nothing threw, a single "no markers"
 * line is printed instead.
 */
package com.elteren.msu;

import com.elteren.msu.config.AutoUpdateMode;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.UpdaterState;
import com.elteren.msu.output.KeyValueType;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.output.StyleToken;
import com.elteren.msu.plan.FailedUpdateFingerprint;
import com.elteren.msu.plan.InstallPreflightGate;
import com.elteren.msu.plan.QuarantineService;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.UpdateMetadata;
import com.elteren.msu.target.server.MinecraftVersionResolver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Collects operator-facing unsafe-state markers for {@code /msu status}.
 */
final class StatusUnsafeStateCollector {
    /**
     * Private constructor; the class is used only through its static methods.
     */
    private StatusUnsafeStateCollector() {
    }

    static List<MsuOutputLine> collect(
            Path serverDir,
            MsuRuntimeConfig config,
            UpdaterState.Snapshot state,
            boolean wrapperActive) {
        List<MsuOutputLine> lines = new ArrayList<>();
        MsuOutputBuilder builder = new MsuOutputBuilder();
        builder.section("Safety");
        // Set by every check that prints something and by the error path; it decides whether the
        // fallback line is printed.
        boolean any = false;

        try {
            if (QuarantineService.hasUnacknowledgedQuarantine(serverDir)) {
                any = true;
                // Unlike most blocks, the safe-to-start flag here is not fixed but comes from the
                // preflight gate's own check.
                appendBlock(builder, "Invalid staged plan quarantined",
                        QuarantineService.latestSummary(serverDir),
                        true,
                        InstallPreflightGate.isKnownSafeToStartAfterPreflightBlock(serverDir),
                        false,
                        "/msu quarantine acknowledge",
                        "Do not run: automation stage or install until quarantine is acknowledged.");
            }
            // Null means no record. This block and the preflight branch below can both print the
            // title "Automation install blocked" in one report.
            UpdateMetadata.InstallBlockedBeforeApply blocked = UpdateMetadata.readInstallBlockedBeforeApply(serverDir);
            if (blocked != null) {
                any = true;
                appendBlock(builder, "Automation install blocked",
                        blocked.reason,
                        true,
                        true,
                        false,
                        "Review staged plan and run /msu stage confirm-destructive true if appropriate.",
                        "Do not run: unattended install until destructive approval is complete.");
            }
            // The plan is examined only when config is present, because the preflight gate needs
            // it.
            if (StagedPlan.exists(serverDir) && config != null) {
                StagedPlan plan = StagedPlan.read(serverDir);
                // The preview is refreshed against serverDir before blockedReason is called, so
                // the gate evaluates the refreshed plan.
                plan.refreshDestructiveRemovalPreview(serverDir);
                Optional<String> installBlocked = InstallPreflightGate.blockedReason(serverDir, plan, config);
                if (installBlocked.isPresent()) {
                    any = true;
                    String detail = installBlocked.get();
                    // A reason that contains "Destructive confirmation required", or any reason on
                    // a plan flagged for manual approval, gets the destructive-confirmation block;
                    // every other reason gets the generic install-blocked block.
                    if (detail.contains("Destructive confirmation required") || plan.manualApprovalRequired) {
                        appendBlock(builder, "Destructive confirmation required",
                                detail,
                                true,
                                true,
                                false,
                                "/msu stage confirm-destructive true",
                                "Do not run: automation install or wrapper apply until destructive scope is approved.");
                    } else {
                        appendBlock(builder, "Automation install blocked",
                                detail,
                                true,
                                true,
                                false,
                                "Resolve staged plan safety issues before install.",
                                "Do not run: automation install.");
                    }
                } else if (plan.manualApprovalRequired) {
                    any = true;
                    // Reached only when the gate gives no reason but the plan still flags manual
                    // approval, so the wording is hedged with "may require".
                    appendBlock(builder, "Destructive confirmation required",
                            "Staged plan may require manual approval before install.",
                            true,
                            true,
                            false,
                            "/msu stage confirm-destructive true if removals are intended.",
                            "Do not run: automation install without review.");
                }
            }
            FailedUpdateFingerprint retry = UpdateMetadata.readFailedUpdateFingerprint(serverDir);
            // A fingerprint with a blank id is treated as absent.
            if (retry != null && !retry.fingerprintId.isBlank()) {
                any = true;
                // Safe to start is reported true only when no failed boot record exists.
                appendBlock(builder, "Failed update fingerprint blocks automation retry",
                        "Failed update fingerprint ID: " + retry.fingerprintId,
                        true,
                        !UpdateMetadata.hasFailedBootRecord(serverDir),
                        false,
                        "/msu boot force-retry current only after you understand the failed update.",
                        "Do not run: unattended automation retry of the same failed fingerprint.");
                builder.plain("Automation retry is blocked for fingerprint " + retry.fingerprintId + ".");
                builder.plain("Manual staging is allowed only if you understand the failed update and intend to retry.");
            }
            UpdateMetadata.PendingBootVerification pending = UpdateMetadata.readPendingBootVerification(serverDir);
            if (pending != null) {
                any = true;
                // The only block that reports both "safe to start" and "files changed" as true.
                appendBlock(builder, "Pending boot verification",
                        "Last apply from " + pending.sourceName + " " + pending.sourceVersion + " awaits boot confirmation.",
                        true,
                        true,
                        true,
                        "Restart through the wrapper and confirm boot, or rollback manually.",
                        "Do not run: /msu boot clear-failure until you understand why boot did not confirm.");
                // The extra line appears only when a boot attempt was recorded for this pending
                // verification.
                if (UpdateMetadata.hasBootAttempted(serverDir)) {
                    builder.plain("Clean exit before boot confirmation may have occurred; verification is still pending.");
                }
            }
            if (UpdateMetadata.hasFailedBootRecord(serverDir)) {
                any = true;
                appendBlock(builder, "Failed boot record",
                        "Last apply did not boot successfully.",
                        true,
                        false,
                        true,
                        "/msu boot clear-failure after fixing the root cause.",
                        "Do not run: automation stage or install until failure is understood.");
            }
            UpdateMetadata.ApplyJournal journal = UpdateMetadata.readApplyJournal(serverDir);
            // The phase is compared ignoring case. Only these two phases are reported, and the
            // else-if limits the output to at most one journal block.
            if (journal != null && "metadata-finalization-failed".equalsIgnoreCase(journal.phase)) {
                any = true;
                appendBlock(builder, "Metadata finalization failed",
                        "Files may be applied but metadata repair is required.",
                        true,
                        false,
                        true,
                        "Restart wrapper to resume metadata finalization or rollback.",
                        "Do not run: normal server start until repair completes.");
            } else if (journal != null && "apply-rollback-failed".equalsIgnoreCase(journal.phase)) {
                any = true;
                appendBlock(builder, "Rollback failed",
                        "A rollback attempt did not complete cleanly.",
                        true,
                        false,
                        false,
                        "Inspect apply journal and release locked files before retrying.",
                        "Do not run: automation until rollback state is resolved.");
            }
            // Three outcomes: config allows overrides and either variable is set, which gives a
            // full block; a variable is set but overrides are not allowed or config is null, which
            // gives a plain note; neither variable is set, which prints nothing.
            if (config != null && config.advanced.allowModrinthBaseOverride
                    && (System.getenv("MSU_MODRINTH_API_BASE") != null
                    || System.getenv("MSU_MODRINTH_CDN_BASE") != null)) {
                any = true;
                appendBlock(builder, "Modrinth override active",
                        "Modrinth API/CDN base override is enabled in config.",
                        false,
                        true,
                        false,
                        "Verify override endpoints are trusted.",
                        "Do not run: production automation against untrusted Modrinth mirrors.");
            } else if (System.getenv("MSU_MODRINTH_API_BASE") != null
                    || System.getenv("MSU_MODRINTH_CDN_BASE") != null) {
                any = true;
                builder.plain("Modrinth override ignored: env override set but advanced.allowModrinthBaseOverride is false.");
            }
            // Compares the recorded applied-server metadata against the live files, using the
            // Minecraft version currently running.
            if (UpdateMetadata.hasAppliedServerFilesDrift(serverDir, MinecraftVersionResolver.currentMinecraftVersion(), "", "")) {
                any = true;
                appendBlock(builder, "Applied server metadata may be stale",
                        "applied-server-files.json does not match live server files.",
                        false,
                        true,
                        false,
                        "Run /msu check server or rollback metadata-aligned state.",
                        "Do not run: server upgrade automation until metadata matches live files.");
            }
            // Any decision containing "blocked", ignoring case, is echoed as one key-value row
            // rather than a full block.
            if (state != null && state.lastAutomationDecision != null
                    && state.lastAutomationDecision.toLowerCase().contains("blocked")) {
                any = true;
                builder.keyValue("Last automation block", state.lastAutomationDecision, KeyValueType.STATUS);
            }
            // INSTALL mode without an active wrapper gets one plain line; the other modes are not
            // flagged here.
            if (!wrapperActive && config != null
                    && AutoUpdateMode.parse(config.automation.mode)
                    == AutoUpdateMode.INSTALL) {
                any = true;
                builder.plain("Automation install blocked: wrapper mode is not active.");
            }
        } catch (Exception exception) {
            // Setting any here keeps the "no markers" line from appearing after a partial check.
            builder.addAll(List.of(MsuOutputBuilder.linePlain(
                    "Safety state unavailable: " + exception.getMessage(),
                    StyleToken.WARNING)));
            any = true;
        }

        if (!any) {
            builder.plain("No active unsafe automation markers detected.");
        }
        // The builder's lines are copied into a fresh list that the caller receives.
        lines.addAll(builder.lines());
        return lines;
    }

    /**
     * Prints six lines in a fixed layout: "title: whatHappened", the three flag rows as
     * "true"/"false" in the same order as the parameters, then the next-action line and the
     * do-not-run line.
     */
    private static void appendBlock(MsuOutputBuilder builder,
            String title,
            String whatHappened,
            boolean automationBlocked,
            boolean safeToStart,
            boolean filesChanged,
            String nextAction,
            String doNotRun) {
        builder.plain(title + ": " + whatHappened);
        builder.keyValue("Automation blocked", String.valueOf(automationBlocked), KeyValueType.STATUS);
        builder.keyValue("Server safe to start", String.valueOf(safeToStart), KeyValueType.STATUS);
        builder.keyValue("Files changed", String.valueOf(filesChanged), KeyValueType.STATUS);
        builder.plain("Next safe action: " + nextAction);
        // Callers may already pass the prefix; avoid printing it twice.
        builder.plain(doNotRun.startsWith("Do not run: ") ? doNotRun : "Do not run: " + doNotRun);
    }
}
