/*
 * Turns operator config commands into new MsuRuntimeConfig values and renders the current config
 * as styled output lines. Each apply method first validates and normalizes its input, then builds
 * one replacement section. It passes that section through a with* helper, which constructs a whole
 * new config with every other section carried over. Apply methods and resetPartial never write to
 * disk, so a caller must pass their result to save to persist it; only reset saves on its own.
 * Methods returning ConfigApplyResult pair the new config with an operator confirmation message.
 * Bad input raises IllegalArgumentException carrying an operator-facing message.
 */
package com.elteren.msu.config;

import com.elteren.msu.core.DebugDiagnostics;
import com.elteren.msu.output.KeyValueType;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.output.StyleToken;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Operator-facing config operations: load, save, show and per-setting updates.
 */
public final class ConfigCommandService {

    /**
     * Setting names the set command accepts; the closing hint in showLines spells out the same
     * names in its own text, so the two must be kept in step. Callers outside get a copy through
     * intentLiterals.
     */
    public static final String[] INTENT_LITERALS = {
            "source",
            "automation",
            "interval",
            "debug",
            "server-maintenance",
            "server-upgrade",
            "mrpack-mode",
            "release-channel",
            "held",
            "required"
    };

    /**
     * Exact names resetPartial matches in its switch, also joined into its unknown-parameter
     * error; the separate "mod-policy <mod>" form is handled before the switch and is not listed
     * here.
     */
    public static final String[] RESET_PARAMS = {
            "source",
            "automation",
            "interval",
            "debug",
            "server-maintenance",
            "server-upgrade",
            "mrpack-mode",
            "release-channel",
            "mod-policies",
            "rollback-retention"
    };

    /**
     * Delegates to ConfigFile, which yields the parsed config together with any load warnings.
     */
    public ConfigLoadResult load(Path serverDir) throws IOException, ConfigException {
        return ConfigFile.load(serverDir);
    }

    /**
     * Unlike resetPartial, this writes the defaults to disk at once and returns the same object it
     * saved.
     */
    public MsuRuntimeConfig reset(Path serverDir) throws IOException {
        MsuRuntimeConfig defaults = ConfigFile.defaults();
        ConfigFile.save(serverDir, defaults);
        return defaults;
    }

    public void save(Path serverDir, MsuRuntimeConfig config) throws IOException {
        ConfigFile.save(serverDir, config);
    }

