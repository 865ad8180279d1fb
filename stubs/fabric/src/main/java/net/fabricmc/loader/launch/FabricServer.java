// Stand-in for the Fabric loader and Fabric API (net.fabricmc), which no registry here serves: only the members MSU calls, and the host part of a Fabric server.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInBoot;

/**
 * The Fabric server's part: reads each mods/ jar's fabric.mod.json, runs the main entrypoints, fires
 * command registration, then runs the server with the started and stopped events.
 */
public final class FabricServer {
    private FabricServer() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("").toAbsolutePath();
        StandInBoot.startLatestLog(dir);
        String minecraft = StandInBoot.version("minecraft", "1.21.4");
        String loaderVersion = StandInBoot.version("fabricloader", "0.16.10");
        Path self = Path.of(FabricServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        System.out.println("Starting minecraft server version " + minecraft + " (Fabric Loader " + loaderVersion + ")");
        FabricLoader loader = FabricLoader.getInstance();
        loader.addMod("minecraft", minecraft, List.of(dir.resolve("server.jar")));
        loader.addMod("fabricloader", loaderVersion, List.of(self));
        List<String[]> entrypoints = new ArrayList<>();
        if (Files.isDirectory(dir.resolve("mods"))) {
            try (Stream<Path> jars = Files.list(dir.resolve("mods"))) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    readMod(loader, jar, entrypoints);
                }
            }
        }
        for (String[] entrypoint : entrypoints) {
            try {
                Class<?> type = Class.forName(entrypoint[1], true, Thread.currentThread().getContextClassLoader());
                ((ModInitializer) type.getConstructor().newInstance()).onInitialize();
            } catch (Throwable e) {
                System.out.println("Failed to start the minecraft server");
                System.out.println("Could not execute entrypoint stage 'main' due to errors, provided by '" + entrypoint[0] + "'");
                e.printStackTrace(System.out);
                System.exit(1);
            }
        }
        MinecraftServer server = new MinecraftServer(dir);
        CommandRegistrationCallback.EVENT.listeners().forEach(listener ->
                listener.register(server.getCommands(), null, Commands.CommandSelection.DEDICATED));
        server.run(
                started -> ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(l -> l.onServerStarted(started)),
                stopped -> ServerLifecycleEvents.SERVER_STOPPED.listeners().forEach(l -> l.onServerStopped(stopped)));
        System.exit(0);
    }

    private static void readMod(FabricLoader loader, Path jar, List<String[]> entrypoints) throws Exception {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            var entry = zip.getEntry("fabric.mod.json");
            if (entry == null) {
                return;
            }
            JsonObject json = JsonParser.parseString(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            String id = json.get("id").getAsString();
            // A missing version becomes "0" here; the Fabric loader itself requires version in
            // fabric.mod.json.
            loader.addMod(id, json.has("version") ? json.get("version").getAsString() : "0", List.of(jar));
            // Only id, version and main entrypoints are read; unlike the Fabric loader, depends,
            // nested jars and entrypoint adapters are ignored, so unmet dependencies never stop
            // this start.
            JsonObject points = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
            if (points.has("main")) {
                for (JsonElement point : points.getAsJsonArray("main")) {
                    String value = point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString();
                    entrypoints.add(new String[] {id, value});
                }
            }
        }
    }
}
