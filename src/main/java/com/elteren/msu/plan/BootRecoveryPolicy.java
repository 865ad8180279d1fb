/*
 * Runs after a boot fails. captureFailedBootContext gathers what was last applied from the pending
 * boot verification record, falling back to the apply journal, plus a culprit mod id from the
 * caller or the log tail. completeFailedBootRecovery then writes a failed-update fingerprint,
 * clears staging state, records the failure, can add hold policies to the saved config, and bumps
 * the failure streak. Metadata and config reads are lenient: errors become null, empty lists or
 * defaults. The fingerprint step runs first because it reads the staged plan when one exists, and
 * discardStagingWork then cleans up that staging state.
 */
package com.elteren.msu.plan;

import com.elteren.msu.config.ConfigException;
import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.ConfigNormalizer;
import com.elteren.msu.config.ModPolicies;
import com.elteren.msu.config.ModPolicy;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.SourcePaths;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.util.LogTailReader;
import com.elteren.msu.util.PathsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Orchestrates failed-update risk recording, auto-hold, and staging cleanup when boot fails.
 */
public final class BootRecoveryPolicy {

    private BootRecoveryPolicy() {
    }

    /**
     * Records the failed update, discards staging work, applies auto-hold and bumps the boot failure streak.
     * Errors are only logged.
     */
    public static void completeFailedBootRecovery(Path serverDir, FailedBootContext context) {
        // Any exception ends the sequence at that step, so later steps, including the streak bump,
        // are skipped; the error is only logged and never reaches the caller.
        try {
            captureFailedUpdateFingerprint(serverDir, context);
            discardStagingWork(serverDir);
            // A null context means nothing identifies the failed update, so only the streak is
            // bumped; fingerprinting above can still have used an existing staged plan.
            if (context == null) {
                UpdateMetadata.incrementBootFailureStreak(serverDir);
                return;
            }
            UpdateMetadata.writeFailedBootRecord(
                    serverDir,
                    context.exitCode(),
                    context.culpritModId(),
                    context.applyId(),
                    context.backupId(),
                    context.sourceName(),
                    context.sourceVersion(),
                    context.projects());
            applyAutoHold(serverDir, context);
            UpdateMetadata.incrementBootFailureStreak(serverDir);
        } catch (Exception exception) {
            MsuLog.consoleWarn("Failed boot recovery bookkeeping failed: " + exception.getMessage());
        }
    }

    /**
     * Builds recovery context from metadata and optional culprit token.
     */
    public static FailedBootContext captureFailedBootContext(Path serverDir, int exitCode, String culpritModId) throws IOException {
        UpdateMetadata.PendingBootVerification pending = readPendingBootVerificationLenient(serverDir);
        UpdateMetadata.ApplyJournal journal = readApplyJournalLenient(serverDir);
        // Each field comes from the pending verification when it could be read, otherwise from the
        // journal, otherwise empty; values are never mixed between the two records.
        String sourceName = pending == null ? (journal == null ? "" : journal.sourceName) : pending.sourceName;
        String sourceVersion = pending == null ? (journal == null ? "" : journal.sourceVersion) : pending.sourceVersion;
        String backupId = pending == null ? (journal == null ? "" : journal.backupId) : pending.backupId;
        String applyId = pending == null ? (journal == null ? "" : journal.applyId) : pending.applyId;
        // With neither a source name nor a backup id there is nothing to attribute, so null is
        // returned, which completeFailedBootRecovery handles as a bare streak bump.
        if ((sourceName == null || sourceName.isBlank()) && (backupId == null || backupId.isBlank())) {
            return null;
        }
        List<String> projects = projectsFromJournal(journal);
        // An explicit culprit wins; otherwise the tail of logs/latest.log is parsed, which gives
        // empty when no "provided by" phrase appears.
        String resolvedCulprit = culpritModId == null || culpritModId.isBlank()
                ? inferCulpritFromLog(serverDir)
                : culpritModId;
        return new FailedBootContext(
                exitCode,
                resolvedCulprit == null ? "" : resolvedCulprit,
                applyId == null ? "" : applyId,
                backupId == null ? "" : backupId,
                sourceName == null ? "" : sourceName,
                sourceVersion == null ? "" : sourceVersion,
                projects);
    }

    /**
     * Unreadable or corrupt metadata counts as absent, so recovery can continue on whatever the
     * other record holds.
     */
    private static UpdateMetadata.PendingBootVerification readPendingBootVerificationLenient(Path serverDir) {
        try {
            return UpdateMetadata.readPendingBootVerification(serverDir);
        } catch (Exception exception) {
            return null;
        }
    }

    private static UpdateMetadata.ApplyJournal readApplyJournalLenient(Path serverDir) {
        try {
            return UpdateMetadata.readApplyJournal(serverDir);
        } catch (Exception exception) {
            return null;
        }
    }

