/*
 * Forge mod entry point that builds one UpdaterMod around a ForgePlatform, initializes it during
 * construction, and forwards command registration, server start and server stop events to it. It
 * also marks a reported version mismatch for this mod id as resolved.
 */
package com.elteren.msu.platform.forge;

import com.elteren.msu.UpdaterMod;

import net.minecraftforge.event.ModMismatchEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("minecraft_server_updater")
public final class ForgeUpdaterEntrypoint {
    private final UpdaterMod runtime = new UpdaterMod(new ForgePlatform());

    public ForgeUpdaterEntrypoint() {
        // Takes the mod bus group from the current loading context and hands it to the other
        // constructor.
        this(FMLJavaModLoadingContext.get().getModBusGroup());
    }

    public ForgeUpdaterEntrypoint(BusGroup modBusGroup) {
        // Initialization runs before any listener is attached, so no command or server event can
        // reach an uninitialized runtime.
        runtime.initialize();
        RegisterCommandsEvent.BUS.addListener(event -> runtime.registerCommands(event.getDispatcher()));
        ServerStartedEvent.BUS.addListener(event -> runtime.onServerStarted(event.getServer()));
        ServerStoppedEvent.BUS.addListener(event -> runtime.onServerStopped(event.getServer()));
        ModMismatchEvent.getBus(modBusGroup).addListener(this::onModMismatch);
    }

    private void onModMismatch(ModMismatchEvent event) {
        if (event.getVersionDifference("minecraft_server_updater").isPresent()) {
            event.markResolved("minecraft_server_updater");
        }
    }
}
