/*
 * Turns a Modrinth modpack archive (.mrpack) into a staged server update, an inspection report, or
 * a map of the pack's managed Modrinth projects. Every public entry point first calls
 * ensureMrpack, which finds a local pack or downloads one from a URL into a cache that is reused
 * for five minutes, then reads modrinth.index.json from the zip. Each server-supported index entry
 * is resolved to Modrinth version metadata through a bounded cache and classified for
 * compatibility. stage and buildExactPlan then download and hash-check files into a temporary
 * staged root and copy the override folders, while inspect only counts and compares. Resolution
 * errors pass between helpers through a per-thread map that each pass clears before reading the
 * index.
 */
package com.elteren.msu;

import com.google.gson.Gson;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.RemoteUrlPolicy;
import com.elteren.msu.config.SourcePaths;
import com.elteren.msu.modrinth.ModrinthHttp;
import com.elteren.msu.plan.MrpackOverridePolicy;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.platform.PlatformIntrospection;
import com.elteren.msu.util.BoundedCache;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class MrpackSource {
    private static final Gson GSON = new Gson();
    /**
     * Age in milliseconds (300,000 ms, five minutes) after which a URL-sourced pack is downloaded
     * again even if the source URL is unchanged.
     */
    private static final long MRPACK_URL_CACHE_MS = 300_000L;
    /**
     * Upper bound on how many Modrinth version lookups VersionCache keeps across calls.
     */
    private static final int VERSION_CACHE_MAX_ENTRIES = 4096;
    /**
     * Default cap on modrinth.index.json size, 8 MiB (8,388,608 bytes); maxIndexBytes lets a
     * system property change it.
     */
    private static final int DEFAULT_MAX_INDEX_BYTES = 8 * 1024 * 1024;
    private static final int SOURCE_MARKER_MAX_BYTES = 8192;
    /**
     * Maps a pack path to the first metadata error recorded for it while resolving versions. Being
     * per thread, passes on different threads do not see each other's errors; each entry point
     * clears it before it resolves any file.
     */
    private static final ThreadLocal<Map<String, String>> VERSION_RESOLUTION_ERRORS = ThreadLocal.withInitial(LinkedHashMap::new);

    private MrpackSource() {
    }

    /**
     * Builds an exact-pack plan into a fresh temporary staged root and promotes it into place. Any
     * failure removes the temporary staging state before rethrowing, with non-IO failures wrapped
     * in an IOException.
     */
    public static StagedPlan stage(Path serverDir, MsuRuntimeConfig config, Reporter reporter) throws IOException {
        // Refusing here keeps a new mrpack stage from overwriting a plan that is already waiting
        // for a restart.
        if (StagedPlan.exists(serverDir)) {
            throw new IOException("A staged update already exists. Restart or cancel it before staging a mrpack.");
        }
        Path stagedRoot = null;
        try {
            stagedRoot = StagedPlan.prepareTemporaryStagedFiles(serverDir);
            StagedPlan plan = buildExactPlan(serverDir, config, stagedRoot, false, reporter);
            // With no files to stage there is nothing to promote, unless removeUnmanagedMods is on
            // and the keep list is non-empty, in which case the plan still carries which jars to
            // keep and is written.
            if (plan.files.isEmpty() && (!plan.removeUnmanagedMods || plan.keepFiles.isEmpty())) {
                StagedPlan.cleanupStagingState(serverDir, stagedRoot);
                return plan;
            }
            plan.writePromoted(serverDir, stagedRoot);
            return plan;
        } catch (Exception exception) {
            cleanupStaging(serverDir, stagedRoot);
            if (exception instanceof IOException io) {
                throw io;
            }
            throw new IOException("Could not stage mrpack: " + exception.getMessage(), exception);
        }
    }

    /**
     * Without a staged root there is nowhere to download into, so this overload always throws;
     * callers use stage or the overload that takes a staged root.
     */
    public static StagedPlan buildExactPlan(Path serverDir, MsuRuntimeConfig config, Reporter reporter) throws IOException {
        throw new IOException("Internal staging helpers require a temporary staged root. Use stage for active mrpack staging.");
    }

    public static StagedPlan buildExactPlan(Path serverDir, MsuRuntimeConfig config, Path stagedRoot, boolean clearStagedRoot, Reporter reporter) throws IOException {
        return buildExactPlan(serverDir, config, stagedRoot, clearStagedRoot, reporter, "");
    }

    /**
     * expectedLoaderVersion, when not blank, is the loader version an upgrade will stage and is
     * compared against the pack's loader dependency instead of the running server's loader.
     */
    public static StagedPlan buildExactPlan(Path serverDir, MsuRuntimeConfig config, Path stagedRoot, boolean clearStagedRoot, Reporter reporter, String expectedLoaderVersion) throws IOException {
        StagedPlan.requireTemporaryStagedRoot(serverDir, stagedRoot);
        // The pack is located (and for URLs refreshed) before the staged root is touched, so a
        // missing or invalid pack fails without clearing earlier staged content.
        Path mrpack = ensureMrpack(serverDir, config, reporter);
        if (clearStagedRoot && Files.exists(stagedRoot)) {
            PathsUtil.deleteTree(stagedRoot);
        }
        Files.createDirectories(stagedRoot);

        try (ZipFile zip = new ZipFile(mrpack.toFile())) {
            // Clearing here means metadataError only sees errors from this pass's resolveVersion
            // calls.
            clearVersionResolutionErrors();
            ZipEntry indexEntry = zip.getEntry("modrinth.index.json");
            if (indexEntry == null) {
                throw new IOException("mrpack is missing modrinth.index.json");
            }
            Index index = readIndex(zip, indexEntry);
            if (index == null || index.files == null) {
                throw new IOException("mrpack index has no files list");
            }

            StagedPlan plan = new StagedPlan();
            plan.sourceName = index.name == null ? mrpack.getFileName().toString() : index.name;
            plan.sourceVersion = index.versionId == null ? "" : index.versionId;
            plan.modsDir = "mods";
            plan.removeUnmanagedMods = config.advanced.removeUnmanagedMods;
            // Both dependency lookups return an empty string when the index has no dependencies
            // map or no matching key, never null.
            String targetMinecraft = minecraftDependency(index);
            String targetLoader = loaderDependency(index);
            plan.minecraftVersion = targetMinecraft;
            plan.loaderType = PlatformIntrospection.loaderType();
            plan.loaderVersion = targetLoader;
            plan.sourceMode = "mrpack-exact";
            // A pack loader version that differs from the compared version stops staging before
            // any file is downloaded.
            String loaderMismatch = loaderMismatchReason(targetLoader, expectedLoaderVersion);
            if (!loaderMismatch.isBlank()) {
                throw new IOException(loaderMismatch);
            }
            plan.populateContext(serverDir, config, "mrpack-exact");

            reporter.info("Staging " + plan.sourceName + " (" + plan.sourceVersion + ")");

            int downloaded = 0;
            // Each file goes through the same order: the server env filter, then metadata
            // resolution, then the hash and version-type gates, then the compatibility gate, then
            // the keep list, then the skip-if-identical check, then the download.
            for (PackFile file : index.files) {
                if (!isServerSupported(file)) {
                    continue;
                }
                ResolvedPackFile resolved = analyzePackFile(file, targetMinecraft, config);
                // Files whose downloads yield no Modrinth version id have no metadata to check, so
                // the pack hash is the only thing tying them to the pack and must be present.
                if (isExternalDownloadFile(file) && noHash(file.hashes)) {
                    throw new IOException("Blocked " + file.path + " because external mrpack files require a sha1 or sha512 hash for exact staging.");
                }
                // Hash-backed external files have no Modrinth version type, so the version-type
                // policy is skipped for them; every other file, including ones whose metadata
                // failed to resolve (type null), must pass isVersionTypeAllowed.
                if (!isHashBackedExternalFile(file) && !config.isVersionTypeAllowed(resolved.versionType())) {
                    throw new IOException("Blocked " + file.path + " because its Modrinth version type is " + nullToUnknown(resolved.versionType()));
                }
                // Only "missing" and "unknown" block staging; the other modes are reported when
                // they are not strict, and strict passes silently.
                if ("override".equals(resolved.compatibility().mode)) {
                    reporter.info(file.path + " accepted by compatibility override: " + resolved.compatibility().reason);
                } else if ("patch-compatible".equals(resolved.compatibility().mode)) {
                    reporter.info(file.path + " accepted as patch-compatible.");
                } else if ("external".equals(resolved.compatibility().mode)) {
                    reporter.info(file.path + " accepted as a hash-verified external mrpack file.");
                } else if ("missing".equals(resolved.compatibility().mode) || "unknown".equals(resolved.compatibility().mode)) {
                    throw new IOException("Blocked " + file.path + " because compatibility with Minecraft "
                            + nullToUnknown(targetMinecraft) + " could not be proven"
                            + (resolved.compatibility().reason == null || resolved.compatibility().reason.isBlank()
                                    ? "."
                                    : ": " + resolved.compatibility().reason));
                }
                // Paths under the pack's mods folder are rewritten onto plan.modsDir; all other
                // paths pass through the normalizer unchanged.
                String relative = remapPackPath(file.path, plan.modsDir);
                // Jars are added to the keep list before the skip below, so an already-identical
                // jar still counts as managed and is kept.
                if (isJarName(relative)) {
                    plan.keepFiles.add(relative);
                }
                // When removeUnmanagedMods is on, every file is staged again even if the installed
                // copy already matches the pack hash.
                if (!config.advanced.removeUnmanagedMods && targetAlreadyMatches(serverDir, relative, file)) {
                    continue;
                }

                Path staged = stagedRoot.resolve(relative);
                Files.createDirectories(staged.getParent());
                // downloadFile verifies hashes before returning, so anything past this line
                // matches the pack's sha1 and/or sha512.
                downloadFile(file, staged);
                StagedPlan.FileEntry entry = new StagedPlan.FileEntry(
                        relative,
                        stagedRoot.relativize(staged).toString().replace('\\', '/'),
                        file.hashes == null ? "" : nullToEmpty(file.hashes.sha1),
                        file.hashes == null ? "" : nullToEmpty(file.hashes.sha512)
                );
                entry.projectId = resolved.version() == null ? "" : nullToEmpty(resolved.version().project_id);
                // Records the sha1 of whatever is installed now, or an empty string when nothing
                // is there or hashing fails.
                entry.previousSha1 = existingSha1(serverDir, relative);
                entry.reason = "mrpack exact-pack file";
                entry.provenance = "mrpack path " + file.path;
                plan.files.add(entry);
                downloaded++;
            }

            // server-overrides are copied after overrides, so where both hold the same relative
            // path the staged file ends with the server-overrides content.
            copyOverrides(zip, "overrides/", stagedRoot, plan, serverDir, config, "mrpack overrides", reporter);
            copyOverrides(zip, "server-overrides/", stagedRoot, plan, serverDir, config, "mrpack server-overrides", reporter);
            reporter.info("Staged " + downloaded + " downloadable file(s) and " + plan.files.size() + " total file(s).");
            return plan;
        }
    }

    /**
     * Summary of a pack used for project management; managedProjects maps each Modrinth project id
     * to the pack path of the first server jar found for it.
     */
    public record ManagedPack(
            String sourceName,
            String sourceVersion,
            String packMinecraftVersion,
            String packLoaderVersion,
            Map<String, String> managedProjects
    ) {
    }

    /**
     * Sink for progress and warning messages produced while reading, downloading and staging.
     */
    public interface Reporter {
        void info(String message);
    }

    /**
     * Collects the Modrinth project ids behind the pack's server-side jars under mods without
     * downloading them. It fails when no such jar resolves to a project id, including when every
     * metadata lookup failed.
     */
    public static ManagedPack loadManagedPack(Path serverDir, MsuRuntimeConfig config, Reporter reporter) throws IOException {
        Path mrpack = ensureMrpack(serverDir, config, reporter);
        try (ZipFile zip = new ZipFile(mrpack.toFile())) {
            clearVersionResolutionErrors();
            ZipEntry indexEntry = zip.getEntry("modrinth.index.json");
            if (indexEntry == null) {
                throw new IOException("mrpack is missing modrinth.index.json");
            }
            Index index = readIndex(zip, indexEntry);
            if (index == null || index.files == null) {
                throw new IOException("mrpack index has no files list");
            }

            Map<String, String> managedProjects = new LinkedHashMap<>();
            for (PackFile file : index.files) {
                if (!isServerSupported(file)) {
                    continue;
                }
                String relative = remapPackPath(file.path, "mods").replace('\\', '/');
                String modsPrefix = PathsUtil.safeRelative("mods", "mods");
                // Only jar files under the mods folder count as managed projects; config files and
                // other overrides are ignored.
                if (!relative.startsWith(modsPrefix + "/") || !isJarName(relative)) {
                    continue;
                }
                VersionJson version = resolveVersion(file);
                if (version != null && version.project_id != null && !version.project_id.isBlank()) {
                    // putIfAbsent keeps the first path seen when two entries resolve to the same
                    // project.
                    managedProjects.putIfAbsent(version.project_id, file.path);
                }
            }
            if (managedProjects.isEmpty()) {
                throw new IOException("mrpack has no server mod entries with Modrinth project metadata.");
            }

            String name = index.name == null ? mrpack.getFileName().toString() : index.name;
            String versionId = index.versionId == null ? "" : index.versionId;
            return new ManagedPack(name, versionId, minecraftDependency(index), loaderDependency(index), managedProjects);
        }
    }

    /**
     * Picks the Minecraft version used to manage the pack. followServerMinecraftVersion wins
     * outright; otherwise the pack's trimmed minecraft dependency is used, and a blank or missing
     * one falls back to the running server's version.
     */
    public static String resolveManagedMinecraftVersion(MsuRuntimeConfig config, ManagedPack pack) {
        if (config.advanced.followServerMinecraftVersion) {
            return PlatformIntrospection.minecraftVersion();
        }
        if (pack.packMinecraftVersion() != null && !pack.packMinecraftVersion().isBlank()) {
            return pack.packMinecraftVersion().trim();
        }
        return PlatformIntrospection.minecraftVersion();
    }

    /**
     * Reports on the pack without downloading or staging anything. Files filtered out by the
     * server env check are counted but not analyzed, while disallowed version types are listed
     * instead of thrown.
     */
    public static Inspection inspect(Path serverDir, MsuRuntimeConfig config, Reporter reporter) throws IOException {
        Path mrpack = ensureMrpack(serverDir, config, reporter);
        try (ZipFile zip = new ZipFile(mrpack.toFile())) {
            clearVersionResolutionErrors();
            ZipEntry indexEntry = zip.getEntry("modrinth.index.json");
            if (indexEntry == null) {
                throw new IOException("mrpack is missing modrinth.index.json");
            }
            Index index = readIndex(zip, indexEntry);
            if (index == null || index.files == null) {
                throw new IOException("mrpack index has no files list");
            }

            Inspection inspection = new Inspection();
            inspection.sourceName = index.name == null ? mrpack.getFileName().toString() : index.name;
            inspection.sourceVersion = index.versionId == null ? "" : index.versionId;
            inspection.versionTypePolicy = config.describeVersionTypePolicy();
            inspection.minecraftVersion = minecraftDependency(index);
            inspection.loaderVersion = loaderDependency(index);
            // Unlike staging, a loader mismatch here is recorded as text and never blocks the
            // inspection.
            inspection.loaderMismatchReason = loaderMismatchReason(inspection.loaderVersion);
            inspection.overrideFiles = countOverrides(zip, "overrides/");
            inspection.serverOverrideFiles = countOverrides(zip, "server-overrides/");
            for (PackFile file : index.files) {
                if (!isServerSupported(file)) {
                    inspection.skippedServerUnsupported++;
                    continue;
                }
                inspection.downloadableFiles++;
                ResolvedPackFile resolved = analyzePackFile(file, inspection.minecraftVersion, config);
                inspection.recordVersionType(resolved.versionType());
                inspection.recordCompatibility(resolved.compatibility());
                String relative = remapPackPath(file.path, "mods");
                // fileStatus hashes the installed copy, so this loop reads local files but never
                // writes them.
                inspection.fileStatuses.add(fileStatus(serverDir, resolved, relative));
                if (!isHashBackedExternalFile(file) && !config.isVersionTypeAllowed(resolved.versionType())) {
                    inspection.disallowedFiles.add(file.path + " (" + nullToUnknown(resolved.versionType()) + ")");
                }
            }
            inspection.metadataErrors.putAll(copyVersionResolutionErrors());
            // Server-unsupported entries are excluded from the total; override entries are counted
            // by zip entry without checking override policy.
            inspection.totalFiles = inspection.downloadableFiles + inspection.overrideFiles + inspection.serverOverrideFiles;
            return inspection;
        }
    }

    /**
     * A URL derived from the source setting takes precedence over a local path. URL packs are
     * validated against policy, cached under the server directory and re-checked as mrpacks before
     * use.
     */
    private static Path ensureMrpack(Path serverDir, MsuRuntimeConfig config, Reporter reporter) throws IOException {
        if (config.mods.sourcePath != null && !config.mods.sourcePath.isBlank()) {
            String mrpackUrl = SourcePaths.mrpackUrl(config.mods);
            if (!mrpackUrl.isBlank()) {
                RemoteUrlPolicy.validateMrpackUrl(mrpackUrl);
                Path local = serverDir.resolve(".minecraft-server-updater/cache/mrpack-url.mrpack");
                Files.createDirectories(local.getParent());
                refreshMrpackUrlCache(mrpackUrl, local, reporter);
                validateMrpack(local, mrpackUrl);
                return local;
            }

            Path local = SourcePaths.resolveMrpackFile(serverDir, config.mods);
            if (Files.exists(local)) {
                validateMrpack(local, config.mods.sourcePath);
                return local;
            }
            // A missing pack inside the server directory gets a message without the absolute path;
            // one outside it names the resolved path.
            if (local.toAbsolutePath().normalize().startsWith(serverDir.toAbsolutePath().normalize())) {
                throw new IOException("Cannot find mrpack in the server directory. Have you set the right path or URL?");
            }
            throw new IOException("Cannot find mrpack at " + local.toAbsolutePath().normalize() + ". Have you set the right path or URL?");
        }

        throw new IOException("Source type mrpack is configured, but no mrpack path or URL is set.");
    }

    /**
     * Keeps the URL cache in step with the configured URL using a ".source" marker file beside the
     * cached pack. The cache is reused only when the marker names the same URL, the pack exists,
     * is younger than five minutes and still opens as an mrpack.
     */
    private static void refreshMrpackUrlCache(String mrpackUrl, Path local, Reporter reporter) throws IOException {
        Path sourceMarker = local.resolveSibling(local.getFileName() + ".source");
        boolean sameSource = sourceMarkerMatches(sourceMarker, mrpackUrl);
        if (sameSource && Files.exists(local) && !cacheExpired(local, MRPACK_URL_CACHE_MS) && isValidMrpack(local)) {
            return;
        }

        // Downloading to a sibling ".download" file keeps a valid cached pack in place until the
        // new one has been validated.
        Path temp = local.resolveSibling(local.getFileName() + ".download");
        try {
            reporter.info("Refreshing mrpack from " + mrpackUrl);
            String downloadUrl = resolveMrpackDownloadUrl(mrpackUrl, reporter);
            download(downloadUrl, temp);
            validateMrpack(temp, mrpackUrl);
            // When the new download has the same sha1 as the cache, only the timestamp is reset,
            // which restarts the five minute window without replacing the file.
            if (Files.exists(local) && Hashes.sha1Fresh(local).equalsIgnoreCase(Hashes.sha1Fresh(temp))) {
                Files.deleteIfExists(temp);
                Files.setLastModifiedTime(local, FileTime.fromMillis(System.currentTimeMillis()));
                writeSourceMarker(sourceMarker, mrpackUrl);
                return;
            }
            try {
                // Some file systems cannot move atomically; the fallback still replaces the cache,
                // just not atomically.
                Files.move(temp, local, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                Files.move(temp, local, StandardCopyOption.REPLACE_EXISTING);
            }
            // The marker is written only after the pack is in place, so a failed refresh never
            // leaves a marker naming a URL the cache does not hold.
            writeSourceMarker(sourceMarker, mrpackUrl);
        } catch (IOException exception) {
            Files.deleteIfExists(temp);
            // A cached pack from the same URL still exists, but staging from it is refused; the
            // wrapped message says the cache may be stale.
            if (sameSource && Files.exists(local) && isValidMrpack(local)) {
                throw new IOException("Could not refresh mrpack URL cache from " + mrpackUrl + "; cached pack may be stale, so staging is blocked: " + exception.getMessage(), exception);
            }
            throw exception;
        }
    }

    /**
     * Modrinth modpack version pages are turned into a direct .mrpack file URL through the
     * Modrinth version API; any other URL is returned untouched.
     */
    private static String resolveMrpackDownloadUrl(String sourceUrl, Reporter reporter) throws IOException {
        String modrinthVersionId = modrinthVersionPageId(sourceUrl);
        if (modrinthVersionId.isBlank()) {
            return sourceUrl;
        }

        String apiUrl = "https://api.modrinth.com/v2/version/" + encode(modrinthVersionId);
        try {
            String body = ModrinthHttp.getJson(apiUrl, 30_000);
            ModrinthVersion version = GSON.fromJson(body, ModrinthVersion.class);
            ModrinthVersionFile file = selectMrpackFile(version == null ? null : version.files);
            if (file == null || file.url == null || file.url.isBlank()) {
                throw new IOException("Modrinth version " + modrinthVersionId + " has no .mrpack file.");
            }
            reporter.info("Resolved Modrinth version page to " + file.filename);
            return file.url;
        } catch (IOException exception) {
            throw new IOException("Could not resolve Modrinth mrpack URL " + sourceUrl + " via " + apiUrl + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Prefers a file flagged primary that looks like an mrpack, then falls back to the first
     * mrpack-looking file in list order; null when neither exists.
     */
    private static ModrinthVersionFile selectMrpackFile(List<ModrinthVersionFile> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        for (ModrinthVersionFile file : files) {
            if (file != null && file.primary && isMrpackFile(file)) {
                return file;
            }
        }
        for (ModrinthVersionFile file : files) {
            if (file != null && isMrpackFile(file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Either test suffices, so a URL containing ".mrpack" anywhere (for instance in a query)
     * counts even when the filename does not end with it.
     */
    private static boolean isMrpackFile(ModrinthVersionFile file) {
        String filename = file.filename == null ? "" : file.filename.toLowerCase(Locale.ROOT);
        String url = file.url == null ? "" : file.url.toLowerCase(Locale.ROOT);
        return filename.endsWith(".mrpack") || url.contains(".mrpack");
    }

    private static String modrinthVersionPageId(String sourceUrl) {
        try {
            URI uri = URI.create(sourceUrl);
            String host = (uri.getHost() == null ? "" : uri.getHost()).toLowerCase(Locale.ROOT);
            if (!host.equals("modrinth.com") && !host.equals("www.modrinth.com")) {
                return "";
            }
            String[] parts = uri.getPath() == null ? new String[0] : uri.getPath().split("/");
            // i + 3 < parts.length ensures parts[i + 3] exists before it is read.
            for (int i = 0; i + 3 < parts.length; i++) {
                if ("modpack".equalsIgnoreCase(parts[i]) && "version".equalsIgnoreCase(parts[i + 2])) {
                    return URLDecoder.decode(parts[i + 3], StandardCharsets.UTF_8);
                }
            }
            return "";
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * Accepts a file only if it opens as a zip and contains modrinth.index.json. Only ZipException
     * is turned into the hint about page URLs; other IO errors propagate as they are.
     */
    private static void validateMrpack(Path file, String source) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            if (zip.getEntry("modrinth.index.json") == null) {
                throw new IOException("Downloaded file is a zip, but it is not a mrpack because modrinth.index.json is missing. Source: " + source);
            }
        } catch (ZipException exception) {
            throw new IOException("Downloaded mrpack source is not a valid .mrpack zip. Source: " + source
                    + ". If this is a Modrinth page URL, use a version page URL such as https://modrinth.com/modpack/<slug>/version/<version-id>, or use a direct .mrpack download URL.",
                    exception);
        }
    }

    private static boolean isValidMrpack(Path file) {
        try {
            validateMrpack(file, file.toString());
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void writeSourceMarker(Path marker, String sourceUrl) throws IOException {
        PathsUtil.writeTextReplacingAtomically(marker, sourceUrl);
    }

    /**
     * A missing, unreadable or oversized marker counts as a different source, forcing a fresh
     * download.
     */
    private static boolean sourceMarkerMatches(Path sourceMarker, String mrpackUrl) {
        if (!Files.isRegularFile(sourceMarker)) {
            return false;
        }
        try {
            return PathsUtil.readUtf8Limited(sourceMarker, SOURCE_MARKER_MAX_BYTES, "mrpack URL cache source marker " + sourceMarker).trim().equals(mrpackUrl);
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * URLEncoder encodes for form data, turning spaces into "+"; replacing that with "%20" makes
     * the value usable as a path segment, so "a b" becomes "a%20b".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * A negative age, from a modification time in the future, is treated as expired rather than
     * fresh.
     */
    private static boolean cacheExpired(Path file, long maxAgeMillis) throws IOException {
        long ageMillis = System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis();
        return ageMillis < 0L || ageMillis >= maxAgeMillis;
    }

    /**
     * Copies each non-directory zip entry under prefix into the staged root, checking it against
     * MrpackOverridePolicy first. Override entries carry no hashes in the index, so sha1 and
     * sha512 are computed from the staged copy.
     */
    private static void copyOverrides(ZipFile zip, String prefix, Path stagedRoot, StagedPlan plan, Path serverDir,
                                      MsuRuntimeConfig config, String reason, Reporter reporter) throws IOException {
        for (ZipEntry entry : Collections.list(zip.entries())) {
            if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                continue;
            }
            String relative = PathsUtil.safeRelative(entry.getName().substring(prefix.length()));
            // An entry whose remaining path is blank after the prefix is removed has nowhere to go
            // and is skipped.
            if (relative.isBlank()) {
                continue;
            }
            MrpackOverridePolicy.validateOverride(relative, config.advanced.trustMrpackRootOverrides);
            warnTrustedOverride(serverDir, relative, reason, reporter);
            Path staged = stagedRoot.resolve(relative);
            Files.createDirectories(staged.getParent());
            try (InputStream input = zip.getInputStream(entry)) {
                PathsUtil.copyStreamReplacingAtomically(input, staged);
            }
            StagedPlan.FileEntry fileEntry = new StagedPlan.FileEntry(
                    relative,
                    stagedRoot.relativize(staged).toString().replace('\\', '/'),
                    Hashes.sha1Fresh(staged),
                    Hashes.sha512Fresh(staged)
            );
            fileEntry.previousSha1 = existingSha1(serverDir, relative);
            fileEntry.reason = reason;
            fileEntry.provenance = prefix + entry.getName().substring(prefix.length());
            plan.files.add(fileEntry);
            // Override jars join the keep list once only, even when an index file already added
            // the same path.
            if (isJarName(relative) && !plan.keepFiles.contains(relative)) {
                plan.keepFiles.add(relative);
            }
        }
    }

    /**
     * Emits a warning when an override writes at the server root (no slash in its path) or
     * replaces a file that already exists; a null reporter disables warnings.
     */
    private static void warnTrustedOverride(Path serverDir, String relative, String reason, Reporter reporter) throws IOException {
        if (reporter == null) {
            return;
        }
        boolean rootLevel = !relative.replace('\\', '/').contains("/");
        boolean overwritesExisting = Files.exists(PathsUtil.safeResolve(serverDir, relative));
        if (rootLevel || overwritesExisting) {
            reporter.info("Warning: trusted " + reason + " will " + (overwritesExisting ? "overwrite existing server file " : "write server-root file ") + relative + ".");
        }
    }

    /**
     * Tries each listed download URL in order until one both downloads and verifies. Each failure
     * deletes the partial target, and the last failure becomes the cause when every URL fails.
     */
    private static void downloadFile(PackFile file, Path target) throws IOException {
        if (file.downloads == null || file.downloads.isEmpty()) {
            throw new IOException("No downloads listed for " + file.path);
        }

        IOException last = null;
        for (String download : file.downloads) {
            try {
                download(download, target);
                verify(file, target);
                return;
            } catch (IOException exception) {
                last = exception;
                cleanupFailedDownload(target, exception);
            }
        }
        throw new IOException("Could not download and verify " + file.path, last);
    }

    private static Index readIndex(ZipFile zip, ZipEntry indexEntry) throws IOException {
        try (InputStream input = zip.getInputStream(indexEntry)) {
            return GSON.fromJson(readUtf8Limited(input, maxIndexBytes(), "mrpack index"), Index.class);
        }
    }

    /**
     * Integer.getInteger reads a JVM system property; the result is floored at 1,024 bytes so a
     * tiny or negative setting cannot make every index fail.
     */
    private static int maxIndexBytes() {
        return Math.max(1024, Integer.getInteger("MSU_MRPACK_MAX_INDEX_BYTES", DEFAULT_MAX_INDEX_BYTES));
    }

    /**
     * total is checked after each read and before the bytes are kept, so input of exactly maxBytes
     * is accepted and maxBytes + 1 fails.
     */
    private static String readUtf8Limited(InputStream input, int maxBytes, String label) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(8192, maxBytes));
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > maxBytes) {
                throw new IOException(label + " exceeded " + maxBytes + " bytes");
            }
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * A failed delete is attached to the download error as suppressed instead of replacing it.
     */
    private static void cleanupFailedDownload(Path target, IOException cause) {
        try {
            Files.deleteIfExists(target);
        } catch (IOException cleanupException) {
            cause.addSuppressed(cleanupException);
        }
    }

    /**
     * Counts non-directory entries under prefix; "overrides/" does not match "server-overrides/"
     * entries because startsWith checks from the first character.
     */
    private static int countOverrides(ZipFile zip, String prefix) {
        int count = 0;
        for (ZipEntry entry : Collections.list(zip.entries())) {
            if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    private static void download(String url, Path target) throws IOException {
        ModrinthHttp.download(url, target, 120_000);
    }

    /**
     * Every hash the pack supplies must match: sha512 is checked first, then sha1, and a file with
     * neither is rejected.
     */
    private static void verify(PackFile file, Path staged) throws IOException {
        if (file.hashes == null || noHash(file.hashes)) {
            throw new IOException("No trusted hash was provided for mrpack file " + file.path);
        }
        if (file.hashes.sha512 != null && !file.hashes.sha512.isBlank()) {
            String actual = Hashes.sha512Fresh(staged);
            if (!actual.equalsIgnoreCase(file.hashes.sha512)) {
                throw new IOException("SHA512 mismatch for " + file.path);
            }
        }
        if (file.hashes.sha1 != null && !file.hashes.sha1.isBlank()) {
            String actual = Hashes.sha1Fresh(staged);
            if (!actual.equalsIgnoreCase(file.hashes.sha1)) {
                throw new IOException("SHA1 mismatch for " + file.path);
            }
        }
    }

    /**
     * Only an explicit "unsupported" server env excludes a file; a missing env, missing server
     * value, or "optional" keeps it.
     */
    private static boolean isServerSupported(PackFile file) {
        return file.env == null || file.env.server == null || !"unsupported".equalsIgnoreCase(file.env.server);
    }

    private static boolean isJarName(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /**
     * Resolves metadata once and returns it together with the version type and compatibility
     * result, so callers do not look the version up twice.
     */
    private static ResolvedPackFile analyzePackFile(PackFile file, String targetMinecraft, MsuRuntimeConfig config) {
        VersionJson version = resolveVersion(file);
        String versionType = version == null ? null : version.version_type;
        return new ResolvedPackFile(file, version, versionType, resolveCompatibility(file, version, targetMinecraft, config));
    }

    /**
     * Order matters: a pack with no Minecraft dependency makes every file "unknown", even
     * hash-backed external ones; external files are judged next, then failed lookups, and only
     * resolved versions reach Compatibility.classify.
     */
    private static Compatibility.Result resolveCompatibility(PackFile file, VersionJson version, String targetMinecraft, MsuRuntimeConfig config) {
        if (targetMinecraft == null || targetMinecraft.isBlank()) {
            return new Compatibility.Result("unknown", "No Minecraft dependency was found in the mrpack index.", "");
        }
        if (isHashBackedExternalFile(file)) {
            return new Compatibility.Result("external", "External file has a pack hash; Modrinth compatibility metadata is unavailable.", targetMinecraft);
        }
        if (version == null) {
            String metadataError = metadataError(file);
            // Uses the error resolveVersion just recorded for this file, which is why resolution
            // must run before compatibility in the same pass.
            return new Compatibility.Result("unknown", metadataError.isBlank() ? "Could not resolve Modrinth version metadata." : metadataError, "");
        }
        return Compatibility.classify(version.game_versions, targetMinecraft, config, version.project_id, null);
    }

    /**
     * Returns null without recording an error for external files that carry a hash, since they are
     * expected to lack Modrinth metadata.
     */
    private static VersionJson resolveVersion(PackFile file) {
        String versionId = modrinthVersionId(file);
        if (versionId == null) {
            if (isExternalDownloadFile(file)) {
                if (noHash(file.hashes)) {
                    recordVersionResolutionError(file, "External mrpack file has no sha1/sha512 hash; exact staging requires a hash.");
                }
                return null;
            }
            recordVersionResolutionError(file, "No Modrinth version id could be derived from the mrpack download URL.");
            return null;
        }
        try {
            return VersionCache.get(versionId);
        } catch (IOException exception) {
            recordVersionResolutionError(file, "Modrinth version metadata lookup failed for " + versionId + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Extracts the id segment that follows "/versions/" in a Modrinth CDN download. For a download
     * whose path continues /versions/abc/mod.jar the result is "abc"; backslashes are normalized
     * first, and a segment without a following slash is not accepted.
     */
    private static String modrinthVersionId(PackFile file) {
        if (file.downloads == null) {
            return null;
        }
        for (String download : file.downloads) {
            String normalized = download.replace('\\', '/');
            int versions = normalized.indexOf("/versions/");
            if (normalized.contains("cdn.modrinth.com/") && versions >= 0) {
                String rest = normalized.substring(versions + "/versions/".length());
                int slash = rest.indexOf('/');
                if (slash > 0) {
                    return rest.substring(0, slash);
                }
            }
        }
        return null;
    }

    private static boolean isHashBackedExternalFile(PackFile file) {
        return isExternalDownloadFile(file) && !noHash(file.hashes);
    }

    /**
     * A file with no downloads is not external, so it is handled as a Modrinth file whose version
     * id cannot be derived.
     */
    private static boolean isExternalDownloadFile(PackFile file) {
        return file != null && file.downloads != null && !file.downloads.isEmpty() && modrinthVersionId(file) == null;
    }

    private static String minecraftDependency(Index index) {
        if (index.dependencies == null) {
            return "";
        }
        String minecraft = index.dependencies.get("minecraft");
        return minecraft == null ? "" : minecraft;
    }

    /**
     * On Forge the pack's forge dependency is read; otherwise fabric-loader is tried before
     * fabricloader, and the first non-blank value wins, trimmed.
     */
    private static String loaderDependency(Index index) {
        if (index.dependencies == null) {
            return "";
        }
        List<String> keys = "forge".equals(PlatformIntrospection.loaderType())
                ? List.of("forge")
                : List.of("fabric-loader", "fabricloader");
        for (String key : keys) {
            String loader = index.dependencies.get(key);
            if (loader != null && !loader.isBlank()) {
                return loader.trim();
            }
        }
        return "";
    }

    private static String loaderMismatchReason(String targetLoader) {
        return loaderMismatchReason(targetLoader, "");
    }

    /**
     * Compares the pack's loader version with expectedLoaderVersion, or with the running loader
     * when none is given. An empty result means no mismatch, including when the pack names no
     * loader or the compared version is blank or "unknown"; otherwise it returns the blocking
     * message.
     */
    private static String loaderMismatchReason(String targetLoader, String expectedLoaderVersion) {
        String required = targetLoader == null ? "" : targetLoader.trim();
        if (required.isBlank()) {
            return "";
        }
        String compared = expectedLoaderVersion == null ? "" : expectedLoaderVersion.trim();
        String label = "the server upgrade will stage";
        if (compared.isBlank()) {
            compared = currentLoaderVersion();
            label = "the running server uses";
        }
        if (compared.isBlank() || "unknown".equalsIgnoreCase(compared)) {
            return "";
        }
        // Versions must match as exact strings after trimming; "0.15.11" against "0.16.0" yields
        // the mismatch message.
        if (required.equals(compared.trim())) {
            return "";
        }
        String loaderLabel = "forge".equals(PlatformIntrospection.loaderType()) ? "Forge" : "Fabric Loader";
        return "Mrpack requires " + loaderLabel + " " + required + ", but " + label + " " + compared
                + ". Upgrade or align the server loader before staging exact-pack files.";
    }

    private static String currentLoaderVersion() {
        return PlatformIntrospection.loaderVersion();
    }

    private static void clearVersionResolutionErrors() {
        VERSION_RESOLUTION_ERRORS.get().clear();
    }

    private static void recordVersionResolutionError(PackFile file, String reason) {
        if (file == null) {
            return;
        }
        // putIfAbsent keeps the first error per key; all files with a blank path share one key and
        // so one message.
        VERSION_RESOLUTION_ERRORS.get().putIfAbsent(versionResolutionErrorKey(file), nullToEmpty(reason));
    }

    private static String metadataError(PackFile file) {
        if (file == null) {
            return "";
        }
        return nullToEmpty(VERSION_RESOLUTION_ERRORS.get().get(versionResolutionErrorKey(file)));
    }

    private static Map<String, String> copyVersionResolutionErrors() {
        return new LinkedHashMap<>(VERSION_RESOLUTION_ERRORS.get());
    }

    private static String versionResolutionErrorKey(PackFile file) {
        if (file == null || file.path == null || file.path.isBlank()) {
            return "unknown mrpack file";
        }
        return file.path;
    }

    /**
     * Maps "mods" and "mods/..." onto modsDir. For "mods/a.jar" the suffix is "/a.jar", joined to
     * the normalized modsDir; "mods" alone gets an empty suffix, and "modsextra/x" is returned
     * unchanged because it is not under "mods/".
     */
    private static String remapPackPath(String originalPath, String modsDir) throws IOException {
        String safe = PathsUtil.safeRelative(originalPath);
        if (!safe.equals("mods") && !safe.startsWith("mods/")) {
            return safe;
        }
        String suffix = safe.length() <= 4 ? "" : safe.substring(4);
        return PathsUtil.safeRelative(modsDir, "mods") + suffix;
    }

    /**
     * Compares against sha512 when the pack has one and only otherwise against sha1, so a file
     * with no hash never matches.
     */
    private static boolean targetAlreadyMatches(Path serverDir, String relative, PackFile file) throws IOException {
        Path target = PathsUtil.safeResolve(serverDir, relative);
        if (Files.notExists(target) || file.hashes == null) {
            return false;
        }
        if (file.hashes.sha512 != null && !file.hashes.sha512.isBlank()) {
            return Hashes.sha512Fresh(target).equalsIgnoreCase(file.hashes.sha512);
        }
        if (file.hashes.sha1 != null && !file.hashes.sha1.isBlank()) {
            return Hashes.sha1Fresh(target).equalsIgnoreCase(file.hashes.sha1);
        }
        return false;
    }

    /**
     * Builds one row of the inspection: status is "not-installed", "unknown" when the pack gives
     * no hash, "current" when the installed file matches, and "update-available" otherwise.
     */
    private static Inspection.FileStatus fileStatus(Path serverDir, ResolvedPackFile resolved, String relative) throws IOException {
        PackFile file = resolved.file();
        Inspection.FileStatus status = new Inspection.FileStatus();
        status.path = relative;
        status.packPath = file.path == null ? "" : file.path;
        status.filename = filename(relative);
        status.displayName = InstalledModsSource.simplifiedJarLabel(status.filename);
        status.versionType = nullToEmpty(resolved.versionType());
        status.compatibility = resolved.compatibility() == null ? "" : nullToEmpty(resolved.compatibility().mode);
        VersionJson version = resolved.version();
        if (version != null) {
            status.version = nullToEmpty(version.version_number);
            // The Modrinth version name, when present, replaces the label derived from the jar
            // filename.
            if (version.name != null && !version.name.isBlank()) {
                status.displayName = version.name.trim();
            }
        }

        Path target = PathsUtil.safeResolve(serverDir, relative);
        if (Files.notExists(target)) {
            status.status = "not-installed";
            return status;
        }
        if (file.hashes == null || noHash(file.hashes)) {
            status.status = "unknown";
            status.reason = "mrpack file has no hash to compare";
            return status;
        }
        status.status = targetAlreadyMatches(serverDir, relative, file) ? "current" : "update-available";
        return status;
    }

    private static boolean noHash(HashesJson hashes) {
        return hashes == null || (blank(hashes.sha1) && blank(hashes.sha512));
    }

    private static String filename(String relative) {
        if (relative == null || relative.isBlank()) {
            return "";
        }
        String normalized = relative.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Any failure, including path resolution, yields an empty string rather than failing the plan.
     */
    private static String existingSha1(Path serverDir, String relative) {
        try {
            Path target = PathsUtil.safeResolve(serverDir, relative);
            return Files.exists(target) ? Hashes.sha1Fresh(target) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void cleanupStaging(Path serverDir, Path stagedRoot) {
        if (stagedRoot == null) {
            return;
        }
        try {
            StagedPlan.cleanupStagingState(serverDir, stagedRoot);
        } catch (Exception ignored) {
            // Preserve the original planning failure.
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String nullToUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    /**
     * Mutable report filled by inspect; counters start at zero and are only incremented.
     */
    public static final class Inspection {
        public String sourceName = "";
        public String sourceVersion = "";
        public String versionTypePolicy = "any";
        public int downloadableFiles;
        public int overrideFiles;
        public int serverOverrideFiles;
        public int totalFiles;
        public int skippedServerUnsupported;
        public int releaseFiles;
        public int betaFiles;
        public int alphaFiles;
        public int unknownVersionTypeFiles;
        public String minecraftVersion = "";
        public String loaderVersion = "";
        public String loaderMismatchReason = "";
        public int strictCompatibleFiles;
        public int patchCompatibleFiles;
        public int overrideCompatibleFiles;
        public int externalHashFiles;
        public int unknownCompatibilityFiles;
        public int missingCompatibilityFiles;
        public List<String> disallowedFiles = new ArrayList<>();
        public Map<String, String> metadataErrors = new LinkedHashMap<>();
        public List<FileStatus> fileStatuses = new ArrayList<>();

        public void recordVersionType(String versionType) {
            if (versionType == null || versionType.isBlank()) {
                unknownVersionTypeFiles++;
                return;
            }
            // Version types are matched case-insensitively; anything other than release, beta or
            // alpha counts as unknown.
            switch (versionType.toLowerCase(Locale.ROOT)) {
                case "release" -> releaseFiles++;
                case "beta" -> betaFiles++;
                case "alpha" -> alphaFiles++;
                default -> unknownVersionTypeFiles++;
            }
        }

        /**
         * The total includes override entries, while the type and compatibility counts cover
         * downloadable files only; missing, unknown and skipped counts are not in this summary.
         */
        public String summary() {
            return sourceName + " " + sourceVersion
                    + ": " + totalFiles + " server file(s), "
                    + releaseFiles + " release, "
                    + betaFiles + " beta, "
                    + alphaFiles + " alpha, "
                    + unknownVersionTypeFiles + " unknown; "
                    + strictCompatibleFiles + " strict, "
                    + patchCompatibleFiles + " patch-compatible, "
                    + overrideCompatibleFiles + " override, "
                    + externalHashFiles + " external.";
        }

        public void recordCompatibility(Compatibility.Result result) {
            // Any mode not listed, including "unknown", is counted as unknown compatibility.
            switch (result.mode) {
                case "strict" -> strictCompatibleFiles++;
                case "patch-compatible" -> patchCompatibleFiles++;
                case "override" -> overrideCompatibleFiles++;
                case "external" -> externalHashFiles++;
                case "missing" -> missingCompatibilityFiles++;
                default -> unknownCompatibilityFiles++;
            }
        }

        public static final class FileStatus {
            public String status = "";
            public String displayName = "";
            public String path = "";
            public String packPath = "";
            public String filename = "";
            public String version = "";
            public String versionType = "";
            public String compatibility = "";
            public String reason = "";
        }
    }

    /**
     * Caches parsed version metadata by version id across calls and threads; a null parse result
     * is not cached, so that id is fetched again next time.
     */
    private static final class VersionCache {
        private static final BoundedCache<String, VersionJson> CACHE = new BoundedCache<>(VERSION_CACHE_MAX_ENTRIES);

        static VersionJson get(String versionId) throws IOException {
            VersionJson cached = CACHE.get(versionId);
            if (cached != null) {
                return cached;
            }
            String body = ModrinthHttp.getJson("https://api.modrinth.com/v2/version/" + versionId, 30_000);
            VersionJson version = GSON.fromJson(body, VersionJson.class);
            if (version != null) {
                CACHE.put(versionId, version);
            }
            return version;
        }
    }

    /**
     * Field names follow the Modrinth API's snake_case keys so Gson can fill them by name.
     */
    private static final class VersionJson {
        String name;
        String project_id;
        String version_number;
        String version_type;
        List<String> game_versions;
    }

    private static final class ModrinthVersion {
        List<ModrinthVersionFile> files;
    }

    private static final class ModrinthVersionFile {
        boolean primary;
        String filename;
        String url;
    }

    private static final class Index {
        String name;
        String versionId;
        Map<String, String> dependencies;
        List<PackFile> files;
    }

    private static final class PackFile {
        String path;
        HashesJson hashes;
        Env env;
        List<String> downloads;
    }

    /**
     * Bundles a pack file with its resolved metadata; version and versionType are null when
     * resolution failed or the file is external.
     */
    private record ResolvedPackFile(PackFile file, VersionJson version, String versionType, Compatibility.Result compatibility) {
    }

    private static final class HashesJson {
        String sha1;
        String sha512;
    }

    private static final class Env {
        String server;
    }
}