    private static void captureFailedUpdateFingerprint(Path serverDir, FailedBootContext context) throws IOException {
        StagedPlan plan = null;
        // Prefers the real staged plan; failing that, a minimal plan with just source name and
        // version, so the fingerprint still records which source failed.
        if (StagedPlan.exists(serverDir)) {
            plan = StagedPlan.read(serverDir);
        } else if (context != null) {
            plan = new StagedPlan();
            plan.sourceName = context.sourceName();
            plan.sourceVersion = context.sourceVersion();
        }
        if (plan == null) {
            return;
        }
        FailedUpdateFingerprint fingerprint = FailedUpdateFingerprint.fromPlan(
                new FailedUpdateFingerprint.PathContext(serverDir), plan);
        fingerprint.writtenAt = Instant.now().toString();
        UpdateMetadata.writeFailedUpdateFingerprint(serverDir, fingerprint);
    }

    static void discardStagingWork(Path serverDir) throws IOException {
        // Cleanup runs when either a plan file or staged files remain, so staged files left
        // without a plan are still cleared; the pending rollback is cleared in every case.
        if (StagedPlan.exists(serverDir) || StagedPlan.hasActiveStagedFiles(serverDir)) {
            StagedPlan.cleanupStagingState(serverDir);
        }
        UpdateMetadata.clearPendingRollback(serverDir);
    }

    /**
     * Collects file names of jars the journal installed under mods/; for example an install entry
     * targeting mods\foo-1.2.jar gives foo-1.2.jar, while non-install actions and paths outside
     * mods/ are skipped. The LinkedHashSet drops duplicates and keeps journal order.
     */
    private static List<String> projectsFromJournal(UpdateMetadata.ApplyJournal journal) {
        Set<String> projects = new LinkedHashSet<>();
        if (journal == null || journal.files == null) {
            return List.of();
        }
        for (UpdateMetadata.RollbackFile file : journal.files) {
            if (file == null || file.targetPath == null || file.targetPath.isBlank()) {
                continue;
            }
            if (!"install".equals(file.action)) {
                continue;
            }
            // Backslashes become slashes so Windows-style paths pass the mods/ prefix test and
            // split correctly at the last slash.
            String normalized = file.targetPath.replace('\\', '/');
            if (!normalized.startsWith("mods/")) {
                continue;
            }
            String filename = normalized.substring(normalized.lastIndexOf('/') + 1);
            if (!filename.isBlank()) {
                projects.add(filename);
            }
        }
        return List.copyOf(projects);
    }

    private static String inferCulpritFromLog(Path serverDir) {
        Path logPath = serverDir.resolve("logs").resolve("latest.log");
        String text = LogTailReader.readTail(logPath);
        return BootFailureLogParser.parseCulprit(text, "");
    }

    /**
     * Holding is opt-in through bootWatchdog.autoHoldOnFailedBoot; when the config cannot be
     * loaded, loadConfig's defaults decide this.
     */
    private static void applyAutoHold(Path serverDir, FailedBootContext context) throws IOException, ConfigException {
        MsuRuntimeConfig config = loadConfig(serverDir);
        if (!config.advanced.bootWatchdog.autoHoldOnFailedBoot) {
            return;
        }
        Set<String> tokens = resolveHoldTokens(serverDir, config, context);
        if (tokens.isEmpty()) {
            return;
        }
        Map<String, ModPolicy> policies = config.advanced.modPolicies;
        // Each token gets a policy whose second argument is true and the others null; putPolicy's
        // returned map feeds the next call, so all tokens accumulate.
        for (String token : tokens) {
            policies = ModPolicies.putPolicy(policies, token, new ModPolicy(null, true, null));
        }
        // The config record is rebuilt with only modPolicies replaced and every other advanced
        // field passed through in constructor order; any new AdvancedSection field has to be
        // threaded through here as well.
        MsuRuntimeConfig updated = new MsuRuntimeConfig(
                config.debug,
                config.mods,
                config.server,
                config.self,
                config.automation,
                new MsuRuntimeConfig.AdvancedSection(
                        config.advanced.unknownModPolicy,
                        config.advanced.duplicateModPolicy,
                        config.advanced.modUpgradePolicy,
                        config.advanced.readinessMode,
                        policies,
                        config.advanced.maxRollbackBackups,
                        config.advanced.removeUnmanagedMods,
                        config.advanced.removeIncompatibleManagedMods,
                        config.advanced.followServerMinecraftVersion,
                        config.advanced.mrpackMode,
                        config.advanced.autoInstallDependencies,
                        config.advanced.autoInstallOptionalDependencies,
                        config.advanced.betterFabricConsoleFormatting,
                        config.advanced.compatibilityOverrides,
                        config.advanced.bootWatchdog,
                        config.advanced.allowRemoveUnmanagedMods,
                        config.advanced.trustMrpackRootOverrides,
                        config.advanced.allowModrinthBaseOverride));
        // The rebuilt config is normalized before saving, and the fresh list passed to the
        // normalizer is dropped afterwards.
        ConfigFile.save(serverDir, ConfigNormalizer.normalize(serverDir, updated, new ArrayList<>()));
        MsuLog.consoleWarn(
                "Auto-held mod(s) after failed boot on "
                        + LocalDate.now()
                        + " (" + context.sourceName()
                        + " " + context.sourceVersion()
                        + "): " + String.join(", ", tokens));
    }