    /**
     * Builds the fixed section order Config, Mods, Server, Self update, Automation, Mod policies,
     * Advanced, then two info notices; blank source fields read "not configured", and the list is
     * returned as an unmodifiable copy.
     */
    public List<MsuOutputLine> showLines(MsuRuntimeConfig runtime, ConfigSourceResolver sourceResolver) {
        List<MsuOutputLine> lines = new ArrayList<>();
        lines.add(MsuOutputBuilder.linePlain("--- Config ---", StyleToken.SECTION));
        addConfigLine(lines, "debug", String.valueOf(runtime.debug));
        lines.add(MsuOutputBuilder.linePlain("--- Mods ---", StyleToken.SECTION));
        addConfigLine(lines, "sourceType", runtime.mods.sourceType.isBlank() ? "not configured" : runtime.mods.sourceType);
        addConfigLine(lines, "sourcePath", runtime.mods.sourcePath.isBlank() ? "not configured" : runtime.mods.sourcePath);
        addConfigLine(lines, "releaseChannel", runtime.mods.releaseChannel);
        addConfigLine(lines, "unknownModPolicy", runtime.advanced.unknownModPolicy);
        addConfigLine(lines, "modUpgradePolicy", runtime.advanced.modUpgradePolicy);
        addConfigLine(lines, "readinessMode", runtime.advanced.readinessMode);
        // The resolver is only asked to resolve when it reports the source as configured, so an
        // unconfigured source adds no "resolved source" line.
        if (sourceResolver.isConfigured(runtime)) {
            addConfigLine(lines, "resolved source", sourceResolver.resolve(runtime).displayLabel());
        }
        lines.add(MsuOutputBuilder.linePlain("--- Server ---", StyleToken.SECTION));
        addConfigLine(lines, "maintenance", runtime.server.maintenance.enabled ? "on" : "off");
        addConfigLine(lines, "maintenanceComponents", formatComponents(runtime.server.maintenance.components));
        addConfigLine(lines, "upgrade", ConfigFile.encodeServerUpgradeToken(runtime.server.upgrade));
        addConfigLine(lines, "preflightBeforeServerUpgrade", String.valueOf(runtime.server.upgrade.preflightBeforeStage));
        lines.add(MsuOutputBuilder.linePlain("--- Self update ---", StyleToken.SECTION));
        addConfigLine(lines, "enabled", String.valueOf(runtime.self.enabled));
        lines.add(MsuOutputBuilder.linePlain("--- Automation ---", StyleToken.SECTION));
        addConfigLine(lines, "mode", runtime.automation.mode);
        addConfigLine(lines, "intervalMinutes", String.valueOf(runtime.automation.intervalMinutes));
        addConfigLine(lines, "targets", automationTargetsLabel(runtime));
        // The countdown array is printed in bracket form, for example an array holding 60 and 10
        // shows as "[60, 10]".
        addConfigLine(lines, "installCountdownSeconds", Arrays.toString(runtime.automation.installCountdownSeconds));
        lines.add(MsuOutputBuilder.linePlain("--- Mod policies ---", StyleToken.SECTION));
        if (runtime.advanced.modPolicies.isEmpty()) {
            lines.add(MsuOutputBuilder.linePlain("No per-mod policies are configured.", StyleToken.INFO));
        } else {
            // Each per-mod policy becomes one info line, in the iteration order of the policies
            // map.
            for (Map.Entry<String, ModPolicy> entry : runtime.advanced.modPolicies.entrySet()) {
                lines.add(MsuOutputBuilder.linePlain(describeModPolicy(entry.getKey(), entry.getValue()), StyleToken.INFO));
            }
        }
        lines.add(MsuOutputBuilder.linePlain("--- Advanced (JSON file) ---", StyleToken.SECTION));
        addConfigLine(lines, "maxRollbackBackups", String.valueOf(runtime.advanced.maxRollbackBackups));
        addConfigLine(lines, "removeUnmanagedMods", String.valueOf(runtime.advanced.removeUnmanagedMods));
        addConfigLine(
                lines,
                "removeIncompatibleManagedMods",
                String.valueOf(runtime.advanced.removeIncompatibleManagedMods)
        );
        addConfigLine(
                lines,
                "followServerMinecraftVersion",
                String.valueOf(runtime.advanced.followServerMinecraftVersion)
        );
        addConfigLine(lines, "mrpackMode", runtime.advanced.mrpackMode);
        addConfigLine(lines, "autoInstallDependencies", String.valueOf(runtime.advanced.autoInstallDependencies));
        addConfigLine(
                lines,
                "autoInstallOptionalDependencies",
                String.valueOf(runtime.advanced.autoInstallOptionalDependencies)
        );
        addConfigLine(
                lines,
                "betterFabricConsoleFormatting",
                String.valueOf(runtime.advanced.betterFabricConsoleFormatting)
        );
        lines.add(MsuOutputBuilder.linePlain(
                "Edit advanced options in " + MsuConstants.configPathLabel()
                        + ". Use /msu config set for "
                        + "source, automation, interval, debug, server-maintenance, server-upgrade, mrpack-mode, release-channel, held, and required.",
                StyleToken.INFO
        ));
        lines.add(MsuOutputBuilder.linePlain(MsuConstants.modListFileNotice(), StyleToken.INFO));
        return List.copyOf(lines);
    }

    /**
     * Builds one line per mod; a null held or required means no override, so that part is left
     * out. For example a policy with channel beta, held true and required null gives "examplemod:
     * release channel beta, held", and a policy with nothing set gives "examplemod: (no
     * overrides)".
     */
    private static String describeModPolicy(String mod, ModPolicy policy) {
        List<String> parts = new ArrayList<>();
        if (policy.hasReleaseChannel()) {
            parts.add("release channel " + policy.releaseChannel);
        }
        if (policy.held != null) {
            parts.add(policy.held ? "held" : "not held");
        }
        if (policy.required != null) {
            parts.add(policy.required ? "required for target" : "not required for target");
        }
        if (parts.isEmpty()) {
            return mod + ": (no overrides)";
        }
        return mod + ": " + String.join(", ", parts);
    }

