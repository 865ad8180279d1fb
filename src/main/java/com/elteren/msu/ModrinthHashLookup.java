package com.elteren.msu;

import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.modrinth.ModrinthHttp;
import com.elteren.msu.modrinth.dto.VersionJson;
import com.elteren.msu.platform.PlatformIntrospection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the Modrinth version of installed jars by their SHA-1, and the newer version Modrinth
 * offers for each hash.
 */
final class ModrinthHashLookup {
    private static final Gson GSON = new Gson();
    private static final String API = "https://api.modrinth.com/v2";
    private static final int READ_TIMEOUT_MS = 60_000;

    private ModrinthHashLookup() {
    }

    /**
     * Maps each jar's SHA-1 to the version that holds the file. Jars Modrinth does not know are
     * absent from the map. A failed lookup throws, so it is never mistaken for unknown jars.
     */
    static Map<String, VersionJson> resolveHashes(List<InstalledModsSource.ModFile> mods,
            InstalledModsSource.Inspection inspection) throws IOException {
        List<String> hashes = sha1s(mods);
        if (hashes.isEmpty()) {
            return Map.of();
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("hashes", hashes);
        body.put("algorithm", "sha1");
        return post(API + "/version_files", body);
    }

    /**
     * Maps each jar's SHA-1 to the latest version of its project for the running loader and the
     * given Minecraft versions (none given: any). Only versions that Compatibility accepts for the
     * target are kept, as the version scan does.
     */
    static Map<String, VersionJson> resolveHashUpdates(List<InstalledModsSource.ModFile> mods, MsuRuntimeConfig config,
            String minecraftVersion) throws IOException {
        List<String> hashes = sha1s(mods);
        if (hashes.isEmpty()) {
            return Map.of();
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("hashes", hashes);
        body.put("algorithm", "sha1");
        body.put("loaders", List.of(PlatformIntrospection.loaderType()));
        List<String> gameVersions = Compatibility.acceptedGameVersions(config, minecraftVersion);
        if (!gameVersions.isEmpty()) {
            body.put("game_versions", gameVersions);
        }
        Map<String, VersionJson> updates = new LinkedHashMap<>(post(API + "/version_files/update", body));
        updates.values().removeIf(version -> !Compatibility.acceptsVersion(version.game_versions, minecraftVersion,
                config, version.project_id, null));
        return updates;
    }

    static VersionJson lookupResolved(Map<String, VersionJson> resolved, String sha1) {
        return lookup(resolved, sha1);
    }

    static VersionJson lookupHashUpdate(Map<String, VersionJson> hashUpdates, String sha1) {
        return lookup(hashUpdates, sha1);
    }

    /**
     * The hash update replaces the scanned build only when it is listed, has a jar, passes the
     * project's release channel and is newer than the scanned build.
     */
    static VersionJson preferHashUpdate(VersionJson hashUpdate, VersionJson scannedAllowed, MsuRuntimeConfig config,
            String projectSlug, String projectTitle) {
        if (hashUpdate == null
                || hashUpdate.status != null && !"listed".equalsIgnoreCase(hashUpdate.status)
                || InstalledModsClassifier.selectJarFile(hashUpdate) == null
                || config != null && !MsuRuntimeConfig.ModsSection.isVersionTypeAllowed(
                        config.resolveReleaseChannel(hashUpdate.project_id, projectSlug, projectTitle), hashUpdate.version_type)) {
            return scannedAllowed;
        }
        if (scannedAllowed == null || InstalledModsClassifier.isNewerThan(hashUpdate, scannedAllowed)) {
            return hashUpdate;
        }
        return scannedAllowed;
    }

    private static VersionJson lookup(Map<String, VersionJson> versions, String sha1) {
        if (versions == null || sha1 == null || sha1.isBlank()) {
            return null;
        }
        VersionJson version = versions.get(sha1);
        return version != null ? version : versions.get(sha1.toLowerCase(Locale.ROOT));
    }

    private static List<String> sha1s(List<InstalledModsSource.ModFile> mods) {
        List<String> hashes = new ArrayList<>();
        for (InstalledModsSource.ModFile mod : mods) {
            if (mod.sha1() != null && !mod.sha1().isBlank() && !hashes.contains(mod.sha1())) {
                hashes.add(mod.sha1());
            }
        }
        return hashes;
    }

    private static Map<String, VersionJson> post(String url, Map<String, Object> body) throws IOException {
        Map<String, VersionJson> versions = GSON.fromJson(ModrinthHttp.postJson(url, GSON.toJson(body), READ_TIMEOUT_MS),
                new TypeToken<Map<String, VersionJson>>() { }.getType());
        return versions == null ? Map.of() : versions;
    }
}
