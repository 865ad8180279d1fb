package com.elteren.msu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elteren.msu.platform.fabric.FabricPlatform;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

/** UpdaterMod on a stand-in server in a folder, started as the Fabric entrypoint starts it and driven from the console. */
public final class ConsoleServer implements AutoCloseable {
    public final MinecraftServer server;
    private final UpdaterMod mod = new UpdaterMod(new FabricPlatform());

    public ConsoleServer(Path dir) {
        server = new MinecraftServer(dir);
        mod.registerCommands(server.getCommands());
        mod.onServerStarted(server);
    }

    /** Runs a console command, checks its result and returns what it printed, without colour codes. */
    public String run(String command, int expected) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            assertEquals(expected, server.getCommands().execute(command, CommandSourceStack.console()), command);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", "");
    }

    @Override
    public void close() {
        mod.onServerStopped(server);
    }
}
