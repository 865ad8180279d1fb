/*
 * Holds the fixed wording for operator messages and turns config keys and status codes into
 * display text. configLabel and displayStatus look the value up in a fixed map and fall back to
 * humanizeToken when it is not listed. displayStatus first splits off the patch-compatible note
 * located by OutputSemantics.noteIndex, so only the base status is translated, and then reattaches
 * the note. Validation messages list the allowed values through joinOr. Every member is static and
 * no state changes after class initialisation.
 */
package com.elteren.msu.output;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Canonical operator-facing wording and list formatting. */
public final class OperatorMessages {
    public static final String MODS_SAFE_TO_STAGE = "Safe to stage mods";
    public static final String MODS_READY_FOR_TARGET = "Mods ready for target";
    public static final String MODS_STAGE_BLOCKED = "Mods stage blocked";
    /**
     * PlainTextRenderer prints this text inside brackets for each HeldModLine.
     */
    public static final String HELD_NOT_STAGED_LABEL = "held - not staged";
    public static final String SERVER_SAFE_TO_STAGE = "Server safe to stage";
    public static final String SELF_SAFE_TO_STAGE = "Self safe to stage";

    /**
     * These are display wording with spaces, not the hyphenated keys that displaySourceType
     * recognises. joinOr lists them in this order: "mods folder, mod list, or mrpack".
     */
    private static final List<String> VALID_SOURCE_TYPES = List.of("mods folder", "mod list", "mrpack");
    /**
     * The order here is the order shown in formatInvalidAutomationMode: "disabled, check, stage,
     * or install".
     */
    private static final List<String> VALID_AUTOMATION_MODES = List.of("disabled", "check", "stage", "install");

    /**
     * Lookups match the key exactly and are case-sensitive. Note that "resolved source" contains a
     * space. Keys not listed here go through humanizeToken. Map.ofEntries builds an immutable map
     * and rejects a duplicate key when the class initialises.
     */
    private static final Map<String, String> CONFIG_LABELS = Map.ofEntries(
            Map.entry("debug", "Debug"),
            Map.entry("sourceType", "Source type"),
            Map.entry("sourcePath", "Source path"),
            Map.entry("releaseChannel", "Release channel"),
            Map.entry("unknownModPolicy", "Unknown mod policy"),
            Map.entry("modUpgradePolicy", "Mod upgrade policy"),
            Map.entry("readinessMode", "Readiness mode"),
            Map.entry("resolved source", "Resolved source"),
            Map.entry("maintenance", "Maintenance"),
            Map.entry("maintenanceComponents", "Maintenance components"),
            Map.entry("upgrade", "Upgrade"),
            Map.entry("preflightBeforeServerUpgrade", "Preflight before server upgrade"),
            Map.entry("enabled", "Enabled"),
            Map.entry("mode", "Mode"),
            Map.entry("intervalMinutes", "Interval (minutes)"),
            Map.entry("targets", "Targets"),
            Map.entry("installCountdownSeconds", "Install countdown (seconds)"),
            Map.entry("removeUnmanagedMods", "Remove unmanaged mods"),
            Map.entry("removeIncompatibleManagedMods", "Remove incompatible managed mods"),
            Map.entry("followServerMinecraftVersion", "Follow server Minecraft version"),
            Map.entry("mrpackMode", "Mrpack mode"),
            Map.entry("betterFabricConsoleFormatting", "Console formatting"),
            Map.entry("maxRollbackBackups", "Rollback backups kept")
    );

    /**
     * Keys are lowercase and hyphenated because displayStatus lowercases and trims the base before
     * looking it up. "unknown-source" deliberately shows as plain "Unknown".
     */
    private static final Map<String, String> STATUS_DISPLAY = Map.ofEntries(
            Map.entry("not-installed", "Not installed"),
            Map.entry("update-available", "Update available"),
            Map.entry("policy-blocked", "Policy blocked"),
            Map.entry("staged", "Staged"),
            Map.entry("current", "Current"),
            Map.entry("unknown-source", "Unknown"),
            Map.entry("incompatible", "Incompatible"),
            Map.entry("blocked", "Blocked"),
            Map.entry("error", "Error"),
            Map.entry("applied", "Applied"),
            Map.entry("active", "Active"),
            Map.entry("missing", "Missing"),
            Map.entry("skipped", "Skipped")
    );

    private OperatorMessages() {
    }

