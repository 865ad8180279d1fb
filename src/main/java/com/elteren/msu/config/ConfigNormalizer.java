/*
 * Validates and canonicalizes a loaded runtime config by rebuilding its mods, advanced, server and
 * automation sections, each through its own helper, and returns a new MsuRuntimeConfig. Problems
 * with the mods source or release channel throw ConfigException, as does anything
 * AutoUpdateMode.parseRequired throws. Unsupported policy, mode and watchdog values are replaced
 * by fallbacks and reported by appending text to the caller's warnings list. The advanced section
 * is built before the server section because the server check reads its normalized
 * followServerMinecraftVersion flag. The debug and self values are passed through unchanged.
 */
package com.elteren.msu.config;

import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.target.server.MinecraftVersionResolver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ConfigNormalizer {
    /**
     * The empty string is allowed so that a config with no source type passes validation and
     * yields an unconfigured mods section.
     */
    private static final Set<String> ALLOWED_SOURCE_TYPES = Set.of("", "mods-folder", "mod-list", "mrpack");

    private ConfigNormalizer() {
    }

    /**
     * A null warnings list is swapped for a local one, so the warnings are still collected but the
     * caller never sees them. The first hard error aborts the whole normalization.
     */
    public static MsuRuntimeConfig normalize(Path serverDir, MsuRuntimeConfig config, List<String> warnings)
            throws ConfigException {
        if (warnings == null) {
            warnings = new ArrayList<>();
        }
        MsuRuntimeConfig.ModsSection mods = normalizeMods(serverDir, config.mods);
        // This must run before normalizeServer, which receives the normalized advanced section
        // rather than the raw one.
        MsuRuntimeConfig.AdvancedSection advanced = normalizeAdvanced(config, warnings);
        MsuRuntimeConfig.ServerSection server = normalizeServer(config.server, advanced, warnings);
        MsuRuntimeConfig.AutomationSection automation = normalizeAutomation(config.automation);
        return new MsuRuntimeConfig(config.debug, mods, server, config.self, automation, advanced);
    }

    private static MsuRuntimeConfig.ModsSection normalizeMods(Path serverDir, MsuRuntimeConfig.ModsSection mods)
            throws ConfigException {
        // The match uses the trimmed lower-case form, so " MrPack " becomes "mrpack". The error
        // message quotes the raw value so the operator sees exactly what they wrote.
        String type = mods.sourceType == null ? "" : mods.sourceType.trim().toLowerCase(Locale.ROOT);
        if (!ALLOWED_SOURCE_TYPES.contains(type)) {
            throw new ConfigException(OperatorMessages.formatUnsupportedSourceType(mods.sourceType));
        }

        String path = mods.sourcePath == null ? "" : mods.sourcePath.trim();
        // With no source type, any configured path is dropped and only the release channel is
        // still validated.
        if (type.isBlank()) {
            return new MsuRuntimeConfig.ModsSection(
                    "",
                    "",
                    normalizeReleaseChannel(mods.releaseChannel));
        }

        // A mods-folder source gets a default directory when its path is blank and needs no
        // further checks.
        if ("mods-folder".equals(type)) {
            if (path.isBlank()) {
                path = ".minecraft-server-updater/mods-folder";
            }
            return new MsuRuntimeConfig.ModsSection(
                    type,
                    path,
                    normalizeReleaseChannel(mods.releaseChannel));
        }

        // After mods-folder returns and mod-list receives its default, only an mrpack source can
        // reach the required-path error below.
        if ("mod-list".equals(type) && path.isBlank()) {
            path = ".minecraft-server-updater/mod-list";
        }
        if (path.isBlank()) {
            throw new ConfigException(OperatorMessages.sourcePathRequired(type));
        }

        // Scheme detection is case-insensitive, but the original path is handed to the validator.
        // Its IOException message becomes the ConfigException text. Any other "://" scheme, such
        // as ftp, is rejected, and values without "://" are treated as local paths and not checked
        // here.
        if ("mrpack".equals(type)) {
            String lowerPath = path.toLowerCase(Locale.ROOT);
            if (lowerPath.startsWith("http://") || lowerPath.startsWith("https://")) {
                try {
                    RemoteUrlPolicy.validateMrpackUrl(path);
                } catch (IOException exception) {
                    throw new ConfigException(exception.getMessage());
                }
            } else if (lowerPath.contains("://")) {
                throw new ConfigException("Unsupported mrpack URL scheme in sourcePath. Use http://, https://, or a local .mrpack path.");
            }
        }

        return new MsuRuntimeConfig.ModsSection(type, path, normalizeReleaseChannel(mods.releaseChannel));
    }

    /**
     * A null channel means "any" and " Beta " becomes "beta". Unlike the advanced policies, an
     * unknown channel throws rather than falling back with a warning.
     */
    private static String normalizeReleaseChannel(String channel) throws ConfigException {
        String normalized = channel == null ? "any" : channel.trim().toLowerCase(Locale.ROOT);
        if (!List.of("any", "release", "beta", "alpha").contains(normalized)) {
            throw new ConfigException("Unsupported mods.releaseChannel \"" + channel
                    + "\". Use any, release, beta, or alpha.");
        }
        return normalized;
    }

    /**
     * Each advanced value is run through its own helper, which substitutes a fallback and records
     * a warning for an unsupported value instead of failing the config.
     */
    private static MsuRuntimeConfig.AdvancedSection normalizeAdvanced(MsuRuntimeConfig config, List<String> warnings) {
        MsuRuntimeConfig.AdvancedSection advanced = config.advanced;
        String unknownModPolicy = normalizePolicy("unknownModPolicy", advanced.unknownModPolicy, "error", warnings);
        String duplicateModPolicy = normalizeDuplicateModPolicy(advanced.duplicateModPolicy, warnings);
        String modUpgradePolicy = normalizeModUpgradePolicy(advanced.modUpgradePolicy, warnings);
        String readinessMode = normalizeReadinessMode(advanced.readinessMode, warnings);
        String mrpackMode = normalizeMrpackMode(advanced.mrpackMode, warnings);
        String betterFabricConsoleFormatting = normalizeBfc(advanced.betterFabricConsoleFormatting, warnings);
        MsuRuntimeConfig.BootWatchdogSection bootWatchdog = normalizeBootWatchdog(advanced.bootWatchdog, warnings);

        // The flag is still copied as given; only a warning explains that it does not turn off
        // required dependencies.
        if (!advanced.autoInstallDependencies) {
            warnings.add("autoInstallDependencies is false but required dependency auto-install is always enabled; use autoInstallOptionalDependencies to control optional Modrinth dependencies.");
        }

        // modPolicies is compacted through ModPolicies.compact. A null compatibilityOverrides
        // becomes an empty array so consumers can iterate without a null check. The other flags
        // and maxRollbackBackups are copied unchanged.
        return new MsuRuntimeConfig.AdvancedSection(
                unknownModPolicy,
                duplicateModPolicy,
                modUpgradePolicy,
                readinessMode,
                ModPolicies.compact(advanced.modPolicies),
                advanced.maxRollbackBackups,
                advanced.removeUnmanagedMods,
                advanced.removeIncompatibleManagedMods,
                advanced.followServerMinecraftVersion,
                mrpackMode,
                advanced.autoInstallDependencies,
                advanced.autoInstallOptionalDependencies,
                betterFabricConsoleFormatting,
                advanced.compatibilityOverrides == null
                        ? new CompatibilityOverride[0]
                        : advanced.compatibilityOverrides,
                bootWatchdog,
                advanced.allowRemoveUnmanagedMods,
                advanced.trustMrpackRootOverrides,
                advanced.allowModrinthBaseOverride);
    }

    /**
     * A missing watchdog section falls back to the defaults, which are then clamped like any
     * configured values. For example, maxBootSeconds 10 becomes 30 with a warning.
     */
    private static MsuRuntimeConfig.BootWatchdogSection normalizeBootWatchdog(
            MsuRuntimeConfig.BootWatchdogSection bootWatchdog,
            List<String> warnings) {
        MsuRuntimeConfig.BootWatchdogSection defaults = MsuRuntimeConfig.BootWatchdogSection.defaults();
        MsuRuntimeConfig.BootWatchdogSection watchdog = bootWatchdog == null ? defaults : bootWatchdog;
        int grace = clamp(watchdog.startupFailureGraceSeconds, 1, 120, "startupFailureGraceSeconds", warnings);
        int maxBootSeconds = clamp(watchdog.maxBootSeconds, 30, 600, "maxBootSeconds", warnings);
        int poll = clamp(watchdog.pollIntervalSeconds, 1, 30, "pollIntervalSeconds", warnings);
        int maxFailed = clamp(watchdog.maxConsecutiveFailedBoots, 1, 20, "maxConsecutiveFailedBoots", warnings);
        String scope = watchdog.autoHoldScope == null ? "" : watchdog.autoHoldScope.trim().toLowerCase(Locale.ROOT);
        // The scope is compared in lower case, so "AllInApply" is accepted. A blank or unknown
        // scope falls back to culprit, and the result is re-emitted with the canonical
        // "allInApply" spelling.
        if (!scope.equals("culprit") && !scope.equals("allinapply")) {
            warnings.add("Unsupported bootWatchdog.autoHoldScope \"" + watchdog.autoHoldScope + "\"; falling back to culprit.");
            scope = "culprit";
        }
        return new MsuRuntimeConfig.BootWatchdogSection(
                watchdog.enabled,
                grace,
                maxBootSeconds,
                poll,
                maxFailed,
                watchdog.autoHoldOnFailedBoot,
                scope.equals("allinapply") ? "allInApply" : "culprit");
    }

    /**
     * Both bounds are inclusive. For example, pollIntervalSeconds 45 with max 30 returns 30 and
     * adds "bootWatchdog.pollIntervalSeconds was above 30; using 30.". The "bootWatchdog." prefix
     * is fixed, so this helper only fits watchdog keys.
     */
    private static int clamp(int value, int min, int max, String key, List<String> warnings) {
        if (value < min) {
            warnings.add("bootWatchdog." + key + " was below " + min + "; using " + min + ".");
            return min;
        }
        if (value > max) {
            warnings.add("bootWatchdog." + key + " was above " + max + "; using " + max + ".");
            return max;
        }
        return value;
    }

    /**
     * The sanitized target replaces the raw one in the result. A conflict with
     * followServerMinecraftVersion is only warned about, and only when upgrades are enabled and
     * the target is a concrete version rather than blank or a latest alias.
     */
    private static MsuRuntimeConfig.ServerSection normalizeServer(
            MsuRuntimeConfig.ServerSection server,
            MsuRuntimeConfig.AdvancedSection advanced,
            List<String> warnings) {
        String upgradeTarget = MinecraftVersionResolver.sanitizeConfigTarget(server.upgrade.targetMinecraftVersion);
        if (advanced.followServerMinecraftVersion
                && server.upgrade.enabled
                && !upgradeTarget.isBlank()
                && !MinecraftVersionResolver.isLatestAlias(upgradeTarget)) {
            warnings.add("followServerMinecraftVersion conflicts with server.upgrade target "
                    + upgradeTarget
                    + ". Disable followServerMinecraftVersion or set server.upgrade to off.");
        }

        return new MsuRuntimeConfig.ServerSection(
                server.maintenance,
                new MsuRuntimeConfig.UpgradeSection(
                        server.upgrade.enabled,
                        upgradeTarget,
                        server.upgrade.preflightBeforeStage));
    }

    /**
     * The parsed mode is discarded; the call exists only so an invalid mode aborts normalization,
     * and the section is returned as is.
     */
    private static MsuRuntimeConfig.AutomationSection normalizeAutomation(MsuRuntimeConfig.AutomationSection automation)
            throws ConfigException {
        AutoUpdateMode.parseRequired(automation.mode);
        return automation;
    }

    /**
     * "block" is accepted as an alias for "error". The value is not trimmed, so " warn" falls back
     * to the fallback value and is reported with its original spelling.
     */
    private static String normalizePolicy(String key, String value, String fallback, List<String> warnings) {
        String normalized = value.toLowerCase(Locale.ROOT);
        if ("block".equals(normalized)) {
            normalized = "error";
        }
        if (!List.of("error", "warn", "ignore").contains(normalized)) {
            warnings.add(OperatorMessages.unsupportedPolicyWarning(key, value, fallback));
            return fallback;
        }
        return normalized;
    }

    /**
     * A null or blank value falls back to "reconcile" with a warning.
     */
    private static String normalizeDuplicateModPolicy(String value, List<String> warnings) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!List.of("warn", "reconcile").contains(normalized)) {
            warnings.add(OperatorMessages.unsupportedDuplicateModPolicy(value));
            return "reconcile";
        }
        return normalized;
    }

    /**
     * Untrimmed and case-insensitive; anything other than warn or strict becomes "warn".
     */
    private static String normalizeModUpgradePolicy(String value, List<String> warnings) {
        String normalized = value.toLowerCase(Locale.ROOT);
        if (!List.of("warn", "strict").contains(normalized)) {
            warnings.add(OperatorMessages.unsupportedModUpgradePolicy(value));
            return "warn";
        }
        return normalized;
    }

    /**
     * Untrimmed and case-insensitive; anything other than all or custom becomes "all".
     */
    private static String normalizeReadinessMode(String value, List<String> warnings) {
        String normalized = value.toLowerCase(Locale.ROOT);
        if (!List.of("all", "custom").contains(normalized)) {
            warnings.add(OperatorMessages.unsupportedReadinessMode(value));
            return "all";
        }
        return normalized;
    }

    /**
     * A null or unrecognized mode falls back to "exact", and the warning quotes the original
     * value.
     */
    private static String normalizeMrpackMode(String value, List<String> warnings) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (List.of("exact", "tracking").contains(normalized)) {
            return normalized;
        }
        warnings.add("Unsupported mrpack mode \"" + value + "\"; falling back to exact.");
        return "exact";
    }

    /**
     * Canonical names pass through parse to their config name. Trimmed, case-insensitive "true" or
     * "false" are also accepted without a warning. Anything else becomes AUTO with a warning.
     */
    private static String normalizeBfc(String value, List<String> warnings) {
        if (BetterFabricConsoleFormattingMode.isCanonical(value)) {
            return BetterFabricConsoleFormattingMode.parse(value).configName();
        }
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(trimmed) || "false".equals(trimmed)) {
            return BetterFabricConsoleFormattingMode.parse(value).configName();
        }
        warnings.add(OperatorMessages.unsupportedBfc(value));
        return BetterFabricConsoleFormattingMode.AUTO.configName();
    }

}
