/*
 * Drives the config through console commands on a real ConsoleServer and through ConfigFile
 * directly, then reads the saved file back with a fresh ConfigFile.load to check what survived.
 * Tests that need a server call start() first, and the @AfterEach hook closes it only when one was
 * made, so tests that only use ConfigFile never start one. The second argument passed to
 * console.run is 1 for commands expected to succeed and 0 for those expected to fail. The text it
 * returns is what the assertions search.
 */
package com.elteren.msu.config;

import com.elteren.msu.ConsoleServer;
import com.elteren.msu.util.StateFingerprints;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigFileTest {
    @TempDir
    Path serverDir;
    private ConsoleServer console;

    /**
     * Builds the server only on demand, because starting it already loads the config and writes
     * the file, as the first test checks.
     */
    private void start() {
        console = new ConsoleServer(serverDir);
    }

    @AfterEach
    void stop() {
        if (console != null) {
            console.close();
        }
    }

    @Test
    void configSetCommandsAreReadBackByAFreshLoad() throws Exception {
        start();
        assertTrue(Files.isRegularFile(MsuConstants.configPath(serverDir)), "first load writes the file");
        // The commands mix plain values, per-mod policies and the automation mode with its
        // targets, and all of them are applied before one fresh load reads the file back.
        for (String command : List.of(
                "msu config set source mod-list lists/mods.txt",
                "msu config set interval 15",
                "msu config set debug on",
                "msu config set server-maintenance off",
                "msu config set server-upgrade 1.21.4",
                "msu config set mrpack-mode tracking",
                "msu config set release-channel beta",
                "msu config set release-channel release Sodium",
                "msu config set held on lithium",
                "msu config set required on fabric-api",
                "msu config set automation check mods self")) {
            console.run(command, 1);
        }

        // A new load from disk, not the server's in-memory config, so only what was written to the
        // file is checked.
        ConfigLoadResult loaded = ConfigFile.load(serverDir);
        MsuRuntimeConfig read = loaded.config();
        assertEquals("mod-list", read.mods.sourceType);
        assertEquals("lists/mods.txt", read.mods.sourcePath);
        assertEquals(15, read.automation.intervalMinutes);
        assertTrue(read.debug);
        assertFalse(read.server.maintenance.enabled);
        // The upgrade section is checked through its token, so the value typed on the console must
        // encode back to the same text.
        assertEquals("1.21.4", ConfigFile.encodeServerUpgradeToken(read.server.upgrade));
        assertEquals("tracking", read.advanced.mrpackMode);
        assertEquals("beta", read.mods.releaseChannel);
        // The command named Sodium but the policy is read under sodium, so policy keys are looked
        // up in lower case.
        assertEquals("release", read.advanced.modPolicies.get("sodium").releaseChannel);
        assertEquals(Boolean.TRUE, read.advanced.modPolicies.get("lithium").held);
        assertEquals(Boolean.TRUE, read.advanced.modPolicies.get("fabric-api").required);
        assertEquals("check", read.automation.mode);
        assertEquals(EnumSet.of(MsuRuntimeConfig.AutomationTarget.MODS, MsuRuntimeConfig.AutomationTarget.SELF),
                read.automation.targets);
        assertEquals(List.of(), loaded.warnings());
    }

    @Test
    void resetOfOneParameterAndFullResetPersist() throws Exception {
        start();
        console.run("msu config set server-upgrade latest", 1);
        console.run("msu config set held on lithium", 1);
        // Resetting server-upgrade turns the upgrade off but must leave the lithium hold set just
        // before it.
        console.run("msu config reset server-upgrade", 1);
        MsuRuntimeConfig read = ConfigFile.load(serverDir).config();
        assertFalse(read.server.upgrade.enabled);
        assertEquals(Boolean.TRUE, read.advanced.modPolicies.get("lithium").held);

        // A reset with no parameter is compared with the defaults by fingerprint, so every
        // setting, policies included, must be back to its default in the file.
        console.run("msu config reset", 1);
        assertEquals(StateFingerprints.config(ConfigFile.defaults()),
                StateFingerprints.config(ConfigFile.load(serverDir).config()));
    }

    @Test
    void reloadOfABrokenFileNamesTheFileAndTheProblem() throws Exception {
        start();
        Path file = MsuConstants.configPath(serverDir);
        String saved = Files.readString(file);
        // Cutting the saved text in half leaves unparseable JSON; the reload is expected to fail
        // and its message to name the config path.
        Files.writeString(file, saved.substring(0, saved.length() / 2));
        assertTrue(console.run("msu reload", 0).contains(MsuConstants.configPathLabel()));

        // These replacements match the exact text the first load wrote, with one space after each
        // colon and the values 60, off and any; if the writer's format or defaults change, replace
        // does nothing and the load no longer throws.
        Files.writeString(file, saved.replace("\"intervalMinutes\": 60", "\"intervalMinutes\": \"hourly\""));
        // A value of the wrong type must fail with a ConfigException whose message names both the
        // file and the bad value.
        ConfigException type = assertThrows(ConfigException.class, () -> ConfigFile.load(serverDir));
        assertTrue(type.getMessage().contains(MsuConstants.configPathLabel()) && type.getMessage().contains("hourly"),
                type.getMessage());

        Files.writeString(file, saved.replace("\"upgrade\": \"off\"", "\"upgrade\": \"someday\""));
        assertTrue(assertThrows(ConfigException.class, () -> ConfigFile.load(serverDir)).getMessage().contains("someday"));

        Files.writeString(file, saved.replace("\"releaseChannel\": \"any\"", "\"releaseChannel\": \"nightly\""));
        assertTrue(assertThrows(ConfigException.class, () -> ConfigFile.load(serverDir)).getMessage().contains("nightly"));
    }

    @Test
    void badServerUpgradeTokenIsRefusedAndNotSaved() throws Exception {
        start();
        // The refusal lists the accepted tokens, and the file must keep the upgrade disabled.
        assertTrue(console.run("msu config set server-upgrade someday", 0).contains("server-upgrade must be off, latest"));
        assertFalse(ConfigFile.load(serverDir).config().server.upgrade.enabled);
    }

    @Test
    void sourceTheNormalizerRejectsIsNotSavedAndTheServerKeepsItsConfig() throws Exception {
        start();
        // A mod-list source is accepted without a path, while the mrpack source below is refused
        // because it has none.
        console.run("msu config set source mod-list", 1);
        String saved = Files.readString(MsuConstants.configPath(serverDir));
        assertTrue(console.run("msu config set source mrpack", 0)
                .contains("Could not save config: Source path is required for mrpack"));
        // Identical file text shows the refused change was not written even in part, and the
        // reload after it must still succeed.
        assertEquals(saved, Files.readString(MsuConstants.configPath(serverDir)));
        assertEquals("mod-list", ConfigFile.load(serverDir).config().mods.sourceType);
        console.run("msu reload", 1);
    }

    @Test
    void upgradeTokensRoundTrip() {
        // Covers a disabled upgrade, latest and two explicit versions, with both values of the
        // preflight flag.
        for (MsuRuntimeConfig.UpgradeSection upgrade : List.of(
                new MsuRuntimeConfig.UpgradeSection(false, "", false),
                new MsuRuntimeConfig.UpgradeSection(true, "latest", true),
                new MsuRuntimeConfig.UpgradeSection(true, "26.1.2", false),
                new MsuRuntimeConfig.UpgradeSection(true, "25w14a", true))) {
            String token = ConfigFile.encodeServerUpgradeToken(upgrade);
            // decode takes preflightBeforeStage as its own argument, so the round trip passes the
            // original flag back in and checks that the token restores enabled and the target.
            MsuRuntimeConfig.UpgradeSection decoded = ConfigFile.decodeServerUpgradeToken(token, upgrade.preflightBeforeStage);
            assertEquals(upgrade.enabled, decoded.enabled, token);
            assertEquals(upgrade.targetMinecraftVersion, decoded.targetMinecraftVersion, token);
            assertEquals(upgrade.preflightBeforeStage, decoded.preflightBeforeStage, token);
        }
        // An enabled upgrade without a target follows the latest release.
        assertEquals("latest", ConfigFile.encodeServerUpgradeToken(new MsuRuntimeConfig.UpgradeSection(true, "", true)));
    }

    @Test
    void compactJsonIsTheSameWhateverTheOrderOfModPolicies() {
        // Keys with one hash code land in Map.copyOf's table in insertion order, as a JVM's random
        // salt would reorder them between the server and the wrapper.
        List<String> keys = List.of("AaAa", "AaBB", "BBAa", "BBBB");
        Map<String, ModPolicy> forward = new LinkedHashMap<>();
        Map<String, ModPolicy> backward = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            forward.put(keys.get(i), new ModPolicy("beta", true, null));
            backward.put(keys.get(keys.size() - 1 - i), new ModPolicy("beta", true, null));
        }
        MsuRuntimeConfig a = withPolicies(forward);
        MsuRuntimeConfig b = withPolicies(backward);
        // Without a differing iteration order the equality below would pass even if toCompactJson
        // kept map order.
        assertNotEquals(List.copyOf(a.advanced.modPolicies.keySet()), List.copyOf(b.advanced.modPolicies.keySet()),
                "precondition: the two maps iterate differently");

        String json = ConfigFile.toCompactJson(a);
        assertEquals(json, ConfigFile.toCompactJson(b));
        // Both maps give AaAa first, then AaBB, and the null required field is left out of each
        // policy.
        assertTrue(json.contains("\"modPolicies\":{\"AaAa\":{\"releaseChannel\":\"beta\",\"held\":true},\"AaBB\""), json);
        // The compact form must contain no line breaks and no # characters.
        assertFalse(json.contains("\n") || json.contains("#"), json);
    }

    @Test
    void obsoleteFileIsMovedToTheCurrentName() throws Exception {
        // No server is started here, so the load below is the first to see the directory and finds
        // only the obsolete file, rendered with an interval of 42.
        MsuRuntimeConfig config = new ConfigCommandService().applyInterval(ConfigFile.defaults(), 42);
        Files.createDirectories(serverDir.resolve("config"));
        Files.writeString(MsuConstants.obsoleteConfigPath(serverDir), ConfigTemplate.render(config));

        ConfigLoadResult loaded = ConfigFile.load(serverDir);
        assertEquals(42, loaded.config().automation.intervalMinutes);
        // The load must warn by naming the obsolete file and must write the current file with the
        // same interval.
        assertTrue(loaded.warnings().stream().anyMatch(w -> w.contains(MsuConstants.OBSOLETE_CONFIG_FILE)), loaded.warnings().toString());
        assertTrue(Files.readString(MsuConstants.configPath(serverDir)).contains("\"intervalMinutes\": 42"));
    }

    @Test
    void wrapperLoadsEveryFileSettingAndFallsBackToDefaultsOnABadFile() throws Exception {
        // loadWrapperConfig is reached by reflection with setAccessible and invoked with a null
        // receiver, as a static method taking the server directory.
        Method load = Class.forName("com.elteren.msu.UpdaterLauncher").getDeclaredMethod("loadWrapperConfig", Path.class);
        load.setAccessible(true);
        CompatibilityOverride override = new CompatibilityOverride();
        override.project = "sodium";
        override.maxMinecraftVersion = "1.22";
        // Every value differs from its default, so a key dropped on either side changes the fingerprint.
        MsuRuntimeConfig config = new MsuRuntimeConfig(false,
                new MsuRuntimeConfig.ModsSection("mrpack", "packs/server.mrpack", "alpha"),
                new MsuRuntimeConfig.ServerSection(
                        new MsuRuntimeConfig.MaintenanceSection(false, EnumSet.of(ServerMaintenanceComponent.SERVER_JAR,
                                ServerMaintenanceComponent.FABRIC_API)),
                        new MsuRuntimeConfig.UpgradeSection(true, "26.1.2", false)),
                new MsuRuntimeConfig.SelfSection(false),
                new MsuRuntimeConfig.AutomationSection("install", 5, EnumSet.allOf(MsuRuntimeConfig.AutomationTarget.class),
                        new int[] {120, 5}),
                new MsuRuntimeConfig.AdvancedSection("warn", "warn", "strict", "custom",
                        Map.of("sodium", new ModPolicy("beta", true, true)), 3, true, true, true, "tracking", false, true,
                        "off", new CompatibilityOverride[] {override},
                        new MsuRuntimeConfig.BootWatchdogSection(false, 20, 300, 10, 5, false, "allInApply"), true, true, true));
        // Saving with ConfigFile and loading with the wrapper's loader must agree on every key, as
        // compared by fingerprint.
        ConfigFile.save(serverDir, config);
        assertEquals(StateFingerprints.config(config), StateFingerprints.config((MsuRuntimeConfig) load.invoke(null, serverDir)));

        // On a file that is not JSON the wrapper loader returns the defaults instead of throwing.
        Files.writeString(MsuConstants.configPath(serverDir), "{ not json");
        MsuRuntimeConfig fallback = (MsuRuntimeConfig) load.invoke(null, serverDir);
        assertEquals(StateFingerprints.config(ConfigFile.defaults()), StateFingerprints.config(fallback));
    }

    /**
     * Fills only the advanced section: the other sections are passed as null, and the advanced
     * fields are copied from the defaults except the given policies and a few flags.
     */
    private static MsuRuntimeConfig withPolicies(Map<String, ModPolicy> policies) {
        MsuRuntimeConfig.AdvancedSection d = MsuRuntimeConfig.AdvancedSection.defaults();
        return new MsuRuntimeConfig(false, null, null, null, null, new MsuRuntimeConfig.AdvancedSection(
                d.unknownModPolicy, d.duplicateModPolicy, d.modUpgradePolicy, d.readinessMode, policies,
                d.maxRollbackBackups, false, false, false, d.mrpackMode, true, false, "auto", null, null));
    }
}
