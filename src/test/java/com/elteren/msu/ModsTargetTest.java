/*
 * Exercises mods check and stage for the mod-list, mods-folder and mrpack source types, running
 * UpdateService with a ServerTargetHandler against a local Modrinth HTTP server. The static data
 * folder is filled once in startModrinth with a project.json, a version.json and a generated jar
 * for each build. The per-test dir is a fresh server folder. Each test installs jars into
 * dir/mods, writes a mod list or a reference folder, writes and loads the config through config(),
 * and then reads either the check's inspection or the plan that staging wrote into dir.
 */
package com.elteren.msu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.ConfigSourceResolver;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.core.CheckAttachment;
import com.elteren.msu.core.CheckResult;
import com.elteren.msu.core.UpdateContext;
import com.elteren.msu.core.UpdateDispatcher;
import com.elteren.msu.core.UpdateReporter;
import com.elteren.msu.core.UpdateService;
import com.elteren.msu.core.UpdateTrigger;
import com.elteren.msu.core.UserTarget;
import com.elteren.msu.modrinth.ModrinthRuntime;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.platform.fabric.FabricPlatform;
import com.elteren.msu.stubs.modrinth.ModrinthStandIn;
import com.elteren.msu.target.server.ServerTargetHandler;
import com.elteren.msu.util.Hashes;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /msu check mods and /msu stage mods for each source type, through UpdateService and the mods
 * target handlers, against the Modrinth stand-in reached through the config's base override.
 */
class ModsTargetTest {
    /**
     * Static, so all tests share it, and it is filled once before any of them runs.
     */
    @TempDir
    static Path data;
    /**
     * Started once for the class in startModrinth and stopped in stopModrinth.
     */
    static HttpServer modrinth;

