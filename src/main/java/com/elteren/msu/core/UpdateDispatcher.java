/*
 * Routes a check or stage request for one UpdateTargetId to a handler. CONFIGURED is first turned
 * into a concrete id by the mods handler. Mods-type ids then go to the mods handler, SERVER to the
 * server handler and SELF to the self handler. Any other id ends in an IllegalArgumentException.
 */
package com.elteren.msu.core;

import com.elteren.msu.SelfTargetHandler;
import com.elteren.msu.UpdateTargetId;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.target.mods.ModsTargetHandler;
import com.elteren.msu.target.server.ServerTargetHandler;

public final class UpdateDispatcher {
	private final ModsTargetHandler modsHandler;
	private final ServerTargetHandler serverHandler;
	private final SelfTargetHandler selfHandler;

	public UpdateDispatcher() {
		// The no-argument form creates a default mods handler; the server and self handlers are
		// always created inside the constructor.
		this(new ModsTargetHandler());
	}

	public UpdateDispatcher(ModsTargetHandler modsHandler) {
		this.modsHandler = modsHandler;
		this.serverHandler = new ServerTargetHandler();
		this.selfHandler = new SelfTargetHandler();
	}

	public CheckResult check(UpdateTargetId target, UpdateContext context) throws Exception {
		UpdateTargetId resolved = resolveTarget(target, context.config());
		// The mods test runs first, so any id the mods handler claims is routed there before the
		// SERVER and SELF comparisons.
		if (ModsTargetHandler.isModsTarget(resolved)) {
			return modsHandler.check(resolved, context);
		}
		if (resolved == UpdateTargetId.SERVER) {
			return serverHandler.check(context);
		}
		if (resolved == UpdateTargetId.SELF) {
			return selfHandler.check(context);
		}
		throw new IllegalArgumentException("No handler registered for target: " + resolved.commandName());
	}

	public StageResult stage(UpdateTargetId target, UpdateContext context) throws Exception {
		UpdateTargetId resolved = resolveTarget(target, context.config());
		if (ModsTargetHandler.isModsTarget(resolved)) {
			return modsHandler.stage(resolved, context);
		}
		if (resolved == UpdateTargetId.SERVER) {
			return serverHandler.stage(context);
		}
		if (resolved == UpdateTargetId.SELF) {
			return selfHandler.stage(context);
		}
		throw new IllegalArgumentException("No handler registered for target: " + resolved.commandName());
	}

	/**
	 * Only CONFIGURED is rewritten; every other id, SERVER and SELF included, passes through
	 * unchanged.
	 */
	public UpdateTargetId resolveTarget(UpdateTargetId target, MsuRuntimeConfig config) {
		if (target != UpdateTargetId.CONFIGURED) {
			return target;
		}
		return modsHandler.resolve(config);
	}
}
