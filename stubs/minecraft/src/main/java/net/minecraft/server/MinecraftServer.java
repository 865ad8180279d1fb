// Stand-in for Minecraft (net.minecraft), which cannot be had here: only the members MSU calls.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.PlayerList;

/**
 * The dedicated server's part as MSU sees it: a server thread that runs queued tasks and console
 * commands until {@code stop} or {@link #halt(boolean)}. No world is simulated.
 */
public class MinecraftServer {
    private final Path directory;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final PlayerList playerList = new PlayerList();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile Thread serverThread;
    private volatile boolean running = true;

    public MinecraftServer(Path directory) {
        this.directory = directory;
    }

    public Path getServerDirectory() {
        return directory;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        System.out.println("Saving the game (stand-in server: no world to save)");
    }

    /** Ends the server loop; the stopped hook runs after it on the server thread. */
    public void halt(boolean waitForShutdown) {
        running = false;
        tasks.add(() -> { });
    }

    /**
     * Runs the server on the calling thread: the started hook, the "Done (" line, then console
     * lines from standard input and queued tasks until stop or halt, then the stopped hook.
     */
    public void run(Consumer<MinecraftServer> started, Consumer<MinecraftServer> stopped) {
        serverThread = Thread.currentThread();
        long begin = System.nanoTime();
        started.accept(this);
        System.out.printf("Done (%.3fs)! For help, type \"help\"%n", (System.nanoTime() - begin) / 1e9);
        Thread console = new Thread(this::readConsole, "Server console handler");
        console.setDaemon(true);
        console.start();
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                running = false;
            } catch (RuntimeException e) {
                System.out.println("Error while running a server task: " + e);
            }
        }
        System.out.println("Stopping server");
        stopped.accept(this);
    }

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim();
                if (!command.isEmpty()) {
                    execute(() -> runConsoleCommand(command));
                }
            }
        } catch (java.io.IOException e) {
            System.out.println("Console input closed: " + e.getMessage());
        }
    }

    private void runConsoleCommand(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (command.equals("stop")) {
            halt(false);
            return;
        }
        try {
            commands.execute(command, CommandSourceStack.console());
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }
}