    /**
     * A new server folder for each test, so installed jars, mod lists and staged plans never carry
     * over from one test to the next.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startModrinth() throws IOException {
        // Registers minecraft at 1.21.4 with the loader, the same game version that every context
        // built below passes.
        FabricLoader.getInstance().addMod("minecraft", "1.21.4", List.of());
        // Alpha has two builds for 1.21.4 and one for 1.21.5, so with 1.0.0 installed on 1.21.4
        // the newest compatible build is 1.1.0, as the first test expects.
        version("alpha", "AlphaId1", "Alpha", "a100", "1.0.0", "1.21.4", "2025-01-01", "{\"id\":\"alpha\"}", "");
        version("alpha", "AlphaId1", "Alpha", "a110", "1.1.0", "1.21.4", "2025-02-01", "{\"id\":\"alpha\"}", "");
        version("alpha", "AlphaId1", "Alpha", "a200", "2.0.0", "1.21.5", "2025-03-01", "{\"id\":\"alpha\"}", "");
        version("beta-lib", "BetaLib1", "Beta Lib", "b100", "1.0.0", "1.21.4", "2025-01-01", "{\"id\":\"betalib\"}", "");
        // Gamma's jar depends on betalib, and its version lists BetaLib1 as a required dependency;
        // this is what makes staging add Beta Lib for Gamma.
        version("gamma", "GammaId1", "Gamma", "g100", "1.0.0", "1.21.4", "2025-01-01",
                "{\"id\":\"gamma\",\"depends\":{\"betalib\":\"*\"}}",
                "{\"project_id\":\"BetaLib1\",\"dependency_type\":\"required\"}");
        // Ghostly depends on a mod id, ghost, that no project here provides, which feeds the
        // dependency validation failure test.
        version("ghostly", "Ghostly1", "Ghostly", "h100", "1.0.0", "1.21.4", "2025-01-01",
                "{\"id\":\"ghostly\",\"depends\":{\"ghost\":\"*\"}}", "");
        version("delta", "DeltaId1", "Delta", "d100", "1.0.0", "1.21.4", "2025-01-01", "{\"id\":\"delta\"}", "");
        // Only Delta's newer build declares alpha, so the requirement is visible only from the
        // update's jar.
        version("delta", "DeltaId1", "Delta", "d110", "1.1.0", "1.21.4", "2025-02-01",
                "{\"id\":\"delta\",\"depends\":{\"alpha\":\"*\"}}", "");
        version("beta-mod", "BetaMod1", "Beta Mod", "m200", "2.0.0", "1.21.4", "2025-01-01", "{\"id\":\"betamod\"}", "");
        // This build is switched to the beta channel just below, so a release-only policy keeps
        // 2.0.0 current.
        version("beta-mod", "BetaMod1", "Beta Mod", "m210", "2.1.0-beta.1", "1.21.4", "2025-02-01", "{\"id\":\"betamod\"}", "");
        Path beta = data.resolve("beta-mod/m210/version.json");
        // version always writes version_type release; this replace changes it for this single file
        // only.
        Files.writeString(beta, Files.readString(beta).replace("\"release\"", "\"beta\""));
        // Port 0 is passed; the base URL is read back from the started server and used for both
        // the API and the CDN base.
        modrinth = ModrinthStandIn.start(data, 0);
        System.setProperty("MSU_MODRINTH_API_BASE", ModrinthStandIn.baseUrl(modrinth));
        System.setProperty("MSU_MODRINTH_CDN_BASE", ModrinthStandIn.baseUrl(modrinth));
    }

    @AfterAll
    static void stopModrinth() {
        modrinth.stop(0);
    }

    /**
     * With alpha listed and a jar no source knows in mods, the check is expected to report one
     * update and one unknown jar, and to refuse staging.
     */
    @Test
    void modListCheckFindsTheNewestCompatibleBuildAndReportsUnknownJars() throws Exception {
        install("alpha/a100/alpha-1.0.0.jar");
        // A jar whose id no source lists, which produces the unknown-source result.
        jar(dir.resolve("mods/local-tool-1.0.jar"), "{\"id\":\"localtool\"}");
        // The trailing comment after the spaces must be ignored, leaving just alpha.
        modList("alpha  # the main mod");

        // No advanced settings are passed, so unknownModPolicy keeps its default; the last
        // assertion expects that default to block staging.
        CheckResult check = service().check(UserTarget.MODS, context(config("mod-list", "", "")));
        InstalledModsSource.Inspection inspection = inspection(check);

        InstalledModsSource.Result alpha = result(inspection, "AlphaId1");
        assertEquals("update-available", alpha.status);
        assertEquals("1.0.0 -> 1.1.0", alpha.installedVersion + " -> " + alpha.latestVersion);
        // The unknown jar is expected as the last result.
        InstalledModsSource.Result unknown = inspection.results.get(inspection.results.size() - 1);
        assertEquals("unknown-source", unknown.status);
        assertEquals("local-tool-1.0.jar", unknown.oldFilename);
        assertEquals(1, inspection.unknown);
        assertTrue(check.updatesAvailable());
        assertFalse(check.safeToStage(), "unknownModPolicy error blocks staging");
    }

    @Test
    void modListStageDownloadsUpdatesAndAutoInstallsRequiredDependencies() throws Exception {
        install("alpha/a100/alpha-1.0.0.jar");
        // The list names Gamma in a different case from its slug gamma; staging is still expected
        // to pick it up along with its required Beta Lib.
        modList("alpha\nGamma");

        service().stage(UserTarget.MODS, context(config("mod-list", "", "")));

        StagedPlan plan = StagedPlan.read(dir);
        // Expected order: listed mods first, then the dependency added for them. The file names
        // come from each jar's fabric.mod.json id and version, so beta-lib stages as
        // betalib-1.0.0.jar.
        assertEquals(List.of("mods/alpha-1.1.0.jar", "mods/gamma-1.0.0.jar", "mods/betalib-1.0.0.jar"),
                plan.files.stream().map(entry -> entry.path).toList());
        // The plan's sha1 must match the jar served for build a110.
        assertEquals(Hashes.sha1Fresh(data.resolve("alpha/a110/alpha-1.1.0.jar")), plan.files.get(0).sha1);
        assertEquals(List.of("Gamma"), plan.files.get(2).dependencyFor);
        // The replaced 1.0.0 jar is listed for removal.
        assertEquals(List.of("mods/alpha-1.0.0.jar"), plan.removeFiles);
    }

