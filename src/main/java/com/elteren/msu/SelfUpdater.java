package com.elteren.msu;

import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.modrinth.ModrinthHttp;
import com.elteren.msu.plan.PlanApplier;
import com.elteren.msu.plan.StagedFileValidator;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.platform.PlatformIntrospection;
import com.elteren.msu.target.server.MinecraftVersionResolver;
import com.elteren.msu.target.server.ServerUpdater;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.MsuJarVersions;
import com.elteren.msu.util.PathsUtil;
import com.elteren.msu.util.SelfJarDetector;
import com.elteren.msu.util.VersionOrder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Checks Modrinth for a newer MSU build and stages it. The staged plan installs the new jar under
 * its own file name and removes the live jar; the wrapper applies it and relaunches from the new
 * jar.
 */
public final class SelfUpdater {
    private static final String DISPLAY_NAME = "Minecraft Server Updater";

    private SelfUpdater() {
    }

    /**
     * enabled false means self-update cannot be used, and message says why.
     */
    public static final class Result {
        public boolean enabled;
        public String message = "";
        public boolean updateAvailable;
        public String currentVersion = "";
        public String latestVersion = "";
        public String minecraftVersion = "";
        public String compatibilityMode = "";
        public String filename = "";
        public String downloadUrl = "";
        public String sha1 = "";
        public String sha512 = "";
        /** Server-relative, forward-slash path of the live jar; blank when none is installed. */
        public String liveJarRelative = "";
    }

    @FunctionalInterface
    public interface Reporter {
        void info(String message);
    }

    /**
     * Checks against the running Minecraft version. An update is a build newer than the installed
     * MSU.
     */
    public static Result check(Path serverDir, MsuRuntimeConfig config) throws IOException {
        String minecraft = MinecraftVersionResolver.currentMinecraftVersion();
        if (MinecraftVersionResolver.isUnreliableMinecraftVersion(minecraft)) {
            minecraft = MinecraftVersionResolver.resolveForWrapper(serverDir);
        }
        Result result = installed(serverDir, config, minecraft);
        if (!result.enabled) {
            return result;
        }
        if (!selectCandidate(result, config)) {
            result.message = "No compatible MSU build on Modrinth for Minecraft " + minecraft + ".";
            return result;
        }
        result.updateAvailable = compareMsuVersions(result.latestVersion, result.currentVersion) > 0;
        result.message = result.updateAvailable
                ? "MSU update available: " + result.currentVersion + " -> " + result.latestVersion + "."
                : "MSU is up to date (" + result.currentVersion + ").";
        return result;
    }

    /**
     * Checks for a build that suits a Minecraft version the server is moving to. A live jar named
     * for that version needs no update; otherwise any compatible build is one, even of the same
     * MSU version, and no build at all blocks.
     */
    public static Result checkForMinecraft(Path serverDir, MsuRuntimeConfig config, String minecraftVersion) throws IOException {
        Result result = installed(serverDir, config, minecraftVersion);
        if (!result.enabled) {
            return result;
        }
        if (PlanApplier.isSelfJarForMinecraft(
                result.liveJarRelative.substring(result.liveJarRelative.lastIndexOf('/') + 1), minecraftVersion)) {
            result.message = "Installed MSU already suits Minecraft " + minecraftVersion + ".";
            return result;
        }
        if (!selectCandidate(result, config)) {
            result.enabled = false;
            result.message = "MSU is not available on Modrinth for target Minecraft " + minecraftVersion + ".";
            return result;
        }
        result.updateAvailable = true;
        result.message = "MSU " + result.latestVersion + " is required for Minecraft " + minecraftVersion + ".";
        return result;
    }

