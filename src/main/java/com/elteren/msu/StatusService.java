/*
 * Builds the ordered list of output lines for the status command by filling one MsuOutputBuilder
 * section by section: runtime facts and the staged plan, config, automation, the last recorded
 * operation, boot recovery, the safety block from StatusUnsafeStateCollector, and console
 * formatting. The two shorter overloads forward to the nine-argument method with "Fabric Loader"
 * as the loader label. Reads of the plan, the resolved source and the rollback data are each
 * wrapped in a try, so one failure becomes a single message line instead of aborting the whole
 * report. A null config or state drops the sections that depend on it.
 */
package com.elteren.msu;

import com.elteren.msu.config.AutoUpdateMode;
import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.ConsoleColorMode;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.UpdaterState;
import com.elteren.msu.integration.BetterFabricConsoleIntegration;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.output.KeyValueType;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.output.StyleToken;
import com.elteren.msu.plan.RollbackService;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.UpdateMetadata;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class StatusService {
    /**
     * Source of the boot-recovery data; it is queried once on every full status build.
     */
    private final RollbackService rollbackService;

    public StatusService(RollbackService rollbackService) {
        this.rollbackService = rollbackService;
    }

    /**
     * Minimal form: the loader version is empty, so no loader row is printed. Config, state and
     * resolver are null, so the config, automation, last-operation and console sections are
     * skipped, and the wrapper is reported as inactive.
     */
    public List<MsuOutputLine> buildStatusLines(Path serverDir, String minecraftVersion, String wrapperStatus) {
        return buildStatusLines(serverDir, minecraftVersion, "Fabric Loader", "", wrapperStatus, null, null, null, false);
    }

    public List<MsuOutputLine> buildStatusLines(
            Path serverDir,
            String minecraftVersion,
            String fabricLoaderVersion,
            String wrapperStatus,
            MsuRuntimeConfig config,
            UpdaterState.Snapshot state,
            ConfigSourceResolver sourceResolver,
            boolean wrapperActive) {
        // Fixes the label to "Fabric Loader"; a null or blank fabricLoaderVersion still suppresses
        // the loader row.
        return buildStatusLines(serverDir, minecraftVersion, "Fabric Loader", fabricLoaderVersion, wrapperStatus,
                config, state, sourceResolver, wrapperActive);
    }

    /**
     * Sections appear in a fixed order, and serverDir is the root for every plan, rollback and
     * metadata read below.
     */
    public List<MsuOutputLine> buildStatusLines(
            Path serverDir,
            String minecraftVersion,
            String loaderLabel,
            String loaderVersion,
            String wrapperStatus,
            MsuRuntimeConfig config,
            UpdaterState.Snapshot state,
            ConfigSourceResolver sourceResolver,
            boolean wrapperActive) {
        MsuOutputBuilder builder = new MsuOutputBuilder();
        builder.commandHeader("status");
        builder.section("Runtime");
        // Answered from the existence check alone, before the plan is parsed, so it can say "yes"
        // even when the read below fails.
        builder.keyValue("Pending staged update", StagedPlan.exists(serverDir) ? "yes" : "no", KeyValueType.STATUS);
        builder.keyValue("Running Minecraft", minecraftVersion, KeyValueType.VERSION);
        if (loaderVersion != null && !loaderVersion.isBlank()) {
            // A null or blank label falls back to "Loader", but the row itself only appears when a
            // version is present.
            String label = loaderLabel == null || loaderLabel.isBlank() ? "Loader" : loaderLabel;
            builder.keyValue(label, loaderVersion, KeyValueType.VERSION);
        }
        builder.keyValue("Wrapper mode", wrapperStatus, KeyValueType.STATUS);
        // String.valueOf prints "true" or "false" here, unlike the yes/no and on/off wording of
        // the neighbouring rows.
        builder.keyValue("Wrapper active", String.valueOf(wrapperActive), KeyValueType.STATUS);

        if (StagedPlan.exists(serverDir)) {
            // An unreadable plan is reported as one error line carrying the exception message, and
            // the rest of the report still runs.
            try {
                StagedPlan plan = StagedPlan.read(serverDir);
                // Name and version are joined with one space; by Java string concatenation a null
                // field prints as "null".
                builder.keyValue("Plan source", plan.sourceName + " " + plan.sourceVersion, KeyValueType.STATUS);
                if (plan.minecraftVersion != null && !plan.minecraftVersion.isBlank()) {
                    builder.keyValue("Plan Minecraft", plan.minecraftVersion, KeyValueType.VERSION);
                }
                // Only the count of staged files is shown, not their names.
                builder.keyValue("Staged files", String.valueOf(plan.files.size()), KeyValueType.STATUS);
            } catch (Exception exception) {
                builder.addAll(List.of(MsuOutputBuilder.linePlain("Could not read staged plan: " + exception.getMessage(), StyleToken.ERROR)));
            }
        }
        if (config != null) {
            builder.section("Config");
            builder.keyValue("Debug", String.valueOf(config.debug), KeyValueType.CONFIG);
            builder.keyValue("Source type", config.mods.sourceType, KeyValueType.CONFIG);
            // A null or blank path is displayed as "not configured".
            builder.keyValue("Source path",
                    config.mods.sourcePath == null || config.mods.sourcePath.isBlank()
                            ? "not configured"
                            : config.mods.sourcePath,
                    KeyValueType.CONFIG);
            builder.keyValue("Release channel", config.mods.releaseChannel, KeyValueType.CONFIG);
            // Resolution is attempted only when the resolver reports the config as configured. A
            // failure degrades to a warning line rather than an error line.
            if (sourceResolver != null && sourceResolver.isConfigured(config)) {
                try {
                    builder.keyValue("Resolved source", sourceResolver.resolve(config).displayLabel(), KeyValueType.CONFIG);
                } catch (Exception exception) {
                    builder.addAll(List.of(MsuOutputBuilder.linePlain(
                            "Resolved source unavailable: " + exception.getMessage(),
                            StyleToken.WARNING)));
                }
            }
            builder.keyValue("Server maintenance", config.server.maintenance.enabled ? "on" : "off", KeyValueType.CONFIG);
            builder.keyValue("Server upgrade", ConfigFile.encodeServerUpgradeToken(config.server.upgrade), KeyValueType.CONFIG);
            builder.keyValue("Self update", config.self.enabled ? "on" : "off", KeyValueType.CONFIG);
            builder.keyValue("Unknown mod policy", config.advanced.unknownModPolicy, KeyValueType.CONFIG);
            builder.keyValue("Mod upgrade policy", config.advanced.modUpgradePolicy, KeyValueType.CONFIG);
            builder.keyValue("Readiness mode", config.advanced.readinessMode, KeyValueType.CONFIG);
            // Only the number of per-mod policies is shown, not their contents.
            builder.keyValue("Mod policies", String.valueOf(config.advanced.modPolicies.size()), KeyValueType.CONFIG);

            builder.section("Automation");
            // The raw mode string is parsed first, so the row shows the parsed mode's configName()
            // rather than the text as written in config.
            AutoUpdateMode mode = AutoUpdateMode.parse(config.automation.mode);
            builder.keyValue("Automation mode", mode.configName(), KeyValueType.STATUS);
            builder.keyValue("Automation interval", config.automation.intervalMinutes + "m", KeyValueType.STATUS);
            // Target names are joined with ", "; an empty list joins to an empty string, which the
            // next row prints as "none".
            String targets = config.automation.targets.stream()
                    .map(MsuRuntimeConfig.AutomationTarget::configName)
                    .collect(Collectors.joining(", "));
            builder.keyValue("Automation targets", targets.isBlank() ? "none" : targets, KeyValueType.STATUS);
            // For example, an INSTALL mode with an empty target list adds the warning built by
            // automationNoTargetsWarning. A DISABLED mode never warns.
            if (mode != AutoUpdateMode.DISABLED && config.automation.targets.isEmpty()) {
                builder.addAll(List.of(MsuOutputBuilder.linePlain(automationNoTargetsWarning(mode), StyleToken.WARNING)));
            }
        }
        if (state != null) {
            builder.section("Last operation");
            // The operation row is always printed; the four rows after it appear only when their
            // value is non-blank.
            builder.keyValue("Operation", state.operation, KeyValueType.STATUS);
            if (state.lastCheck != null && !state.lastCheck.isBlank()) {
                builder.keyValue("Last check", state.lastCheck, KeyValueType.STATUS);
            }
            if (state.lastStage != null && !state.lastStage.isBlank()) {
                builder.keyValue("Last stage", state.lastStage, KeyValueType.STATUS);
            }
            if (state.lastAutomationDecision != null && !state.lastAutomationDecision.isBlank()) {
                builder.keyValue("Last automation", state.lastAutomationDecision, KeyValueType.STATUS);
            }
            if (state.lastError != null && !state.lastError.isBlank()) {
                builder.keyValue("Last error", state.lastError, KeyValueType.STATUS);
            }
            // suggestedAction returns "" when none of its rules match, and then no suggestion line
            // is added.
            String suggested = suggestedAction(state);
            if (!suggested.isBlank()) {
                builder.addAll(List.of(MsuOutputBuilder.linePlain("Suggested action: " + suggested, StyleToken.WARNING)));
            }
        }

        try {
            // All boot-recovery reads share this one try, so an exception from any of them skips
            // the rest of the section and becomes one warning line. The heading is added only
            // after status() returns, so if status() itself fails there is no "Boot recovery"
            // heading.
            RollbackService.RollbackStatus rollback = rollbackService.status(serverDir);
            builder.section("Boot recovery");
            builder.keyValue("Pending boot verification", rollback.pendingBootVerification() ? "yes" : "no", KeyValueType.STATUS);
            if (rollback.pendingBootVerification()) {
                builder.keyValue("Pending apply source", rollback.pendingSourceName() + " " + rollback.pendingSourceVersion(), KeyValueType.STATUS);
                // The backup id row is skipped when the id is blank.
                if (!rollback.pendingBackupId().isBlank()) {
                    builder.keyValue("Pending apply backup id", rollback.pendingBackupId(), KeyValueType.STATUS);
                }
                builder.addAll(List.of(MsuOutputBuilder.linePlain("Boot verification is still pending. The server exited cleanly before confirmation. Start again through the wrapper to confirm this update, or rollback manually.", StyleToken.WARNING)));
            }
            // Read straight from update metadata rather than through rollbackService; null means
            // no failed boot is recorded.
            UpdateMetadata.FailedBootRecord failedBoot = UpdateMetadata.readFailedBootRecord(serverDir);
            if (failedBoot != null) {
                builder.keyValue("Last failed apply", failedBoot.sourceName + " " + failedBoot.sourceVersion, KeyValueType.STATUS);
                builder.keyValue("Failed boot exit code", String.valueOf(failedBoot.exitCode), KeyValueType.STATUS);
                if (failedBoot.culpritModId != null && !failedBoot.culpritModId.isBlank()) {
                    builder.keyValue("Culprit mod", failedBoot.culpritModId, KeyValueType.STATUS);
                }
                builder.addAll(List.of(MsuOutputBuilder.linePlain("Run /msu boot clear-failure after fixing the issue to allow automation again.", StyleToken.WARNING)));
            }
            UpdateMetadata.BootFailureStreak streak = UpdateMetadata.readBootFailureStreak(serverDir);
            // Shown only for a positive count; a missing record or a count of zero prints nothing.
            if (streak != null && streak.count > 0) {
                builder.keyValue("Consecutive failed boots", String.valueOf(streak.count), KeyValueType.STATUS);
            }
            builder.keyValue("Rollback available", rollback.rollbackAvailable() ? "yes" : "no", KeyValueType.STATUS);
            // The last backup id is printed only when a rollback is available.
            if (rollback.rollbackAvailable()) {
                builder.keyValue("Last apply backup id", rollback.lastApplyBackupId(), KeyValueType.STATUS);
            }
            if (!rollback.backupIds().isEmpty()) {
                builder.keyValue("Known backup ids", String.join(", ", rollback.backupIds()), KeyValueType.STATUS);
            }
        } catch (Exception exception) {
            builder.addAll(List.of(MsuOutputBuilder.linePlain("Rollback status unavailable: " + exception.getMessage(), StyleToken.WARNING)));
        }
        // The safety block is always appended, even when config and state are null; the collector
        // builds its own section and fallback text.
        builder.addAll(StatusUnsafeStateCollector.collect(serverDir, config, state, wrapperActive));

        // This section needs config because the formatting mode comes from config.advanced.
        if (config != null) {
            builder.section("Console formatting");
            // Colour permission comes from the logger's effective mode, not from config. The same
            // flag feeds both rows below, so "formatting active" and "active renderer" always
            // agree.
            boolean colourAllowed = ConsoleColorMode.allowsServerLogColour(MsuLog.effectiveMode());
            builder.keyValue("Embedded formatter", String.valueOf(BetterFabricConsoleIntegration.isEmbeddedAvailable()), KeyValueType.STATUS);
            builder.keyValue("External BFC detected", String.valueOf(BetterFabricConsoleIntegration.isLoaded()), KeyValueType.STATUS);
            builder.keyValue("Formatting", config.advanced.betterFabricConsoleFormatting, KeyValueType.STATUS);
            builder.keyValue("Colour allowed", String.valueOf(colourAllowed), KeyValueType.STATUS);
            builder.keyValue("Server log formatting active",
                    String.valueOf(BetterFabricConsoleIntegration.isFormattingActive(
                            config.advanced.betterFabricConsoleFormatting,
                            colourAllowed)),
                    KeyValueType.STATUS);
            builder.keyValue("Active renderer",
                    activeConsoleRenderer(config.advanced.betterFabricConsoleFormatting, colourAllowed),
                    KeyValueType.STATUS);
        }
        return builder.lines();
    }

    /**
     * Checks run in order: inactive formatting gives "plain"; active formatting with the external
     * integration loaded gives "external BFC"; otherwise "embedded MSU ANSI". When both are
     * available, the external one wins.
     */
    private static String activeConsoleRenderer(String mode, boolean colourAllowed) {
        if (!BetterFabricConsoleIntegration.isFormattingActive(mode, colourAllowed)) {
            return "plain";
        }
        if (BetterFabricConsoleIntegration.isLoaded()) {
            return "external BFC";
        }
        return "embedded MSU ANSI";
    }

    /**
     * The mode's configName() appears twice, once in the description and once inside the suggested
     * config command.
     */
    public static String automationNoTargetsWarning(AutoUpdateMode mode) {
        return "Automation mode is " + mode.configName()
                + ", but no targets are configured. Add targets with /msu config set automation "
                + mode.configName() + " server mods self.";
    }

    /**
     * Joins lastAutomationDecision and lastCheck with one space, with nulls treated as empty,
     * lowercases the result, and applies the rules in order, where the first match wins. For
     * example, "Blocked by unknown mod policy" contains "unknown" and "policy", so it gets the
     * unknown-policy suggestion even though it also contains "blocked". Words can match across the
     * two fields, such as "unknown" in one and "policy" in the other.
     */
    private static String suggestedAction(UpdaterState.Snapshot state) {
        String combined = ((state.lastAutomationDecision == null ? "" : state.lastAutomationDecision)
                + " "
                + (state.lastCheck == null ? "" : state.lastCheck)).toLowerCase();
        if (combined.contains("unknown") && combined.contains("policy")) {
            return OperatorMessages.unknownModPolicySuggestion();
        }
        if (combined.contains("skipped") || combined.contains("blocked")) {
            return "Run /msu check mods or /msu check all for details.";
        }
        // Reached only when neither "skipped" nor "blocked" appears anywhere in the combined text.
        if (combined.contains("staged plan is pending")) {
            return "Apply with wrapper restart or run /msu stage cancel to clear the pending plan.";
        }
        // An empty string tells the caller to print no suggestion.
        return "";
    }
}