    @Test
    void checkFindsTheRequirementThatOnlyTheUpdatesJarDeclares() throws Exception {
        // Delta 1.0.0 declares no dependencies. Only d110 declares alpha, so alpha should show up
        // as required by Delta only if the check reads the update's jar.
        install("delta/d100/delta-1.0.0.jar");
        modList("delta");

        InstalledModsSource.Inspection inspection = inspection(service().check(UserTarget.MODS, context(config("mod-list", "", ""))));
        assertEquals(List.of("Delta"), result(inspection, "AlphaId1").dependencyFor);
    }

    @Test
    void modsFolderCheckAndStageFollowTheReferenceJars() throws Exception {
        install("alpha/a100/alpha-1.0.0.jar");
        // With sourcePath empty, the reference jars are expected in this folder inside the server
        // dir.
        Path reference = Files.createDirectories(dir.resolve(".minecraft-server-updater/mods-folder"));
        Files.copy(data.resolve("alpha/a110/alpha-1.1.0.jar"), reference.resolve("alpha-1.1.0.jar"));
        Files.copy(data.resolve("beta-lib/b100/betalib-1.0.0.jar"), reference.resolve("betalib-1.0.0.jar"));
        MsuRuntimeConfig config = config("mods-folder", "", "");

        InstalledModsSource.Inspection inspection = inspection(service().check(UserTarget.MODS, context(config)));
        assertEquals("update-available", result(inspection, "AlphaId1").status);
        // betalib is in the reference folder but not in mods, so it is reported as not-installed
        // and is staged below.
        assertEquals("not-installed", result(inspection, "BetaLib1").status);

        service().stage(UserTarget.MODS, context(config));
        assertEquals(List.of("mods/alpha-1.1.0.jar", "mods/betalib-1.0.0.jar"),
                StagedPlan.read(dir).files.stream().map(entry -> entry.path).toList());
    }

    @Test
    void mrpackTrackingCheckAndStageManageThePackProjects() throws Exception {
        // The index points at the 1.1.0 jar with its sha1 and sha512 computed from the data file,
        // so the hashes match what the server serves.
        Path jar = data.resolve("alpha/a110/alpha-1.1.0.jar");
        String index = "{\"formatVersion\":1,\"game\":\"minecraft\",\"versionId\":\"7\",\"name\":\"Pack\","
                + "\"dependencies\":{\"minecraft\":\"1.21.4\"},\"files\":[{\"path\":\"mods/alpha-1.1.0.jar\","
                + "\"hashes\":{\"sha1\":\"" + Hashes.sha1Fresh(jar) + "\",\"sha512\":\"" + Hashes.sha512Fresh(jar) + "\"},"
                + "\"downloads\":[\"https://cdn.modrinth.com/data/AlphaId1/versions/a110/alpha-1.1.0.jar\"]}]}";
        zip(dir.resolve("pack.mrpack"), "modrinth.index.json", index);
        install("alpha/a100/alpha-1.0.0.jar");
        // Tracking mode. The second check below leaves mrpackMode out, and its assertion message
        // calls that exact-pack mode.
        MsuRuntimeConfig tracking = config("mrpack", "pack.mrpack", ",\"mrpackMode\":\"tracking\"");

        CheckResult check = service().check(UserTarget.MODS, context(tracking));
        assertEquals("update-available", result(inspection(check), "AlphaId1").status);
        assertTrue(check.safeToStage());
        assertTrue(service().check(UserTarget.MODS, context(config("mrpack", "pack.mrpack", ""))).safeToStage(),
                "exact-pack mode resolves the pack file's version");

        service().stage(UserTarget.MODS, context(tracking));
        StagedPlan plan = StagedPlan.read(dir);
        // Expected to be taken from the index's name field.
        assertEquals("Pack", plan.sourceName);
        assertEquals("mods/alpha-1.1.0.jar", plan.files.get(0).path);
        assertEquals(List.of("mods/alpha-1.0.0.jar"), plan.removeFiles);
    }