    /**
     * Null or blank keys are returned unchanged. Worked examples: "intervalMinutes" becomes
     * "Interval (minutes)", and an unlisted "some_key" becomes "Some key". An unlisted mixed-case
     * "fooBar" stays "fooBar", because humanizeToken only capitalises all-lowercase text.
     */
    public static String configLabel(String key) {
        if (key == null || key.isBlank()) {
            return key;
        }
        return CONFIG_LABELS.getOrDefault(key, humanizeToken(key));
    }

    /**
     * Worked example: for "update-available (patch compatible)", the note starts at index 16. The
     * base is "update-available" and the suffix " (patch compatible)" is kept verbatim with its
     * leading space, giving "Update available (patch compatible)". The base is lowercased before
     * the lookup, so "STAGED" gives "Staged". An unlisted "pending_review" gives "Pending review".
     */
    public static String displayStatus(String status) {
        if (status == null || status.isBlank()) {
            return status;
        }
        int patch = OutputSemantics.noteIndex(status);
        String base = patch < 0 ? status : status.substring(0, patch);
        String suffix = patch < 0 ? "" : status.substring(patch);
        String lower = base.trim().toLowerCase(Locale.ROOT);
        String display = STATUS_DISPLAY.getOrDefault(lower, humanizeToken(lower));
        return display + suffix;
    }

    /**
     * A null or blank value shows as "(empty)"; any other value is quoted. For "zip" the result
     * is: Unsupported source type: "zip" (sourceType). Valid: mods folder, mod list, or mrpack.
     * Run /msu config reset and configure a valid source.
     */
    public static String formatUnsupportedSourceType(String value) {
        String quoted = value == null || value.isBlank() ? "(empty)" : "\"" + value + "\"";
        return "Unsupported source type: " + quoted
                + " (sourceType). Valid: " + joinOr(VALID_SOURCE_TYPES)
                + ". Run /msu config reset and configure a valid source.";
    }

    public static String formatInvalidAutomationMode(String value) {
        String quoted = value == null || value.isBlank() ? "(empty)" : "\"" + value + "\"";
        return "Invalid automation mode: " + quoted
                + ". Valid: " + joinOr(VALID_AUTOMATION_MODES) + ". Run /msu config reset if needed.";
    }

    /**
     * The caller supplies the options. A null or empty list makes joinOr return "", so the text
     * ends in "Valid: .".
     */
    public static String formatUnsupported(String label, String value, List<String> validOptions) {
        String quoted = value == null || value.isBlank() ? "(empty)" : "\"" + value + "\"";
        return "Unsupported " + label + ": " + quoted + ". Valid: " + joinOr(validOptions) + ".";
    }

    /**
     * The label uses the display form, but the suggested command echoes the raw sourceType. For
     * "mods-folder" the result is: Source path is required for mods folder. Run /msu config set
     * source mods-folder <path-or-url>.
     */
    public static String sourcePathRequired(String sourceType) {
        String typeLabel = displaySourceType(sourceType);
        return "Source path is required for " + typeLabel + ". Run /msu config set source " + sourceType + " <path-or-url>.";
    }

    public static String sourceNotConfigured() {
        return "Update source is not configured. Run /msu config set source.";
    }

    public static String unsupportedSourceType(String sourceType) {
        return "Unsupported source type: \"" + sourceType + "\".";
    }

    public static String stagingBlockedByUnknownPolicy() {
        return "Mod staging blocked: unknown jars are not allowed (unknown mod policy: error).";
    }

    /**
     * The count is inserted verbatim, and "(s)" avoids any singular/plural branching. The same
     * holds for the other count messages below.
     */
    public static String unknownJarsBlockStaging(int count) {
        return count + " unknown jar(s); unknown mod policy is error";
    }

    public static String notReadyForMinecraft(String version, int blockingCount) {
        return "Not ready for Minecraft " + version + " (" + blockingCount + " blocking mod(s)).";
    }

    public static String policyBlockedMods(int count) {
        return count + " policy-blocked mod(s)";
    }

    public static String noStageableUpdates() {
        return "no stageable mod updates (check held mods or incompatible mods)";
    }

    public static String checkNotSafeToStage() {
        return "check result is not safe to stage";
    }

    /**
     * The policy key is shown through configLabel. For example, ("unknownModPolicy", "x", "warn")
     * gives: Unsupported Unknown mod policy "x"; falling back to warn.
     */
    public static String unsupportedPolicyWarning(String policyKey, String value, String fallback) {
        return "Unsupported " + configLabel(policyKey) + " \"" + value + "\"; falling back to " + fallback + ".";
    }

