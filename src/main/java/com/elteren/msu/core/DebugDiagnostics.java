/*
 * Builds the text lines for the "debug" command, one titled section at a time, from the runtime
 * config, a state snapshot, environment variables, a staged plan on disk and a live server-update
 * check. Every section writes into one MsuOutputBuilder, and lines() returns what it collected at
 * the end. The staged-plan read and the server resolution each sit in their own try block, so a
 * failure there becomes a line of output and the later sections still print. The joinComma helpers
 * render lists and arrays as comma-separated text, with "none" for null or empty input.
 */
package com.elteren.msu.core;

import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.ConsoleColorMode;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.ServerMaintenanceComponent;
import com.elteren.msu.integration.BetterFabricConsoleIntegration;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.MsuOutputLine;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.target.server.ServerUpdater;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public final class DebugDiagnostics {
	private DebugDiagnostics() {
	}

	/**
	 * Callers pass in values this method does not work out itself: the running Minecraft and
	 * Fabric Loader versions, the wrapper mode label and whether the wrapper is active.
	 */
	public static List<MsuOutputLine> lines(Path serverDir, MsuRuntimeConfig config, UpdaterState.Snapshot state,
			String runningMinecraft, String fabricLoader, String wrapperMode, ConfigSourceResolver sourceResolver,
			boolean wrapperActive) {
		MsuOutputBuilder builder = new MsuOutputBuilder();
		builder.commandHeader("debug");

		builder.section("Config");
		builder.keyValue("debug", String.valueOf(config.debug));

		builder.section("Mods");
		builder.keyValue("sourceType", config.mods.sourceType);
		builder.keyValue("sourcePath", config.mods.sourcePath == null || config.mods.sourcePath.isBlank()
				? "not configured"
				: config.mods.sourcePath);
		// resolve runs only when isConfigured reports true, so an unconfigured source prints a
		// plain note instead.
		if (sourceResolver.isConfigured(config)) {
			ConfigSourceResolver.ResolvedSource source = sourceResolver.resolve(config);
			builder.keyValue("resolved source", source.displayLabel());
			builder.keyValue("handler", source.handlerId().commandName());
		} else {
			builder.plain("Mod source is not configured.");
		}

		builder.section("Wrapper");
		builder.keyValue("Wrapper mode", wrapperMode);
		// Environment values are passed to keyValue exactly as read, including null when a
		// variable is unset.
		builder.keyValue("MSU_WRAP", System.getenv("MSU_WRAP"));
		builder.keyValue("MSU_WRAPPER_PID", System.getenv("MSU_WRAPPER_PID"));
		builder.keyValue("wrapper active", String.valueOf(wrapperActive));

		builder.section("Minecraft");
		builder.keyValue("Running Minecraft", runningMinecraft);
		builder.keyValue("Fabric Loader", fabricLoader);
		builder.keyValue("upgrade", ConfigFile.encodeServerUpgradeToken(config.server.upgrade));
		// Testing exists first separates "none" (no plan on disk) from a plan that is present but
		// fails to read, which lands in the catch with its message.
		try {
			if (StagedPlan.exists(serverDir)) {
				StagedPlan plan = StagedPlan.read(serverDir);
				builder.keyValue("Staged plan Minecraft", plan.minecraftVersion);
			} else {
				builder.keyValue("Staged plan Minecraft", "none");
			}
		} catch (Exception ex) {
			builder.keyValue("Staged plan Minecraft", "error: " + ex.getMessage());
		}

		builder.section("Server resolution");
		// Throwable rather than Exception is caught, so errors thrown while resolving the upgrade
		// target or running the check also end up as one plain line instead of aborting the
		// report.
		try {
			String upgradeTarget = ServerUpdater.resolvedUpgradeTarget(serverDir, config);
			builder.keyValue("Loader target MC", upgradeTarget);
			// The check runs against the target just resolved and printed, so both lines describe
			// the same Minecraft version.
			ServerUpdater.Result upgrade = ServerUpdater.check(serverDir, config, upgradeTarget);
			builder.keyValue("Fabric API file",
					upgrade.fabricApiFile() == null ? "(not resolved)" : upgrade.fabricApiFile().filename);
			builder.keyValue("MSU target version", upgrade.msuVersion().isBlank() ? "(missing)" : upgrade.msuVersion());
			if (upgrade.syncDrift() != null) {
				ServerUpdater.SyncDrift drift = upgrade.syncDrift();
				// Drift is printed only when the check returned one.
				builder.keyValue("Sync drift", "serverJar=" + drift.serverJar() + ", launcher=" + drift.fabricLauncher()
						+ ", fabricApi=" + drift.fabricApi());
			}
		} catch (Throwable ex) {
			builder.plain("Server resolution failed: " + ex.getMessage());
		}

		builder.section("Mod policy");
		builder.keyValue("unknownModPolicy", config.advanced.unknownModPolicy);
		builder.keyValue("modPolicies", String.valueOf(config.advanced.modPolicies.size()));
		builder.keyValue("maxRollbackBackups", String.valueOf(config.advanced.maxRollbackBackups));
		builder.keyValue("maintenanceComponents", formatComponents(config.server.maintenance.components));

		builder.section("Automation");
		builder.keyValue("mode", config.automation.mode);
		builder.keyValue("intervalMinutes", String.valueOf(config.automation.intervalMinutes));
		// Target config names are joined with ", "; the orElse fallback applies only to an empty
		// stream, which the isEmpty test already handles.
		builder.keyValue("targets", config.automation.targets.isEmpty() ? "none"
				: config.automation.targets.stream().map(MsuRuntimeConfig.AutomationTarget::configName)
						.reduce((a, b) -> a + ", " + b).orElse("none"));
		if (state.lastAutomationDecision != null && !state.lastAutomationDecision.isBlank()) {
			builder.keyValue("lastAutomation", state.lastAutomationDecision);
		}

		builder.section("Last operation");
		builder.keyValue("operation", state.operation);
		builder.keyValue("lastCheck", state.lastCheck == null ? "" : state.lastCheck);
		builder.keyValue("lastStage", state.lastStage == null ? "" : state.lastStage);
		if (state.lastAutomationDecision != null && !state.lastAutomationDecision.isBlank()) {
			builder.keyValue("lastAutomation", state.lastAutomationDecision);
		}
		if (state.lastError != null && !state.lastError.isBlank()) {
			builder.keyValue("lastError", state.lastError);
		}

		builder.section("Console formatting");
		String bfcMode = config.advanced.betterFabricConsoleFormatting;
		// Colour permission comes from the logger's effective mode and, together with the
		// configured mode, decides whether server log formatting is active.
		boolean colourAllowed = ConsoleColorMode.allowsServerLogColour(MsuLog.effectiveMode());
		builder.keyValue("embeddedFormatter",
				String.valueOf(BetterFabricConsoleIntegration.isEmbeddedAvailable()));
		builder.keyValue("externalBfcDetected",
				String.valueOf(BetterFabricConsoleIntegration.isLoaded()));
		builder.keyValue("betterFabricConsoleFormatting", bfcMode);
		builder.keyValue("colourAllowed", String.valueOf(colourAllowed));
		builder.keyValue("serverLogFormattingActive",
				String.valueOf(BetterFabricConsoleIntegration.isFormattingActive(bfcMode, colourAllowed)));

		return builder.lines();
	}

	/**
	 * A null or empty set prints "none"; otherwise each component's config name is joined in the
	 * set's iteration order.
	 */
	private static String formatComponents(Set<ServerMaintenanceComponent> components) {
		if (components == null || components.isEmpty()) {
			return "none";
		}
		return joinComma(components.stream().map(ServerMaintenanceComponent::configName).toList());
	}

	/**
	 * For example ["a", "b"] gives "a, b", while null and an empty list both give "none".
	 */
	public static String joinComma(List<String> values) {
		if (values == null || values.isEmpty()) {
			return "none";
		}
		return String.join(", ", values);
	}

	/**
	 * Same rule for arrays: null or length 0 gives "none".
	 */
	public static String joinComma(String[] values) {
		if (values == null || values.length == 0) {
			return "none";
		}
		return String.join(", ", values);
	}
}