    @Test
    void releaseChannelKeyedBySlugAlsoHoldsBackTheInstalledJarsHashUpdate() throws Exception {
        // The installed 2.0.0 also matches the reference jar. The newer 2.1.0-beta.1 is on the
        // beta channel, so a release channel policy keyed by the slug beta-mod is expected to
        // leave the result up-to-date.
        install("beta-mod/m200/betamod-2.0.0.jar");
        Path reference = Files.createDirectories(dir.resolve(".minecraft-server-updater/mods-folder"));
        Files.copy(data.resolve("beta-mod/m200/betamod-2.0.0.jar"), reference.resolve("betamod-2.0.0.jar"));
        MsuRuntimeConfig config = config("mods-folder", "", ",\"modPolicies\":{\"beta-mod\":{\"releaseChannel\":\"release\"}}");

        assertEquals("up-to-date", result(inspection(service().check(UserTarget.MODS, context(config))), "BetaMod1").status);
    }

    @Test
    void confirmDestructiveAcknowledgesAndClearsUnmanagedRemovals() throws Exception {
        install("alpha/a100/alpha-1.0.0.jar");
        jar(dir.resolve("mods/local-tool-1.0.jar"), "{\"id\":\"localtool\"}");
        // A jar with the updater's own id and a versioned file name; the check must count it as
        // neither managed nor unknown.
        jar(dir.resolve("mods/minecraft-server-updater+fabric-1.21.4-0.2.0-beta.11.jar"), "{\"id\":\"minecraft-server-updater\"}");
        modList("alpha");
        // warn lets staging go ahead despite the unknown jar, and removeUnmanagedMods makes
        // local-tool a removal that needs the confirmation tested below.
        MsuRuntimeConfig config = config("mod-list", "", ",\"unknownModPolicy\":\"warn\",\"removeUnmanagedMods\":true");

        CheckResult check = service().check(UserTarget.MODS, context(config));
        assertEquals(1, inspection(check).unknown, "the updater's own jar is neither managed nor unknown");
        service().stage(UserTarget.MODS, context(config));
        assertTrue(StagedPlan.read(dir).keepFiles.contains("mods/alpha-1.0.0.jar"));

        // Starts UpdaterMod on a MinecraftServer for the same folder, so its console command and
        // suggestions read the plan staged above.
        UpdaterMod mod = new UpdaterMod(new FabricPlatform());
        MinecraftServer server = new MinecraftServer(dir);
        mod.onServerStarted(server);
        try {
            // Expected tokens are alpha and local-tool. local-tool follows the file name without
            // its version rather than the jar's id localtool, and the updater's own jar is left
            // out.
            assertEquals(List.of("alpha", "local-tool"),
                    mod.suggestManagedModTokens(null, new SuggestionsBuilder("", 0)).get().getList());
            // true approves the removal, and 1 is the expected command result; the plan then
            // records local-tool as an approved removal.
            assertEquals(1, mod.stageConfirmDestructive(CommandSourceStack.console(), true));
            StagedPlan plan = StagedPlan.read(dir);
            assertTrue(plan.destructiveRemovalAcknowledged);
            assertEquals(List.of("mods/local-tool-1.0.jar"), plan.destructiveApprovedRemovals);

            // false withdraws the acknowledgement stored in the plan.
            assertEquals(1, mod.stageConfirmDestructive(CommandSourceStack.console(), false));
            assertFalse(StagedPlan.read(dir).destructiveRemovalAcknowledged);
        } finally {
            mod.onServerStopped(server);
        }
    }

