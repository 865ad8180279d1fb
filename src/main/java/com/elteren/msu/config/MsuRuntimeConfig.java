/*
 * Holds the updater's settings as final fields grouped into sections for mods, server maintenance
 * and upgrade, self, automation and advanced options. Constructors replace null, blank or
 * non-positive inputs with defaults and lowercase most string options, so later checks compare
 * against fixed words. The top-level object answers policy questions by combining sections:
 * release-channel checks first consult per-mod entries in advanced.modPolicies through
 * ModPolicies, then fall back to the global mods.releaseChannel. Input sets, the policy map and
 * the countdown array are copied, so later changes to the caller's objects do not reach these
 * fields.
 */
package com.elteren.msu.config;

import com.elteren.msu.InstalledModsSource;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MsuRuntimeConfig {
    /**
     * Kinds of update that automation may run; AutomationSection.targets holds the enabled ones
     * and automates checks membership.
     */
    public enum AutomationTarget {
        MODS,
        SERVER,
        SELF;

        /**
         * Trims and lowercases before matching, so " Mod " and "MODS" both give MODS. Null, blank
         * or unknown text returns null rather than throwing, leaving the caller to reject or skip
         * it.
         */
        public static AutomationTarget parse(String raw) {
            if (raw == null) {
                return null;
            }
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "mods", "mod" -> MODS;
                case "server" -> SERVER;
                case "self" -> SELF;
                default -> null;
            };
        }

        /**
         * Lowercased constant name, for example SERVER gives server, which parse accepts back.
         */
        public String configName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public final boolean debug;
    public final ModsSection mods;
    public final ServerSection server;
    public final SelfSection self;
    public final AutomationSection automation;
    public final AdvancedSection advanced;

    /**
     * Each null section is replaced by that section's defaults(), so the section fields are never
     * null after construction.
     */
    public MsuRuntimeConfig(
        boolean debug,
        ModsSection mods,
        ServerSection server,
        SelfSection self,
        AutomationSection automation,
        AdvancedSection advanced) {
        this.debug = debug;
        this.mods = mods == null ? ModsSection.defaults() : mods;
        this.server = server == null ? ServerSection.defaults() : server;
        this.self = self == null ? SelfSection.defaults() : self;
        this.automation = automation == null ? AutomationSection.defaults() : automation;
        this.advanced = advanced == null ? AdvancedSection.defaults() : advanced;
    }

    /**
     * True only when the target is in the configured set; the default target set is empty, so
     * nothing is automated unless targets were given.
     */
    public boolean automates(AutomationTarget target) {
        return automation.targets.contains(target);
    }

    public boolean hasVersionTypeFilter() {
        return mods.hasVersionTypeFilter();
    }

    public boolean isVersionTypeAllowed(String versionType) {
        return mods.isVersionTypeAllowed(versionType);
    }

    /**
     * Per-mod variant: the channel comes from resolveReleaseChannel for this installed mod, then
     * the static ModsSection rule is applied. A mod's own channel can therefore allow more or
     * fewer version types than the global one.
     */
    public boolean isVersionTypeAllowed(InstalledModsSource.Result installed, String versionType) {
        String channel = resolveReleaseChannel(installed);
        return ModsSection.isVersionTypeAllowed(channel, versionType);
    }

    /**
     * ModPolicies.resolve picks the policy matching this installed mod; its releaseChannel wins
     * only when hasReleaseChannel reports one, otherwise the global mods.releaseChannel is used,
     * which construction makes non-blank with any as the fallback.
     */
    public String resolveReleaseChannel(InstalledModsSource.Result installed) {
        ModPolicy policy = ModPolicies.resolve(advanced.modPolicies, installed);
        if (policy.hasReleaseChannel()) {
            return policy.releaseChannel;
        }
        return mods.releaseChannel;
    }

    /**
     * Same fallback as the installed-mod overload, but the lookup goes by id, slug and title; a
     * null from ModPolicies.resolveReleaseChannel means no per-mod channel applies.
     */
    public String resolveReleaseChannel(String projectId, String projectSlug, String projectTitle) {
        String perMod = ModPolicies.resolveReleaseChannel(
            advanced.modPolicies,
            projectId,
            projectSlug,
            projectTitle);
        if (perMod != null) {
            return perMod;
        }
        return mods.releaseChannel;
    }

    public boolean hasPerModReleaseChannels() {
        return ModPolicies.hasPerModReleaseChannel(advanced.modPolicies);
    }

    /**
     * Compared ignoring case; any other value, including the default warn, counts as not strict.
     */
    public boolean isStrictModUpgrade() {
        return "strict".equalsIgnoreCase(advanced.modUpgradePolicy);
    }

    /**
     * True unless the mode is custom (ignoring case), so an unrecognized mode behaves like all.
     */
    public boolean isTargetReadinessAll() {
        return !"custom".equalsIgnoreCase(advanced.readinessMode);
    }

    /** Modrinth project id of this mod. */
    public String resolveMsuModrinthProject() {
        return MsuConstants.MSU_MODRINTH_PROJECT;
    }

    public boolean isMsuModrinthProjectConfigured() {
        return !resolveMsuModrinthProject().isBlank();
    }

    /**
     * Reports any when no global filter is active, otherwise the global channel name; per-mod
     * channels from modPolicies are not reflected here.
     */
    public String describeVersionTypePolicy() {
        if (!mods.hasVersionTypeFilter()) {
            return "any";
        }
        return mods.releaseChannel;
    }

    /**
     * Global mod source settings and release channel; sourceType and releaseChannel are
     * lowercased, while sourcePath is only trimmed so the path keeps its case.
     */
    public static final class ModsSection {
        public final String sourceType;
        public final String sourcePath;
        public final String releaseChannel;

        public ModsSection(String sourceType, String sourcePath, String releaseChannel) {
            this.sourceType = sourceType == null ? "" : sourceType.trim().toLowerCase(Locale.ROOT);
            this.sourcePath = sourcePath == null ? "" : sourcePath.trim();
            // Null or blank becomes any, which isVersionTypeAllowed treats as no version-type
            // filtering.
            this.releaseChannel = releaseChannel == null || releaseChannel.isBlank() ? "any" : releaseChannel.trim().toLowerCase(Locale.ROOT);
        }

        public static ModsSection defaults() {
            return new ModsSection("", "", "any");
        }

        /**
         * releaseChannel is never blank after construction, so in practice this is false only for
         * any.
         */
        public boolean hasVersionTypeFilter() {
            return !releaseChannel.isBlank() && !"any".equalsIgnoreCase(releaseChannel);
        }

        public boolean isVersionTypeAllowed(String versionType) {
            return isVersionTypeAllowed(releaseChannel, versionType);
        }

        /**
         * Channels widen in order: release allows only release, beta allows release and beta,
         * alpha allows all three. For example channel beta with versionType Alpha normalizes to
         * alpha and is rejected. A null, blank or any channel allows everything, even a missing
         * version type, while a filtering channel rejects a missing type. An unrecognized channel
         * name reaches the default branch and allows everything.
         */
        public static boolean isVersionTypeAllowed(String channel, String versionType) {
            if (channel == null || channel.isBlank() || "any".equalsIgnoreCase(channel)) {
                return true;
            }
            if (versionType == null || versionType.isBlank()) {
                return false;
            }
            String normalized = versionType.toLowerCase(Locale.ROOT);
            return switch (channel.toLowerCase(Locale.ROOT)) {
                case "release" -> "release".equals(normalized);
                case "beta" -> "release".equals(normalized) || "beta".equals(normalized);
                case "alpha" -> "release".equals(normalized) || "beta".equals(normalized) || "alpha".equals(normalized);
                default -> true;
            };
        }
    }

    /**
     * Groups maintenance and Minecraft version upgrade settings; a null part is replaced with that
     * part's defaults.
     */
    public static final class ServerSection {
        public final MaintenanceSection maintenance;
        public final UpgradeSection upgrade;

        public ServerSection(
            MaintenanceSection maintenance,
            UpgradeSection upgrade) {
            this.maintenance = maintenance == null ? MaintenanceSection.defaults() : maintenance;
            this.upgrade = upgrade == null ? UpgradeSection.defaults() : upgrade;
        }

        public static ServerSection defaults() {
            return new ServerSection(
                MaintenanceSection.defaults(),
                UpgradeSection.defaults());
        }

        /**
         * True for the defaults, because maintenance starts enabled while upgrade does not.
         */
        public boolean anyEnabled() {
            return maintenance.enabled || upgrade.enabled;
        }
    }

    public static final class MaintenanceSection {
        public final boolean enabled;
        public final Set<ServerMaintenanceComponent> components;

        public MaintenanceSection(boolean enabled, Set<ServerMaintenanceComponent> components) {
            this.enabled = enabled;
            // Never empty: null or empty input falls back to FABRIC_LAUNCHER alone, the same
            // fallback ServerMaintenanceComponent.fromConfigNames uses. Non-empty input is copied
            // into a new EnumSet.
            this.components = components == null || components.isEmpty()
                ? EnumSet.of(ServerMaintenanceComponent.FABRIC_LAUNCHER)
                : EnumSet.copyOf(components);
        }

        public static MaintenanceSection defaults() {
            return new MaintenanceSection(true, EnumSet.of(ServerMaintenanceComponent.FABRIC_LAUNCHER));
        }
    }

    public static final class UpgradeSection {
        public final boolean enabled;
        public final String targetMinecraftVersion;
        public final boolean preflightBeforeStage;

        public UpgradeSection(
            boolean enabled,
            String targetMinecraftVersion,
            boolean preflightBeforeStage) {
            this.enabled = enabled;
            // Null becomes empty; any other value is stored unchanged, without trimming or
            // lowercasing.
            this.targetMinecraftVersion = targetMinecraftVersion == null ? "" : targetMinecraftVersion;
            this.preflightBeforeStage = preflightBeforeStage;
        }

        public static UpgradeSection defaults() {
            return new UpgradeSection(false, "", true);
        }
    }

    /**
     * One on/off switch; defaults() turns it on.
     */
    public static final class SelfSection {
        public final boolean enabled;

        public SelfSection(boolean enabled) {
            this.enabled = enabled;
        }

        public static SelfSection defaults() {
            return new SelfSection(true);
        }
    }

    public static final class AutomationSection {
        public final String mode;
        public final int intervalMinutes;
        public final Set<AutomationTarget> targets;
        public final int[] installCountdownSeconds;

        public AutomationSection(
            String mode,
            int intervalMinutes,
            Set<AutomationTarget> targets,
            int[] installCountdownSeconds) {
            // Null or blank becomes disabled; other text is trimmed and lowercased but not checked
            // against a list of known modes.
            this.mode = mode == null || mode.isBlank() ? "disabled" : mode.trim().toLowerCase(Locale.ROOT);
            // Zero or negative falls back to 60 minutes; for example 0 or -5 gives 60, while 1
            // stays 1.
            this.intervalMinutes = intervalMinutes <= 0 ? 60 : intervalMinutes;
            // The isEmpty branch uses noneOf because EnumSet.copyOf throws
            // IllegalArgumentException for an empty collection that is not itself an EnumSet.
            // Non-empty input is copied into a fresh EnumSet.
            this.targets = targets == null || targets.isEmpty() ? EnumSet.noneOf(AutomationTarget.class) : EnumSet.copyOf(targets);
            // Null or empty becomes 300, 60, 30, 10 seconds; otherwise the array is cloned so
            // later edits by the caller do not change it. The given order is kept and the values
            // are not checked.
            this.installCountdownSeconds = installCountdownSeconds == null || installCountdownSeconds.length == 0
                ? new int[] {300, 60, 30, 10}
                : installCountdownSeconds.clone();
        }

        public static AutomationSection defaults() {
            return new AutomationSection("disabled", 60, EnumSet.noneOf(AutomationTarget.class), new int[] {300, 60, 30, 10});
        }
    }

    public static final class BootWatchdogSection {
        public final boolean enabled;
        public final int startupFailureGraceSeconds;
        public final int maxBootSeconds;
        public final int pollIntervalSeconds;
        public final int maxConsecutiveFailedBoots;
        public final boolean autoHoldOnFailedBoot;
        /** Either "culprit" or "allInApply". */
        public final String autoHoldScope;

        public BootWatchdogSection(
            boolean enabled,
            int startupFailureGraceSeconds,
            int maxBootSeconds,
            int pollIntervalSeconds,
            int maxConsecutiveFailedBoots,
            boolean autoHoldOnFailedBoot,
            String autoHoldScope) {
            this.enabled = enabled;
            // Each non-positive timing or count falls back to its default: 10 s grace, 180 s max
            // boot, 5 s poll, 3 failed boots. For example maxBootSeconds 0 becomes 180.
            this.startupFailureGraceSeconds = startupFailureGraceSeconds <= 0 ? 10 : startupFailureGraceSeconds;
            this.maxBootSeconds = maxBootSeconds <= 0 ? 180 : maxBootSeconds;
            this.pollIntervalSeconds = pollIntervalSeconds <= 0 ? 5 : pollIntervalSeconds;
            this.maxConsecutiveFailedBoots = maxConsecutiveFailedBoots <= 0 ? 3 : maxConsecutiveFailedBoots;
            this.autoHoldOnFailedBoot = autoHoldOnFailedBoot;
            // Matching ignores case and accepts allinapply or all-in-apply; anything else,
            // including null, blank and misspellings, becomes culprit, so the field holds only one
            // of the two spellings.
            String normalizedScope = autoHoldScope == null ? "" : autoHoldScope.trim().toLowerCase(Locale.ROOT);
            this.autoHoldScope = "allinapply".equals(normalizedScope) || "all-in-apply".equals(normalizedScope)
                ? "allInApply"
                : "culprit";
        }

        public static BootWatchdogSection defaults() {
            return new BootWatchdogSection(true, 10, 180, 5, 3, true, "culprit");
        }
    }

    /**
     * Less common switches; the shorter constructors fill newer options with fixed values and
     * delegate to the full 18-argument constructor, which does all the normalization.
     */
    public static final class AdvancedSection {
        public final String unknownModPolicy;
        public final String duplicateModPolicy;
        public final String modUpgradePolicy;
        public final String readinessMode;
        public final Map<String, ModPolicy> modPolicies;
        public final int maxRollbackBackups;
        public final boolean removeUnmanagedMods;
        public final boolean removeIncompatibleManagedMods;
        public final boolean followServerMinecraftVersion;
        public final String mrpackMode;
        public final boolean autoInstallDependencies;
        public final boolean autoInstallOptionalDependencies;
        public final String betterFabricConsoleFormatting;
        public final CompatibilityOverride[] compatibilityOverrides;
        public final BootWatchdogSection bootWatchdog;
        public final boolean allowRemoveUnmanagedMods;
        public final boolean trustMrpackRootOverrides;
        public final boolean allowModrinthBaseOverride;

        /** Delegates to the full constructor with defaults for the newer options. */
        public AdvancedSection(
            String unknownModPolicy,
            String duplicateModPolicy,
            String modUpgradePolicy,
            String readinessMode,
            Map<String, ModPolicy> modPolicies,
            int maxRollbackBackups,
            boolean removeUnmanagedMods,
            boolean removeIncompatibleManagedMods,
            boolean followServerMinecraftVersion,
            String betterFabricConsoleFormatting,
            CompatibilityOverride[] compatibilityOverrides) {
            // Passes mrpackMode exact, required-dependency install on, optional off, the default
            // boot watchdog, and all three allow/trust flags off.
            this(
                unknownModPolicy,
                duplicateModPolicy,
                modUpgradePolicy,
                readinessMode,
                modPolicies,
                maxRollbackBackups,
                removeUnmanagedMods,
                removeIncompatibleManagedMods,
                followServerMinecraftVersion,
                "exact",
                true,
                false,
                betterFabricConsoleFormatting,
                compatibilityOverrides,
                BootWatchdogSection.defaults(),
                false,
                false,
                false);
        }

        /** With mrpackMode; required dependencies are auto-installed. */
        public AdvancedSection(
            String unknownModPolicy,
            String duplicateModPolicy,
            String modUpgradePolicy,
            String readinessMode,
            Map<String, ModPolicy> modPolicies,
            int maxRollbackBackups,
            boolean removeUnmanagedMods,
            boolean removeIncompatibleManagedMods,
            boolean followServerMinecraftVersion,
            String mrpackMode,
            String betterFabricConsoleFormatting,
            CompatibilityOverride[] compatibilityOverrides) {
            // Optional dependencies, the boot watchdog and the allow/trust flags get the same
            // fixed values as the shortest overload.
            this(
                unknownModPolicy,
                duplicateModPolicy,
                modUpgradePolicy,
                readinessMode,
                modPolicies,
                maxRollbackBackups,
                removeUnmanagedMods,
                removeIncompatibleManagedMods,
                followServerMinecraftVersion,
                mrpackMode,
                true,
                false,
                betterFabricConsoleFormatting,
                compatibilityOverrides,
                BootWatchdogSection.defaults(),
                false,
                false,
                false);
        }

        /**
         * Takes the required-dependency switch from the caller; optional-dependency install stays
         * off and the watchdog uses its defaults.
         */
        public AdvancedSection(
            String unknownModPolicy,
            String duplicateModPolicy,
            String modUpgradePolicy,
            String readinessMode,
            Map<String, ModPolicy> modPolicies,
            int maxRollbackBackups,
            boolean removeUnmanagedMods,
            boolean removeIncompatibleManagedMods,
            boolean followServerMinecraftVersion,
            String mrpackMode,
            boolean autoInstallDependencies,
            String betterFabricConsoleFormatting,
            CompatibilityOverride[] compatibilityOverrides) {
            this(
                unknownModPolicy,
                duplicateModPolicy,
                modUpgradePolicy,
                readinessMode,
                modPolicies,
                maxRollbackBackups,
                removeUnmanagedMods,
                removeIncompatibleManagedMods,
                followServerMinecraftVersion,
                mrpackMode,
                autoInstallDependencies,
                false,
                betterFabricConsoleFormatting,
                compatibilityOverrides,
                BootWatchdogSection.defaults(),
                false,
                false,
                false);
        }

        /** The three allow/trust flags default to false. */
        public AdvancedSection(
            String unknownModPolicy,
            String duplicateModPolicy,
            String modUpgradePolicy,
            String readinessMode,
            Map<String, ModPolicy> modPolicies,
            int maxRollbackBackups,
            boolean removeUnmanagedMods,
            boolean removeIncompatibleManagedMods,
            boolean followServerMinecraftVersion,
            String mrpackMode,
            boolean autoInstallDependencies,
            boolean autoInstallOptionalDependencies,
            String betterFabricConsoleFormatting,
            CompatibilityOverride[] compatibilityOverrides,
            BootWatchdogSection bootWatchdog) {
            this(
                unknownModPolicy,
                duplicateModPolicy,
                modUpgradePolicy,
                readinessMode,
                modPolicies,
                maxRollbackBackups,
                removeUnmanagedMods,
                removeIncompatibleManagedMods,
                followServerMinecraftVersion,
                mrpackMode,
                autoInstallDependencies,
                autoInstallOptionalDependencies,
                betterFabricConsoleFormatting,
                compatibilityOverrides,
                bootWatchdog,
                false,
                false,
                false);
        }

        public AdvancedSection(
            String unknownModPolicy,
            String duplicateModPolicy,
            String modUpgradePolicy,
            String readinessMode,
            Map<String, ModPolicy> modPolicies,
            int maxRollbackBackups,
            boolean removeUnmanagedMods,
            boolean removeIncompatibleManagedMods,
            boolean followServerMinecraftVersion,
            String mrpackMode,
            boolean autoInstallDependencies,
            boolean autoInstallOptionalDependencies,
            String betterFabricConsoleFormatting,
            CompatibilityOverride[] compatibilityOverrides,
            BootWatchdogSection bootWatchdog,
            boolean allowRemoveUnmanagedMods,
            boolean trustMrpackRootOverrides,
            boolean allowModrinthBaseOverride) {
            // Null or blank policy strings fall back to error, reconcile, warn and all in turn;
            // other values are trimmed and lowercased.
            this.unknownModPolicy = unknownModPolicy == null || unknownModPolicy.isBlank() ? "error" : unknownModPolicy.trim().toLowerCase(Locale.ROOT);
            this.duplicateModPolicy = duplicateModPolicy == null || duplicateModPolicy.isBlank() ? "reconcile" : duplicateModPolicy.trim().toLowerCase(Locale.ROOT);
            this.modUpgradePolicy = modUpgradePolicy == null || modUpgradePolicy.isBlank() ? "warn" : modUpgradePolicy.trim().toLowerCase(Locale.ROOT);
            this.readinessMode = readinessMode == null || readinessMode.isBlank() ? "all" : readinessMode.trim().toLowerCase(Locale.ROOT);
            // Map.copyOf makes an unmodifiable copy, so later changes to the caller's map are not
            // seen; it throws NullPointerException if any key or value is null.
            this.modPolicies = modPolicies == null ? Map.of() : Map.copyOf(modPolicies);
            // Zero or negative keeps one backup; for example 0 gives 1.
            this.maxRollbackBackups = maxRollbackBackups <= 0 ? 1 : maxRollbackBackups;
            this.removeUnmanagedMods = removeUnmanagedMods;
            this.removeIncompatibleManagedMods = removeIncompatibleManagedMods;
            this.followServerMinecraftVersion = followServerMinecraftVersion;
            this.mrpackMode = mrpackMode == null || mrpackMode.isBlank() ? "exact" : mrpackMode.trim().toLowerCase(Locale.ROOT);
            this.autoInstallDependencies = autoInstallDependencies;
            this.autoInstallOptionalDependencies = autoInstallOptionalDependencies;
            // Only trimmed, not lowercased, unlike the other string options; null or blank falls
            // back to the AUTO mode's configName.
            this.betterFabricConsoleFormatting = betterFabricConsoleFormatting == null || betterFabricConsoleFormatting.isBlank()
                ? BetterFabricConsoleFormattingMode.AUTO.configName()
                : betterFabricConsoleFormatting.trim();
            // Null becomes an empty array, so readers can loop over it without a null check.
            this.compatibilityOverrides = compatibilityOverrides == null ? new CompatibilityOverride[0] : compatibilityOverrides;
            this.bootWatchdog = bootWatchdog == null ? BootWatchdogSection.defaults() : bootWatchdog;
            this.allowRemoveUnmanagedMods = allowRemoveUnmanagedMods;
            this.trustMrpackRootOverrides = trustMrpackRootOverrides;
            this.allowModrinthBaseOverride = allowModrinthBaseOverride;
        }

        /**
         * The string, map, number and section values here equal what the full constructor
         * substitutes for null, blank or non-positive input; autoInstallDependencies is the only
         * boolean set to true.
         */
        public static AdvancedSection defaults() {
            return new AdvancedSection(
                "error",
                "reconcile",
                "warn",
                "all",
                Map.of(),
                1,
                false,
                false,
                false,
                "exact",
                true,
                false,
                BetterFabricConsoleFormattingMode.AUTO.configName(),
                new CompatibilityOverride[0],
                BootWatchdogSection.defaults(),
                false,
                false,
                false);
        }
    }
}
