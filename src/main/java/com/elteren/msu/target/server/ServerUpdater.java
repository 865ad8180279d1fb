/*
 * Checks whether a dedicated server's Minecraft jar, Fabric launcher and Fabric API need upgrading
 * or resyncing, and stages verified replacements into a StagedPlan that is applied later. check
 * and checkSync resolve a target Minecraft version against the Mojang manifest, or hand off to
 * ForgeServerUpdater when a Forge server is detected, then buildResult queries Fabric meta and
 * Modrinth to fill a Result. stage and stageSync take that Result, create a temporary staging
 * root, download and hash-check each needed file into it, and write the plan; on any failure they
 * clean up the staging state. Every stage entry point first refuses to run while another staged
 * plan exists. Metadata JSON goes through a shared bounded cache with a five-minute lifetime, and
 * the latest release id has its own five-minute cache.
 */
package com.elteren.msu.target.server;

import com.google.gson.Gson;
import com.elteren.msu.Compatibility;
import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.ManagedModSources;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.config.ServerMaintenanceComponent;
import com.elteren.msu.modrinth.ModrinthHttp;
import com.elteren.msu.modrinth.ModrinthVersionFiles;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.UpdateMetadata;
import com.elteren.msu.platform.PlatformIntrospection;
import com.elteren.msu.util.BoundedCache;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Holds static methods only; the private constructor prevents instances.
 */
public final class ServerUpdater {
    /**
     * One shared Gson instance parses every metadata response and also serializes the loader array
     * into the Modrinth query string.
     */
    private static final Gson GSON = new Gson();
    /**
     * Five minutes in milliseconds; a cached entry older than this is ignored by getJson,
     * refetched, and replaced on the next successful parse.
     */
    private static final long JSON_CACHE_MS = 5 * 60_000L;
    /**
     * Caps the number of distinct type-plus-URL keys JSON_CACHE holds; behaviour past the cap is
     * decided by BoundedCache.
     */
    private static final int JSON_CACHE_MAX_ENTRIES = 256;
    /**
     * Default byte limit for one metadata response body (8 MiB); maxJsonBytes lets a system
     * property override it.
     */
    private static final int DEFAULT_MAX_JSON_BYTES = 8 * 1024 * 1024;
    /**
     * Only this much of an HTTP error body is read, and responseSnippet then shortens the text
     * further to 240 characters.
     */
    private static final int MAX_ERROR_SNIPPET_BYTES = 4 * 1024;
    /**
     * Keys combine the target class name and the URL, so one URL parsed into two different types
     * is cached as two entries.
     */
    private static final BoundedCache<String, JsonCacheEntry> JSON_CACHE = new BoundedCache<>(JSON_CACHE_MAX_ENTRIES);

    private ServerUpdater() {
    }

    /**
     * Passes no server directory, so Forge detection can rely only on the running platform, and
     * the Fabric path hands a null directory on.
     */
    public static Result check(MsuRuntimeConfig config, String requestedTarget) throws IOException {
        return check(null, config, requestedTarget);
    }

    /**
     * Forge detection comes first because on a Forge server a blank or latest-alias target
     * resolves to the newest Forge coordinate instead of the newest Mojang release.
     */
    public static Result check(Path serverDir, MsuRuntimeConfig config, String requestedTarget) throws IOException {
        boolean forgeServer = isForgeServer(serverDir);
        ResolvedTarget target = resolveTarget(
                requestedTarget,
                config,
                forgeServer,
                ForgeServerUpdater::latestForge
        );
        // A Forge server is handled entirely by ForgeServerUpdater; a null directory becomes "."
        // because that checker needs a concrete path.
        if (forgeServer) {
            return ForgeServerUpdater.check(serverDir == null ? Path.of(".") : serverDir, config, target.minecraftVersion, false);
        }
        // Upgrade checks always evaluate every maintenance component, whereas sync limits itself
        // to the configured subset.
        return buildResult(config, target.minecraftVersion, false, serverDir, EnumSet.allOf(ServerMaintenanceComponent.class));
    }

    public static String resolvedUpgradeTarget(MsuRuntimeConfig config) throws IOException {
        return resolvedUpgradeTarget(null, config);
    }

    public static String resolvedUpgradeTarget(Path serverDir, MsuRuntimeConfig config) throws IOException {
        return resolvedUpgradeTarget(serverDir, config, ForgeServerUpdater::latestForge);
    }

    /**
     * Takes an injectable Forge lookup; the empty request makes resolveTarget fall back to the
     * configured target and then to latest.
     */
    static String resolvedUpgradeTarget(Path serverDir, MsuRuntimeConfig config, ForgeLatestLookup forgeLatest) throws IOException {
        return resolveTarget("", config, isForgeServer(serverDir), forgeLatest).minecraftVersion;
    }

    public static String runningMinecraftVersion() {
        return currentMinecraftVersion();
    }

    /**
     * Sync keeps the running Minecraft version as the target, so it refreshes files without
     * changing versions, and it checks only the configured maintenance components. On Forge it
     * calls ForgeServerUpdater with an empty target and the sync flag set.
     */
    public static Result checkSync(Path serverDir, MsuRuntimeConfig config) throws IOException {
        if (isForgeServer(serverDir)) {
            return ForgeServerUpdater.check(serverDir == null ? Path.of(".") : serverDir, config, "", true);
        }
        ResolvedTarget target = resolveSyncTarget(serverDir);
        return buildResult(config, target.minecraftVersion, true, serverDir, maintenanceComponents(config));
    }

    /**
     * The stage is rejected before the network-heavy check runs; the inner overload repeats the
     * test because it is public and can also be called directly with a precomputed Result.
     */
    public static StagedPlan stage(Path serverDir, MsuRuntimeConfig config, String requestedTarget, Reporter reporter) throws IOException {
        rejectExistingStage(serverDir);
        return stage(serverDir, config, check(serverDir, config, requestedTarget), reporter);
    }

    /**
     * Passes null readiness, so buildStageFromResult computes managed-mod readiness on its own
     * when preflight is enabled.
     */
    public static StagedPlan stage(Path serverDir, MsuRuntimeConfig config, Result result, Reporter reporter) throws IOException {
        return stage(serverDir, config, result, null, reporter);
    }

    public static StagedPlan stage(
            Path serverDir,
            MsuRuntimeConfig config,
            Result result,
            ManagedModReadiness.Readiness modReadiness,
            Reporter reporter
    ) throws IOException {
        rejectExistingStage(serverDir);
        // Declared outside the try so the catch block knows whether a staging root was created;
        // null means there is nothing to clean up.
        Path stagedRoot = null;
        try {
            stagedRoot = StagedPlan.prepareTemporaryStagedFiles(serverDir);
            StagedPlan plan = buildStageFromResult(
                    serverDir,
                    config,
                    result,
                    modReadiness,
                    stagedRoot,
                    reporter,
                    "server",
                    "Preparing server update to Minecraft ",
                    EnumSet.allOf(ServerMaintenanceComponent.class)
            );
            // Writing the plan is the last step, so any download or hash failure reaches the catch
            // block before a plan is written.
            plan.writePromoted(serverDir, stagedRoot);
            return plan;
        } catch (Exception exception) {
            cleanupStaging(serverDir, stagedRoot);
            if (exception instanceof IOException io) {
                throw io;
            }
            throw new IOException("Could not stage server update: " + exception.getMessage(), exception);
        }
    }

    /**
     * For callers that manage the staging root themselves: it fills stagedRoot and returns the
     * plan but neither writes the plan nor cleans up on failure, unlike stage.
     */
    public static StagedPlan buildStageFromResult(
            Path serverDir,
            MsuRuntimeConfig config,
            Result result,
            ManagedModReadiness.Readiness modReadiness,
            Path stagedRoot,
            Reporter reporter
    ) throws IOException {
        return buildStageFromResult(
                serverDir,
                config,
                result,
                modReadiness,
                stagedRoot,
                reporter,
                "server",
                "Preparing server update to Minecraft ",
                EnumSet.allOf(ServerMaintenanceComponent.class)
        );
    }

    /**
     * Same order as stage: the existing-stage check comes before checkSync does its network work.
     */
    public static StagedPlan stageSync(Path serverDir, MsuRuntimeConfig config, Reporter reporter) throws IOException {
        rejectExistingStage(serverDir);
        return stageSync(serverDir, config, checkSync(serverDir, config), reporter);
    }

