/*
 * Builds the Forge entrypoint with its own mod bus group and posts command registration and server
 * started on the static Forge buses. It then checks four things: the context carries the Minecraft
 * and Forge versions set on FMLLoader, the boot marker records the Minecraft version, /msu status
 * runs for the console, and the mod marks its own id resolved on a version mismatch.
 */
package com.elteren.msu.platform.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.api.MsuRuntimeAccess;
import com.elteren.msu.plan.UpdateMetadata;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.ModMismatchEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.loading.FMLLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as a Forge server drives it: the @Mod class built with a bus group, then the server events. */
class ForgeStartTest {
    @Test
    void startRegistersTheCommandTreeAndWritesTheBootMarker(@TempDir Path dir) throws Exception {
        // Set before the entrypoint is built; the context later reports exactly these strings, the
        // first as the loader version and the second as Minecraft.
        FMLLoader.setVersionInfo(new FMLLoader.VersionInfo("54.1.0", "1.21.4"));
        BusGroup modBus = new BusGroup();
        // The instance is not kept; the test relies on its constructor adding listeners to modBus
        // and to the static buses.
        new ForgeUpdaterEntrypoint(modBus);
        MinecraftServer server = new MinecraftServer(dir);
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands()));
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));

        MsuRuntimeAccess.Context context = MsuRuntimeAccess.context().orElseThrow();
        assertEquals("1.21.4", context.minecraftVersion().get());
        assertEquals("54.1.0", context.loaderVersion().get());
        assertEquals("1.21.4", UpdateMetadata.readBootSuccess(dir).minecraftVersion);
        assertEquals(1, server.getCommands().execute("msu status", CommandSourceStack.console()));
        // The mismatch goes on the bus taken from modBus, the group the entrypoint was given, and
        // post returns the same event so its resolved set can be read.
        ModMismatchEvent mismatch = new ModMismatchEvent(Map.of("minecraft_server_updater", "0.2.0-beta.10"));
        assertTrue(ModMismatchEvent.getBus(modBus).post(mismatch).isResolved("minecraft_server_updater"));
    }
}
