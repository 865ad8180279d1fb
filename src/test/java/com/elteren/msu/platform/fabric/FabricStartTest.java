/*
 * Drives the Fabric entrypoint through the same steps FabricServer.main takes: initialize, fire
 * command registration for a dedicated server, then fire server started. It then checks the
 * runtime context, the boot marker and the /msu tree before firing server stopped. The listeners
 * sit in static Event lists that never drop entries, so they stay registered for the rest of the
 * JVM.
 */
package com.elteren.msu.platform.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.api.MsuRuntimeAccess;
import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.plan.UpdateMetadata;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as a Fabric server drives it: entrypoint, command registration, server started and stopped. */
class FabricStartTest {
	@Test
	void startRegistersTheCommandTreeAndWritesTheBootMarker(@TempDir Path dir) throws Exception {
		new FabricUpdaterEntrypoint().onInitialize();
		MinecraftServer server = new MinecraftServer(dir);
		// The build context is passed as null, as FabricServer.main also does, so this only passes
		// if registration does not use it.
		CommandRegistrationCallback.EVENT.listeners().forEach(callback ->
				callback.register(server.getCommands(), null, Commands.CommandSelection.DEDICATED));
		ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(listener -> listener.onServerStarted(server));

		// Server started must have published a context rooted at the absolute form of the server
		// folder.
		assertEquals(dir.toAbsolutePath(), MsuRuntimeAccess.context().orElseThrow().serverDir());
		assertTrue(UpdateMetadata.readBootSuccess(dir) != null);
		CommandSourceStack console = CommandSourceStack.console();
		// A successful command returns 1, and the interval is read back from disk, so the set also
		// saved the config file.
		assertEquals(1, server.getCommands().execute("msu config set interval 5", console));
		assertEquals(5, ConfigFile.load(dir).config().automation.intervalMinutes);
		// An interval of 0 is refused as a syntax error instead of being stored.
		assertThrows(CommandSyntaxException.class, () -> server.getCommands().execute("msu config set interval 0", console));
		// A source built as (null, 0) is refused even status, and the refusal also surfaces as
		// CommandSyntaxException.
		assertThrows(CommandSyntaxException.class,
				() -> server.getCommands().execute("msu status", new CommandSourceStack(null, 0)));

		ServerLifecycleEvents.SERVER_STOPPED.listeners().forEach(listener -> listener.onServerStopped(server));
		// Stopping clears the shared context, so later code does not see this server's folder.
		assertTrue(MsuRuntimeAccess.context().isEmpty());
	}
}
