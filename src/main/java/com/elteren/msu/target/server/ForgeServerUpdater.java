/*
 * Checks the Forge version installed in a server directory against the newest Forge build listed
 * in the Forge Maven metadata for a target Minecraft version. When the Forge installer produces
 * files that differ from the live server, it stages those files. check resolves the current and
 * target coordinates into a ServerUpdater.Result, and buildStageFromResult then consumes that
 * result. buildStageFromResult enforces the availability and readiness gates and runs the
 * downloaded installer in a temporary directory. It copies into stagedRoot only the files whose
 * SHA-1 differs from the live copy, recording each one in a StagedPlan. All version ordering goes
 * through compareVersion, and coordinates are "<minecraft>-<forge>" strings split at the last
 * hyphen.
 */
package com.elteren.msu.target.server;

import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.ManagedModSources;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.modrinth.ModrinthHttp;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.platform.PlatformIntrospection;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class ForgeServerUpdater {
    private static final String FORGE_MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge";
    /**
     * Applies to every metadata, checksum and installer request made through getText and download.
     */
    private static final int HTTP_TIMEOUT_MS = 120_000;
    // Reads back at most 4 KiB to surface installer failures without loading the whole log into memory.
    private static final int INSTALLER_LOG_TAIL_BYTES = 4 * 1024;
    // Caps the installer log excerpt included in error messages.
    private static final int INSTALLER_LOG_SNIPPET_CHARS = 1200;

    private ForgeServerUpdater() {
    }

    /**
     * The current Minecraft version tries three sources in order: runtime introspection, then the
     * installed library directory name, then the wrapper resolver. If all three fail, the method
     * throws. Forge has only the first two sources, so an unknown Forge version fails sooner. The
     * target Forge build is always looked up live from Maven.
     */
    static ServerUpdater.Result check(Path serverDir, MsuRuntimeConfig config, String targetMinecraft, boolean syncMode) throws IOException {
        ForgeCoordinate installed = detectInstalledCoordinate(serverDir);
        String currentMinecraft = reliable(PlatformIntrospection.minecraftVersion(), installed.minecraftVersion());
        if (currentMinecraft.isBlank() || "unknown".equalsIgnoreCase(currentMinecraft)) {
            currentMinecraft = MinecraftVersionResolver.resolveForWrapper(serverDir);
        }
        if (currentMinecraft.isBlank() || "unknown".equalsIgnoreCase(currentMinecraft)) {
            throw new IOException("Cannot check Forge server files: running Minecraft version is unknown.");
        }
        String currentForge = reliable(PlatformIntrospection.loaderVersion(), installed.forgeVersion());
        if (currentForge.isBlank() || "unknown".equalsIgnoreCase(currentForge)) {
            throw new IOException("Cannot check Forge server files: running Forge version is unknown.");
        }
        // A blank target keeps the current Minecraft version, so the check only looks for a newer
        // Forge build on the same game version.
        String targetMc = (targetMinecraft != null && !targetMinecraft.isBlank()) ? targetMinecraft.trim() : currentMinecraft;
        ForgeCoordinate target = latestForgeForMinecraft(targetMc);
        int cmp = compareVersion(target.forgeVersion(), currentForge);
        // A Forge build that compares equal but is spelled differently still counts. For example,
        // "47.2" against "47.2.0" gives cmp 0 because missing parts are padded with "0", yet the
        // strings differ. A target Forge build that compares older under the same Minecraft
        // version leaves mismatch false, although "Forge differs" is still added to reasons.
        boolean mismatch = !target.minecraftVersion().equals(currentMinecraft) || cmp > 0 || cmp == 0 && !target.forgeVersion().equals(currentForge);
        List<String> reasons = new ArrayList<>();
        if (!target.minecraftVersion().equals(currentMinecraft)) {
            reasons.add("Minecraft differs");
        }
        if (!target.forgeVersion().equals(currentForge)) {
            reasons.add("Forge differs");
        }
        if (reasons.isEmpty() && mismatch) {
            reasons.add("Forge metadata differs");
        }
        // In sync mode this reports whether MSU is loaded on this server; otherwise whether it is published for the target.
        boolean msuAvailable = syncMode
                ? (PlatformIntrospection.isModLoaded("minecraft-server-updater")
                || PlatformIntrospection.isModLoaded("minecraft_server_updater"))
                : ServerUpdater.isMsuAvailableForServerTarget(config, targetMc);
        // Drift details are built only in sync mode, carrying mismatch and the collected reasons.
        // Outside sync mode the result gets null here.
        ServerUpdater.SyncDrift syncDrift = syncMode
                ? new ServerUpdater.SyncDrift(false, mismatch, false, reasons)
                : null;
        // The args path picks win_args.txt or unix_args.txt by the host OS, placed under the
        // target coordinate's Forge library directory.
        return new ServerUpdater.Result(
                currentMinecraft,
                currentForge,
                target.minecraftVersion(),
                target.forgeVersion(),
                "forge:" + target.forgeVersion(),
                "libraries/net/minecraft/server/" + target.minecraftVersion(),
                forgeArgsPath(target, hostArgsFile()),
                true,
                msuAvailable,
                "",
                "",
                !syncMode,
                true,
                "",
                "",
                null,
                mismatch,
                syncMode,
                syncDrift
        );
    }

    /**
     * The gates run in a fixed order before any download. First stagedRoot must be a temporary
     * staged root, then MSU must be available for the target. In sync mode there must be an update
     * to apply. Outside sync mode, an optional managed-mod preflight must pass. Only after all of
     * these does the installer run and the diffed files get staged.
     */
    static StagedPlan buildStageFromResult(
            Path serverDir,
            MsuRuntimeConfig config,
            ServerUpdater.Result result,
            ManagedModReadiness.Readiness modReadiness,
            Path stagedRoot,
            ServerUpdater.Reporter reporter,
            String sourceName
    ) throws IOException {
        StagedPlan.requireTemporaryStagedRoot(serverDir, stagedRoot);
        if (!result.msuAvailableForTarget()) {
            throw new IOException("Blocked: MSU is not available on Modrinth for target Minecraft "
                    + result.targetMinecraftVersion() + " and Forge.");
        }
        // In sync mode an empty result throws instead of returning an empty plan.
        if (result.syncMode() && !result.updateAvailable()) {
            throw new IOException("No Forge server file sync is needed for Minecraft "
                    + result.targetMinecraftVersion() + " / Forge " + result.targetFabricLoaderVersion() + ".");
        }
        if (!result.syncMode() && config.server.upgrade.preflightBeforeStage && ManagedModSources.supportsManagedPreflight(config)) {
            // A readiness already computed by the caller is reused. Otherwise it is computed here
            // for the target Minecraft version and the target Forge version.
            ManagedModReadiness.Readiness readiness = modReadiness != null
                    ? modReadiness
                    : ManagedModSources.readinessForServerTarget(
                    serverDir, config, result.targetMinecraftVersion(), result.targetFabricLoaderVersion());
            if (readiness != null && (!readiness.readyForTarget() || !readiness.readyForStage())) {
                String reason = ManagedModReadiness.stageBlockReasonForCheck(config, readiness, true, false);
                throw new IOException("Blocked: " + reason + ". Fix managed mods for Minecraft "
                        + result.targetMinecraftVersion() + " before staging the Forge server update.");
            }
        }
        // The target Forge version travels in the result's targetFabricLoaderVersion accessor, and
        // the installed Forge version in currentFabricLoaderVersion.
        ForgeCoordinate target = new ForgeCoordinate(result.targetMinecraftVersion(), result.targetFabricLoaderVersion());
        reporter.info("Preparing Forge server files for Minecraft "
                + target.minecraftVersion() + " / Forge " + target.forgeVersion() + ".");
        Path generatedRoot = null;
        try {
            // The temporary directory sits under the staged-plan root. The finally block deletes
            // it whether staging succeeds or throws, and a failed delete is ignored so it cannot
            // replace the original exception or the returned plan.
            generatedRoot = Files.createTempDirectory(StagedPlan.root(serverDir), "forge-install.tmp-");
            runForgeInstaller(target, generatedRoot, reporter);
            StagedPlan plan = new StagedPlan();
            plan.sourceName = sourceName;
            plan.sourceVersion = target.minecraftVersion() + " forge " + target.forgeVersion();
            plan.minecraftVersion = target.minecraftVersion();
            plan.modsDir = "mods";
            // The plan built here never asks for unmanaged mods to be removed.
            plan.removeUnmanagedMods = false;
            plan.loaderType = "forge";
            plan.loaderVersion = target.forgeVersion();
            plan.loaderInstallerVersion = target.forgeVersion();
            plan.populateContext(serverDir, config, sourceName);
            // The root shim goes through stageIfDifferent directly, so it is skipped quietly if
            // the installer did not write it. The two library trees below throw instead when
            // missing.
            stageIfDifferent(serverDir, generatedRoot, stagedRoot, plan, rootShim(target), "Forge shim", result.currentFabricLoaderVersion());
            stageTreeIfDifferent(serverDir, generatedRoot, stagedRoot, plan, Path.of("libraries/net/minecraftforge"), "Forge library",
                    result.currentFabricLoaderVersion());
            stageTreeIfDifferent(serverDir, generatedRoot, stagedRoot, plan,
                    Path.of("libraries/net/minecraft/server").resolve(target.minecraftVersion()), "Minecraft server library",
                    result.currentFabricLoaderVersion());
            // An empty plan means every generated file already matches the live server byte for
            // byte, which is reported as an error.
            if (plan.files.isEmpty()) {
                throw new IOException("Forge installer produced no changed files for Minecraft "
                        + target.minecraftVersion() + " / Forge " + target.forgeVersion() + ".");
            }
            reporter.info("Staged " + plan.files.size() + " Forge-generated server file(s).");
            return plan;
        } finally {
            if (generatedRoot != null) {
                try {
                    PathsUtil.deleteTree(generatedRoot);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Lists directories under the Forge library root and parses each name as a coordinate,
     * skipping names that don't parse. An exact match with both runtime versions is returned at
     * once. Otherwise, with a known runtime Minecraft version, it picks the highest Forge build
     * for that version, falling back to the newest overall. Example: with 1.20.1-47.1.0,
     * 1.20.1-47.2.0 and 1.20.4-49.0.3, a runtime of 1.20.1 with an unknown Forge gives
     * 1.20.1-47.2.0.
     */
    public static ForgeCoordinate detectInstalledCoordinate(Path serverDir) throws IOException {
        Path root = serverDir.resolve("libraries/net/minecraftforge/forge");
        if (Files.notExists(root)) {
            return ForgeCoordinate.unknown();
        }
        String runtimeMinecraft = PlatformIntrospection.minecraftVersion();
        String runtimeForge = PlatformIntrospection.loaderVersion();
        List<ForgeCoordinate> candidates = new ArrayList<>();
        try (Stream<Path> stream = Files.list(root)) {
            Iterator<Path> iterator = stream.filter(Files::isDirectory).iterator();
            while (iterator.hasNext()) {
                ForgeCoordinate coordinate = parseCoordinate(iterator.next().getFileName().toString());
                if (!coordinate.known()) {
                    continue;
                }
                // Parsed coordinates hold non-null strings, so null runtime values just fail
                // equals here.
                if (coordinate.minecraftVersion().equals(runtimeMinecraft) && coordinate.forgeVersion().equals(runtimeForge)) {
                    return coordinate;
                }
                candidates.add(coordinate);
            }
        }
        if (candidates.isEmpty()) {
            return ForgeCoordinate.unknown();
        }
        if (runtimeMinecraft != null && !runtimeMinecraft.isBlank() && !"unknown".equalsIgnoreCase(runtimeMinecraft)) {
            return candidates.stream()
                    .filter(candidate -> candidate.minecraftVersion().equals(runtimeMinecraft))
                    .max(Comparator.comparing(ForgeCoordinate::forgeVersion, ForgeServerUpdater::compareVersion))
                    .orElseGet(() -> newestCoordinate(candidates));
        }
        return newestCoordinate(candidates);
    }

    /**
     * Fetches the metadata afresh on every call, because nothing is cached in this class.
     */
    static ForgeCoordinate latestForgeForMinecraft(String minecraftVersion) throws IOException {
        return latestForgeForMinecraftFromVersions(minecraftVersion, forgeVersionsFromMavenMetadata(getText(FORGE_MAVEN + "/maven-metadata.xml")));
    }

    static ForgeCoordinate latestForge() throws IOException {
        return latestForgeFromVersions(forgeVersionsFromMavenMetadata(getText(FORGE_MAVEN + "/maven-metadata.xml")));
    }

    /**
     * Minecraft versions must match as exact strings. Among the matches, only a strictly higher
     * Forge version replaces best, so on a tie the first one listed wins. Throws when no listed
     * version matches.
     */
    static ForgeCoordinate latestForgeForMinecraftFromVersions(String minecraftVersion, List<String> versions) throws IOException {
        ForgeCoordinate best = ForgeCoordinate.unknown();
        for (String version : versions) {
            ForgeCoordinate candidate = parseCoordinate(version);
            if (!candidate.known() || !candidate.minecraftVersion().equals(minecraftVersion)) {
                continue;
            }
            if (!best.known() || compareVersion(candidate.forgeVersion(), best.forgeVersion()) > 0) {
                best = candidate;
            }
        }
        if (!best.known()) {
            throw new IOException("No Forge version found for Minecraft " + minecraftVersion
                    + " in " + FORGE_MAVEN + "/maven-metadata.xml");
        }
        return best;
    }

    /**
     * Picks the newest coordinate across all Minecraft versions, comparing Minecraft first and
     * Forge second.
     */
    static ForgeCoordinate latestForgeFromVersions(List<String> versions) throws IOException {
        List<ForgeCoordinate> candidates = new ArrayList<>();
        for (String version : versions) {
            ForgeCoordinate candidate = parseCoordinate(version);
            if (candidate.known()) {
                candidates.add(candidate);
            }
        }
        ForgeCoordinate best = newestCoordinate(candidates);
        if (!best.known()) {
            throw new IOException("No Forge versions found in " + FORGE_MAVEN + "/maven-metadata.xml");
        }
        return best;
    }

    /**
     * Collects the text of every version element in the document, in document order, trimmed, with
     * blank entries dropped. Any parser or configuration failure is rethrown as an IOException.
     */
    static List<String> forgeVersionsFromMavenMetadata(String xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Remote metadata never needs a DOCTYPE; rejecting it blocks external entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            NodeList nodes = doc.getElementsByTagName("version");
            List<String> versions = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                String value = nodes.item(i).getTextContent();
                if (value != null && !value.isBlank()) {
                    versions.add(value.trim());
                }
            }
            return versions;
        } catch (Exception e) {
            throw new IOException("Could not parse Forge Maven metadata: " + e.getMessage(), e);
        }
    }

    /**
     * Splits at the last hyphen, so everything before it becomes the Minecraft part. Example:
     * "1.20.1-47.2.0" gives ("1.20.1", "47.2.0"). A missing hyphen, a leading hyphen or a trailing
     * hyphen gives unknown.
     */
    static ForgeCoordinate parseCoordinate(String raw) {
        if (raw == null || raw.isBlank()) {
            return ForgeCoordinate.unknown();
        }
        int split = raw.lastIndexOf('-');
        if (split <= 0 || split >= raw.length() - 1) {
            return ForgeCoordinate.unknown();
        }
        return new ForgeCoordinate(raw.substring(0, split), raw.substring(split + 1));
    }

    /**
     * Splits on dots, underscores and hyphens, and pads the shorter side with "0". The first
     * unequal part decides. Example: "47.10.0" against "47.9.1" is positive because 10 > 9 as
     * numbers, and "47.2" against "47.2.0" is 0.
     */
    static int compareVersion(String left, String right) {
        String[] leftParts = nullToEmpty(left).split("[._-]");
        String[] rightParts = nullToEmpty(right).split("[._-]");
        int max = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < max; i++) {
            String leftPart = i < leftParts.length ? leftParts[i] : "0";
            String rightPart = i < rightParts.length ? rightParts[i] : "0";
            int cmp = comparePart(leftPart, rightPart);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static int comparePart(String left, String right) {
        // Numbers are compared numerically only when both parts are all digits. Mixed pairs fall
        // back to case-insensitive text order, so "1" sorts before "rc".
        if (left.matches("\\d+") && right.matches("\\d+")) {
            return Integer.compare(Integer.parseInt(left), Integer.parseInt(right));
        }
        return left.compareToIgnoreCase(right);
    }

    /**
     * Returns unknown for an empty list, which lets callers test known() instead of handling an
     * empty Optional.
     */
    private static ForgeCoordinate newestCoordinate(List<ForgeCoordinate> candidates) {
        return candidates.stream()
                .max((left, right) -> {
                    int mc = compareVersion(left.minecraftVersion(), right.minecraftVersion());
                    return mc != 0 ? mc : compareVersion(left.forgeVersion(), right.forgeVersion());
                })
                .orElse(ForgeCoordinate.unknown());
    }

    /**
     * Downloads the installer into generatedRoot and verifies it against the sibling .sha1 file.
     * It then runs the installer with this JVM's own java binary, with generatedRoot as the
     * working directory so all output lands there. Standard output and error are merged into one
     * log file, whose tail is used in error messages.
     */
    private static void runForgeInstaller(ForgeCoordinate target, Path generatedRoot, ServerUpdater.Reporter reporter) throws IOException {
        String coordinate = target.coordinate();
        String artifact = "forge-" + coordinate + "-installer.jar";
        String artifactUrl = FORGE_MAVEN + "/" + coordinate + "/" + artifact;
        Path installer = generatedRoot.resolve(artifact);
        reporter.info("Downloading Forge installer " + coordinate + ".");
        download(artifactUrl, installer);
        // The checksum is fetched after the download, so a failure here still throws through
        // getText. A blank checksum skips verification.
        String expectedSha1 = getText(artifactUrl + ".sha1").trim();
        if (!expectedSha1.isBlank()) {
            String actualSha1 = Hashes.sha1Fresh(installer);
            if (!expectedSha1.equalsIgnoreCase(actualSha1)) {
                throw new IOException("SHA1 mismatch for Forge installer " + coordinate
                        + " from " + artifactUrl + " (expected " + expectedSha1 + ", got " + actualSha1 + ")");
            }
        }
        Path log = generatedRoot.resolve("msu-forge-installer.log");
        // The bare artifact name resolves because the working directory is generatedRoot.
        ProcessBuilder builder = new ProcessBuilder(javaExecutable(), "-jar", artifact, "--installServer");
        builder.directory(generatedRoot.toFile());
        builder.redirectErrorStream(true);
        builder.redirectOutput(log.toFile());
        Process process = null;
        try {
            process = builder.start();
            boolean finished = process.waitFor(10, TimeUnit.MINUTES);
            if (!finished) {
                // On timeout the process is killed, and the code waits up to 15 seconds for it to
                // exit. The message notes a process that is still alive and appends the log tail.
                boolean destroyed = destroyTimedOutInstaller(process);
                String statusLabel = destroyed ? "" : " Installer process did not exit after forced termination.";
                throw new IOException("Forge installer timed out for " + coordinate + "." + statusLabel
                        + " " + logSnippet(log));
            }
            if (process.exitValue() != 0) {
                throw new IOException("Forge installer exited with " + process.exitValue() + " for " + coordinate + ". " + logSnippet(log));
            }
        } catch (InterruptedException e) {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running Forge installer " + coordinate, e);
        }
    }

    private static boolean destroyTimedOutInstaller(Process process) throws InterruptedException {
        process.destroyForcibly();
        return process.waitFor(15, TimeUnit.SECONDS);
    }

    /**
     * Every regular file under the generated subtree is relativized against generatedRoot, not the
     * subtree, so staged and live paths mirror the full server layout.
     */
    private static void stageTreeIfDifferent(
            Path serverDir,
            Path generatedRoot,
            Path stagedRoot,
            StagedPlan plan,
            Path relativeRoot,
            String displayName,
            String installedForge
    ) throws IOException {
        Path generated = generatedRoot.resolve(relativeRoot);
        if (Files.notExists(generated)) {
            throw new IOException("Forge installer did not generate expected path: " + relativeRoot);
        }
        try (Stream<Path> stream = Files.walk(generated)) {
            Iterator<Path> iterator = stream.filter(Files::isRegularFile).iterator();
            while (iterator.hasNext()) {
                Path file = iterator.next();
                stageIfDifferent(serverDir, generatedRoot, stagedRoot, plan, generatedRoot.relativize(file), displayName, installedForge);
            }
        }
    }

    /**
     * A live file with the same SHA-1 is skipped. Otherwise the generated file is copied to the
     * same relative path under stagedRoot and recorded, with previousVersion set to "missing" when
     * no live file exists and to the installed Forge version when one does.
     */
    private static void stageIfDifferent(
            Path serverDir,
            Path generatedRoot,
            Path stagedRoot,
            StagedPlan plan,
            Path relative,
            String displayName,
            String installedForge
    ) throws IOException {
        Path source = generatedRoot.resolve(relative);
        if (Files.notExists(source) || !Files.isRegularFile(source)) {
            return;
        }
        // Backslashes are normalized so plan entries use forward slashes on every host.
        String relativePath = relative.toString().replace('\\', '/');
        Path target = PathsUtil.safeResolve(serverDir, relativePath);
        String sha1 = Hashes.sha1Fresh(source);
        String previousSha1 = Files.exists(target) ? Hashes.sha1Fresh(target) : "";
        if (!previousSha1.isBlank() && previousSha1.equalsIgnoreCase(sha1)) {
            return;
        }
        Path staged = stagedRoot.resolve(relative);
        Files.createDirectories(staged.getParent());
        PathsUtil.copyFileReplacingAtomically(source, staged);
        StagedPlan.FileEntry entry = new StagedPlan.FileEntry(relativePath, stagedRoot.relativize(staged).toString().replace('\\', '/'), sha1, "");
        entry.displayName = displayName;
        entry.previousVersion = previousSha1.isBlank() ? "missing" : installedForge;
        entry.newVersion = plan.loaderVersion;
        entry.previousSha1 = previousSha1;
        entry.reason = "forge server files";
        entry.provenance = "Forge installer for Minecraft " + plan.minecraftVersion + " / Forge " + plan.loaderVersion;
        plan.files.add(entry);
    }

    /**
     * Example: target 1.20.1 / 47.2.0 gives forge-1.20.1-47.2.0-shim.jar in the server root.
     */
    private static Path rootShim(ForgeCoordinate target) {
        return Path.of("forge-" + target.coordinate() + "-shim.jar");
    }

    /**
     * Example: libraries/net/minecraftforge/forge/1.20.1-47.2.0/unix_args.txt.
     */
    private static String forgeArgsPath(ForgeCoordinate target, String argsFile) {
        return "libraries/net/minecraftforge/forge/" + target.coordinate() + "/" + argsFile;
    }

    private static String hostArgsFile() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "win_args.txt" : "unix_args.txt";
    }

    /**
     * Fetches through the shared HTTP helper with this class's timeout and rewrites any failure
     * message via forgeMavenFailure.
     */
    private static String getText(String url) throws IOException {
        try {
            return ModrinthHttp.getJson(url, HTTP_TIMEOUT_MS);
        } catch (IOException e) {
            throw forgeMavenFailure(e);
        }
    }

    private static void download(String url, Path target) throws IOException {
        try {
            ModrinthHttp.download(url, target, HTTP_TIMEOUT_MS);
        } catch (IOException e) {
            throw forgeMavenFailure(e);
        }
    }

    private static IOException forgeMavenFailure(IOException e) {
        // Rewrites the Modrinth API wording of the HTTP helper's message to Forge Maven.
        String message = e.getMessage() == null ? "Forge Maven request failed" : e.getMessage().replace("Modrinth API", "Forge Maven");
        return new IOException(message, e);
    }

    /**
     * Never throws, because it is only used inside other error messages. It keeps the last 1200
     * characters of the trimmed tail and turns line breaks into spaces so the message stays on one
     * line.
     */
    private static String logSnippet(Path log) {
        try {
            if (Files.notExists(log)) {
                return "No installer log was written.";
            }
            String content = readLogTail(log).trim();
            if (content.length() > INSTALLER_LOG_SNIPPET_CHARS) {
                content = content.substring(content.length() - INSTALLER_LOG_SNIPPET_CHARS);
            }
            return "Installer log: " + content.replace('\n', ' ').replace('\r', ' ');
        } catch (IOException e) {
            return "Could not read installer log: " + e.getMessage();
        }
    }

    // Reads only the tail of the log so a large installer output cannot load fully into memory.
    private static String readLogTail(Path log) throws IOException {
        try (FileChannel channel = FileChannel.open(log, StandardOpenOption.READ)) {
            long size = channel.size();
            // Example: a 10,000-byte log gives start 5,904 and reads 4,096 bytes, while a
            // 1,000-byte log is read from 0. The cast to int is bounded by the 4 KiB tail.
            long start = Math.max(0, size - INSTALLER_LOG_TAIL_BYTES);
            int bytesToRead = (int) (size - start);
            ByteBuffer buf = ByteBuffer.allocate(bytesToRead);
            channel.position(start);
            // Reads repeatedly until the buffer is full or the channel reports end of file.
            while (buf.hasRemaining() && channel.read(buf) >= 0) {
            }
            buf.flip();
            // A tail that starts inside a multi-byte character decodes the broken bytes as
            // replacement characters rather than failing.
            return StandardCharsets.UTF_8.decode(buf).toString();
        }
    }

    /**
     * Uses the java binary under java.home, so the installer runs on the same runtime as the
     * server process.
     */
    private static String javaExecutable() {
        String javaHome = System.getProperty("java.home");
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "java.exe" : "java";
        return Path.of(javaHome, "bin", name).toString();
    }

    /**
     * The primary value wins unless it is null, blank or "unknown" in any letter case. In that
     * case the trimmed fallback is returned, with null becoming "".
     */
    private static String reliable(String primary, String fallback) {
        String value = primary == null ? "" : primary.trim();
        if (value.isBlank() || "unknown".equalsIgnoreCase(value)) {
            return fallback == null ? "" : fallback.trim();
        }
        return value;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * unknown() is the pair of empty strings, and known() requires both parts to be non-blank.
     * coordinate() joins the parts with a hyphen, which parseCoordinate splits back whenever the
     * Forge part itself has no hyphen.
     */
    public record ForgeCoordinate(String minecraftVersion, String forgeVersion) {
        public static ForgeCoordinate unknown() {
            return new ForgeCoordinate("", "");
        }

        public boolean known() {
            return !minecraftVersion.isBlank() && !forgeVersion.isBlank();
        }

        public String coordinate() {
            return minecraftVersion + "-" + forgeVersion;
        }
    }
}
