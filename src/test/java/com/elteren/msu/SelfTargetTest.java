/*
 * Covers the self target: check and stage against a local Modrinth server that serves one build,
 * 0.2.0-beta.12 for 1.21.4, then PlanApplier installing the staged jar and the relaunch decision.
 * Each test builds a server folder with server(), which puts an updater jar of the given version
 * into mods, loads the config once so its file exists, turns on the Modrinth base override, and
 * applies the reloaded config to ModrinthRuntime.
 */
package com.elteren.msu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.core.UpdateDispatcher;
import com.elteren.msu.core.UpdateReporter;
import com.elteren.msu.core.UpdateService;
import com.elteren.msu.core.UpdateTrigger;
import com.elteren.msu.core.UserTarget;
import com.elteren.msu.modrinth.ModrinthRuntime;
import com.elteren.msu.plan.PlanApplier;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.stubs.modrinth.ModrinthStandIn;
import com.elteren.msu.target.server.ServerTargetHandler;
import com.elteren.msu.target.server.ServerUpdater;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /msu check self and stage self against a local Modrinth, and the wrapper's apply of the staged jar. */
class SelfTargetTest {
    /**
     * Prefix of the updater jar names; the version and .jar follow it.
     */
    private static final String JAR = "minecraft-server-updater+fabric-1.21.4-";
    /**
     * Discards all output.
     */
    private static final UpdateReporter QUIET = new UpdateReporter() {
        public void info(String message) {}
        public void warn(String message) {}
        public void error(String message) {}
    };
    @TempDir
    static Path data;
    private static HttpServer modrinth;

    @BeforeAll
    static void startModrinth() throws IOException {
        Path build = Files.createDirectories(data.resolve("msu/beta12"));
        // The slug matches the mod id written into every test jar's fabric.mod.json.
        Files.writeString(data.resolve("msu/project.json"), "{\"id\": \"3QdVlEZ7\", \"slug\": \"minecraft-server-updater\"}");
        Files.writeString(build.resolve("version.json"), "{\"version_number\": \"0.2.0-beta.12\", \"version_type\": \"release\","
                + " \"game_versions\": [\"1.21.4\"], \"loaders\": [\"fabric\"], \"date_published\": \"2025-02-01T00:00:00Z\"}");
        // The served jar is named for Minecraft 1.21.4 and version 0.2.0-beta.12.
        jar(build.resolve(JAR + "0.2.0-beta.12.jar"), "0.2.0-beta.12");
        modrinth = ModrinthStandIn.start(data, 0);
        System.setProperty("MSU_MODRINTH_API_BASE", ModrinthStandIn.baseUrl(modrinth));
        System.setProperty("MSU_MODRINTH_CDN_BASE", ModrinthStandIn.baseUrl(modrinth));
        FabricLoader.getInstance().addMod("minecraft", "1.21.4", List.of());
    }

    @AfterAll
    static void stopModrinth() {
        modrinth.stop(0);
        // Cleared so that test classes run later do not see these bases.
        System.clearProperty("MSU_MODRINTH_API_BASE");
        System.clearProperty("MSU_MODRINTH_CDN_BASE");
    }

    @Test
    void checkSelfFindsTheNewerBuild(@TempDir Path dir) throws Exception {
        // The installed beta.11 is older than the served beta.12.
        CheckResult check = service().check(UserTarget.SELF, server(dir, "0.2.0-beta.11"));
        assertTrue(check.updatesAvailable());
        assertTrue(check.safeToStage());
    }

    @Test
    void stagedSelfUpdateInstallsTheNewJarAndLeavesTheRunningOneToTheRelaunch(@TempDir Path dir) throws Exception {
        service().stage(UserTarget.SELF, server(dir, "0.2.0-beta.11"));
        Path running = dir.resolve("mods/" + JAR + "0.2.0-beta.11.jar");
        StagedPlan plan = StagedPlan.read(dir);
        // The running jar is listed for removal.
        assertEquals(List.of("mods/" + running.getFileName()), plan.removeFiles);

        // Expected to return true for the staged plan and to put the new jar beside the running
        // one.
        assertTrue(PlanApplier.applyIfPresent(dir, running));
        assertArrayEquals(Files.readAllBytes(data.resolve("msu/beta12/" + JAR + "0.2.0-beta.12.jar")),
                Files.readAllBytes(dir.resolve("mods/" + JAR + "0.2.0-beta.12.jar")));
        // The running jar stays until the relaunched wrapper deletes it.
        assertTrue(Files.exists(running));
        // With the running jar still present after the apply, the launcher is expected to decide
        // to relaunch.
        assertTrue(UpdaterLauncher.shouldRelaunchAfterSelfUpdate(dir, plan, running));
    }

