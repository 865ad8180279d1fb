/*
 * Describes the loader runtime to MSU: loader identity, loader and Minecraft versions, and an
 * optional console hook that does nothing by default.
 */
package com.elteren.msu.platform;

import net.minecraft.server.MinecraftServer;

/**
 * Loader/runtime operations needed by MSU.
 */
public interface MsuPlatform {
	String loaderType();

	String loaderDisplayName();

	String loaderVersion();

	String minecraftVersion(MinecraftServer server);

	default void detectConsoleIntegration() {
	}
}
