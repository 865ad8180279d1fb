/*
 * Runs the server target's check and stage end to end against local servers. An HTTPS meta server
 * on port 443 answers for the Mojang and Fabric hosts and is trusted by swapping the JVM's default
 * TLS socket factory. A plain HTTP Modrinth server's address goes into system properties. Setup
 * runs once per class and changes JVM-wide state (the default factory, system properties, the
 * static FabricLoader mods), which the after-all step partly restores. Before each test the cached
 * versions are reset so the server reads as Minecraft 1.21.4 with loader 0.16.10.
 */
package com.elteren.msu.target.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.CommandSession;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.core.UpdateDispatcher;
import com.elteren.msu.core.UpdateReporter;
import com.elteren.msu.core.UpdateService;
import com.elteren.msu.core.UpdateTrigger;
import com.elteren.msu.core.UserTarget;
import com.elteren.msu.modrinth.ModrinthRuntime;
import com.elteren.msu.plan.PlanApplier;
import com.elteren.msu.platform.PlatformIntrospection;
import com.elteren.msu.stubs.meta.MetaStandIn;
import com.elteren.msu.stubs.modrinth.ModrinthStandIn;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /msu check server and stage server on a Fabric 1.21.4 / loader 0.16.10 server, against the stand-in
 * of Mojang's manifest and Fabric's meta (MetaStandIn on 127.0.0.1:443, its key made here with
 * keytool and trusted in-process) and a local Modrinth. The JVM must resolve the fixed hosts there:
 * -Djdk.net.hosts.file=stubs/meta/hosts.
 */
class ServerTargetTest {
    /**
     * Same value as the -storepass given to keytool; it opens the keystore both for the meta
     * server and for reading the certificate back.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final UpdateReporter QUIET = new UpdateReporter() {
        public void info(String message) {}
        public void warn(String message) {}
        public void error(String message) {}
    };
    /**
     * Static so setup of both servers can share it; JUnit keeps it for all tests of the class.
     */
    @TempDir
    static Path data;
    private static HttpsServer meta;
    private static HttpServer modrinth;
    /**
     * The default factory from before setup, put back after all tests so later code stops trusting
     * the generated key.
     */
    private static SSLSocketFactory defaultTls;

    @BeforeAll
    static void startStandIns() throws Exception {
        assertNotNull(System.getProperty("jdk.net.hosts.file"), "run the tests with -Djdk.net.hosts.file=stubs/meta/hosts");
        Path metaData = Files.createDirectories(data.resolve("meta"));
        // These lists offer 1.21.5 and loader 0.16.14 beside the running 1.21.4 and 0.16.10; the
        // tests expect them as targets, and 1.22 is absent on purpose.
        Files.writeString(metaData.resolve("versions.properties"),
                "minecraft=1.21.5, 1.21.4\nfabric.loader=0.16.14, 0.16.10\nfabric.installer=1.0.1\n");
        // Copies whatever FabricLoader was loaded from into the meta data as fabric-server.jar;
        // the first test later opens the staged launcher as a zip.
        Files.copy(Path.of(FabricLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                metaData.resolve("fabric-server.jar"));
        Path keystore = data.resolve("meta.p12");
        // keytool makes an EC key pair with a self-signed certificate whose SAN lists all three
        // hosts the meta server answers for, so hostname checks pass for each; its output is
        // discarded.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "meta", "-keyalg", "EC", "-dname", "CN=meta", "-ext",
                "SAN=dns:piston-meta.mojang.com,dns:piston-data.mojang.com,dns:meta.fabricmc.net",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A non-zero exit means no keystore was written, so setup stops here.
        assertEquals(0, keytool.waitFor());
        meta = MetaStandIn.start(metaData, keystore, PASSWORD, 443);
        // Builds a trust store holding only this certificate, so the TLS context made from it
        // trusts no other server.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; null, null gives an empty one.
        trust.load(null, null);
        trust.setCertificateEntry("meta", KeyStore.getInstance(keystore.toFile(), PASSWORD).getCertificate("meta"));
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trusted.getTrustManagers(), null);
        // Saved before the swap; connections that set no factory of their own use the new default
        // from here on.
        defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Each call lays out one Modrinth project with a single 1.21.5 Fabric release: the Fabric
        // API and MSU builds that the upgrade test expects.
        modrinthVersion("fabric-api", "FAPI0001", "fabric-api-0.119.0+1.21.5.jar", "0.119.0+1.21.5");
        modrinthVersion("msu", MsuConstants.MSU_MODRINTH_PROJECT, "minecraft-server-updater+fabric-1.21.5-0.2.0-beta.12.jar", "0.2.0-beta.12");
        // Port 0 lets the system pick a free port, and baseUrl is built from the running server.
        modrinth = ModrinthStandIn.start(data.resolve("modrinth"), 0);
        // API and CDN both point at the one local server; config() turns on
        // allowModrinthBaseOverride so these overrides are allowed.
        System.setProperty("MSU_MODRINTH_API_BASE", ModrinthStandIn.baseUrl(modrinth));
        System.setProperty("MSU_MODRINTH_CDN_BASE", ModrinthStandIn.baseUrl(modrinth));
        // Registers the running side in the static loader: Minecraft 1.21.4, loader 0.16.10 and
        // MSU at its own version, the current half of each comparison.
        FabricLoader.getInstance().addMod("minecraft", "1.21.4", List.of());
        FabricLoader.getInstance().addMod("fabricloader", "0.16.10", List.of());
        FabricLoader.getInstance().addMod("minecraft-server-updater", MsuConstants.VERSION, List.of());
    }

