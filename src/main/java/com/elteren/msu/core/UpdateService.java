/*
 * Handles check and stage requests named by a UserTarget. Mods and self go through the
 * UpdateDispatcher, server goes through a ServerTargetOrchestrator built from the supplied server
 * handler, and ALL combines them. Check results for mods, server and self are recorded in the
 * context's command session; stage results are returned without recording. Every stage request
 * first passes the staging gate, which can throw before any handler runs.
 */
package com.elteren.msu.core;

import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.output.MsuOutputBuilder;
import com.elteren.msu.output.OperatorMessages;
import com.elteren.msu.plan.StagingGate;
import com.elteren.msu.target.server.ServerTargetHandler;
import com.elteren.msu.target.server.ServerTargetOrchestrator;

import java.io.IOException;
import java.util.List;

public final class UpdateService {
	private final UpdateDispatcher dispatcher;
	private final ConfigSourceResolver sourceResolver;
	private final ServerTargetOrchestrator serverOrchestrator;

	public UpdateService(UpdateDispatcher dispatcher, ConfigSourceResolver sourceResolver,
			ServerTargetHandler serverHandler) {
		this.dispatcher = dispatcher;
		this.sourceResolver = sourceResolver;
		this.serverOrchestrator = new ServerTargetOrchestrator(serverHandler);
	}

	/**
	 * Delegates to the resolver, which decides what happens when no source is configured.
	 */
	public ConfigSourceResolver.ResolvedSource requireConfiguredSource(MsuRuntimeConfig config) {
		return sourceResolver.resolve(config);
	}

	public CheckResult check(UserTarget target, UpdateContext context) throws Exception {
		return switch (target) {
			case MODS -> checkMods(context);
			case SERVER -> checkServer(context);
			case SELF -> checkSelf(context);
			case ALL -> checkAll(context);
		};
	}

	public StageResult stage(UserTarget target, UpdateContext context) throws Exception {
		// The gate runs before the switch, so a refused stage stops all four targets alike, ALL
		// included.
		requireManualStagingAllowed(context);
		return switch (target) {
			case MODS -> stageMods(context);
			case SERVER -> serverOrchestrator.stage(context);
			case SELF -> stageSelf(context);
			case ALL -> stageAll(context);
		};
	}

	public CheckResult checkMods(UpdateContext context) throws Exception {
		// Resolving the source before dispatching makes an unresolvable source fail here, and it
		// supplies the label for the debug log line.
		ConfigSourceResolver.ResolvedSource source = sourceResolver.resolve(context.config());
		if (context.config().debug) {
			MsuLog.info("Check started for mods (" + source.displayLabel() + ")");
		}
		// CONFIGURED lets the dispatcher choose the concrete mods handler from config.
		CheckResult result = dispatcher.check(UpdateTargetId.CONFIGURED, context);
		context.commandSession().record(UpdateTargetId.CONFIGURED, result, context);
		if (context.config().debug) {
			MsuLog.info("Check finished for mods: " + result.summary());
		}
		return result;
	}

	/**
	 * Runs the server orchestrator check and records the result in the
	 * command session.
	 */
	public CheckResult checkServer(UpdateContext context) throws Exception {
		CheckResult result = serverOrchestrator.check(context);
		context.commandSession().record(UpdateTargetId.SERVER, result, context);
		return result;
	}

	public StageResult stageMods(UpdateContext context) throws Exception {
		ConfigSourceResolver.ResolvedSource source = sourceResolver.resolve(context.config());
		if (context.config().debug) {
			MsuLog.info("Stage started for mods (" + source.displayLabel() + ")");
		}
		StageResult result = dispatcher.stage(UpdateTargetId.CONFIGURED, context);
		if (context.config().debug) {
			MsuLog.info("Stage finished for mods: " + result.summary());
		}
		return result;
	}

	public CheckResult checkSelf(UpdateContext context) throws Exception {
		if (!context.config().self.enabled) {
			// With self-update disabled, the result reports no updates and not safe to stage, and
			// nothing is recorded in the session.
			return CheckResult.of(UpdateTargetId.SELF, "Self-update is disabled.", List.of(), false, false);
		}
		CheckResult result = dispatcher.check(UpdateTargetId.SELF, context);
		context.commandSession().record(UpdateTargetId.SELF, result, context);
		return result;
	}

	public StageResult stageSelf(UpdateContext context) throws Exception {
		if (!context.config().self.enabled) {
			// Unlike checkSelf, staging while disabled throws instead of returning a result.
			throw new IllegalStateException("Self-update is disabled in config.");
		}
		return dispatcher.stage(UpdateTargetId.SELF, context);
	}

	/**
	 * Only enabled or configured targets are checked, in the order server, mods, self, and their
	 * detail lines are appended in that order under one header. For example, with server
	 * maintenance and upgrade both off, mods configured and self enabled, the output holds mods
	 * then self details, and updatesAvailable is true if either reported updates.
	 */
	public CheckResult checkAll(UpdateContext context) throws Exception {
		MsuOutputBuilder output = new MsuOutputBuilder();
		output.commandHeader("check all");
		boolean anyUpdate = false;
		CheckResult server = null;
		CheckResult mods = null;
		CheckResult self = null;

		if (context.config().server.maintenance.enabled || context.config().server.upgrade.enabled) {
			server = checkServer(context);
			output.addAll(server.details());
			anyUpdate = anyUpdate || server.updatesAvailable();
		}
		if (sourceResolver.isConfigured(context.config())) {
			mods = checkMods(context);
			output.addAll(mods.details());
			anyUpdate = anyUpdate || mods.updatesAvailable();
		}
		if (context.config().self.enabled) {
			self = checkSelf(context);
			output.addAll(self.details());
			anyUpdate = anyUpdate || self.updatesAvailable();
		}
		// Stageable when at least one checked target is safe to stage; skipped targets stay null
		// and count as false.
		boolean stageable = (server != null && server.safeToStage())
				|| (mods != null && mods.safeToStage())
				|| (self != null && self.safeToStage());
		return CheckResult.of(UpdateTargetId.CONFIGURED, "All-target check complete.", output.lines(), anyUpdate,
				stageable);
	}

	public StageResult stageAll(UpdateContext context) throws Exception {
		// Passes this service and the shared orchestrator, so combined staging reuses the same
		// per-target paths.
		return CombinedStaging.stageAll(context, this, sourceResolver, serverOrchestrator);
	}

	private static void requireManualStagingAllowed(UpdateContext context) throws IOException {
		StagingGate.requireAllowed(context.serverDir(), null, context.trigger());
	}

	/**
	 * Returns "" when nothing blocks, that is when mods is null or safe to stage. A mod check
	 * attachment lets ManagedModReadiness explain the block from its readiness; any other
	 * attachment gets the generic not-safe-to-stage message.
	 */
	public static String modsStageBlockReason(MsuRuntimeConfig config, CheckResult mods) {
		if (mods != null && !mods.safeToStage()) {
			if (mods.attachment() instanceof CheckAttachment.ModCheckAttachment mod) {
				return ManagedModReadiness.stageBlockReasonForCheck(
						config,
						mod.readiness(),
						mods.updatesAvailable(),
						mods.safeToStage());
			}
			return OperatorMessages.checkNotSafeToStage();
		}
		return "";
	}

	public UpdateTargetId resolveTarget(UpdateTargetId target, MsuRuntimeConfig config) {
		// CONFIGURED is mapped through the source resolver's handler id; other ids pass through
		// unchanged.
		if (target == UpdateTargetId.CONFIGURED) {
			return sourceResolver.resolveHandlerId(config);
		}
		return target;
	}
}