    /**
     * Every key/value row goes through here so the label text comes from
     * OperatorMessages.configLabel and all rows share the CONFIG type.
     */
    private static void addConfigLine(List<MsuOutputLine> lines, String key, String value) {
        lines.add(MsuOutputBuilder.lineKeyValue(
                OperatorMessages.configLabel(key),
                value,
                KeyValueType.CONFIG,
                true
        ));
    }

    /**
     * A null or empty component set shows as "none"; otherwise config names are comma-joined.
     */
    private static String formatComponents(Set<ServerMaintenanceComponent> components) {
        if (components == null || components.isEmpty()) {
            return "none";
        }
        return DebugDiagnostics.joinComma(
                components.stream().map(ServerMaintenanceComponent::configName).toList()
        );
    }

    /**
     * Empty targets show as "none"; unlike formatComponents there is no null check, so targets
     * must not be null.
     */
    private static String automationTargetsLabel(MsuRuntimeConfig runtime) {
        if (runtime.automation.targets.isEmpty()) {
            return "none";
        }
        return DebugDiagnostics.joinComma(
                runtime.automation.targets.stream()
                        .map(MsuRuntimeConfig.AutomationTarget::configName)
                        .toList()
        );
    }

    /**
     * Returns a clone so callers cannot change the shared array.
     */
    public static String[] intentLiterals() {
        return INTENT_LITERALS.clone();
    }

    public record ConfigApplyResult(MsuRuntimeConfig config, String confirmation) {}

    /**
     * Accepts only mods-folder, mod-list or mrpack, matched after trimming and lowercasing; the
     * global release channel is carried over unchanged. Whether the path counts as omitted is
     * decided by SourceSetFeedback on the raw argument, and the feedback is built from both the
     * raw and resolved paths so it can report what was chosen.
     */
    public SourceApplyResult applySource(MsuRuntimeConfig config, String type, String path) {
        String normalizedType = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        if (!List.of("mods-folder", "mod-list", "mrpack").contains(normalizedType)) {
            throw new IllegalArgumentException(OperatorMessages.invalidSourceTypeCommand());
        }
        String pathArg = path == null ? "" : path.trim();
        String currentType = config.mods.sourceType == null ? "" : config.mods.sourceType.trim().toLowerCase(Locale.ROOT);
        String resolvedPath = SourceSetFeedback.pathArgumentOmitted(path)
                ? defaultSourcePathForOmittedArgument(normalizedType, currentType, config.mods.sourcePath)
                : pathArg;
        MsuRuntimeConfig.ModsSection mods = new MsuRuntimeConfig.ModsSection(
                normalizedType,
                resolvedPath,
                config.mods.releaseChannel
        );
        MsuRuntimeConfig updated = withMods(config, mods);
        SourceSetFeedback feedback = SourceSetFeedback.forSourceSet(normalizedType, path, resolvedPath);
        return new SourceApplyResult(updated, feedback);
    }

    /**
     * Picks the path used when none was given: keeping the same type keeps the current path (null
     * becomes empty). Switching to mod-list or mods-folder picks their fixed folder under
     * .minecraft-server-updater, and switching to mrpack yields an empty path.
     */
    private static String defaultSourcePathForOmittedArgument(String newType, String currentType, String currentPath) {
        if (newType.equals(currentType)) {
            return currentPath == null ? "" : currentPath;
        }
        return switch (newType) {
            case "mod-list" -> ".minecraft-server-updater/mod-list";
            case "mods-folder" -> ".minecraft-server-updater/mods-folder";
            default -> "";
        };
    }

    public record SourceApplyResult(MsuRuntimeConfig config, SourceSetFeedback feedback) {}