    @AfterAll
    static void stopStandIns() {
        // A delay of 0 closes both servers without waiting for open exchanges.
        meta.stop(0);
        modrinth.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        System.clearProperty("MSU_MODRINTH_API_BASE");
        System.clearProperty("MSU_MODRINTH_CDN_BASE");
    }

    @BeforeEach
    void runningServer() {
        // Resets what either test or the code under test left cached, so each test starts from
        // Minecraft 1.21.4 and a freshly read loader version.
        MinecraftVersionResolver.cacheServerMinecraftVersion("1.21.4");
        PlatformIntrospection.clearCachedLoaderVersion();
    }

    @Test
    void checkServerReportsTheNewerLoaderAndItsStagedLauncherIsApplied(@TempDir Path dir) throws Exception {
        // With no upgrade set, the check stays in sync mode and only the loader moves, from
        // 0.16.10 to 0.16.14.
        UpdateContext context = context(dir, config(dir));
        CheckResult check = service().check(UserTarget.SERVER, context);
        // orElseThrow fails the test if the check carried no server result.
        ServerUpdater.Result result = CommandSession.serverResultFrom(check).orElseThrow();
        assertTrue(result.syncMode());
        assertEquals("0.16.10 -> 0.16.14", result.currentFabricLoaderVersion() + " -> " + result.targetFabricLoaderVersion());
        assertTrue(check.updatesAvailable());
        assertTrue(check.safeToStage());

        // Stage leaves a plan that applyIfPresent carries out; true shows a plan was there.
        service().stage(UserTarget.SERVER, context);
        assertTrue(PlanApplier.applyIfPresent(dir));
        // The new launcher's standin.properties records Minecraft unchanged at 1.21.4 and the
        // loader raised to 0.16.14.
        try (ZipFile launcher = new ZipFile(dir.resolve("fabric-server-launch.jar").toFile())) {
            assertEquals("minecraft=1.21.4\nfabricloader=0.16.14\n", new String(
                    launcher.getInputStream(launcher.getEntry("standin.properties")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void serverUpgradeCheckReportsTheTargetWithItsFabricApiAndMsuBuilds(@TempDir Path dir) throws Exception {
        // The upgrade token for 1.21.5 takes the check out of sync mode and also selects the
        // 1.21.5 Fabric API and MSU builds from the Modrinth server.
        CheckResult check = service().check(UserTarget.SERVER, context(dir, upgrade(config(dir), "1.21.5")));
        ServerUpdater.Result result = CommandSession.serverResultFrom(check).orElseThrow();
        assertFalse(result.syncMode());
        assertEquals("1.21.4 -> 1.21.5", result.currentMinecraftVersion() + " -> " + result.targetMinecraftVersion());
        assertEquals("0.16.14", result.targetFabricLoaderVersion());
        assertEquals("0.119.0+1.21.5", result.fabricApiVersion());
        assertEquals("0.2.0-beta.12", result.msuVersion());
        assertTrue(check.updatesAvailable());
        assertTrue(check.safeToStage());

        // 1.22 is not in the meta server's minecraft list, so check throws an IOException that
        // names it.
        IOException unknown = assertThrows(IOException.class,
                () -> service().check(UserTarget.SERVER, context(dir, upgrade(config(dir), "1.22"))));
        assertEquals("Minecraft version not found in Mojang manifest: 1.22", unknown.getMessage());
    }

    private static UpdateService service() {
        // A new service for each call, with only the server target handler wired in.
        return new UpdateService(new UpdateDispatcher(), new ConfigSourceResolver(), new ServerTargetHandler());
    }

    private static UpdateContext context(Path dir, MsuRuntimeConfig config) {
        // The first argument is null, and the trailing "1.21.4" agrees with the version cached in
        // runningServer.
        return new UpdateContext(null, dir, config, QUIET, UpdateTrigger.COMMAND, Optional.empty(), "1.21.4");
    }

    /** The default config with the Modrinth override allowed. */
    private static MsuRuntimeConfig config(Path dir) throws Exception {
        // The first load writes the default config file, which the next lines read and edit as
        // text.
        ConfigFile.load(dir);
        Path config = MsuConstants.configPath(dir);
        // Depends on the default holding exactly this text; String.replace leaves the file
        // unchanged when the text is absent.
        Files.writeString(config, Files.readString(config)
                .replace("\"allowModrinthBaseOverride\": false", "\"allowModrinthBaseOverride\": true"));
        MsuRuntimeConfig runtime = ConfigFile.load(dir).config();
        // Hands the reloaded config to the Modrinth runtime, so the base URL properties from setup
        // can apply.
        ModrinthRuntime.configureFromConfig(runtime);
        return runtime;
    }

    /** The config as {@code /msu config set server-upgrade <version>} leaves it. */
    private static MsuRuntimeConfig upgrade(MsuRuntimeConfig config, String version) {
        // Rebuilds the config with only the server upgrade replaced, keeping its
        // preflightBeforeStage flag; every other section is passed through as is.
        return new MsuRuntimeConfig(config.debug, config.mods, new MsuRuntimeConfig.ServerSection(config.server.maintenance,
                ConfigFile.decodeServerUpgradeToken(version, config.server.upgrade.preflightBeforeStage)),
                config.self, config.automation, config.advanced);
    }

    private static void modrinthVersion(String slug, String id, String file, String version) throws IOException {
        // Gives modrinth/<slug>/project.json plus modrinth/<slug>/v1215/ holding version.json and
        // the jar, whose content is just the version string; e.g. fabric-api yields
        // modrinth/fabric-api/v1215/fabric-api-0.119.0+1.21.5.jar.
        Path dir = Files.createDirectories(data.resolve("modrinth/" + slug + "/v1215"));
        Files.writeString(dir.resolveSibling("project.json"), "{\"id\": \"" + id + "\", \"slug\": \"" + slug + "\"}");
        Files.writeString(dir.resolve("version.json"), "{\"version_number\": \"" + version + "\", \"version_type\": \"release\","
                + " \"game_versions\": [\"1.21.5\"], \"loaders\": [\"fabric\"], \"date_published\": \"2025-03-01T00:00:00Z\"}");
        Files.writeString(dir.resolve(file), version);
    }
}
