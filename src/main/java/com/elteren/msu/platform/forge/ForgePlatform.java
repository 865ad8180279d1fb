/*
 * Supplies the shared updater runtime with Forge's loader identity and version strings, reading
 * versions from the FML loader and answering "unknown" whenever that lookup throws.
 */
package com.elteren.msu.platform.forge;

import com.elteren.msu.platform.MsuPlatform;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLLoader;

public final class ForgePlatform implements MsuPlatform {
    @Override
    public String loaderType() {
        return "forge";
    }

    @Override
    public String loaderDisplayName() {
        return "Forge";
    }

    @Override
    public String loaderVersion() {
        try {
            return FMLLoader.versionInfo().forgeVersion();
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    @Override
    public String minecraftVersion(MinecraftServer server) {
        // The version comes from the loader's version info, not from the passed server.
        try {
            return FMLLoader.versionInfo().mcVersion();
        } catch (Exception ignored) {
            return "unknown";
        }
    }
}
