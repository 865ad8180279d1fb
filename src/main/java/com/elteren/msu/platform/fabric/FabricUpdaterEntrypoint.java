/*
 * Connects the shared UpdaterMod runtime to Fabric. It initializes the runtime at mod init, then
 * forwards server start, server stop and command registration events to it.
 */
package com.elteren.msu.platform.fabric;

import com.elteren.msu.UpdaterMod;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public final class FabricUpdaterEntrypoint implements ModInitializer {
	/**
	 * Built with the Fabric platform when the entrypoint instance is created, before onInitialize
	 * runs.
	 */
	private final UpdaterMod runtime = new UpdaterMod(new FabricPlatform());

	@Override
	public void onInitialize() {
		runtime.initialize();
		ServerLifecycleEvents.SERVER_STARTED.register(runtime::onServerStarted);
		ServerLifecycleEvents.SERVER_STOPPED.register(runtime::onServerStopped);
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				runtime.registerCommands(dispatcher));
	}
}