    @Test
    void heldModsAreNotStagedAndRequiredModsGateTheTargetPreflight() throws Exception {
        install("alpha/a100/alpha-1.0.0.jar");
        modList("alpha\nbeta-lib");
        // The hold is keyed by the slug alpha.
        MsuRuntimeConfig held = config("mod-list", "", ",\"modPolicies\":{\"alpha\":{\"held\":true}}");

        CheckResult check = service().check(UserTarget.MODS, context(held));
        assertEquals("not-installed", result(inspection(check), "BetaLib1").status);
        InstalledModsSource.Result alpha = result(inspection(check), "AlphaId1");
        assertTrue(ModPolicyMatcher.isOnHold(alpha, held));
        service().stage(UserTarget.MODS, context(held));
        // Only the not-installed beta-lib is staged; the held alpha update is left out.
        assertEquals(List.of("mods/betalib-1.0.0.jar"), StagedPlan.read(dir).files.stream().map(entry -> entry.path).toList());

        // Beta Lib has no build for 1.21.5; in custom readiness only a required mod blocks the upgrade.
        String custom = ",\"readinessMode\":\"custom\"";
        // For target 1.21.5 only alpha has a build; beta-lib's failure is expected to count as
        // ignored while it is not required.
        ManagedModReadiness.Readiness ignored = ManagedModSources.readinessForServerTarget(dir, config("mod-list", "", custom), "1.21.5");
        assertTrue(ignored.readyForTarget());
        assertEquals(1, ignored.ignoredFailureCount());
        ManagedModReadiness.Readiness required = ManagedModSources.readinessForServerTarget(dir,
                config("mod-list", "", custom + ",\"modPolicies\":{\"beta-lib\":{\"required\":true}}"), "1.21.5");
        assertFalse(required.readyForTarget());
        // The one blocking failure is reported by beta-lib's project id.
        assertEquals("BetaLib1", required.failures().get(0).projectId);
    }

    @Test
    void missingRequiredDependencyBlocksStaging() throws Exception {
        // ghostly is not installed. The check finds nothing unsafe, and the missing ghost
        // dependency is only caught when staging validates runtime dependencies.
        modList("ghostly");
        MsuRuntimeConfig config = config("mod-list", "", "");

        assertTrue(service().check(UserTarget.MODS, context(config)).safeToStage());
        IOException failure = assertThrows(IOException.class, () -> service().stage(UserTarget.MODS, context(config)));
        assertTrue(failure.getMessage().startsWith("Runtime dependency validation failed: Ghostly requires ghost"), failure.getMessage());
        // A failed validation must leave no staged plan behind.
        assertFalse(StagedPlan.exists(dir));
    }

    @Test
    void installedDependencyOfAManagedModIsNotCountedUnknown() throws Exception {
        install("gamma/g100/gamma-1.0.0.jar");
        // betalib is installed but not listed; as Gamma's dependency it must be neither unknown
        // nor an error.
        install("beta-lib/b100/betalib-1.0.0.jar");
        modList("gamma");

        InstalledModsSource.Inspection inspection = inspection(service().check(UserTarget.MODS, context(config("mod-list", "", ""))));
        assertEquals(0, inspection.unknown);
        assertEquals(0, inspection.errors);
        assertEquals("up-to-date", result(inspection, "BetaLib1").status);
        assertEquals(List.of("Gamma"), result(inspection, "BetaLib1").dependencyFor);
    }

    /**
     * Builds a new service for every call.
     */
    private static UpdateService service() {
        return new UpdateService(new UpdateDispatcher(), new ConfigSourceResolver(), new ServerTargetHandler());
    }

    private UpdateContext context(MsuRuntimeConfig config) {
        // Drops all reporter output, so the tests assert only on results and plans.
        UpdateReporter quiet = new UpdateReporter() {
            @Override
            public void info(String message) {
            }

            @Override
            public void warn(String message) {
            }

            @Override
            public void error(String message) {
            }
        };
        // The game version passed matches the minecraft version registered in startModrinth.
        return new UpdateContext(null, dir, config, quiet, UpdateTrigger.COMMAND, Optional.empty(), "1.21.4");
    }

