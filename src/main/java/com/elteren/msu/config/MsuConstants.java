/*
 * Holds fixed identifiers, file names and relative paths shared by the updater, plus small helpers
 * that resolve those names against a server directory and build user-facing notice strings. The
 * config and state helpers resolve fixed segments under the directory they are given, so callers
 * pass the server root, not the config folder.
 */
package com.elteren.msu.config;

import java.nio.file.Path;
import java.util.Locale;

public final class MsuConstants {
    public static final String MOD_ID = "minecraft-server-updater";
    public static final String FORGE_MOD_ID = "minecraft_server_updater";
    public static final String VERSION = "0.2.0-beta.11";
    /**
     * MOD_ID and VERSION joined by a slash, for example minecraft-server-updater/0.2.0-beta.11.
     */
    public static final String USER_AGENT = MOD_ID + "/" + VERSION;
    public static final String JAR_PREFIX = MOD_ID;
    public static final String STATE_DIR = ".minecraft-server-updater";
    public static final String DEFAULT_MOD_LIST_FILE = STATE_DIR + "/mod-list";
    public static final String DEFAULT_MODS_FOLDER_SOURCE = STATE_DIR + "/mods-folder";
    public static final String CONFIG_FILE = MOD_ID + ".json";
    public static final String OBSOLETE_CONFIG_FILE = "modrinth-server-updater.json";
    public static final String MODS_DIR = "mods";
    public static final String FABRIC_LOADER = "fabric";
    public static final String FORGE_LOADER = "forge";
    public static final String FABRIC_API_PROJECT = "fabric-api";
    public static final String SERVER_JAR_PATH = "server.jar";
    public static final String FABRIC_LAUNCHER_PATH = "fabric-server-launch.jar";
    public static final String MSU_MODRINTH_PROJECT = "3QdVlEZ7";

    private MsuConstants() {
    }

    /**
     * Relative label for messages; configPath builds the same location as a Path under a given
     * server directory.
     */
    public static String configPathLabel() {
        return "config/" + CONFIG_FILE;
    }

    public static Path configPath(Path serverDirectory) {
        return serverDirectory.resolve("config").resolve(CONFIG_FILE);
    }

    public static Path obsoleteConfigPath(Path serverDirectory) {
        return serverDirectory.resolve("config").resolve(OBSOLETE_CONFIG_FILE);
    }

    public static Path stateRoot(Path serverDirectory) {
        return serverDirectory.resolve(STATE_DIR);
    }

    /**
     * Matches after lowercasing the name: either the exact name MOD_ID plus .jar, or a name
     * starting with MOD_ID followed by +fabric- or +forge-. For example
     * Minecraft-Server-Updater+Fabric-1.jar lowercases and matches the second prefix. A null name
     * returns false instead of throwing.
     */
    public static boolean isSelfJarName(String filename) {
        if (filename == null) {
            return false;
        }
        String lower = filename.toLowerCase(Locale.ROOT);
        return lower.equals(MOD_ID + ".jar")
                || lower.startsWith(MOD_ID + "+fabric-")
                || lower.startsWith(MOD_ID + "+forge-");
    }

    public static String modListFileNotice() {
        return "Default mod-list file: " + DEFAULT_MOD_LIST_FILE + " (one Modrinth project id, slug, or exact name per line).";
    }

    public static String modsOnHoldCheckNotice() {
        return "Some managed mods are on hold. Use /msu config set held off <mod> or edit " +
                "advanced.modPolicies.";
    }
}