    /**
     * Chooses which tokens to hold. Under scope allInApply every jar installed by the failed apply
     * is held. If that yields nothing, or under any other scope, a known culprit is held together
     * with matching mod-list entries. With no culprit, the installed jars are held as a last
     * resort.
     */
    private static Set<String> resolveHoldTokens(Path serverDir, MsuRuntimeConfig config, FailedBootContext context) {
        Set<String> tokens = new LinkedHashSet<>();
        if ("allInApply".equalsIgnoreCase(config.advanced.bootWatchdog.autoHoldScope)) {
            for (String project : context.projects()) {
                String token = tokenForInstalledJar(project, config);
                if (!token.isBlank()) {
                    tokens.add(token);
                }
            }
            if (!tokens.isEmpty()) {
                return tokens;
            }
        }
        String culprit = context.culpritModId();
        if (culprit != null && !culprit.isBlank()) {
            addCulpritHoldTokens(tokens, serverDir, config, culprit);
            return tokens;
        }
        for (String project : context.projects()) {
            String token = tokenForInstalledJar(project, config);
            if (!token.isBlank()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * Besides the culprit itself, adds each mod-list entry whose normalized form equals it or,
     * with hyphens removed, equals, contains or is contained in it. For example, if normalizeToken
     * leaves these lower-case forms unchanged, culprit foo-bar (compact foobar) also pulls in list
     * entries foobar and foo-bar-extra.
     */
    private static void addCulpritHoldTokens(Set<String> tokens, Path serverDir, MsuRuntimeConfig config, String culprit) {
        tokens.add(ModPolicies.normalizeToken(culprit));
        String compactCulprit = ModPolicies.normalizeToken(culprit).replace("-", "");
        for (String token : readModListTokens(serverDir, config)) {
            String normalizedToken = ModPolicies.normalizeToken(token);
            if (normalizedToken.isBlank()) {
                continue;
            }
            String compactToken = normalizedToken.replace("-", "");
            if (normalizedToken.equals(ModPolicies.normalizeToken(culprit))
                    || compactToken.equals(compactCulprit)
                    || compactToken.contains(compactCulprit)
                    || compactCulprit.contains(compactToken)) {
                tokens.add(normalizedToken);
            }
        }
    }

    private static List<String> readModListTokens(Path serverDir, MsuRuntimeConfig config) {
        // Only a mod-list source has a list file; any other source type, a missing file or any
        // read error yields no extra tokens.
        if (config == null || config.mods == null || !"mod-list".equals(config.mods.sourceType)) {
            return List.of();
        }
        try {
            Path listFile = SourcePaths.resolveModListFile(serverDir, config.mods);
            if (!Files.isRegularFile(listFile)) {
                return List.of();
            }
            // Read with 8192 as the size limit. Each line is trimmed, text from # onward is
            // dropped and blank results are skipped, so "foo  # note" gives foo.
            String raw = PathsUtil.readUtf8Limited(listFile, 8192, "mod-list " + listFile);
            List<String> tokens = new ArrayList<>();
            for (String line : raw.split("\\R")) {
                String trimmed = line == null ? "" : line.trim();
                int comment = trimmed.indexOf('#');
                if (comment >= 0) {
                    trimmed = trimmed.substring(0, comment).trim();
                }
                if (!trimmed.isBlank()) {
                    tokens.add(trimmed);
                }
            }
            return tokens;
        } catch (Exception exception) {
            return List.of();
        }
    }

    /**
     * Maps a jar file name to a hold token. An existing policy key found inside the lower-cased
     * name wins, in key iteration order. Otherwise the part before the first hyphen is used, so
     * foo-1.2.jar gives foo. With no hyphen, or one at index 0, the name minus .jar is used.
     */
    private static String tokenForInstalledJar(String filename, MsuRuntimeConfig config) {
        String lower = filename.toLowerCase(Locale.ROOT);
        for (String token : config.advanced.modPolicies.keySet()) {
            if (lower.contains(token.toLowerCase(Locale.ROOT))) {
                return token;
            }
        }
        int dash = lower.indexOf('-');
        if (dash > 0) {
            return ModPolicies.normalizeToken(lower.substring(0, dash));
        }
        return ModPolicies.normalizeToken(lower.replace(".jar", ""));
    }

    /**
     * Every load failure, not only ConfigException, falls back to defaults; applyAutoHold then
     * saves those defaults plus the new holds.
     */
    private static MsuRuntimeConfig loadConfig(Path serverDir) throws IOException, ConfigException {
        try {
            return ConfigFile.load(serverDir).config();
        } catch (Exception exception) {
            return ConfigFile.defaults();
        }
    }

    /**
     * Snapshot of a failed boot. captureFailedBootContext fills every string with a non-null
     * value, and projects lists the installed jar file names.
     */
    public record FailedBootContext(
            int exitCode,
            String culpritModId,
            String applyId,
            String backupId,
            String sourceName,
            String sourceVersion,
            List<String> projects) {
    }
}