    /** Writes the config as an operator would and loads it the way the mod does on reload. */
    private MsuRuntimeConfig config(String sourceType, String sourcePath, String advanced) throws Exception {
        // advanced is appended directly after allowModrinthBaseOverride inside the advanced
        // object, so callers pass it with a leading comma, for example ,"mrpackMode":"tracking".
        // Every config written here sets the override to true.
        write(MsuConstants.configPath(dir), "{\"mods\":{\"sourceType\":\"" + sourceType + "\",\"sourcePath\":\"" + sourcePath
                + "\"},\"advanced\":{\"allowModrinthBaseOverride\":true" + advanced + "}}");
        MsuRuntimeConfig config = ConfigFile.load(dir).config();
        // Applied on every call, so the most recently written config sets the Modrinth settings
        // for the check or stage that follows.
        ModrinthRuntime.configureFromConfig(config);
        return config;
    }

    private static InstalledModsSource.Inspection inspection(CheckResult check) {
        // Assumes a mods check; any other attachment type fails the cast with ClassCastException.
        return ((CheckAttachment.ModCheckAttachment) check.attachment()).readiness().inspection();
    }

    private static InstalledModsSource.Result result(InstalledModsSource.Inspection inspection, String projectId) {
        // Throws NoSuchElementException when no result has the id, which fails the test.
        return inspection.results.stream().filter(result -> projectId.equals(result.projectId)).findFirst().orElseThrow();
    }

    private void modList(String lines) throws IOException {
        // Overwrites the whole list on each call.
        write(dir.resolve(".minecraft-server-updater/mod-list"), lines);
    }

    private void install(String dataJar) throws IOException {
        Path source = data.resolve(dataJar);
        Files.createDirectories(dir.resolve("mods"));
        // Copies under the data file's own name; Files.copy throws if a file of that name is
        // already in mods.
        Files.copy(source, dir.resolve("mods").resolve(source.getFileName()));
    }

    /**
     * Writes project.json for the slug, rewritten the same way for every build of that project,
     * then version.json and a jar named modId-number.jar in the build's folder; version_type is
     * always release.
     */
    private static void version(String slug, String id, String title, String versionId, String number, String minecraft,
            String date, String fabricModJson, String dependency) throws IOException {
        write(data.resolve(slug + "/project.json"), "{\"id\":\"" + id + "\",\"title\":\"" + title + "\"}");
        write(data.resolve(slug + "/" + versionId + "/version.json"), "{\"version_number\":\"" + number
                + "\",\"version_type\":\"release\",\"game_versions\":[\"" + minecraft + "\"],\"loaders\":[\"fabric\"],"
                + "\"date_published\":\"" + date + "T00:00:00Z\",\"dependencies\":[" + dependency + "]}");
        // Pulls the id value out of the fabric.mod.json text; for {"id":"betalib"} this gives
        // betalib, so beta-lib's jar is named betalib-1.0.0.jar.
        String modId = fabricModJson.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        // Puts name and version before id, so the jar's metadata carries the title and the version
        // number.
        jar(data.resolve(slug + "/" + versionId + "/" + modId + "-" + number + ".jar"),
                fabricModJson.replace("{\"id\"", "{\"name\":\"" + title + "\",\"version\":\"" + number + "\",\"id\""));
    }

    private static void jar(Path file, String fabricModJson) throws IOException {
        zip(file, "fabric.mod.json", fabricModJson);
    }

    /**
     * Writes a zip with one entry; closing the stream at the end of try-with-resources writes the
     * end of the archive.
     */
    private static void zip(Path file, String entry, String content) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void write(Path file, String content) throws IOException {
        // Creates the parent folders, so callers can write nested paths such as the config file
        // directly.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