    /**
     * Sync staging never supplies managed-mod readiness, records source name server-sync, and
     * limits itself to the configured maintenance components.
     */
    public static StagedPlan stageSync(Path serverDir, MsuRuntimeConfig config, Result result, Reporter reporter) throws IOException {
        rejectExistingStage(serverDir);
        Path stagedRoot = null;
        try {
            stagedRoot = StagedPlan.prepareTemporaryStagedFiles(serverDir);
            StagedPlan plan = buildStageFromResult(
                    serverDir,
                    config,
                    result,
                    null,
                    stagedRoot,
                    reporter,
                    "server-sync",
                    "Preparing server file sync for Minecraft ",
                    maintenanceComponents(config)
            );
            plan.writePromoted(serverDir, stagedRoot);
            return plan;
        } catch (Exception exception) {
            cleanupStaging(serverDir, stagedRoot);
            if (exception instanceof IOException io) {
                throw io;
            }
            throw new IOException("Could not stage server file sync: " + exception.getMessage(), exception);
        }
    }

    /**
     * Sync counterpart of the public buildStageFromResult, also leaving the plan unwritten and
     * cleanup to the caller.
     */
    public static StagedPlan buildSyncStageFromResult(Path serverDir, MsuRuntimeConfig config, Result result, Path stagedRoot, Reporter reporter) throws IOException {
        return buildStageFromResult(
                serverDir,
                config,
                result,
                null,
                stagedRoot,
                reporter,
                "server-sync",
                "Preparing server file sync for Minecraft ",
                maintenanceComponents(config)
        );
    }

    /**
     * A null config means all components; otherwise the configured set is returned as is, and each
     * user widens an empty set to all components itself.
     */
    private static Set<ServerMaintenanceComponent> maintenanceComponents(MsuRuntimeConfig config) {
        return config == null ? EnumSet.allOf(ServerMaintenanceComponent.class) : config.server.maintenance.components;
    }

    /**
     * The existing plan is read only to name it in the error; if that read fails, its IOException
     * is thrown instead of this message.
     */
    private static void rejectExistingStage(Path serverDir) throws IOException {
        if (!StagedPlan.exists(serverDir)) {
            return;
        }
        StagedPlan existing = StagedPlan.read(serverDir);
        throw new IOException("A staged update already exists (" + existing.sourceName + " " + existing.sourceVersion + "). Restart or cancel it before staging a server update.");
    }

    private static Result buildResult(
            MsuRuntimeConfig config,
            String targetMinecraft,
            boolean syncMode,
            Path serverDir,
            Set<ServerMaintenanceComponent> components
    ) throws IOException {
        // Tested before any network request, so non-Fabric runtimes fail fast.
        if (!PlatformIntrospection.isFabricRuntime()) {
            throw new IOException("Server file maintenance is currently supported for Fabric only. "
                    + "Forge uses installer-generated shim and argument files, so MSU will not stage Fabric server files on this server.");
        }
        String currentMinecraft = currentMinecraftVersion();
        // In sync mode an unreliable detected version is replaced by the target, which for sync
        // came from the running version or the wrapper files; current and target then compare
        // equal.
        if (syncMode && MinecraftVersionResolver.isUnreliableMinecraftVersion(currentMinecraft)) {
            currentMinecraft = targetMinecraft;
        }
        String currentLoader = currentFabricLoaderVersion();
        // The target loader is the first stable Fabric meta loader for the target version; both
        // sides drop any build suffix after '+', so "0.15.11+local" and "0.15.11" match.
        String loader = normalizeLoaderVersion(resolveLoaderVersion(targetMinecraft));
        String currentLoaderNorm = normalizeLoaderVersion(currentLoader);
        // The installer choice does not depend on the Minecraft version: it is the first stable
        // entry in Fabric meta's installer list.
        String installer = resolveInstallerVersion();
        // A fresh EnumSet copy keeps later changes to the config's set from affecting this call;
        // null or empty means every component.
        Set<ServerMaintenanceComponent> enabled = components == null || components.isEmpty()
                ? EnumSet.allOf(ServerMaintenanceComponent.class)
                : EnumSet.copyOf(components);
        boolean upgradeMode = !syncMode;
        ModrinthVersion msu = null;
        // The MSU compatibility lookup runs only for upgrades; sync relies on the mod already
        // being loaded, as msuAvailableForTarget shows.
        if (upgradeMode) {
            msu = resolveMsuForServerCheck(config, targetMinecraft);
        }
        ModrinthVersion fabricApi = null;
        FileJson fabricApiFile = null;
        // An upgrade always looks up Fabric API; sync does so only when the FABRIC_API component
        // is enabled.
        if (upgradeMode || (syncMode && enabled.contains(ServerMaintenanceComponent.FABRIC_API))) {
            // The Modrinth project slug fabric-api is queried with the fabric loader filter; null
            // means no compatible version with a jar passed the filters.
            fabricApi = latestCompatibleModrinthVersion("fabric-api", new String[]{"fabric"}, targetMinecraft, config);
            if (fabricApi != null) {
                fabricApiFile = selectJarFile(fabricApi.version);
            }
        }
        // Sync never blocks on Fabric API availability; an upgrade is blocked later when Modrinth
        // offered no compatible version.
        boolean fabricApiAvailableForTarget = !upgradeMode || fabricApi != null;
        SyncDrift syncDrift = null;
        boolean updateAvailable;
        if (syncMode) {
            // The original components are passed through; computeSyncDrift widens null or empty to
            // every component on its own.
            syncDrift = computeSyncDrift(serverDir, targetMinecraft, loader, installer, currentLoaderNorm, fabricApi, components);
            updateAvailable = syncDrift.any();
        } else {
            // An upgrade is needed when either the Minecraft version or the normalized loader
            // differs; current 1.20.4 with loader 0.15.11 against target 1.20.6 with 0.15.11
            // counts as an update.
            updateAvailable = !targetMinecraft.equals(currentMinecraft) || !loader.equals(currentLoaderNorm);
        }
        // The jar paths are fixed names relative to the server directory;
        // requireMsuTargetCompatibility is always true here and updateFabricApi mirrors
        // upgradeMode.
        return new Result(
                currentMinecraft,
                currentLoader,
                targetMinecraft,
                loader,
                installer,
                "server.jar",
                "fabric-server-launch.jar",
                true,
                msuAvailableForTarget(syncMode, msu),
                msu == null ? "" : nullToEmpty(msu.version.version_number),
                msu == null ? "" : msu.compatibility.mode,
                upgradeMode,
                fabricApiAvailableForTarget,
                fabricApi == null ? "" : nullToEmpty(fabricApi.version.version_number),
                fabricApi == null ? "" : fabricApi.compatibility.mode,
                fabricApiFile,
                updateAvailable,
                syncMode,
                syncDrift
        );
    }

    /**
     * Immutable record of which sync components need refreshing, plus readable reasons; any()
     * looks only at the three flags, so reasons alone never mark drift.
     */
    public static final class SyncDrift {
        private final boolean serverJar;
        private final boolean fabricLauncher;
        private final boolean fabricApi;
        private final List<String> reasons;
        public SyncDrift(boolean serverJar, boolean fabricLauncher, boolean fabricApi) {
            this(serverJar, fabricLauncher, fabricApi, List.of());
        }
        public SyncDrift(boolean serverJar, boolean fabricLauncher, boolean fabricApi, List<String> reasons) {
            this.serverJar = serverJar;
            this.fabricLauncher = fabricLauncher;
            this.fabricApi = fabricApi;
            // List.copyOf makes an unmodifiable copy and throws on null elements, so a reasons
            // list containing null fails here.
            this.reasons = reasons == null ? List.of() : List.copyOf(reasons);
        }
        public boolean serverJar() { return serverJar; }
        public boolean fabricLauncher() { return fabricLauncher; }
        public boolean fabricApi() { return fabricApi; }
        public List<String> reasons() { return reasons; }
        public boolean any() {
            return serverJar || fabricLauncher || fabricApi;
        }
    }

    /**
     * Injectable source of the newest Forge coordinate, consulted only for Forge servers whose
     * target is blank or a latest alias.
     */
    @FunctionalInterface
    interface ForgeLatestLookup {
        ForgeServerUpdater.ForgeCoordinate latest() throws IOException;
    }