    /**
     * The mode must pass AutoUpdateMode.isCanonical and is stored as the parsed mode's configName;
     * the targets are replaced wholesale, while interval and install countdown are kept.
     */
    public MsuRuntimeConfig applyAutomation(MsuRuntimeConfig config, String mode, List<String> targetTokens) {
        if (!AutoUpdateMode.isCanonical(mode)) {
            throw new IllegalArgumentException(OperatorMessages.invalidAutomationModeCommand());
        }
        Set<MsuRuntimeConfig.AutomationTarget> targets = parseAutomationTargets(targetTokens);
        return withAutomation(config, new MsuRuntimeConfig.AutomationSection(
                AutoUpdateMode.parse(mode).configName(),
                config.automation.intervalMinutes,
                targets,
                config.automation.installCountdownSeconds
        ));
    }

    /**
     * Rejects zero and negative values, so for example 0 or -5 throw; mode, targets and countdown
     * are kept.
     */
    public MsuRuntimeConfig applyInterval(MsuRuntimeConfig config, int minutes) {
        if (minutes <= 0) {
            throw new IllegalArgumentException("interval must be a positive number of minutes.");
        }
        return withAutomation(config, new MsuRuntimeConfig.AutomationSection(
                config.automation.mode,
                minutes,
                config.automation.targets,
                config.automation.installCountdownSeconds
        ));
    }

    /**
     * Builds the config directly rather than through a with* helper, since debug is a top-level
     * field and not a section.
     */
    public MsuRuntimeConfig applyDebug(MsuRuntimeConfig config, boolean enabled) {
        return new MsuRuntimeConfig(
                enabled,
                config.mods,
                config.server,
                config.self,
                config.automation,
                config.advanced
        );
    }

    /**
     * Only the enabled flag changes; the maintenance component set is carried over.
     */
    public MsuRuntimeConfig applyServerMaintenance(MsuRuntimeConfig config, boolean enabled) {
        return withServer(config, new MsuRuntimeConfig.ServerSection(
                new MsuRuntimeConfig.MaintenanceSection(enabled, config.server.maintenance.components),
                config.server.upgrade
        ));
    }

    /**
     * The current preflightBeforeStage value is handed to the decoder together with the token, and
     * the decoded UpgradeSection replaces the old one whole while maintenance is kept.
     */
    public MsuRuntimeConfig applyServerUpgrade(MsuRuntimeConfig config, String token) {
        MsuRuntimeConfig.UpgradeSection upgrade = ConfigFile.decodeServerUpgradeToken(
                token,
                config.server.upgrade.preflightBeforeStage
        );
        return withServer(config, new MsuRuntimeConfig.ServerSection(config.server.maintenance, upgrade));
    }

    /**
     * Only exact or tracking are allowed after normalizing; the four-argument copyAdvanced swaps
     * just mrpackMode and keeps policies and rollback retention.
     */
    public MsuRuntimeConfig applyMrpackMode(MsuRuntimeConfig config, String mode) {
        String normalized = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        if (!List.of("exact", "tracking").contains(normalized)) {
            throw new IllegalArgumentException("mrpack-mode must be exact or tracking.");
        }
        return withAdvanced(config, copyAdvanced(config.advanced, config.advanced.modPolicies, config.advanced.maxRollbackBackups, normalized));
    }

    /**
     * The channel is validated first, so a bad channel fails for both forms. With a mod token,
     * only a per-mod policy whose channel is set and whose held and required are null goes to
     * ModPolicies.putPolicy. Without one, the global channel is refused while any per-mod channel
     * exists; resetting release-channel clears those and unblocks it. The confirmation shows the
     * operator's trimmed token rather than the normalized key.
     */
    public ConfigApplyResult applyReleaseChannel(MsuRuntimeConfig config, String channel, String modToken) {
        String normalized = normalizeReleaseChannel(channel);
        if (modToken != null && !modToken.isBlank()) {
            String mod = ModPolicies.normalizeToken(modToken);
            Map<String, ModPolicy> policies = ModPolicies.putPolicy(
                    config.advanced.modPolicies,
                    mod,
                    new ModPolicy(normalized, null, null)
            );
            MsuRuntimeConfig updated = withAdvanced(config, copyAdvanced(config.advanced, policies));
            return new ConfigApplyResult(updated, OperatorMessages.releaseChannelSetMod(normalized, displayModToken(modToken)));
        }
        if (config.hasPerModReleaseChannels()) {
            throw new IllegalArgumentException(OperatorMessages.perModReleaseChannelsBlockGlobal());
        }
        MsuRuntimeConfig updated = withMods(config, new MsuRuntimeConfig.ModsSection(
                config.mods.sourceType,
                config.mods.sourcePath,
                normalized
        ));
        return new ConfigApplyResult(updated, OperatorMessages.releaseChannelSetGlobal(normalized));
    }