    /**
     * Downloads the build into stagedRoot and returns a partial plan; callers merge and write it.
     */
    public static StagedPlan buildStage(Path serverDir, MsuRuntimeConfig config, Result result, Path stagedRoot, Reporter reporter) throws IOException {
        if (!result.enabled) {
            throw new IOException("Blocked: " + result.message);
        }
        if (!result.updateAvailable) {
            throw new IOException("No MSU self-update is available: " + result.message);
        }
        StagedPlan.requireTemporaryStagedRoot(serverDir, stagedRoot);
        if (result.sha1.isBlank() && result.sha512.isBlank()) {
            throw new IOException("No trusted hash was provided for MSU " + result.filename);
        }
        String targetRelative = MsuConstants.MODS_DIR + "/" + PathsUtil.safeRelative(result.filename);
        Path staged = stagedRoot.resolve(targetRelative);
        ModrinthHttp.download(result.downloadUrl, staged, 120_000);
        StagedPlan.FileEntry entry = new StagedPlan.FileEntry(
                targetRelative,
                stagedRoot.relativize(staged).toString().replace('\\', '/'),
                result.sha1,
                result.sha512
        );
        StagedFileValidator.validate(stagedRoot, List.of(entry));
        entry.displayName = DISPLAY_NAME;
        entry.projectId = config.resolveMsuModrinthProject();
        entry.previousVersion = result.currentVersion;
        entry.newVersion = result.latestVersion;
        // The new jar has a new name, so the previous hash is the live jar's, which the plan
        // removes.
        entry.previousSha1 = result.liveJarRelative.isBlank()
                ? ""
                : Hashes.sha1Fresh(PathsUtil.safeResolve(serverDir, result.liveJarRelative));
        entry.reason = "self-update";
        entry.provenance = "Modrinth project " + config.resolveMsuModrinthProject()
                + " for Minecraft " + result.minecraftVersion + " (" + result.compatibilityMode + ")";
        StagedPlan plan = new StagedPlan();
        plan.sourceName = "self";
        plan.sourceVersion = result.latestVersion;
        plan.minecraftVersion = result.minecraftVersion;
        plan.modsDir = MsuConstants.MODS_DIR;
        plan.loaderType = PlatformIntrospection.loaderType();
        plan.files.add(entry);
        if (!result.liveJarRelative.isBlank()) {
            plan.removeFiles.add(result.liveJarRelative);
        }
        reporter.info("Staged " + DISPLAY_NAME + " [" + result.currentVersion + " -> " + result.latestVersion + "]: " + result.filename);
        return plan;
    }

    /**
     * Compares version cores, so "+fabric-1.21.4" tails don't decide. Versions that can't be
     * ordered count as equal.
     */
    public static int compareMsuVersions(String left, String right) {
        return switch (VersionOrder.compareCore(left, right)) {
            case LOWER -> -1;
            case HIGHER -> 1;
            case EQUAL, UNCOMPARABLE -> 0;
        };
    }

    /**
     * Fills the installed side. Disabled when self-update is off or the MSU project is not
     * configured.
     */
    private static Result installed(Path serverDir, MsuRuntimeConfig config, String minecraftVersion) throws IOException {
        Result result = new Result();
        result.minecraftVersion = minecraftVersion == null ? "" : minecraftVersion.trim();
        if (!config.self.enabled) {
            result.message = "Self-update is disabled.";
            return result;
        }
        if (!config.isMsuModrinthProjectConfigured()) {
            result.message = "The MSU Modrinth project is not configured.";
            return result;
        }
        result.enabled = true;
        Path liveJar = liveJar(serverDir);
        String version = MsuJarVersions.readFromJar(liveJar);
        result.currentVersion = MsuJarVersions.isKnownVersion(version) ? version : MsuConstants.VERSION;
        if (liveJar != null) {
            result.liveJarRelative = MsuConstants.MODS_DIR + "/" + liveJar.getFileName();
        }
        return result;
    }

    /**
     * Uses the same selection as the server upgrade's MSU check. Returns false when no build
     * qualifies.
     */
    private static boolean selectCandidate(Result result, MsuRuntimeConfig config) throws IOException {
        ServerUpdater.ModrinthVersion candidate = ServerUpdater.resolveMsuForServerCheck(config, result.minecraftVersion);
        if (candidate == null) {
            return false;
        }
        ServerUpdater.FileJson file = ServerUpdater.selectJarFile(candidate.version());
        result.latestVersion = candidate.version().version_number == null ? "" : candidate.version().version_number;
        result.compatibilityMode = candidate.compatibility().mode;
        result.filename = file.filename;
        result.downloadUrl = file.url;
        result.sha1 = file.hashes == null || file.hashes.sha1 == null ? "" : file.hashes.sha1;
        result.sha512 = file.hashes == null || file.hashes.sha512 == null ? "" : file.hashes.sha512;
        return true;
    }

    private static Path liveJar(Path serverDir) throws IOException {
        Path mods = serverDir.resolve(MsuConstants.MODS_DIR);
        if (!Files.isDirectory(mods)) {
            return null;
        }
        try (Stream<Path> stream = Files.list(mods)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .filter(SelfJarDetector::isSelfJar)
                    .sorted()
                    .findFirst()
                    .orElse(null);
        }
    }
}