    @Test
    void anEqualOrOlderBuildIsNoUpdate(@TempDir Path dir) throws Exception {
        // beta.12 equals the served build and 0.3.0 is newer, so neither may be offered. Each gets
        // its own subfolder, so the jars never mix.
        for (String installed : List.of("0.2.0-beta.12", "0.3.0")) {
            UpdateContext context = server(dir.resolve(installed), installed);
            CheckResult check = service().check(UserTarget.SELF, context);
            assertFalse(check.updatesAvailable(), installed);
            assertFalse(check.safeToStage(), installed);
            // Staging with no update must throw and write no plan.
            assertThrows(IllegalStateException.class, () -> service().stage(UserTarget.SELF, context));
            assertFalse(StagedPlan.exists(context.serverDir()));
        }
    }

    @Test
    void aMinecraftChangeNeedsAnMsuBuildNamedForTheTarget(@TempDir Path dir) throws Exception {
        MsuRuntimeConfig config = server(dir.resolve("a"), "0.2.0-beta.12").config();
        // Folder a holds beta.12 named for 1.21.4, so a move from 1.21.3 to 1.21.4 needs no self
        // update.
        assertFalse(ServerTargetHandler.requiredSelfUpdateForServerUpgrade(dir.resolve("a"), config, upgrade("1.21.3", "1.21.4")).updateAvailable);
        // There is no served build for target 1.21.5, so this is expected to throw.
        assertThrows(IOException.class, () -> ServerTargetHandler.requiredSelfUpdateForServerUpgrade(dir.resolve("a"), config, upgrade("1.21.4", "1.21.5")));
        // The same MSU version built for another Minecraft still has to be replaced.
        Path other = Files.createDirectories(dir.resolve("b/mods"));
        // Only the Minecraft part of this file name differs from the served build. The config from
        // folder a is reused for b, and for target 1.21.4 the check is expected to report an
        // update.
        jar(other.resolve("minecraft-server-updater+fabric-1.21.3-0.2.0-beta.12.jar"), "0.2.0-beta.12");
        assertTrue(ServerTargetHandler.requiredSelfUpdateForServerUpgrade(dir.resolve("b"), config, upgrade("1.21.3", "1.21.4")).updateAvailable);
    }

    private static ServerUpdater.Result upgrade(String current, String target) {
        // Only the current and target game versions vary between calls; every other field is
        // fixed.
        return new ServerUpdater.Result(current, "0.16.10", target, "0.16.10", "1.0.1", "server.jar", "fabric-server-launch.jar",
                true, true, "", "", true, true, "", "", null, true, false, null);
    }

    private static UpdateService service() {
        return new UpdateService(new UpdateDispatcher(), new ConfigSourceResolver(), new ServerTargetHandler());
    }

    /** A server folder with the given MSU jar in mods/ and the Modrinth override allowed. */
    private static UpdateContext server(Path dir, String installed) throws Exception {
        // A jar named for 1.21.4 with the given version is the installed updater.
        jar(Files.createDirectories(dir.resolve("mods")).resolve(JAR + installed + ".jar"), installed);
        // This first load is expected to write the config file, which readString below needs in
        // order to exist.
        ConfigFile.load(dir);
        Path config = MsuConstants.configPath(dir);
        // The replace matches only that exact text, with one space after the colon; if the written
        // text differs, the assertion below fails.
        Files.writeString(config, Files.readString(config)
                .replace("\"allowModrinthBaseOverride\": false", "\"allowModrinthBaseOverride\": true"));
        MsuRuntimeConfig runtime = ConfigFile.load(dir).config();
        assertTrue(runtime.advanced.allowModrinthBaseOverride);
        // Applies the reloaded config, with the override on, to ModrinthRuntime.
        ModrinthRuntime.configureFromConfig(runtime);
        return new UpdateContext(null, dir, runtime, QUIET, UpdateTrigger.COMMAND, Optional.empty(), "1.21.4");
    }

    private static void jar(Path path, String version) throws IOException {
        // Resources close in reverse order, so the zip stream finishes the archive before the file
        // stream closes.
        try (OutputStream file = Files.newOutputStream(path); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"id\": \"minecraft-server-updater\", \"version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