    /**
     * A mod name is mandatory; the policy passed to putPolicy sets only held, leaving channel and
     * required null.
     */
    public ConfigApplyResult applyHeld(MsuRuntimeConfig config, boolean enabled, String modToken) {
        String mod = requireModToken(modToken);
        Map<String, ModPolicy> policies = ModPolicies.putPolicy(
                config.advanced.modPolicies,
                mod,
                new ModPolicy(null, enabled, null)
        );
        MsuRuntimeConfig updated = withAdvanced(config, copyAdvanced(config.advanced, policies));
        return new ConfigApplyResult(updated, OperatorMessages.heldModSet(displayModToken(modToken), enabled));
    }

    /**
     * Same shape as applyHeld, but the policy passed to putPolicy sets only required.
     */
    public ConfigApplyResult applyRequired(MsuRuntimeConfig config, boolean enabled, String modToken) {
        String mod = requireModToken(modToken);
        Map<String, ModPolicy> policies = ModPolicies.putPolicy(
                config.advanced.modPolicies,
                mod,
                new ModPolicy(null, null, enabled)
        );
        MsuRuntimeConfig updated = withAdvanced(config, copyAdvanced(config.advanced, policies));
        return new ConfigApplyResult(updated, OperatorMessages.requiredModSet(displayModToken(modToken), enabled));
    }