    /**
     * Progress sink for staging: it receives the opening summary and one message per staged or
     * skipped component.
     */
    public interface Reporter {
        void info(String message);
    }

    /**
     * Each flag requires its component to be enabled. The launcher drifts when the loader differs
     * or UpdateMetadata reports applied-file drift, and Fabric API drifts when its target jar in
     * mods is missing or its SHA-1 differs.
     */
    public static SyncDrift computeSyncDrift(
            Path serverDir,
            String targetMinecraft,
            String targetLoader,
            String targetInstaller,
            String currentLoaderNorm,
            ModrinthVersion fabricApi,
            Set<ServerMaintenanceComponent> components
    ) throws IOException {
        Set<ServerMaintenanceComponent> enabled = components == null || components.isEmpty()
                ? EnumSet.allOf(ServerMaintenanceComponent.class)
                : components;
        boolean loaderDrift = !normalizeLoaderVersion(targetLoader).equals(currentLoaderNorm);
        // Because of short-circuiting, a disabled SERVER_JAR component also skips the Mojang
        // manifest lookup inside serverJarDrift.
        boolean serverJar = enabled.contains(ServerMaintenanceComponent.SERVER_JAR)
                && serverJarDrift(serverDir, targetMinecraft);
        boolean fabricLauncher = enabled.contains(ServerMaintenanceComponent.FABRIC_LAUNCHER)
                && (
                loaderDrift
                        || UpdateMetadata.hasAppliedServerFilesDrift(serverDir, targetMinecraft, targetLoader, targetInstaller)
        );
        // A null fabricApi, meaning no compatible Modrinth version, reports no drift instead of
        // failing.
        boolean fabricApiDrift = enabled.contains(ServerMaintenanceComponent.FABRIC_API)
                && fabricApi != null && fabricApiNeedsUpdate(serverDir, "mods", selectJarFile(fabricApi.version()));
        // Reasons come from a separate pass over the same inputs and are descriptive only; only
        // the three flags decide whether a sync is needed.
        List<String> reasons = computeSyncDriftReasons(serverDir, targetMinecraft, targetLoader, targetInstaller, currentLoaderNorm, enabled);
        // These appends work because computeSyncDriftReasons returns a mutable ArrayList.
        if (serverJar) {
            reasons.add("server.jar missing or checksum differs");
        }
        if (fabricApiDrift) {
            reasons.add("Fabric API missing or checksum differs");
        }
        return new SyncDrift(serverJar, fabricLauncher, fabricApiDrift, reasons);
    }

    /**
     * Builds the reason list in a fixed order: the loader difference first, then launcher-baseline
     * findings when FABRIC_LAUNCHER is enabled.
     */
    public static List<String> computeSyncDriftReasons(
            Path serverDir,
            String targetMinecraft,
            String targetLoader,
            String targetInstaller,
            String currentLoaderNorm,
            Set<ServerMaintenanceComponent> components
    ) throws IOException {
        Set<ServerMaintenanceComponent> enabled = components == null || components.isEmpty()
                ? EnumSet.allOf(ServerMaintenanceComponent.class)
                : components;
        List<String> reasons = new ArrayList<>();
        // The loader reason is added whichever components are enabled.
        if (!normalizeLoaderVersion(targetLoader).equals(currentLoaderNorm)) {
            reasons.add("Fabric Loader differs");
        }
        if (enabled.contains(ServerMaintenanceComponent.FABRIC_LAUNCHER)) {
            appendLauncherDriftReasons(serverDir, targetMinecraft, targetLoader, reasons);
        }
        return reasons;
    }

    /**
     * Compares the applied-files baseline in update metadata with the target versions and the
     * launcher jar on disk, appending one reason per mismatch.
     */
    private static void appendLauncherDriftReasons(Path serverDir, String targetMinecraft, String targetLoader, List<String> reasons) throws IOException {
        boolean metadataUnreadable = false;
        UpdateMetadata.AppliedServerFiles applied;
        try {
            applied = UpdateMetadata.readAppliedServerFiles(serverDir);
        } catch (IOException exception) {
            applied = null;
            metadataUnreadable = true;
            reasons.add("baseline metadata unreadable");
        }
        // Resolved before the branches because the existence test below runs whether or not a
        // baseline was found.
        Path launcher = PathsUtil.safeResolve(serverDir, "fabric-server-launch.jar");
        if (applied == null) {
            if (!metadataUnreadable) {
                reasons.add("baseline metadata missing");
            }
        } else {
            if (!nullToEmpty(targetMinecraft).equals(nullToEmpty(applied.minecraftVersion))) {
                reasons.add("Minecraft metadata differs");
            }
            if (!nullToEmpty(targetLoader).equals(nullToEmpty(applied.fabricLoaderVersion))) {
                reasons.add("Fabric Loader metadata differs");
            }
        }
        // A missing launcher ends the checks, since there is no file to hash.
        if (Files.notExists(launcher)) {
            reasons.add("launcher missing");
            return;
        }
        // With no baseline there is no recorded checksum to compare against.
        if (applied == null) {
            return;
        }
        String recorded = nullToEmpty(applied.fabricLauncherSha1);
        if (recorded.isBlank()) {
            reasons.add("launcher checksum missing");
        } else if (!Hashes.sha1Fresh(launcher).equalsIgnoreCase(recorded)) {
            reasons.add("launcher checksum changed");
        }
    }

    /**
     * Returns true, meaning an update is needed, unless it can prove the installed file matches:
     * no target file, no filename, no SHA-1 from Modrinth, or no file on disk all count as needing
     * an update.
     */
    public static boolean fabricApiNeedsUpdate(Path serverDir, String modsDir, FileJson targetFile) throws IOException {
        if (targetFile == null || targetFile.filename == null || targetFile.filename.isBlank()) {
            return true;
        }
        String sha1 = targetFile.hashes == null ? "" : nullToEmpty(targetFile.hashes.sha1);
        String normalizedModsDir = PathsUtil.safeRelative(modsDir, "mods");
        // Both the mods directory and the Modrinth filename pass through PathsUtil helpers before
        // the path is resolved under serverDir.
        Path target = PathsUtil.safeResolve(serverDir, normalizedModsDir + "/" + PathsUtil.safeRelative(targetFile.filename));
        if (Files.exists(target) && !sha1.isBlank()) {
            return !Hashes.sha1Fresh(target).equalsIgnoreCase(sha1);
        }
        return true;
    }

    /**
     * Returns the version part of the first fabric-api-*.jar listed in mods, or empty when mods is
     * absent or nothing matches. Files.list promises no order, so which of several matching jars
     * is reported is not fixed.
     */
    public static String installedFabricApiVersionLabel(Path serverDir, String modsDir) throws IOException {
        String normalizedModsDir = PathsUtil.safeRelative(modsDir, "mods");
        Path mods = PathsUtil.safeResolve(serverDir, normalizedModsDir);
        if (Files.notExists(mods)) {
            return "";
        }
        try (Stream<Path> stream = Files.list(mods)) {
            Iterator<Path> iterator = stream
                    .filter(path -> isJarName(path.getFileName().toString()))
                    .iterator();
            while (iterator.hasNext()) {
                Path file = iterator.next();
                String version = fabricApiVersionFromFilename(file.getFileName().toString());
                if (!version.isBlank()) {
                    return version;
                }
            }
            return "";
        }
    }

