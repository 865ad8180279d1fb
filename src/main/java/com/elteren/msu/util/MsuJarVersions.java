/*
 * Finds a version string for a JAR path by trying three sources in order: the "version" field of
 * an embedded fabric.mod.json, then a suffix parsed from the file name, then MsuConstants.VERSION
 * when MsuConstants.isSelfJarName accepts the name. A missing file, missing source or read failure
 * gives an empty string rather than an exception, so callers check the result, for example with
 * isKnownVersion.
 */
package com.elteren.msu.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elteren.msu.config.MsuConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads versions from MSU JAR file names and embedded metadata. */
public final class MsuJarVersions {

    /**
     * The whole name must match, ignoring case, and the group takes everything after the loader
     * and the next dash-free segment: "minecraft-server-updater+fabric-1.20.1-2.3.0-beta.jar"
     * yields "2.3.0-beta".
     */
    private static final Pattern FILENAME_VERSION = Pattern.compile(
            Pattern.quote("minecraft-server-updater") + "\\+(?:fabric|forge)-[^-]+-(.+)\\.jar",
            Pattern.CASE_INSENSITIVE);

    private MsuJarVersions() {
    }

    public static String readFromJar(Path jarPath) {
        if (jarPath == null || Files.notExists(jarPath)) {
            return "";
        }

        // Embedded metadata is tried first, so a renamed JAR still reports the version it carries.
        String fabricVersion = readFabricModVersion(jarPath);
        if (!fabricVersion.isBlank()) {
            return fabricVersion;
        }

        String fileName = jarPath.getFileName() == null ? "" : jarPath.getFileName().toString();
        Matcher matcher = FILENAME_VERSION.matcher(fileName);
        if (matcher.matches()) {
            return matcher.group(1).trim();
        }

        if (MsuConstants.isSelfJarName(fileName)) {
            return MsuConstants.VERSION;
        }
        return "";
    }

    private static String readFabricModVersion(Path jarPath) {
        try (ZipFile zip = new ZipFile(jarPath.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) {
                return "";
            }
            String json;
            try (var in = zip.getInputStream(entry)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Malformed JSON or a root that is not an object throws a RuntimeException, which the
            // catch below turns into "".
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("version") || !root.get("version").isJsonPrimitive()) {
                return "";
            }
            return root.get("version").getAsString().trim();
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Rejects null, blank and "unknown" in any letter case, with surrounding whitespace ignored.
     */
    public static boolean isKnownVersion(String version) {
        return version != null && !version.isBlank() && !"unknown".equalsIgnoreCase(version.trim());
    }
}