    /**
     * The parameter is trimmed and lowercased before matching. For example "mod-policy  Foo "
     * becomes "mod-policy  foo", matches the prefix, and removes the policy for "foo". A bare
     * "mod-policy" has no trailing space after trimming, so it falls to the default branch and
     * throws the unknown-parameter error. Nothing is saved here.
     */
    public ConfigApplyResult resetPartial(MsuRuntimeConfig config, String param) {
        String normalized = param == null ? "" : param.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("mod-policy ")) {
            String mod = normalized.substring("mod-policy ".length()).trim();
            if (mod.isBlank()) {
                throw new IllegalArgumentException("mod-policy reset requires a mod name.");
            }
            Map<String, ModPolicy> policies = ModPolicies.removeMod(config.advanced.modPolicies, mod);
            return new ConfigApplyResult(withAdvanced(config, copyAdvanced(config.advanced, policies)), OperatorMessages.modPolicyReset(mod));
        }
        return switch (normalized) {
            // ModsSection defaults replace the whole section, so the global release channel also
            // returns to its default along with source type and path.
            case "source" -> new ConfigApplyResult(
                    withMods(config, MsuRuntimeConfig.ModsSection.defaults()),
                    "Source settings were reset; source is not configured."
            );
            case "automation" -> new ConfigApplyResult(
                    withAutomation(config, MsuRuntimeConfig.AutomationSection.defaults()),
                    "Automation settings were reset to defaults."
            );
            // Only intervalMinutes is taken from the automation defaults; mode, targets and
            // countdown are kept.
            case "interval" -> new ConfigApplyResult(
                    withAutomation(config, new MsuRuntimeConfig.AutomationSection(
                            config.automation.mode,
                            MsuRuntimeConfig.AutomationSection.defaults().intervalMinutes,
                            config.automation.targets,
                            config.automation.installCountdownSeconds
                    )),
                    "Automation interval was reset to the default."
            );
            case "debug" -> new ConfigApplyResult(applyDebug(config, false), "Debug mode was turned off.");
            // Only the enabled flag comes from the defaults; the current maintenance components
            // are kept.
            case "server-maintenance" -> new ConfigApplyResult(
                    applyServerMaintenance(config, MsuRuntimeConfig.MaintenanceSection.defaults().enabled),
                    "Server maintenance settings were reset to defaults."
            );
            // Reuses the "off" token through applyServerUpgrade, so the current preflight flag is
            // handed to the decoder as in a normal set.
            case "server-upgrade" -> new ConfigApplyResult(
                    applyServerUpgrade(config, "off"),
                    "Server upgrade settings were reset to defaults."
            );
            // Goes through applyMrpackMode, so the default must itself be exact or tracking or
            // this reset would throw.
            case "mrpack-mode" -> new ConfigApplyResult(
                    applyMrpackMode(config, MsuRuntimeConfig.AdvancedSection.defaults().mrpackMode),
                    "Mrpack mode was reset to exact."
            );
            // Resets the global channel and also clears channels from every per-mod policy via
            // ModPolicies.clearReleaseChannels. This is what lifts the block on setting a global
            // channel in applyReleaseChannel.
            case "release-channel" -> {
                MsuRuntimeConfig updated = withMods(config, new MsuRuntimeConfig.ModsSection(
                        config.mods.sourceType,
                        config.mods.sourcePath,
                        MsuRuntimeConfig.ModsSection.defaults().releaseChannel
                ));
                updated = withAdvanced(updated, copyAdvanced(
                        updated.advanced,
                        ModPolicies.clearReleaseChannels(updated.advanced.modPolicies)
                ));
                yield new ConfigApplyResult(
                        updated,
                        OperatorMessages.releaseChannelReset()
                );
            }
            // An empty map replaces every per-mod policy at once.
            case "mod-policies" -> new ConfigApplyResult(
                    withAdvanced(config, copyAdvanced(config.advanced, Map.of())),
                    "All per-mod policies were cleared."
            );
            // Retention is set to a fixed 1 here, not read from the advanced defaults.
            case "rollback-retention" -> new ConfigApplyResult(
                    withAdvanced(config, copyAdvanced(
                            config.advanced,
                            config.advanced.modPolicies,
                            1
                    )),
                    "Rollback retention was reset to keep the last backup only."
            );
            default -> throw new IllegalArgumentException(
                    "Unknown reset parameter. Use: " + String.join(", ", RESET_PARAMS) + ", or mod-policy <mod>."
            );
        };
    }

    /**
     * Shared by global and per-mod channel setting; accepts any, release, beta or alpha after
     * trimming and lowercasing.
     */
    private static String normalizeReleaseChannel(String channel) {
        String normalized = channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);
        if (!List.of("any", "release", "beta", "alpha").contains(normalized)) {
            throw new IllegalArgumentException("release-channel must be any, release, beta, or alpha.");
        }
        return normalized;
    }

    /**
     * Null or blank tokens throw; otherwise the token is normalized through ModPolicies into the
     * key used in the policies map.
     */
    private static String requireModToken(String modToken) {
        if (modToken == null || modToken.isBlank()) {
            throw new IllegalArgumentException("A mod name is required for this setting.");
        }
        return ModPolicies.normalizeToken(modToken);
    }

    /**
     * Keeps the operator's own spelling, trimmed, for messages; a blank token falls through to
     * requireModToken and so always throws.
     */
    private static String displayModToken(String modToken) {
        String display = modToken == null ? "" : modToken.trim();
        return display.isBlank() ? requireModToken(modToken) : display;
    }

    /**
     * Null or empty input gives an empty set, so automation runs with no targets. A lone "all"
     * selects every target; otherwise blank entries are skipped and "all" anywhere adds every
     * target. An unknown token throws, so ["mods", " ", "self"] yields the mods and self targets.
     */
    public static Set<MsuRuntimeConfig.AutomationTarget> parseAutomationTargets(List<String> tokens) {
        if (tokens == null || tokens.isEmpty()) {
            return EnumSet.noneOf(MsuRuntimeConfig.AutomationTarget.class);
        }
        if (tokens.size() == 1 && "all".equalsIgnoreCase(tokens.get(0))) {
            return EnumSet.allOf(MsuRuntimeConfig.AutomationTarget.class);
        }
        EnumSet<MsuRuntimeConfig.AutomationTarget> set =
                EnumSet.noneOf(MsuRuntimeConfig.AutomationTarget.class);
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            if ("all".equalsIgnoreCase(token.trim())) {
                set.addAll(EnumSet.allOf(MsuRuntimeConfig.AutomationTarget.class));
                continue;
            }
            MsuRuntimeConfig.AutomationTarget parsed = MsuRuntimeConfig.AutomationTarget.parse(token);
            if (parsed == null) {
                throw new IllegalArgumentException("automation targets must be server, mods, self, or all.");
            }
            set.add(parsed);
        }
        return set;
    }

    /**
     * Accepts on/true and off/false in any case with surrounding spaces; null becomes empty and
     * throws.
     */
    public static boolean parseOnOff(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "on", "true" -> true;
            case "off", "false" -> false;
            default -> throw new IllegalArgumentException("expected on or off.");
        };
    }

    /**
     * Each with* helper rebuilds the config with one section swapped; arguments must follow the
     * MsuRuntimeConfig constructor order, so a new section needs a new argument in all four
     * helpers and in applyDebug.
     */
    private static MsuRuntimeConfig withMods(MsuRuntimeConfig base, MsuRuntimeConfig.ModsSection mods) {
        return new MsuRuntimeConfig(
                base.debug,
                mods,
                base.server,
                base.self,
                base.automation,
                base.advanced
        );
    }

    private static MsuRuntimeConfig withAutomation(MsuRuntimeConfig base, MsuRuntimeConfig.AutomationSection automation) {
        return new MsuRuntimeConfig(
                base.debug,
                base.mods,
                base.server,
                base.self,
                automation,
                base.advanced
        );
    }

    private static MsuRuntimeConfig withServer(MsuRuntimeConfig base, MsuRuntimeConfig.ServerSection server) {
        return new MsuRuntimeConfig(
                base.debug,
                base.mods,
                server,
                base.self,
                base.automation,
                base.advanced
        );
    }

    private static MsuRuntimeConfig withAdvanced(MsuRuntimeConfig base, MsuRuntimeConfig.AdvancedSection advanced) {
        return new MsuRuntimeConfig(
                base.debug,
                base.mods,
                base.server,
                base.self,
                base.automation,
                advanced
        );
    }

    /**
     * Overloads keep every other advanced field. Arguments follow the AdvancedSection constructor
     * order, so a new field must be added to the last overload.
     */
    private static MsuRuntimeConfig.AdvancedSection copyAdvanced(
            MsuRuntimeConfig.AdvancedSection base,
            Map<String, ModPolicy> policies
    ) {
        return copyAdvanced(base, policies, base.maxRollbackBackups);
    }

    private static MsuRuntimeConfig.AdvancedSection copyAdvanced(
            MsuRuntimeConfig.AdvancedSection base,
            Map<String, ModPolicy> policies,
            int maxRollbackBackups
    ) {
        return copyAdvanced(base, policies, maxRollbackBackups, base.mrpackMode);
    }

    private static MsuRuntimeConfig.AdvancedSection copyAdvanced(
            MsuRuntimeConfig.AdvancedSection base,
            Map<String, ModPolicy> policies,
            int maxRollbackBackups,
            String mrpackMode
    ) {
        // Fields no overload takes, such as duplicateModPolicy, compatibilityOverrides and
        // bootWatchdog, are always copied from base, and showLines never displays them.
        return new MsuRuntimeConfig.AdvancedSection(
                base.unknownModPolicy,
                base.duplicateModPolicy,
                base.modUpgradePolicy,
                base.readinessMode,
                policies,
                maxRollbackBackups,
                base.removeUnmanagedMods,
                base.removeIncompatibleManagedMods,
                base.followServerMinecraftVersion,
                mrpackMode,
                base.autoInstallDependencies,
                base.autoInstallOptionalDependencies,
                base.betterFabricConsoleFormatting,
                base.compatibilityOverrides,
                base.bootWatchdog,
                base.allowRemoveUnmanagedMods,
                base.trustMrpackRootOverrides,
                base.allowModrinthBaseOverride
        );
    }
}
