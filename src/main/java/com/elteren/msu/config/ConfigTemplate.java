/*
 * Renders the runtime configuration back into the config file's text: a fixed header, then a JSON
 * object in which each key is preceded by a # explanation line. The result therefore becomes plain
 * JSON only after those lines are removed. render writes the top-level sections in a fixed order
 * and passes the advanced object to appendAdvanced, which calls the format helpers. Each helper
 * returns a finished JSON fragment, either assembled by hand or produced by the shared
 * pretty-printing Gson. The class keeps no state between calls.
 */
package com.elteren.msu.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class ConfigTemplate {
    /**
     * Shared serializer for the nested objects and arrays. Pretty printing spreads those values
     * over several lines, indented from their own start rather than from the surrounding
     * hand-written text; the indentation differs from the rest of the file, but JSON parsing
     * ignores it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Written verbatim at the top of every rendered file, before the opening brace.
     */
    private static final String HEADER = """
        # --------------------------------
        # Minecraft Server Updater configuration
        #
        # Commands are always /msu. Full command list: COMMANDS.md in the mod package.
        # Lines starting with # are comments; MSU strips them before parsing JSON.
        # Use /msu config set for source, automation, release-channel, held, required, and more.
        # Edit advanced.modPolicies in this file for per-mod overrides not exposed in-game.
        # --------------------------------
        """;

    private ConfigTemplate() {
    }

    /**
     * Builds the whole file from runtime. Every value line ends in a comma except the last one
     * inside each object, so a key added at the end of a section must also add a comma to the line
     * before it. String values go through jsonString, so a null string is written as an empty
     * string rather than JSON null.
     */
    public static String render(MsuRuntimeConfig runtime) {
        // The extra 4096 characters are only a starting capacity; the builder grows if the text
        // turns out longer.
        StringBuilder builder = new StringBuilder(HEADER.length() + 4096);
        builder.append(HEADER);
        builder.append("{\n");
        builder.append("# Extra diagnostics in /msu check, stage, and status output\n");
        builder.append("\"debug\": ").append(runtime.debug).append(",\n\n");

        builder.append("\"mods\": {\n");
        builder.append("  # How MSU discovers Modrinth projects to manage\n");
        builder.append("  # empty = not configured; set with /msu config set source mods-folder|mod-list|mrpack\n");
        builder.append("  \"sourceType\": ").append(jsonString(runtime.mods.sourceType)).append(",\n");
        builder.append("  # Path or URL: mod-list project file, .mrpack file/URL, or mods-folder reference dir\n");
        builder.append("  \"sourcePath\": ").append(jsonString(runtime.mods.sourcePath)).append(",\n");
        builder.append("  # Modrinth version types to consider: any | release | beta | alpha\n");
        builder.append("  \"releaseChannel\": ").append(jsonString(runtime.mods.releaseChannel)).append("\n");
        builder.append("},\n\n");

        builder.append("\"server\": {\n");
        builder.append("  # Sync loader/server files for the running Minecraft version (/msu check server)\n");
        builder.append("  \"maintenance\": ").append(runtime.server.maintenance.enabled).append(",\n");
        builder.append("  # Minecraft upgrade target: off | latest | <version id> (e.g. 26.1.2)\n");
        // The upgrade setting is a structured value in memory but is written as one string token,
        // encoded by ConfigFile and then quoted here.
        builder.append("  \"upgrade\": ").append(jsonString(ConfigFile.encodeServerUpgradeToken(runtime.server.upgrade))).append("\n");
        builder.append("},\n\n");

        builder.append("\"selfUpdate\": {\n");
        builder.append("  # Check/stage updates for this MSU jar from Modrinth (/msu check self)\n");
        builder.append("  \"enabled\": ").append(runtime.self.enabled).append("\n");
        builder.append("},\n\n");

        builder.append("\"automation\": {\n");
        builder.append("  # disabled | check | stage | install (install needs wrapper; see COMMANDS.md)\n");
        builder.append("  \"mode\": ").append(jsonString(runtime.automation.mode)).append(",\n");
        builder.append("  # Minutes between automation runs when mode is not disabled\n");
        builder.append("  \"intervalMinutes\": ").append(runtime.automation.intervalMinutes).append(",\n");
        builder.append("  # Targets to run: server, mods, self, or all (empty = none)\n");
        // Targets are formatted by hand on one line rather than through Gson;
        // formatAutomationTargets fixes their order.
        builder.append("  \"targets\": ").append(formatAutomationTargets(runtime.automation.targets)).append("\n");
        builder.append("},\n\n");

        builder.append("\"advanced\": {\n");
        // The advanced object also carries values that live in other runtime sections (maintenance
        // components, preflight, install countdown), so the file shows them under advanced rather
        // than beside their own section.
        appendAdvanced(builder, runtime);
        builder.append("}\n");
        builder.append("}\n");
        return builder.toString();
    }

    /**
     * Writes the advanced keys in a fixed order, each indented two spaces and preceded by its
     * comment line. Nested objects and arrays come from the format helpers or from Gson. The final
     * bootWatchdog line has no trailing comma because it closes the object.
     */
    private static void appendAdvanced(StringBuilder builder, MsuRuntimeConfig runtime) {
        MsuRuntimeConfig.AdvancedSection advanced = runtime.advanced;
        builder.append("  # unknownModPolicy: error | warn | ignore (unmanaged jars in mods/)\n");
        builder.append("  \"unknownModPolicy\": ").append(jsonString(advanced.unknownModPolicy)).append(",\n");
        builder.append("  # duplicateModPolicy: warn | reconcile — remove extra jars for the same Modrinth project\n");
        builder.append("  \"duplicateModPolicy\": ").append(jsonString(advanced.duplicateModPolicy)).append(",\n");
        builder.append("  # modUpgradePolicy: strict | warn — strict rejects patch-compatible (e.g. listed 26.1, server 26.1.2)\n");
        builder.append("  \"modUpgradePolicy\": ").append(jsonString(advanced.modUpgradePolicy)).append(",\n");
        builder.append("  # readinessMode: all | custom (who must be ready before server upgrade stage)\n");
        builder.append("  \"readinessMode\": ").append(jsonString(advanced.readinessMode)).append(",\n");
        builder.append("  # How many apply backups to keep (oldest pruned after each apply)\n");
        builder.append("  \"maxRollbackBackups\": ").append(advanced.maxRollbackBackups).append(",\n");
        builder.append("  # Per-mod release channel, held, and required-for-target overrides\n");
        builder.append("  \"modPolicies\": ").append(formatModPolicies(advanced.modPolicies)).append(",\n");
        builder.append("  # Maintenance components when server.maintenance is true: loader | serverJar | fabricApi\n");
        builder.append("  \"serverMaintenanceComponents\": ").append(formatMaintenanceComponents(runtime.server.maintenance.components)).append(",\n");
        builder.append("  # Run mod preflight before staging a server Minecraft upgrade\n");
        builder.append("  \"preflightBeforeServerUpgrade\": ").append(runtime.server.upgrade.preflightBeforeStage).append(",\n");
        builder.append("  # Countdown seconds broadcast before wrapper install (automation mode install)\n");
        builder.append("  \"installCountdownSeconds\": ").append(formatIntArray(runtime.automation.installCountdownSeconds)).append(",\n");
        builder.append("  # Remove jars in mods/ that are not managed by the configured source\n");
        builder.append("  \"removeUnmanagedMods\": ").append(advanced.removeUnmanagedMods).append(",\n");
        builder.append("  # Global opt-in required before apply may delete unmanaged mod jars\n");
        builder.append("  \"allowRemoveUnmanagedMods\": ").append(advanced.allowRemoveUnmanagedMods).append(",\n");
        builder.append("  # Allow mrpack overrides at server root (dangerous)\n");
        builder.append("  \"trustMrpackRootOverrides\": ").append(advanced.trustMrpackRootOverrides).append(",\n");
        builder.append("  # Honor MSU_MODRINTH_API_BASE / CDN env overrides\n");
        builder.append("  \"allowModrinthBaseOverride\": ").append(advanced.allowModrinthBaseOverride).append(",\n");
        builder.append("  # Remove managed mods with no compatible build for the target Minecraft version\n");
        builder.append("  \"removeIncompatibleManagedMods\": ").append(advanced.removeIncompatibleManagedMods).append(",\n");
        builder.append("  # For mrpack sources: track latest builds for the running server MC version instead of pack MC\n");
        builder.append("  \"followServerMinecraftVersion\": ").append(advanced.followServerMinecraftVersion).append(",\n");
        builder.append("  # mrpack mode: exact | tracking (exact stages pack files; tracking follows project updates)\n");
        builder.append("  \"mrpackMode\": ").append(jsonString(advanced.mrpackMode)).append(",\n");
        builder.append("  # Legacy key; required dependency auto-install is always enabled\n");
        builder.append("  \"autoInstallDependencies\": ").append(advanced.autoInstallDependencies).append(",\n");
        builder.append("  # Automatically stage missing optional Modrinth dependencies when they can be safely resolved\n");
        builder.append("  \"autoInstallOptionalDependencies\": ").append(advanced.autoInstallOptionalDependencies).append(",\n");
        builder.append("  # Console formatting for styled MSU server-log lines: auto | on | off\n");
        builder.append("  \"betterFabricConsoleFormatting\": ").append(jsonString(advanced.betterFabricConsoleFormatting)).append(",\n");
        builder.append("  # Per-project Minecraft version overrides (project, min/max MC, reason)\n");
        // Serialized by Gson according to the value's runtime type; a null value comes out as the
        // literal null.
        builder.append("  \"compatibilityOverrides\": ").append(GSON.toJson(advanced.compatibilityOverrides)).append(",\n");
        builder.append("  # Boot watchdog: detect hung/failed startups and roll back safely\n");
        builder.append("  \"bootWatchdog\": ").append(formatBootWatchdog(advanced.bootWatchdog)).append("\n");
    }

    /**
     * A missing watchdog section is replaced with the defaults, so the file always gets a full
     * object with these seven keys in this order, never null.
     */
    private static String formatBootWatchdog(MsuRuntimeConfig.BootWatchdogSection watchdog) {
        MsuRuntimeConfig.BootWatchdogSection section = watchdog == null
            ? MsuRuntimeConfig.BootWatchdogSection.defaults()
            : watchdog;
        JsonObject object = new JsonObject();
        object.addProperty("enabled", section.enabled);
        object.addProperty("startupFailureGraceSeconds", section.startupFailureGraceSeconds);
        object.addProperty("maxBootSeconds", section.maxBootSeconds);
        object.addProperty("pollIntervalSeconds", section.pollIntervalSeconds);
        object.addProperty("maxConsecutiveFailedBoots", section.maxConsecutiveFailedBoots);
        object.addProperty("autoHoldOnFailedBoot", section.autoHoldOnFailedBoot);
        object.addProperty("autoHoldScope", section.autoHoldScope);
        return GSON.toJson(object);
    }

    /**
     * Writes only the settings each mod actually has: null or empty policies are skipped and
     * absent fields are omitted. For example, a policy with only held set to true becomes an
     * object holding just held: true. Keys are written exactly as they appear in the map, without
     * normalizing.
     */
    private static String formatModPolicies(Map<String, ModPolicy> policies) {
        JsonObject object = new JsonObject();
        if (policies != null) {
            for (Map.Entry<String, ModPolicy> entry : policies.entrySet()) {
                ModPolicy policy = entry.getValue();
                if (policy == null || policy.isEmpty()) {
                    continue;
                }
                JsonObject mod = new JsonObject();
                if (policy.hasReleaseChannel()) {
                    mod.addProperty("releaseChannel", policy.releaseChannel);
                }
                // held and required are written whenever they are non-null, so an explicit false
                // is kept in the file, unlike the form ModPolicies.compact produces.
                if (policy.held != null) {
                    mod.addProperty("held", policy.held);
                }
                if (policy.required != null) {
                    mod.addProperty("required", policy.required);
                }
                object.add(entry.getKey(), mod);
            }
        }
        return GSON.toJson(object);
    }

    /**
     * Null and empty both give an empty array. Returning early also keeps an empty collection away
     * from EnumSet.copyOf, which rejects an empty non-EnumSet collection with
     * IllegalArgumentException.
     */
    private static String formatAutomationTargets(Set<MsuRuntimeConfig.AutomationTarget> targets) {
        if (targets == null || targets.isEmpty()) {
            return "[]";
        }
        // A set holding every enum constant is written as the fixed server, mods, self list.
        if (targets.containsAll(EnumSet.allOf(MsuRuntimeConfig.AutomationTarget.class))) {
            return "[\"server\", \"mods\", \"self\"]";
        }
        StringBuilder builder = new StringBuilder("[");
        boolean first = true;
        // Copying into an EnumSet orders the output by the enum's declaration order rather than by
        // the input set's order, so the same selection always renders identically.
        for (MsuRuntimeConfig.AutomationTarget target : EnumSet.copyOf(targets)) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(jsonString(target.configName()));
            first = false;
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Components are written in the set's own iteration order using each one's configName; null
     * gives an empty array.
     */
    private static String formatMaintenanceComponents(Set<ServerMaintenanceComponent> components) {
        JsonArray array = new JsonArray();
        if (components != null) {
            for (ServerMaintenanceComponent component : components) {
                array.add(component.configName());
            }
        }
        return GSON.toJson(array);
    }

    /**
     * Writes the countdown values in array order, without sorting or removing duplicates, so {30,
     * 10, 5} becomes [30, 10, 5]; null or empty gives [].
     */
    private static String formatIntArray(int[] values) {
        if (values == null || values.length == 0) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(values[i]);
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Quotes a value as a JSON string, and null becomes an empty string. Backslashes are escaped
     * first so that the backslashes added for quotes and control characters are not doubled again:
     * the path C:\mods becomes "C:\\mods" and a"b becomes "a\"b".
     */
    private static String jsonString(String value) {
        if (value == null) {
            return "\"\"";
        }
        String escaped = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t");
        return "\"" + escaped + "\"";
    }
}