    /**
     * The prefix and suffix test ignores case but the substring keeps the original case:
     * "Fabric-API-0.97.0+1.20.4.jar" gives "0.97.0+1.20.4", since 11 prefix characters and the
     * 4-character ".jar" are cut.
     */
    private static String fabricApiVersionFromFilename(String filename) {
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.startsWith("fabric-api-") && lower.endsWith(".jar")) {
            return filename.substring("fabric-api-".length(), filename.length() - 4);
        }
        return "";
    }

    /**
     * Drift is reported when Mojang supplies no SHA-1, when server.jar is absent, or when the
     * hashes differ; a failed manifest lookup throws instead.
     */
    private static boolean serverJarDrift(Path serverDir, String minecraftVersion) throws IOException {
        VanillaDownload vanilla = vanillaServerDownload(minecraftVersion);
        if (vanilla.sha1.isBlank()) {
            return true;
        }
        Path serverJar = PathsUtil.safeResolve(serverDir, "server.jar");
        if (Files.notExists(serverJar)) {
            return true;
        }
        return !Hashes.sha1Fresh(serverJar).equalsIgnoreCase(vanilla.sha1);
    }

    /**
     * Checks that staging may proceed, then downloads the chosen components into stagedRoot and
     * records each as a FileEntry; the returned plan is not yet written.
     */
    private static StagedPlan buildStageFromResult(
            Path serverDir,
            MsuRuntimeConfig config,
            Result result,
            ManagedModReadiness.Readiness modReadiness,
            Path stagedRoot,
            Reporter reporter,
            String sourceName,
            String prepareMessagePrefix,
            Set<ServerMaintenanceComponent> components
    ) throws IOException {
        // Checked before anything is downloaded into stagedRoot.
        StagedPlan.requireTemporaryStagedRoot(serverDir, stagedRoot);
        // Results whose loaderType reports Forge go to the Forge stager, which receives the same
        // source name.
        if (result.forgeMode()) {
            return ForgeServerUpdater.buildStageFromResult(serverDir, config, result, modReadiness, stagedRoot, reporter, sourceName);
        }
        // Applies in both modes; in sync mode msuAvailableForTarget is already true when the mod
        // is loaded.
        if (!result.msuAvailableForTarget) {
            throw new IOException("Blocked: MSU is not available on Modrinth for target Minecraft "
                    + result.targetMinecraftVersion + ". Set the built-in MSU Modrinth project id, or choose a supported target.");
        }
        if (!result.syncMode() && !result.fabricApiAvailableForTarget) {
            throw new IOException("Blocked: Fabric API is not available on Modrinth for target Minecraft "
                    + result.targetMinecraftVersion + ".");
        }
        // A sync with no drift is an error instead of an empty plan.
        if (result.syncMode() && !result.updateAvailable()) {
            throw new IOException("No server file sync is needed for Minecraft " + result.targetMinecraftVersion + ".");
        }
        // Managed-mod preflight runs only for upgrades, only when configured, and only when the
        // configured sources support it; readiness from an earlier check is reused instead of
        // recomputed.
        if (!result.syncMode() && config.server.upgrade.preflightBeforeStage && ManagedModSources.supportsManagedPreflight(config)) {
            ManagedModReadiness.Readiness readiness = modReadiness != null
                    ? modReadiness
                    : ManagedModSources.readinessForServerTarget(
                    serverDir,
                    config,
                    result.targetMinecraftVersion,
                    result.targetFabricLoaderVersion
            );
            // Null readiness does not block; otherwise the mods must be both ready for the target
            // version and ready to stage.
            if (readiness != null && (!readiness.readyForTarget() || !readiness.readyForStage())) {
                String reason = ManagedModReadiness.stageBlockReasonForCheck(
                        config,
                        readiness,
                        true,
                        false
                );
                throw new IOException("Blocked: " + reason + ". Fix managed mods for Minecraft "
                        + result.targetMinecraftVersion + " before staging the server update.");
            }
        }
        // Upgrades carry no drift, so stageAll stages every component; sync stages only components
        // that both drifted and are enabled in the set given here.
        SyncDrift drift = result.syncMode() ? result.syncDrift() : null;
        boolean stageAll = drift == null;
        Set<ServerMaintenanceComponent> enabled = components == null || components.isEmpty()
                ? EnumSet.allOf(ServerMaintenanceComponent.class)
                : components;
        boolean stageServerJar = stageAll || (drift != null && drift.serverJar() && enabled.contains(ServerMaintenanceComponent.SERVER_JAR));
        boolean stageFabricLauncher = stageAll || (drift != null && drift.fabricLauncher() && enabled.contains(ServerMaintenanceComponent.FABRIC_LAUNCHER));
        boolean stageFabricApi = stageAll || (drift != null && drift.fabricApi() && enabled.contains(ServerMaintenanceComponent.FABRIC_API));
        // For a sync where server.jar and Fabric API drifted, the line ends with " (server.jar,
        // Fabric API)."
        reporter.info(prepareMessagePrefix + result.targetMinecraftVersion
                + " with Fabric Loader " + result.targetFabricLoaderVersion
                + (stageAll ? "." : " (" + driftSummary(drift) + ")."));
        Files.createDirectories(stagedRoot);
        StagedPlan plan = new StagedPlan();
        plan.sourceName = sourceName;
        // Packs all three coordinates into one string, such as "1.20.6 fabric-loader 0.15.11
        // fabric-installer 1.0.1".
        plan.sourceVersion = result.targetMinecraftVersion + " fabric-loader " + result.targetFabricLoaderVersion + " fabric-installer " + result.fabricInstallerVersion;
        plan.minecraftVersion = result.targetMinecraftVersion;
        plan.modsDir = "mods";
        // Server staging never removes unmanaged mods; outdated Fabric API jars are removed
        // explicitly through removeFiles instead.
        plan.removeUnmanagedMods = false;
        plan.loaderType = "fabric";
        plan.loaderVersion = result.targetFabricLoaderVersion;
        plan.loaderInstallerVersion = result.fabricInstallerVersion;
        plan.populateContext(serverDir, config, sourceName);
        if (stageServerJar) {
            stageServerJar(serverDir, stagedRoot, plan, result, reporter);
        } else {
            reporter.info("Skipped Minecraft server jar (already current).");
        }
        if (stageFabricLauncher) {
            stageFabricLauncher(serverDir, stagedRoot, plan, result, reporter);
        } else {
            reporter.info("Skipped Fabric server launcher (already current).");
        }
        if (stageFabricApi) {
            stageFabricApi(serverDir, stagedRoot, plan, result, config, reporter);
        } else {
            reporter.info("Skipped Fabric API (already current).");
        }
        // Empty only when all three components were skipped, for example a sync Result whose
        // drifted components are not in the enabled set passed here.
        if (plan.files.isEmpty()) {
            throw new IOException("No server files need staging for Minecraft " + result.targetMinecraftVersion + ".");
        }
        return plan;
    }

    /**
     * Names only the flagged components, in a fixed order; an all-false drift gives an empty
     * string.
     */
    private static String driftSummary(SyncDrift drift) {
        List<String> parts = new ArrayList<>();
        if (drift.serverJar()) {
            parts.add("server.jar");
        }
        if (drift.fabricLauncher()) {
            parts.add("fabric-server-launch.jar");
        }
        if (drift.fabricApi()) {
            parts.add("Fabric API");
        }
        return String.join(", ", parts);
    }

    /**
     * The download happens before the blank-hash test, so a missing Mojang SHA-1 fails only after
     * the transfer; either failure leaves the file in stagedRoot for the caller's cleanup.
     */
    private static void stageServerJar(Path serverDir, Path stagedRoot, StagedPlan plan, Result result, Reporter reporter) throws IOException {
        VanillaDownload vanilla = vanillaServerDownload(result.targetMinecraftVersion);
        Path stagedServerJar = stagedRoot.resolve(result.serverJarPath);
        Files.createDirectories(stagedServerJar.getParent());
        download(vanilla.url, stagedServerJar);
        if (vanilla.sha1.isBlank()) {
            throw new IOException("No trusted SHA1 was provided for Minecraft server jar " + result.targetMinecraftVersion);
        }
        if (!Hashes.sha1Fresh(stagedServerJar).equalsIgnoreCase(vanilla.sha1)) {
            throw new IOException("SHA1 mismatch for Minecraft server jar " + result.targetMinecraftVersion);
        }
        StagedPlan.FileEntry entry = new StagedPlan.FileEntry(
                result.serverJarPath,
                stagedRoot.relativize(stagedServerJar).toString().replace('\\', '/'),
                vanilla.sha1,
                ""
        );
        entry.displayName = "Minecraft server jar";
        entry.previousVersion = result.currentMinecraftVersion;
        entry.newVersion = result.targetMinecraftVersion;
        // Empty when the current file is absent or cannot be hashed.
        entry.previousSha1 = existingSha1(serverDir, result.serverJarPath);
        entry.reason = "server upgrade";
        entry.provenance = "Mojang server jar for Minecraft " + result.targetMinecraftVersion;
        plan.files.add(entry);
        reporter.info("Staged Minecraft server jar [" + result.currentMinecraftVersion + " -> " + result.targetMinecraftVersion + "].");
    }

    /**
     * Fabric meta supplies no expected hash, so the launcher is stored without a check and its
     * FileEntry carries empty hash fields.
     */
    private static void stageFabricLauncher(Path serverDir, Path stagedRoot, StagedPlan plan, Result result, Reporter reporter) throws IOException {
        String launcherUrl = fabricLauncherUrl(result.targetMinecraftVersion, result.targetFabricLoaderVersion, result.fabricInstallerVersion);
        Path stagedLauncher = stagedRoot.resolve(result.fabricLauncherPath);
        Files.createDirectories(stagedLauncher.getParent());
        download(launcherUrl, stagedLauncher);
        StagedPlan.FileEntry entry = new StagedPlan.FileEntry(
                result.fabricLauncherPath,
                stagedRoot.relativize(stagedLauncher).toString().replace('\\', '/'),
                "",
                ""
        );
        entry.displayName = "Fabric server launcher";
        entry.previousVersion = result.currentFabricLoaderVersion;
        entry.newVersion = result.targetFabricLoaderVersion;
        entry.previousSha1 = existingSha1(serverDir, result.fabricLauncherPath);
        entry.reason = "fabric loader update";
        entry.provenance = "Fabric launcher for Minecraft " + result.targetMinecraftVersion + " / Fabric Loader " + result.targetFabricLoaderVersion;
        plan.files.add(entry);
        reporter.info("Staged Fabric server launcher [Fabric Loader " + result.currentFabricLoaderVersion + " -> " + result.targetFabricLoaderVersion + "].");
    }

    /**
     * Reuses the jar chosen during the check unless there is none or debug mode is on; then
     * Modrinth is queried again and version and mode come from that fresh lookup.
     */
    private static void stageFabricApi(Path serverDir, Path stagedRoot, StagedPlan plan, Result result, MsuRuntimeConfig config, Reporter reporter) throws IOException {
        FileJson file = result.fabricApiFile();
        String latest = result.fabricApiVersion();
        String compatibilityMode = result.fabricApiCompatibilityMode();
        if (file == null || config.debug) {
            ModrinthVersion fabricApi = latestCompatibleModrinthVersion("fabric-api", new String[]{"fabric"}, result.targetMinecraftVersion, config);
            if (fabricApi == null) {
                throw new IOException("Fabric API is not available for target Minecraft " + result.targetMinecraftVersion + ".");
            }
            file = selectJarFile(fabricApi.version);
            latest = nullToEmpty(fabricApi.version.version_number);
            compatibilityMode = fabricApi.compatibility.mode;
        }
        // Covers a fresh lookup that still yields no selectable jar.
        if (file == null) {
            throw new IOException("Fabric API version has no downloadable jar for target Minecraft " + result.targetMinecraftVersion + ".");
        }
        // The destination is the plan's mods directory plus the Modrinth filename, which passes
        // through safeRelative first.
        String targetRelative = plan.modsDir + "/" + PathsUtil.safeRelative(file.filename);
        Path stagedFabricApi = stagedRoot.resolve(targetRelative);
        Files.createDirectories(stagedFabricApi.getParent());
        download(file.url, stagedFabricApi);
        String sha1 = file.hashes == null ? "" : nullToEmpty(file.hashes.sha1);
        String sha512 = file.hashes == null ? "" : nullToEmpty(file.hashes.sha512);
        // At least one Modrinth hash is required, and each one present must match the downloaded
        // file.
        if (sha1.isBlank() && sha512.isBlank()) {
            throw new IOException("No trusted hash was provided for Fabric API " + file.filename);
        }
        if (!sha1.isBlank() && !Hashes.sha1Fresh(stagedFabricApi).equalsIgnoreCase(sha1)) {
            throw new IOException("SHA1 mismatch for Fabric API " + file.filename);
        }
        if (!sha512.isBlank() && !Hashes.sha512Fresh(stagedFabricApi).equalsIgnoreCase(sha512)) {
            throw new IOException("SHA512 mismatch for Fabric API " + file.filename);
        }
        // Read before the plan is applied, so it names the jar currently installed; it becomes
        // "missing" when no fabric-api-*.jar is found.
        String previous = installedFabricApiVersionLabel(serverDir, plan.modsDir);
        if (previous.isBlank()) {
            previous = "missing";
        }
        StagedPlan.FileEntry entry = new StagedPlan.FileEntry(
                targetRelative,
                stagedRoot.relativize(stagedFabricApi).toString().replace('\\', '/'),
                sha1,
                sha512
        );
        entry.displayName = "Fabric API";
        entry.previousVersion = previous;
        entry.newVersion = latest;
        entry.previousSha1 = existingSha1(serverDir, targetRelative);
        entry.projectId = "fabric-api";
        entry.reason = "server upgrade Fabric API";
        entry.provenance = "Modrinth project fabric-api for Minecraft " + result.targetMinecraftVersion;
        plan.files.add(entry);
        // Every other fabric-api-* jar in mods is scheduled for removal; the new filename is
        // excluded because that file is replaced in place.
        plan.removeFiles.addAll(existingFabricApiJars(serverDir, plan.modsDir, file.filename));
        reporter.info("Staged Fabric API [" + previous + " -> " + latest + "] ("
                + compatibilityMode + "): " + file.filename);
    }

    /**
     * Returns null when no MSU project is configured, which makes msuAvailableForTarget false for
     * upgrades.
     */
    public static ModrinthVersion resolveMsuForServerCheck(MsuRuntimeConfig config, String minecraftVersion) throws IOException {
        if (!config.isMsuModrinthProjectConfigured()) {
            return null;
        }
        return resolveRequiredMsu(config, minecraftVersion);
    }

    /**
     * Unlike the check path, an unconfigured project counts as available here.
     */
    static boolean isMsuAvailableForServerTarget(MsuRuntimeConfig config, String minecraftVersion) throws IOException {
        return !config.isMsuModrinthProjectConfigured() || resolveRequiredMsu(config, minecraftVersion) != null;
    }

    /**
     * Filters Modrinth by the running platform's loader type rather than a fixed fabric value.
     */
    private static ModrinthVersion resolveRequiredMsu(MsuRuntimeConfig config, String minecraftVersion) throws IOException {
        return latestCompatibleModrinthVersion(
                config.resolveMsuModrinthProject(),
                new String[]{PlatformIntrospection.loaderType()},
                minecraftVersion,
                config
        );
    }

    /**
     * Volatile so the unlocked fast path in resolveLatestReleaseMinecraftCachedChecked sees values
     * published under the lock.
     */
    private static volatile String cachedLatestRelease = "";
    private static volatile long cachedLatestReleaseAt = 0L;
    private static final long LATEST_RELEASE_CACHE_MS = 5L * 60L * 1000L;

    /**
     * This method keeps no cache of its own, but the manifest still passes through getJson's
     * five-minute cache.
     */
    public static String resolveLatestReleaseMinecraft() throws IOException {
        VersionManifest manifest = getJson("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", VersionManifest.class);
        if (manifest == null || manifest.latest == null || manifest.latest.release == null || manifest.latest.release.isBlank()) {
            throw new IOException("Could not resolve latest Minecraft release.");
        }
        return manifest.latest.release;
    }

    /**
     * Wraps IOException in UncheckedIOException for callers that cannot throw checked exceptions.
     */
    public static String resolveLatestReleaseMinecraftCached() {
        try {
            return resolveLatestReleaseMinecraftCachedChecked();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Double-checked: the unlocked test serves a fresh value without contention, and the repeat
     * under the class lock keeps concurrent callers from all fetching at once. A blank cached
     * value counts as absent, so the first call always fetches.
     */
    private static String resolveLatestReleaseMinecraftCachedChecked() throws IOException {
        long now = System.currentTimeMillis();
        String cached = cachedLatestRelease;
        if (cached != null && !cached.isBlank() && now - cachedLatestReleaseAt < LATEST_RELEASE_CACHE_MS) {
            return cached;
        }
        synchronized (ServerUpdater.class) {
            cached = cachedLatestRelease;
            if (cached != null && !cached.isBlank() && now - cachedLatestReleaseAt < LATEST_RELEASE_CACHE_MS) {
                return cached;
            }
            cached = resolveLatestReleaseMinecraft();
            cachedLatestRelease = cached;
            // Stamped after the fetch, so the five minutes start when the value arrives.
            cachedLatestReleaseAt = System.currentTimeMillis();
            return cached;
        }
    }

    /**
     * Sync targets the running version; when it is blank or "unknown" the version is read from the
     * server's wrapper files, and either way it must appear in the Mojang manifest.
     */
    private static ResolvedTarget resolveSyncTarget(Path serverDir) throws IOException {
        String current = currentMinecraftVersion();
        if (current.isBlank() || "unknown".equalsIgnoreCase(current)) {
            current = MinecraftVersionResolver.resolveForWrapper(serverDir);
        }
        if (current.isBlank() || "unknown".equalsIgnoreCase(current)) {
            throw new IOException("Cannot sync server files: running Minecraft version is unknown.");
        }
        VersionManifest manifest = getJson("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", VersionManifest.class);
        if (findManifestVersion(manifest, current) == null) {
            throw new IOException("Minecraft version not found in Mojang manifest: " + current);
        }
        return new ResolvedTarget(current);
    }

    /**
     * Precedence is explicit request, then configured target, then latest; latest means the newest
     * Forge coordinate on Forge servers and the newest Mojang release elsewhere.
     */
    private static ResolvedTarget resolveTarget(
            String requestedTarget,
            MsuRuntimeConfig config,
            boolean forgeServer,
            ForgeLatestLookup forgeLatest
    ) throws IOException {
        String raw = requestedTarget == null || requestedTarget.isBlank() ? config.server.upgrade.targetMinecraftVersion : requestedTarget;
        String normalized = raw == null ? "" : raw.trim();
        // Forge's latest is answered before the Mojang manifest is fetched, so that path makes no
        // Mojang request.
        if ((normalized.isBlank() || MinecraftVersionResolver.isLatestAlias(normalized)) && forgeServer) {
            return new ResolvedTarget(forgeLatest.latest().minecraftVersion());
        }
        VersionManifest manifest = getJson("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", VersionManifest.class);
        // A latest alias is replaced by the cached latest release id, which is still checked
        // against the manifest below.
        if (normalized.isBlank() || MinecraftVersionResolver.isLatestAlias(normalized)) {
            normalized = resolveLatestReleaseMinecraftCachedChecked();
        }
        // Explicit versions such as "1.20.6" must equal a manifest id exactly once trimmed.
        if (findManifestVersion(manifest, normalized) == null) {
            throw new IOException("Minecraft version not found in Mojang manifest: " + normalized);
        }
        return new ResolvedTarget(normalized);
    }

    /**
     * Forge when the runtime is Forge, or when a server directory is given and ForgeServerUpdater
     * finds a known installed coordinate there.
     */
    static boolean isForgeServer(Path serverDir) throws IOException {
        if (PlatformIntrospection.isForgeRuntime()) {
            return true;
        }
        return serverDir != null && ForgeServerUpdater.detectInstalledCoordinate(serverDir).known();
    }

    /**
     * Two lookups: the manifest entry's url points to per-version details whose downloads.server
     * block gives the jar URL and SHA-1; a missing SHA-1 becomes empty instead of an error.
     */
    private static VanillaDownload vanillaServerDownload(String minecraftVersion) throws IOException {
        VersionManifest manifest = getJson("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", VersionManifest.class);
        ManifestVersion version = findManifestVersion(manifest, minecraftVersion);
        if (version == null || version.url == null || version.url.isBlank()) {
            throw new IOException("Minecraft version not found in Mojang manifest: " + minecraftVersion);
        }
        VersionDetails details = getJson(version.url, VersionDetails.class);
        if (details == null || details.downloads == null || details.downloads.server == null ||
                details.downloads.server.url == null || details.downloads.server.url.isBlank()) {
            throw new IOException("Minecraft version has no server download: " + minecraftVersion);
        }
        return new VanillaDownload(details.downloads.server.url, nullToEmpty(details.downloads.server.sha1));
    }

    /**
     * Exact, case-sensitive id match; a null manifest or version list gives null, which callers
     * report as not found.
     */
    private static ManifestVersion findManifestVersion(VersionManifest manifest, String minecraftVersion) {
        if (manifest == null || manifest.versions == null) {
            return null;
        }
        for (ManifestVersion version : manifest.versions) {
            if (minecraftVersion.equals(version.id)) {
                return version;
            }
        }
        return null;
    }

    /**
     * Prefers the first stable loader in Fabric meta's order; when none is stable it falls back to
     * the first entry, and fails if that has no version.
     */
    private static String resolveLoaderVersion(String minecraftVersion) throws IOException {
        LoaderEntry[] entries = getJson("https://meta.fabricmc.net/v2/versions/loader/" + encode(minecraftVersion), LoaderEntry[].class);
        if (entries == null || entries.length == 0) {
            throw new IOException("No Fabric Loader version found for Minecraft " + minecraftVersion);
        }
        for (LoaderEntry entry : entries) {
            if (entry.loader != null && entry.loader.stable && entry.loader.version != null && !entry.loader.version.isBlank()) {
                return entry.loader.version;
            }
        }
        if (entries[0].loader != null && entries[0].loader.version != null && !entries[0].loader.version.isBlank()) {
            return entries[0].loader.version;
        }
        throw new IOException("No usable Fabric Loader version found for Minecraft " + minecraftVersion);
    }

    /**
     * Same selection rule as resolveLoaderVersion: first stable installer, otherwise the first
     * entry, otherwise an error.
     */
    private static String resolveInstallerVersion() throws IOException {
        FabricVersion[] installers = getJson("https://meta.fabricmc.net/v2/versions/installer", FabricVersion[].class);
        if (installers == null || installers.length == 0) {
            throw new IOException("No Fabric Installer version found.");
        }
        for (FabricVersion installer : installers) {
            if (installer.stable && installer.version != null && !installer.version.isBlank()) {
                return installer.version;
            }
        }
        if (installers[0].version != null && !installers[0].version.isBlank()) {
            return installers[0].version;
        }
        throw new IOException("No usable Fabric Installer version found.");
    }

    /**
     * Each segment is form-encoded, so a '+' inside a version becomes "%2B" while plain values
     * such as 1.20.6 pass unchanged.
     */
    private static String fabricLauncherUrl(String minecraftVersion, String loaderVersion, String installerVersion) {
        return "https://meta.fabricmc.net/v2/versions/loader/"
                + encode(minecraftVersion)
                + "/"
                + encode(loaderVersion)
                + "/"
                + encode(installerVersion)
                + "/server/jar";
    }

    /**
     * Fetches the project's versions for the loaders, drops versions whose type is not allowed,
     * whose status is not listed, or that have no jar, then ranks by compatibility mode: strict 3,
     * patch-compatible 2, override 1, anything else rejected. The highest rank wins; ties go to
     * the later date_published.
     */
    private static ModrinthVersion latestCompatibleModrinthVersion(String project, String[] loaders, String minecraftVersion, MsuRuntimeConfig config) throws IOException {
        if (project == null || project.isBlank()) {
            return null;
        }
        // Loaders are sent as a JSON array such as ["fabric"], serialized by Gson and then
        // URL-encoded; null or empty falls back to fabric.
        String[] normalizedLoaders = loaders == null || loaders.length == 0 ? new String[]{"fabric"} : loaders;
        String url = "https://api.modrinth.com/v2/project/" + encode(project)
                + "/version?loaders=" + encode(GSON.toJson(normalizedLoaders))
                + "&include_changelog=false";
        VersionJson[] versions = getJson(url, VersionJson[].class);
        // A null parse means no usable version; an empty array also ends with null because nothing
        // is chosen.
        if (versions == null) {
            return null;
        }

        ModrinthVersion chosen = null;
        String chosenDate = "";
        int chosenRank = 0;
        for (VersionJson version : versions) {
            if (!config.isVersionTypeAllowed(version.version_type)) {
                continue;
            }
            // A null status is accepted; any other status except "listed", in any letter case, is
            // skipped.
            if (!"listed".equalsIgnoreCase(nullToEmpty(version.status)) && version.status != null) {
                continue;
            }
            if (selectJarFile(version) == null) {
                continue;
            }
            Compatibility.Result compatibility = Compatibility.classify(
                    version.game_versions,
                    minecraftVersion,
                    config,
                    version.project_id,
                    project
            );
            int rank = switch (compatibility.mode) {
                case "strict" -> 3;
                case "patch-compatible" -> 2;
                case "override" -> 1;
                default -> 0;
            };
            if (rank == 0) {
                continue;
            }
            String published = nullToEmpty(version.date_published);
            // Dates are compared as strings, which orders same-format ISO-8601 timestamps
            // chronologically; at equal rank an empty date never beats a non-empty one.
            if (chosen == null || rank > chosenRank || (rank == chosenRank && published.compareTo(chosenDate) > 0)) {
                chosen = new ModrinthVersion(version, compatibility);
                chosenRank = rank;
                chosenDate = published;
            }
        }
        return chosen;
    }

    /**
     * Delegates to the shared Modrinth picker with this file's rules for what counts as a primary
     * jar and as any jar.
     */
    public static FileJson selectJarFile(VersionJson version) {
        return ModrinthVersionFiles.selectJarFile(version.files, SERVER_JAR_PICK);
    }

    /**
     * Adapts FileJson fields to the shared helpers' primary, URL and filename arguments.
     */
    private static final ModrinthVersionFiles.JarPick<FileJson> SERVER_JAR_PICK = new ModrinthVersionFiles.JarPick<FileJson>() {
        @Override
        public boolean isPrimaryJar(FileJson file) {
            return ModrinthVersionFiles.isPrimaryModJar(file.primary, file.url, file.filename);
        }
        @Override
        public boolean isJar(FileJson file) {
            return ModrinthVersionFiles.isModJar(file.url, file.filename);
        }
    };

    /**
     * Lists every fabric-api-* jar except keepFilename as a mods-relative path; the prefix test
     * ignores case while the keep test is exact.
     */
    private static List<String> existingFabricApiJars(Path serverDir, String modsDir, String keepFilename) throws IOException {
        String normalizedModsDir = PathsUtil.safeRelative(modsDir, "mods");
        Path mods = PathsUtil.safeResolve(serverDir, normalizedModsDir);
        if (Files.notExists(mods)) {
            return List.of();
        }
        List<String> remove = new ArrayList<>();
        try (Stream<Path> stream = Files.list(mods)) {
            Iterator<Path> iterator = stream
                    .filter(path -> isJarName(path.getFileName().toString()))
                    .iterator();
            while (iterator.hasNext()) {
                Path file = iterator.next();
                String filename = file.getFileName().toString();
                if (!filename.equals(keepFilename) && filename.toLowerCase(Locale.ROOT).startsWith("fabric-api-")) {
                    remove.add(normalizedModsDir + "/" + filename);
                }
            }
        }
        return remove;
    }

    /**
     * Any failure, path resolution included, yields an empty string instead of aborting staging.
     */
    private static String existingSha1(Path serverDir, String relative) {
        try {
            Path target = PathsUtil.safeResolve(serverDir, relative);
            return Files.exists(target) ? Hashes.sha1Fresh(target) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Within five minutes every caller receives the same cached object, so parsed metadata is
     * shared between callers.
     */
    private static <T> T getJson(String url, Class<T> type) throws IOException {
        String key = type.getName() + "\n" + url;
        JsonCacheEntry cached = JSON_CACHE.get(key);
        long now = System.currentTimeMillis();
        if (cached != null && now - cached.loadedAtMillis < JSON_CACHE_MS) {
            return type.cast(cached.value);
        }
        // Modrinth URLs go through ModrinthHttp with a 60-second timeout; other hosts use the
        // plain connection below.
        if (isModrinthUrl(url)) {
            T value = GSON.fromJson(ModrinthHttp.getJson(url, 60000), type);
            // A null parse result is not cached, so it is fetched again next time.
            if (value != null) {
                JSON_CACHE.put(key, new JsonCacheEntry(value, now));
            }
            return value;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed; any status that isRedirect accepts becomes an error naming
        // the Location header.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", MsuConstants.USER_AGENT);
        try {
            int code = connection.getResponseCode();
            if (isRedirect(code)) {
                throw new IOException("Refusing redirect for server metadata URL " + url + " to " + connection.getHeaderField("Location"));
            }
            if (code >= 400) {
                // Statuses of 400 and above fail with the status, the URL and a short slice of the
                // error body.
                throw new IOException("HTTP " + code + " for " + url + responseSnippet(connection));
            }
            try (InputStream input = connection.getInputStream()) {
                // The body is read in full under the size cap before parsing, so an oversized
                // response fails instead of being parsed.
                T value = GSON.fromJson(readUtf8Limited(input, maxJsonBytes(), url), type);
                if (value != null) {
                    JSON_CACHE.put(key, new JsonCacheEntry(value, now));
                }
                return value;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Modrinth files go through ModrinthHttp with a 120-second timeout; others use the same
     * no-redirect rule as getJson and are written through a temporary file.
     */
    private static void download(String url, Path target) throws IOException {
        if (isModrinthUrl(url)) {
            ModrinthHttp.download(url, target, 120000);
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("User-Agent", MsuConstants.USER_AGENT);
        try {
            int code = connection.getResponseCode();
            if (isRedirect(code)) {
                throw new IOException("Refusing redirect for server download URL " + url + " to " + connection.getHeaderField("Location"));
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url + responseSnippet(connection));
            }
            downloadAtomically(connection, target);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes to a hidden temporary file in the target's directory, forces it to disk, then renames
     * it over the target, so the target keeps its old contents or gets the complete new file; the
     * temp file is deleted if the move never happened.
     */
    private static void downloadAtomically(HttpURLConnection connection, Path target) throws IOException {
        Path absoluteTarget = target.toAbsolutePath().normalize();
        Path parent = absoluteTarget.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // createTempFile places random characters between prefix and suffix, giving names like
        // ".server.jar12345.download".
        String filename = absoluteTarget.getFileName() == null ? "download" : absoluteTarget.getFileName().toString();
        Path temp = parent == null
                ? Files.createTempFile("." + filename, ".download")
                : Files.createTempFile(parent, "." + filename, ".download");
        boolean moved = false;
        try {
            try (InputStream input = connection.getInputStream();
                 FileChannel output = FileChannel.open(
                         temp,
                         StandardOpenOption.WRITE,
                         StandardOpenOption.TRUNCATE_EXISTING
                 )) {
                byte[] bytes = new byte[8192];
                int read;
                while ((read = input.read(bytes)) >= 0) {
                    // Checked after each chunk so an interrupted thread stops the transfer; the
                    // finally block then deletes the partial temp file.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Interrupted while downloading " + connection.getURL());
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, read);
                    // FileChannel.write may write fewer bytes than remain, hence the loop.
                    while (buffer.hasRemaining()) {
                        output.write(buffer);
                    }
                }
                // force(true) flushes file data and metadata before the rename.
                output.force(true);
            }
            moveIntoPlace(temp, absoluteTarget);
            moved = true;
            // Syncs the directory so the rename itself reaches disk; failures there are ignored
            // because the file is already in place.
            forceDirectory(parent);
        } finally {
            if (!moved) {
                Files.deleteIfExists(temp);
            }
        }
    }

    /**
     * Falls back to a non-atomic replace on filesystems that cannot rename atomically.
     */
    private static void moveIntoPlace(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Where a directory cannot be opened as a channel, the IOException is swallowed and the
     * directory sync is skipped.
     */
    private static void forceDirectory(Path parent) {
        if (parent == null) {
            return;
        }
        try (FileChannel channel = FileChannel.open(parent, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException ignored) {
        }
    }

    /**
     * Only these two https prefixes are routed to ModrinthHttp; any other URL uses the plain
     * connection path.
     */
    private static boolean isModrinthUrl(String url) {
        return url != null && (url.startsWith("https://api.modrinth.com/") || url.startsWith("https://cdn.modrinth.com/"));
    }

    /**
     * Covers 301, 302, 303, 307 and 308; 300 and 304 are not treated as redirects.
     */
    private static boolean isRedirect(int code) {
        return code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307
                || code == 308;
    }

    /**
     * Returns ": " plus at most 240 characters of the error body, or empty when there is no body
     * or reading it fails, so the caller's own message is never replaced.
     */
    private static String responseSnippet(HttpURLConnection connection) {
        InputStream error = connection.getErrorStream();
        if (error == null) {
            return "";
        }
        try (InputStream input = error) {
            String body = readUtf8Limited(input, MAX_ERROR_SNIPPET_BYTES, "HTTP error response").trim();
            if (body.isBlank()) {
                return "";
            }
            return ": " + (body.length() > 240 ? body.substring(0, 240) + "..." : body);
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Reads the system property, with a floor of 1024 bytes; a setting of 100 still allows 1024.
     */
    private static int maxJsonBytes() {
        return Math.max(1024, Integer.getInteger("MSU_SERVER_JSON_MAX_BYTES", DEFAULT_MAX_JSON_BYTES));
    }

    /**
     * Bytes are counted before writing, so a body of exactly maxBytes passes and maxBytes+1 fails;
     * the buffer starts at no more than 8 KiB and grows as needed.
     */
    private static String readUtf8Limited(InputStream input, int maxBytes, String label) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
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
     * Cleanup errors are swallowed so the caller sees the original staging exception.
     */
    private static void cleanupStaging(Path serverDir, Path stagedRoot) {
        if (stagedRoot == null) {
            return;
        }
        try {
            StagedPlan.cleanupStagingState(serverDir, stagedRoot);
        } catch (Exception ignored) {
        }
    }

    /**
     * In sync mode a loaded MSU mod under either id spelling counts as available without a
     * Modrinth match; otherwise availability means Modrinth returned a compatible version.
     */
    private static boolean msuAvailableForTarget(boolean syncMode, ModrinthVersion msu) {
        if (syncMode
                && (PlatformIntrospection.isModLoaded("minecraft-server-updater")
                || PlatformIntrospection.isModLoaded("minecraft_server_updater"))) {
            return true;
        }
        return msu != null;
    }

    /**
     * Trims and cuts at the first '+', so " 0.16.0+build.5 " becomes "0.16.0"; null becomes empty.
     */
    private static String normalizeLoaderVersion(String version) {
        if (version == null) {
            return "";
        }
        String trimmed = version.trim();
        int plus = trimmed.indexOf('+');
        return plus >= 0 ? trimmed.substring(0, plus) : trimmed;
    }

    private static String currentMinecraftVersion() {
        return MinecraftVersionResolver.currentMinecraftVersion();
    }

    private static String currentFabricLoaderVersion() {
        return PlatformIntrospection.loaderVersion();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Form encoding: spaces become '+' and '+' becomes "%2B".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Snapshot of one check that staging consumes; loaderType recognises Forge results by a
     * "forge:" installer prefix or a Forge path in the launcher field, so these Fabric-named
     * fields can hold Forge values.
     */
    public record Result(
            String currentMinecraftVersion,
            String currentFabricLoaderVersion,
            String targetMinecraftVersion,
            String targetFabricLoaderVersion,
            String fabricInstallerVersion,
            String serverJarPath,
            String fabricLauncherPath,
            boolean requireMsuTargetCompatibility,
            boolean msuAvailableForTarget,
            String msuVersion,
            String msuCompatibilityMode,
            boolean updateFabricApi,
            boolean fabricApiAvailableForTarget,
            String fabricApiVersion,
            String fabricApiCompatibilityMode,
            FileJson fabricApiFile,
            boolean updateAvailable,
            boolean syncMode,
            SyncDrift syncDrift
    ) {
        /**
         * buildStageFromResult uses this to route a Result to the Forge stager.
         */
        public boolean forgeMode() {
            return loaderType().equals("forge");
        }

        public String loaderType() {
            return nullToEmpty(fabricInstallerVersion).startsWith("forge:")
                    || nullToEmpty(fabricLauncherPath).contains("/net/minecraftforge/")
                    ? "forge"
                    : "fabric";
        }

        public String loaderDisplayName() {
            return PlatformIntrospection.loaderDisplayName(loaderType());
        }

        public String loaderFileDisplayName() {
            return forgeMode() ? "Forge server files" : "Fabric server launcher";
        }

        /**
         * The sync form reports "already current" when nothing drifted and lists refresh reasons
         * otherwise; the upgrade form compares the current and target pairs and ends with "(update
         * available)." or "(already current).".
         */
        public String summary() {
            String loaderName = loaderDisplayName();
            if (syncMode) {
                String base = "Server file sync for Minecraft " + targetMinecraftVersion
                        + " / " + loaderName + " " + targetFabricLoaderVersion
                        + " (running " + currentMinecraftVersion + " / " + currentFabricLoaderVersion + ")";
                if (!updateAvailable) {
                    return base + ": already current.";
                }
                if (syncDrift != null && syncDrift.any()) {
                    return base + ": refresh needed (" + syncRefreshReasons() + ").";
                }
                return base + ": refresh needed.";
            }
            return "Current Minecraft " + currentMinecraftVersion + " / " + loaderName + " " + currentFabricLoaderVersion
                    + "; target Minecraft " + targetMinecraftVersion
                    + " / " + loaderName + " " + targetFabricLoaderVersion
                    + (updateAvailable ? " (update available)." : " (already current).");
        }

        /**
         * Prefers the reasons collected during the drift check; without them it rebuilds labels
         * from the flags, listing the launcher only when the loader is unchanged because a loader
         * change is already listed.
         */
        private String syncRefreshReasons() {
            if (syncDrift != null && !syncDrift.reasons().isEmpty()) {
                return String.join(", ", syncDrift.reasons());
            }
            List<String> parts = new ArrayList<>();
            String currentLoaderNorm = normalizeLoaderVersion(currentFabricLoaderVersion);
            String targetLoaderNorm = normalizeLoaderVersion(targetFabricLoaderVersion);
            if (!targetLoaderNorm.equals(currentLoaderNorm)) {
                parts.add(loaderDisplayName() + " " + currentFabricLoaderVersion + " -> " + targetFabricLoaderVersion);
            }
            if (syncDrift.serverJar()) {
                parts.add("server.jar");
            }
            if (syncDrift.fabricLauncher() && targetLoaderNorm.equals(currentLoaderNorm)) {
                parts.add(loaderFileDisplayName());
            }
            if (syncDrift.fabricApi()) {
                String label = fabricApiVersion.isBlank()
                        ? "Fabric API"
                        : "Fabric API -> " + fabricApiVersion;
                parts.add(label);
            }
            // Falls back to a generic "server files" label when no flag yields a part.
            return parts.isEmpty() ? "server files" : String.join(", ", parts);
        }
    }

    private record ResolvedTarget(String minecraftVersion) {}

    /**
     * Pairs the server jar URL with the SHA-1 from Mojang's version details; the SHA-1 may be
     * empty.
     */
    private record VanillaDownload(String url, String sha1) {}

    /**
     * Pairs a Modrinth version with the compatibility result that selected it, so callers can
     * report the matched mode.
     */
    public record ModrinthVersion(VersionJson version, Compatibility.Result compatibility) {}

    /**
     * Case-insensitive test for a ".jar" ending; null is never a jar.
     */
    private static boolean isJarName(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /**
     * Holds the value untyped; getJson casts it back with the class that is part of the cache key.
     */
    private record JsonCacheEntry(Object value, long loadedAtMillis) {}

    /**
     * Gson-mapped part of the Mojang version manifest; Gson ignores fields that are not declared
     * here.
     */
    private static final class VersionManifest {
        Latest latest;
        List<ManifestVersion> versions;
    }

    private static final class Latest {
        String release;
    }

    private static final class ManifestVersion {
        String id;
        String url;
    }

    /**
     * Per-version details from the manifest entry's url; only the server download is read.
     */
    private static final class VersionDetails {
        Downloads downloads;
    }

    private static final class Downloads {
        Download server;
    }

    private static final class Download {
        String sha1;
        String url;
    }

    /**
     * One element of Fabric meta's loader list for a Minecraft version; only the nested loader
     * version and stable flag are used.
     */
    private static final class LoaderEntry {
        FabricVersion loader;
    }

    private static final class FabricVersion {
        String version;
        boolean stable;
    }

    /**
     * Modrinth version JSON; field names follow the API's snake_case keys because Gson maps by
     * field name.
     */
    public static final class VersionJson {
        String project_id;
        public String version_number;
        String version_type;
        String status;
        String date_published;
        List<String> game_versions;
        List<FileJson> files;
    }

    /**
     * One downloadable file of a Modrinth version; primary, url and filename drive jar selection
     * and hashes drive verification.
     */
    public static final class FileJson {
        public String filename;
        public String url;
        public boolean primary;
        public HashesJson hashes;
    }

    /**
     * Hex digests from Modrinth; either may be absent, and staging requires at least one.
     */
    public static final class HashesJson {
        public String sha1;
        public String sha512;
    }
}