    public static String unsupportedDuplicateModPolicy(String value) {
        return "Unsupported duplicate mod policy \"" + value + "\"; falling back to reconcile.";
    }

    public static String unsupportedModUpgradePolicy(String value) {
        return "Unsupported mod upgrade policy \"" + value + "\"; falling back to warn.";
    }

    public static String unsupportedReadinessMode(String value) {
        return "Unsupported readiness mode \"" + value + "\"; falling back to all.";
    }

    public static String unsupportedBfc(String value) {
        return "Unsupported betterFabricConsoleFormatting \"" + value + "\"; falling back to auto.";
    }

    /**
     * Null or blank input gives "source", so sentences read "required for source". The three known
     * keys are matched after trimming and lowercasing. Any other value is humanised from the
     * untrimmed original: "custom_feed" gives "Custom feed", while "MyType" stays "MyType".
     */
    public static String displaySourceType(String sourceType) {
        if (sourceType == null || sourceType.isBlank()) {
            return "source";
        }
        return switch (sourceType.trim().toLowerCase(Locale.ROOT)) {
            case "mods-folder" -> "mods folder";
            case "mod-list" -> "mod list";
            case "mrpack" -> "mrpack";
            default -> humanizeToken(sourceType);
        };
    }

    /**
     * Worked example: ("handler", "mrpack", "/srv/pack.mrpack") gives "handler (mrpack:
     * /srv/pack.mrpack)".
     */
    public static String resolvedSourceLabel(String handlerName, String sourceType, String path) {
        return handlerName + " (" + displaySourceType(sourceType) + ": " + path + ")";
    }

    /**
     * This wording is written out separately from VALID_SOURCE_TYPES, so changing one does not
     * change the other.
     */
    public static String invalidSourceTypeCommand() {
        return "Source type must be mods folder, mod list, or mrpack.";
    }

    /**
     * This wording is written out separately from VALID_AUTOMATION_MODES, so changing one does not
     * change the other.
     */
    public static String invalidAutomationModeCommand() {
        return "Automation mode must be disabled, check, stage, or install.";
    }

    public static String unknownModPolicySuggestion() {
        return "Review unknown jars in mods/ or set unknown mod policy to warn; then run /msu check mods.";
    }

    public static String perModReleaseChannelsBlockGlobal() {
        return "You have configured per-mod release channels. "
                + "Run /msu config reset release-channel before setting the global release channel again.";
    }

    public static String releaseChannelSetGlobal(String channel) {
        return "Release channel set to " + channel + " for all managed mods.";
    }

    public static String releaseChannelSetMod(String channel, String mod) {
        return "Release channel set to " + channel + " for mod \"" + mod + "\".";
    }

    public static String releaseChannelReset() {
        return "Release channel reset to any. Per-mod release channels were cleared.";
    }

    public static String heldModSet(String mod, boolean enabled) {
        return enabled
                ? "Held enabled for mod \"" + mod + "\"."
                : "Held disabled for mod \"" + mod + "\".";
    }

    public static String requiredModSet(String mod, boolean enabled) {
        return enabled
                ? "Required-for-target enabled for mod \"" + mod + "\"."
                : "Required-for-target disabled for mod \"" + mod + "\".";
    }

    public static String modPolicyReset(String mod) {
        return "Per-mod policy removed for \"" + mod + "\".";
    }

    /**
     * Null or empty input gives "", and a single option is returned as is. Otherwise a comma goes
     * before "or" even with two options: ["a","b"] gives "a, or b", and ["a","b","c"] gives "a, b,
     * or c".
     */
    private static String joinOr(List<String> options) {
        if (options == null || options.isEmpty()) {
            return "";
        }
        if (options.size() == 1) {
            return options.get(0);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            if (i > 0) {
                builder.append(i == options.size() - 1 ? ", or " : ", ");
            }
            builder.append(options.get(i));
        }
        return builder.toString();
    }

    /**
     * Null or blank input is returned unchanged. Hyphens and underscores become spaces. Only an
     * all-lowercase result gets its first character upper-cased, so "not-installed" gives "Not
     * installed" while "Foo_bar" gives "Foo bar" with its case kept.
     */
    private static String humanizeToken(String token) {
        if (token == null || token.isBlank()) {
            return token;
        }
        String normalized = token.replace('-', ' ').replace('_', ' ');
        if (normalized.equals(normalized.toLowerCase(Locale.ROOT))) {
            return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
        }
        return normalized;
    }
}
