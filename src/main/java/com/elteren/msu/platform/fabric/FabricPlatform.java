package com.elteren.msu.platform.fabric;

import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.integration.BetterFabricConsoleIntegration;
import com.elteren.msu.platform.MsuPlatform;
import com.elteren.msu.platform.PlatformIntrospection;

import net.minecraft.server.MinecraftServer;

public final class FabricPlatform implements MsuPlatform {
	@Override
	public String loaderType() {
		return MsuConstants.FABRIC_LOADER;
	}

	@Override
	public String loaderDisplayName() {
		return PlatformIntrospection.loaderDisplayName(loaderType());
	}

	/**
	 * Read live from the loaded mods, not from PlatformIntrospection.loaderVersion(), whose cache this
	 * value feeds. A missing mod gives "unknown", as on Forge.
	 */
	@Override
	public String loaderVersion() {
		return PlatformIntrospection.modVersion("fabricloader").orElse("unknown");
	}

	@Override
	public String minecraftVersion(MinecraftServer server) {
		return PlatformIntrospection.modVersion("minecraft").orElse("unknown");
	}

	@Override
	public void detectConsoleIntegration() {
		BetterFabricConsoleIntegration.detectFromFabric();
	}
}
