/*
 * Runs a supervising wrapper around a game server process. It builds the child command, either
 * from whatever follows "--" or from the installed Forge args file. It then loops: start the
 * server, wait for it, and use the exit code and on-disk metadata to decide whether to roll back,
 * apply a staged update and restart, or exit. Staged plans are applied between runs after a
 * preflight check, and an invalid plan is moved into a timestamped quarantine directory. When a
 * plan replaces the running updater jar, a new JVM is started from the new jar, and its main first
 * deletes the old jar using environment variables passed to it. Two volatile static fields share
 * the live child process and the last boot culprit between the run loop, the shutdown hook and
 * rollback handling.
 */
package com.elteren.msu;

import com.elteren.msu.config.ConfigException;
import com.elteren.msu.config.ConfigFile;
import com.elteren.msu.config.ConsoleColorMode;
import com.elteren.msu.config.MsuConstants;
import com.elteren.msu.config.MsuRuntimeConfig;
import com.elteren.msu.logging.MsuLog;
import com.elteren.msu.modrinth.ModrinthRuntime;
import com.elteren.msu.plan.BootWatchdog;
import com.elteren.msu.plan.DuplicateReconciler;
import com.elteren.msu.plan.InstallPreflightGate;
import com.elteren.msu.plan.PlanApplier;
import com.elteren.msu.plan.QuarantineService;
import com.elteren.msu.plan.RollbackService;
import com.elteren.msu.plan.StagedPlan;
import com.elteren.msu.plan.UpdateMetadata;
import com.elteren.msu.target.server.ForgeServerUpdater;
import com.elteren.msu.util.Hashes;
import com.elteren.msu.util.PathsUtil;
import com.elteren.msu.util.ServerDirectoryResolver;
import com.elteren.msu.util.WrapperLibraries;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public final class UpdaterLauncher {
    /**
     * Exit status of a console Ctrl+C on Windows. Together with POSIX_SIGINT_EXIT it is treated as
     * a deliberate stop by isInterruptExit and mapped to 0 by normalizedExit.
     */
    static final int WINDOWS_CTRL_C_EXIT = 0xC000013A;
    /**
     * Follows the shell convention of 128 plus the signal number, SIGINT being 2.
     */
    static final int POSIX_SIGINT_EXIT = 130;
    /**
     * Inserted by prepareServerCommand right after the java executable, only when the command
     * starts with a java launcher and does not already contain it.
     */
    private static final String JOML_NO_UNSAFE_FLAG = "-Djoml.nounsafe=true";
    /**
     * Set by runServer for the lifetime of a child and cleared in its finally block. It is
     * volatile because the shutdown hook thread reads it to stop the child.
     */
    private static volatile Process activeServerProcess;
    /**
     * Mod id the boot watchdog blamed for the last run, or empty. It is written by runServer and
     * handed to RollbackService.handleServerExit right after each run.
     */
    private static volatile String lastBootCulpritModId = "";

    private UpdaterLauncher() {
    }

    public static void main(String[] args) throws Exception {
        // Colour is configured first so that every later message, including those from the
        // deferred cleanup, uses the chosen mode.
        configureColor(args);
        if (hasWrap(args) || hasForgeWrap(args)) {
            WrapperLibraries.ensureGsonForWrapper(args);
        }
        // Runs before the usage check so that a process relaunched after a self-update always
        // deletes the old jar. It returns at once when MSU_SELF_CLEANUP_PATH is unset.
        cleanupDeferredSelfUpdate();
        // Without --wrap or --wrap-forge the jar only prints usage and returns normally.
        if (args.length == 0 || !hasWrap(args)) {
            System.out.println("Minecraft Server Updater 0.2.0-beta.11");
            System.out.println("Install this jar in mods/, or run:");
            System.out.println("  java -jar minecraft-server-updater+fabric-<mc>-<msu>.jar --wrap -- java -Xmx8G -jar fabric-server-launch.jar --nogui");
            System.out.println("  java -jar minecraft-server-updater+forge-<mc>-<msu>.jar --wrap-forge --nogui");
            System.out.println("Run from the server root (where fabric-server-launch.jar lives).");
            System.out.println("Colour flags: --color=auto|always|never, or --no-color");
            return;
        }
        boolean forgeWrap = hasForgeWrap(args);
        Path serverDir = ServerDirectoryResolver.resolveForWrapper();
        // A missing "--" or an empty command after it throws IllegalArgumentException before any
        // server start.
        String[] command = forgeWrap ? forgeWrapperCommand(serverDir, args) : explicitWrapperCommand(args);
        MsuLog.consoleInfo("Wrapper server directory: " + serverDir);
        // Config load failures fall back to defaults, so the watchdog settings and the failure
        // streak limit used below always exist.
        MsuRuntimeConfig wrapperConfig = loadWrapperConfig(serverDir);
        ModrinthRuntime.configureFromConfig(wrapperConfig);
        // Installed once for the whole loop; it stops whichever child is running when the wrapper
        // JVM shuts down.
        installShutdownHook();
        RollbackService rollbackService = new RollbackService();
        // Each iteration is one server run, and continue restarts without applying a plan. The
        // loop is left only through System.exit or an exception.
        while (true) {
            // Checked before every start so that a server which keeps failing to boot is not
            // restarted forever.
            if (UpdateMetadata.isBootFailureStreakExceeded(serverDir, wrapperConfig.advanced.bootWatchdog.maxConsecutiveFailedBoots)) {
                MsuLog.consoleError("Too many consecutive failed boots (" + wrapperConfig.advanced.bootWatchdog.maxConsecutiveFailedBoots + "). Fix the issue, run /msu boot clear-failure if needed, then restart the wrapper.");
                System.exit(1);
            }
            // A rollback queued while the wrapper was down is applied without restarting the loop,
            // so this same iteration starts the server on the rolled-back files.
            if (rollbackService.handlePendingRollback(serverDir)) {
                MsuLog.consoleInfo("Queued rollback applied before server start.");
            }
            // After a stale pending-boot rollback the iteration restarts, so the streak check and
            // queued rollback handling run again against the restored files.
            if (rollbackService.rollbackStalePendingBoot(serverDir)) {
                MsuLog.consoleInfo("Stale pending boot rollback completed; restarting server.");
                continue;
            }
            // Applies a plan left from an earlier run before the first start. Only FATAL_FAILURE
            // stops the wrapper; a quarantined or preflight-blocked plan still lets the server
            // start.
            if (StagedPlan.exists(serverDir)) {
                MsuLog.consoleInfo("Staged update pending; applying before server start.");
                if (applyStagedUpdate(serverDir, args) == ApplyResult.FATAL_FAILURE) {
                    System.exit(1);
                }
            }
            DuplicateReconciler.reconcileAtWrapperStartup(serverDir);
            // Rebuilt every iteration, because a staged update or rollback applied above may
            // change the installed Forge coordinate and therefore the args file path.
            if (forgeWrap) {
                command = forgeWrapperCommand(serverDir, args);
            }
            // Blocks until the child exits or the watchdog returns. As a side effect it sets
            // lastBootCulpritModId, which the next line reads.
            int exit = runServer(command, serverDir, wrapperConfig);
            if (rollbackService.handleServerExit(serverDir, exit, lastBootCulpritModId)) {
                MsuLog.consoleInfo("Automatic rollback completed after failed boot; restarting server.");
                continue;
            }
            // A hung-boot exit with no update awaiting verification is not a rollback case, so the
            // server is simply started again.
            if (exit == BootWatchdog.EXIT_HUNG
                    && !UpdateMetadata.hasPendingBootVerification(serverDir)) {
                MsuLog.consoleWarn("Boot watchdog stopped the server without pending boot verification; restarting server.");
                continue;
            }
            // The failure streak is reset only by a clean exit of a server whose boot is already
            // verified. A clean stop while verification is still pending leaves the streak
            // unchanged.
            if (exit == 0
                    && !UpdateMetadata.hasPendingBootVerification(serverDir)) {
                clearBootFailureStreakBestEffort(serverDir);
            }
            // Checked after handleServerExit, so a failed boot ended by Ctrl+C can still be rolled
            // back first. Otherwise the wrapper exits with status 0 instead of restarting.
            if (isInterruptExit(exit)) {
                MsuLog.consoleInfo("Server stopped by console interrupt; wrapper exiting cleanly.");
                System.exit(0);
            }
            // A rollback queued during the run is handled before any staged plan and restarts the
            // server.
            if (rollbackService.handlePendingRollback(serverDir)) {
                MsuLog.consoleInfo("Queued rollback applied; restarting server.");
                continue;
            }
            // With no plan in serverDir, the directory is resolved again. If a plan exists in the
            // newly resolved directory, the wrapper switches to it for this and all later
            // iterations.
            if (!StagedPlan.exists(serverDir)) {
                Path rediscovered = ServerDirectoryResolver.resolveForWrapper();
                if (!rediscovered.equals(serverDir) && StagedPlan.exists(rediscovered)) {
                    MsuLog.consoleWarn("Staged plan found at " + rediscovered + " (wrapper was using " + serverDir + ").");
                    serverDir = rediscovered;
                } else {
                    MsuLog.consoleInfo("No staged update at " + serverDir + "; wrapper exiting with code " + normalizedExit(exit) + ".");
                    // Diagnostic only: a plan in the working directory is reported, never applied.
                    if (StagedPlan.exists(Path.of(".").toAbsolutePath().normalize())) {
                        MsuLog.consoleWarn("A staged plan exists in the current directory but not in the resolved server directory.");
                    }
                    // An interrupt status becomes 0; any other status is passed through to the
                    // caller.
                    System.exit(normalizedExit(exit));
                }
            }
            MsuLog.consoleInfo("Server stopped; applying staged update and restarting.");
            // Reached only when a plan exists in serverDir. After it is applied, the loop starts
            // the server again.
            if (applyStagedUpdate(serverDir, args) == ApplyResult.FATAL_FAILURE) {
                System.exit(1);
            }
        }
    }

    /**
     * The first colour flag wins. --no-color maps to NEVER, and the text after --color= goes to
     * ConsoleColorMode.parse; with neither flag MsuLog is left unchanged.
     */
    private static void configureColor(String[] args) {
        for (String arg : args) {
            if ("--no-color".equals(arg)) {
                MsuLog.configureCli(ConsoleColorMode.NEVER);
                return;
            }
            if (arg.startsWith("--color=")) {
                MsuLog.configureCli(ConsoleColorMode.parse(arg.substring("--color=".length())));
                return;
            }
        }
    }

    /**
     * --wrap-forge also counts, so either flag enters wrapper mode.
     */
    private static boolean hasWrap(String[] args) {
        return Arrays.stream(args).anyMatch(arg -> "--wrap".equals(arg) || "--wrap-forge".equals(arg));
    }

    private static boolean hasForgeWrap(String[] args) {
        return Arrays.stream(args).anyMatch("--wrap-forge"::equals);
    }

    /**
     * Everything after the first "--" becomes the server command. For example,
     * ["--wrap","--","java","-jar","s.jar"] yields ["java","-Djoml.nounsafe=true","-jar","s.jar"].
     * A trailing "--" with nothing after it is rejected like a missing one.
     */
    private static String[] explicitWrapperCommand(String[] args) {
        int separator = findSeparator(args);
        if (separator < 0 || separator == args.length - 1) {
            throw new IllegalArgumentException("Expected --wrap -- <server command>");
        }
        return prepareServerCommand(Arrays.copyOfRange(args, separator + 1, args.length));
    }

    private static int findSeparator(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts the child in serverDir and returns its exit status, or the watchdog's result code
     * when the watchdog is enabled.
     */
    private static int runServer(String[] command, Path serverDir, MsuRuntimeConfig config) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        Map<String, String> env = builder.environment();
        // These variables are added to the environment the child inherits from the wrapper.
        env.put("MSU_WRAPPER_ACTIVE", "1");
        env.put("MSU_WRAPPER_PID", String.valueOf(ProcessHandle.current().pid()));
        env.put("MSU_SERVER_DIR", serverDir.toString());
        builder.directory(serverDir.toFile());
        // The child shares the wrapper's stdin, stdout and stderr, so console commands and server
        // output pass straight through.
        builder.inheritIO();
        Process process = builder.start();
        // Published right after start, so the shutdown hook can stop the child during the marker
        // write and the wait.
        activeServerProcess = process;
        try {
            // Written only after a successful start, so the marker is recorded only for a child
            // that actually launched. A write failure is logged, not thrown.
            writeBootAttemptedBestEffort(serverDir);
            MsuRuntimeConfig.BootWatchdogSection watchdog = config == null
                    ? MsuRuntimeConfig.BootWatchdogSection.defaults()
                    : config.advanced.bootWatchdog;
            if (watchdog.enabled) {
                BootWatchdog.Result result = BootWatchdog.waitForBoot(process, serverDir, watchdog);
                // A null culprit is stored as an empty string, so the rollback call never receives
                // null.
                lastBootCulpritModId = result.culpritModId() == null ? "" : result.culpritModId();
                return result.exitCode();
            }
            lastBootCulpritModId = "";
            // With the watchdog disabled, the method just waits for the process; the line above
            // clears any culprit left from an earlier run.
            return process.waitFor();
        } finally {
            // Cleared on every exit path, including exceptions, so the hook never acts on a child
            // that has already finished.
            activeServerProcess = null;
        }
    }

    /**
     * Both I/O and parse errors are logged and replaced by ConfigFile.defaults(), so callers
     * always get a usable config.
     */
    private static MsuRuntimeConfig loadWrapperConfig(Path serverDir) {
        try {
            return ConfigFile.load(serverDir).config();
        } catch (IOException | ConfigException exception) {
            MsuLog.consoleWarn("Could not load MSU config for wrapper boot watchdog; using defaults: "
                    + exception.getMessage());
            return ConfigFile.defaults();
        }
    }

    private static void clearBootFailureStreakBestEffort(Path serverDir) {
        try {
            UpdateMetadata.clearBootFailureStreak(serverDir);
        } catch (IOException exception) {
            MsuLog.consoleWarn("Could not clear boot failure streak: " + exception.getMessage());
        }
    }

    private static String[] forgeWrapperCommand(Path serverDir, String[] args) throws IOException {
        var coordinate = ForgeServerUpdater.detectInstalledCoordinate(serverDir);
        if (!coordinate.known()) {
            throw new IOException("Could not find installed Forge coordinate under libraries/net/minecraftforge/forge.");
        }
        String argsFile = isWindows() ? "win_args.txt" : "unix_args.txt";
        Path relativeArgs = Path.of("libraries/net/minecraftforge/forge").resolve(coordinate.coordinate()).resolve(argsFile);
        // The safely resolved absolute path is used only for the existence check. The command
        // keeps the relative form, which works because the child runs with serverDir as its
        // working directory.
        Path absoluteArgs = PathsUtil.safeResolve(serverDir, relativeArgs.toString().replace('\\', '/'));
        if (Files.notExists(absoluteArgs)) {
            throw new IOException("Forge args file is missing: " + relativeArgs);
        }
        List<String> command = new ArrayList<>();
        // Uses the JVM that runs the wrapper rather than whichever java is on PATH.
        command.add(javaExecutable());
        command.add("@user_jvm_args.txt");
        command.add("@" + relativeArgs.toString().replace('\\', '/'));
        command.addAll(forgeProgramArgs(args));
        MsuLog.consoleInfo("Resolved Forge wrapper target: " + coordinate.coordinate() + " (" + argsFile + ")");
        // prepareServerCommand then places the JOML flag right after the java executable, ahead of
        // the @ files.
        return prepareServerCommand(command.toArray(String[]::new));
    }

    /**
     * Collects every argument after the first --wrap-forge, dropping colour flags because they
     * belong to the wrapper. For example, [--no-color, --wrap-forge, --nogui, --color=always]
     * yields [--nogui]; a repeated --wrap-forge is also dropped.
     */
    private static List<String> forgeProgramArgs(String[] args) {
        List<String> values = new ArrayList<>();
        boolean afterWrap = false;
        for (String arg : args) {
            if ("--wrap-forge".equals(arg)) {
                afterWrap = true;
            } else if (afterWrap && !isColorFlag(arg)) {
                values.add(arg);
            }
        }
        return values;
    }

    private static boolean isColorFlag(String arg) {
        return "--no-color".equals(arg) || arg != null && arg.startsWith("--color=");
    }

    /**
     * The plan is read here only for the preflight gate and the self-update checks.
     * PlanApplier.applyIfPresent receives only the directory and the running jar.
     */
    static ApplyResult applyStagedUpdate(Path serverDir, String[] wrapperArgs) {
        StagedPlan plan = null;
        // Null when the code does not run from a regular jar file, which leaves the hash empty and
        // rules out any self-relaunch.
        Path runningJar = runningJarPath();
        String runningJarSha1 = "";
        try {
            if (StagedPlan.exists(serverDir)) {
                plan = StagedPlan.read(serverDir);
            }
            if (runningJar != null && Files.isRegularFile(runningJar)) {
                // Hashed before applying, so that the relaunched process can confirm the old jar
                // is unchanged before deleting it.
                runningJarSha1 = Hashes.sha1Fresh(runningJar);
            }
            if (plan != null) {
                MsuRuntimeConfig runtime = loadWrapperConfig(serverDir);
                // Runs before any file changes. A block is recorded in metadata, and the server
                // still starts on the current files only if the gate reports that as known to be
                // startable; otherwise the result is fatal.
                Optional<String> blocked = InstallPreflightGate.blockedReason(serverDir, plan, runtime);
                if (blocked.isPresent()) {
                    String reason = blocked.get();
                    UpdateMetadata.writeInstallBlockedBeforeApply(serverDir, reason);
                    MsuLog.consoleWarn("Install was blocked before any files changed: " + reason);
                    if (!InstallPreflightGate.isKnownSafeToStartAfterPreflightBlock(serverDir)) {
                        return ApplyResult.FATAL_FAILURE;
                    }
                    return ApplyResult.INSTALL_BLOCKED_BEFORE_APPLY;
                }
            }
            boolean applied = PlanApplier.applyIfPresent(serverDir, runningJar);
            // Relaunches only if something was applied and the plan both removes the running jar
            // and installs a different updater jar. This process then exits here with the status
            // chosen by relaunchFromSelfUpdate.
            if (applied && shouldRelaunchAfterSelfUpdate(serverDir, plan, runningJar)) {
                int relaunchExit = relaunchFromSelfUpdate(serverDir, plan, runningJar, runningJarSha1, wrapperArgs);
                System.exit(relaunchExit);
            }
            return applied ? ApplyResult.APPLIED : ApplyResult.NOTHING_TO_APPLY;
        } catch (PlanApplier.InvalidStagedPlanException exception) {
            try {
                Path quarantine = quarantineInvalidStagedPlan(serverDir, exception.getMessage());
                QuarantineService.markQuarantinePending(serverDir, quarantine, exception.getMessage());
                MsuLog.consoleWarn("Invalid staged update quarantined at " + quarantine + ": " + exception.getMessage());
                MsuLog.consoleWarn("Server start will continue. Stage the update again after fixing the issue.");
                return ApplyResult.INVALID_PLAN_QUARANTINED;
            } catch (IOException quarantineFailure) {
                MsuLog.consoleError("Failed to quarantine invalid staged update at "
                        + StagedPlan.planPath(serverDir) + ": " + quarantineFailure.getMessage());
                MsuLog.consoleError("Original staged plan error: " + exception.getMessage());
                return ApplyResult.FATAL_FAILURE;
            }
        } catch (IOException exception) {
            MsuLog.consoleError("Failed to apply staged update at " + StagedPlan.planPath(serverDir) + ": " + exception.getMessage());
            MsuLog.consoleError("Fix the issue, run /msu stage cancel if needed, then start the wrapper again.");
            return ApplyResult.FATAL_FAILURE;
        }
    }

    /**
     * Outcomes of applyStagedUpdate. The loop in main exits only on FATAL_FAILURE; every other
     * value lets the server start.
     */
    enum ApplyResult {
        APPLIED,
        NOTHING_TO_APPLY,
        INVALID_PLAN_QUARANTINED,
        INSTALL_BLOCKED_BEFORE_APPLY,
        FATAL_FAILURE
    }

    /**
     * Moves the plan file and the staged-files tree into a fresh invalid-stages subdirectory and
     * writes reason.txt there. Either item may be absent, and a null or blank reason is written as
     * "No reason provided."
     */
    static Path quarantineInvalidStagedPlan(Path serverDir, String reason) throws IOException {
        Path quarantine = createInvalidStageDirectory(serverDir);
        Path planPath = StagedPlan.planPath(serverDir);
        if (Files.exists(planPath)) {
            moveBestEffort(planPath, quarantine.resolve("staged-plan.json"));
        }
        Path stagedFiles = StagedPlan.stagedFiles(serverDir);
        if (Files.exists(stagedFiles)) {
            moveBestEffort(stagedFiles, quarantine.resolve("staged-files"));
        }
        PathsUtil.writeTextReplacingAtomically(quarantine.resolve("reason.txt"),
                "Invalid staged update quarantined at " + LocalDateTime.now() + System.lineSeparator()
                        + (reason == null || reason.isBlank() ? "No reason provided." : reason)
                        + System.lineSeparator());
        return quarantine;
    }

    private static Path createInvalidStageDirectory(Path serverDir) throws IOException {
        Path root = StagedPlan.root(serverDir).resolve("invalid-stages");
        Files.createDirectories(root);
        // Tries the timestamp itself, then the timestamp with suffixes -001 through -999. If all
        // 1000 names exist, it falls back to a temporary directory with a generated suffix.
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(LocalDateTime.now());
        for (int index = 0; index < 1000; index++) {
            String name = index == 0 ? stamp : stamp + "-" + String.format(Locale.ROOT, "%03d", index);
            Path candidate = root.resolve(name);
            try {
                // createDirectory fails on an existing name instead of reusing it, so two
                // quarantines within the same millisecond get separate directories.
                return Files.createDirectory(candidate);
            } catch (FileAlreadyExistsException ignored) {
                // Try the next deterministic suffix.
            }
        }
        return Files.createTempDirectory(root, stamp + "-");
    }

    /**
     * An atomic move is tried first. If the file system does not support it, a plain move is used,
     * and that move throws if the target already exists.
     */
    private static void moveBestEffort(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target);
        }
    }

    /**
     * True only if the plan removes the running jar by its server-relative path and a self-update
     * entry resolves to a different existing regular file. For example, mods/msu-old.jar in
     * removeFiles plus an entry for mods/msu-new.jar qualifies. Any path error yields false.
     */
    static boolean shouldRelaunchAfterSelfUpdate(Path serverDir, StagedPlan plan, Path runningJar) {
        if (plan == null || runningJar == null || plan.files == null) {
            return false;
        }
        String runningRelative;
        try {
            // relativeTo returns forward slashes, so it matches removeFiles entries written with
            // "/". A running jar outside serverDir throws here and disables the relaunch.
            runningRelative = relativeTo(serverDir, runningJar);
        } catch (IOException ignored) {
            return false;
        }
        if (plan.removeFiles == null || plan.removeFiles.stream().noneMatch(runningRelative::equals)) {
            return false;
        }
        for (StagedPlan.FileEntry entry : plan.files) {
            if (entry == null || entry.path == null || entry.path.isBlank() || !isSelfUpdateEntry(entry)) {
                continue;
            }
            try {
                Path target = PathsUtil.safeResolve(serverDir, entry.path);
                // Both sides are normalized, so the running jar reached through a different
                // relative spelling is not mistaken for a replacement.
                if (!target.toAbsolutePath().normalize().equals(runningJar.toAbsolutePath().normalize())
                        && Files.isRegularFile(target)) {
                    return true;
                }
            } catch (IOException ignored) {
                // An entry path that fails safe resolution ends the search with false instead of
                // moving on to the next entry.
                return false;
            }
        }
        return false;
    }

    /**
     * The first matching test wins: project id equal to the updater's Modrinth project (ignoring
     * case and surrounding spaces), file name accepted by MsuConstants.isSelfJarName, or display
     * name "Minecraft Server Updater" ignoring case.
     */
    private static boolean isSelfUpdateEntry(StagedPlan.FileEntry entry) {
        if (entry == null) {
            return false;
        }
        String projectId = entry.projectId == null ? "" : entry.projectId.trim();
        if (MsuConstants.MSU_MODRINTH_PROJECT.equalsIgnoreCase(projectId)) {
            return true;
        }
        // Backslashes are normalized, so the file name is taken after the last separator of either
        // style; for example, mods\x.jar gives x.jar.
        String path = entry.path == null ? "" : entry.path.replace('\\', '/');
        int slash = path.lastIndexOf('/');
        String filename = slash >= 0 ? path.substring(slash + 1) : path;
        if (MsuConstants.isSelfJarName(filename)) {
            return true;
        }
        return "Minecraft Server Updater".equalsIgnoreCase(entry.displayName == null ? "" : entry.displayName.trim());
    }

    /**
     * Picks the first self-update entry that resolves to an existing file other than the running
     * jar. It starts a new JVM on that jar with the same arguments and working directory, and
     * returns the status this process should exit with.
     */
    private static int relaunchFromSelfUpdate(Path serverDir, StagedPlan plan, Path runningJar, String runningJarSha1, String[] wrapperArgs) throws IOException {
        Path newJar = null;
        for (StagedPlan.FileEntry entry : plan.files) {
            if (!isSelfUpdateEntry(entry)) {
                continue;
            }
            Path candidate = PathsUtil.safeResolve(serverDir, entry.path);
            if (!candidate.toAbsolutePath().normalize().equals(runningJar.toAbsolutePath().normalize())
                    && Files.isRegularFile(candidate)) {
                newJar = candidate.toAbsolutePath().normalize();
                break;
            }
        }
        if (newJar == null) {
            throw new IOException("Self-update installed no replacement updater jar to relaunch from.");
        }
        List<String> command = new ArrayList<>();
        command.add(javaExecutable());
        command.add("-jar");
        command.add(newJar.toString());
        // The wrapper arguments are passed unchanged, so the new wrapper re-enters the same mode
        // with the same server command.
        command.addAll(Arrays.asList(wrapperArgs));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(serverDir.toFile());
        Map<String, String> env = builder.environment();
        // cleanupDeferredSelfUpdate reads these at the start of the new process's main to delete
        // this jar.
        env.put("MSU_SELF_CLEANUP_PATH", runningJar.toAbsolutePath().normalize().toString());
        env.put("MSU_SELF_CLEANUP_SHA1", runningJarSha1 == null ? "" : runningJarSha1);
        env.put("MSU_SELF_CLEANUP_PARENT_PID", String.valueOf(ProcessHandle.current().pid()));
        builder.inheritIO();
        Process relaunched = builder.start();
        MsuLog.consoleInfo("MSU self-update installed " + serverDir.relativize(newJar)
                + "; re-launching wrapper from the new jar and exiting the old wrapper.");
        // Off Windows this process waits, keeping the relaunched wrapper in the terminal
        // foreground. On Windows it returns 0 at once, and the new process waits for this one to
        // exit before deleting the jar.
        if (keepTerminalForegroundOnSelfUpdate()) {
            try {
                // An interrupt status from the relaunched wrapper is reported as 0.
                return normalizedExit(relaunched.waitFor());
            } catch (InterruptedException exception) {
                // The interrupt flag is restored before the exception is wrapped;
                // applyStagedUpdate then reports the IOException as fatal.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for relaunched wrapper to exit", exception);
            }
        }
        return 0;
    }

    /**
     * Deletes the old jar only if its SHA-1 still matches the value recorded before the update.
     * The delete is retried up to 20 times, 250 ms apart, which is about 5 seconds in total.
     */
    private static void cleanupDeferredSelfUpdate() throws IOException {
        String rawPath = System.getenv("MSU_SELF_CLEANUP_PATH");
        if (rawPath == null || rawPath.isBlank()) {
            return;
        }
        // On Windows the old wrapper's exit is awaited first, for at most about 20 seconds.
        if (deferredCleanupRequiresParentExit()) {
            waitForParentExit(System.getenv("MSU_SELF_CLEANUP_PARENT_PID"));
        }
        Path oldJar = Path.of(rawPath).toAbsolutePath().normalize();
        String expectedSha1 = System.getenv("MSU_SELF_CLEANUP_SHA1");
        if (Files.notExists(oldJar)) {
            return;
        }
        // A blank hash skips the check. On a mismatch the IOException leaves main, so the wrapper
        // never starts and the changed file is kept.
        if (expectedSha1 != null && !expectedSha1.isBlank()) {
            String actual = Hashes.sha1Fresh(oldJar);
            if (!expectedSha1.equalsIgnoreCase(actual)) {
                throw new IOException("Deferred self-update cleanup refused to delete " + oldJar + " because its hash changed after staging.");
            }
        }
        IOException last = null;
        for (int attempt = 1; attempt <= 20; attempt++) {
            try {
                Files.deleteIfExists(oldJar);
                MsuLog.consoleInfo("Removed old MSU jar after self-update: " + oldJar);
                return;
            } catch (IOException exception) {
                last = exception;
                sleepMillis(250L);
            }
        }
        throw new IOException("Could not remove old MSU jar after self-update: " + oldJar + (last == null ? "" : " (" + last.getMessage() + ")"));
    }

    /**
     * Polls the PID every 250 ms, at most 80 times (about 20 seconds), then returns whether or not
     * the parent has exited. An unknown or unparsable PID returns at once.
     */
    private static void waitForParentExit(String rawPid) {
        if (rawPid == null || rawPid.isBlank()) {
            return;
        }
        try {
            ProcessHandle.of(Long.parseLong(rawPid.trim())).ifPresent(handle -> {
                for (int index = 0; index < 80 && handle.isAlive(); index++) {
                    sleepMillis(250L);
                }
            });
        } catch (NumberFormatException ignored) {
            // Best effort only.
        }
    }

    /**
     * The java binary of the JVM running this code, so every child runs on the same runtime.
     */
    private static String javaExecutable() {
        String javaHome = System.getProperty("java.home");
        String name = isWindows() ? "java.exe" : "java";
        return Path.of(javaHome, "bin", name).toString();
    }

    /**
     * Any os.name containing "win", compared case-insensitively, counts as Windows.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Read by relaunchFromSelfUpdate to decide whether the old process waits for the new wrapper.
     */
    static boolean keepTerminalForegroundOnSelfUpdate() {
        return !isWindows();
    }

    /**
     * Read by cleanupDeferredSelfUpdate; this is the mirror case of
     * keepTerminalForegroundOnSelfUpdate.
     */
    static boolean deferredCleanupRequiresParentExit() {
        return isWindows();
    }

    /**
     * Location of the code source holding this class. It is null when that location is a directory
     * or cannot be turned into a Path.
     */
    private static Path runningJarPath() {
        try {
            Path path = Path.of(UpdaterLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath()
                    .normalize();
            return Files.isRegularFile(path) ? path : null;
        } catch (URISyntaxException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Server-relative path with forward slashes; for example, serverDir /srv/mc and target
     * /srv/mc/mods/a.jar give mods/a.jar. A target outside serverDir throws.
     */
    private static String relativeTo(Path serverDir, Path target) throws IOException {
        Path normalizedServer = serverDir.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedServer)) {
            throw new IOException("Path is outside the server directory: " + normalizedTarget);
        }
        return normalizedServer.relativize(normalizedTarget).toString().replace('\\', '/');
    }

    /**
     * Inserts the JOML flag as the second element only when the first element is a java launcher.
     * A null, empty or non-java command, or one already holding the flag, is returned as the same
     * array.
     */
    static String[] prepareServerCommand(String[] command) {
        if (command == null || command.length == 0 || !isJavaExecutable(command[0])
                || containsArg(command, JOML_NO_UNSAFE_FLAG)) {
            return command;
        }
        String[] prepared = new String[command.length + 1];
        prepared[0] = command[0];
        prepared[1] = JOML_NO_UNSAFE_FLAG;
        System.arraycopy(command, 1, prepared, 2, command.length - 1);
        return prepared;
    }

    static boolean isInterruptExit(int exit) {
        return exit == WINDOWS_CTRL_C_EXIT || exit == POSIX_SIGINT_EXIT;
    }

    /**
     * Maps interrupt statuses to 0 and leaves others unchanged; for example, 130 gives 0 and 1
     * gives 1.
     */
    public static int normalizedExit(int exit) {
        return isInterruptExit(exit) ? 0 : exit;
    }

    /**
     * Strips one pair of surrounding quotes and any directory, then compares the file name
     * case-insensitively. For example, "C:\Java\bin\JAVA.EXE" in quotes matches, while java17 or a
     * shell script does not.
     */
    private static boolean isJavaExecutable(String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        String normalized = command.trim();
        if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        normalized = normalized.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String name = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.equals("java")
                || lower.equals("java.exe")
                || lower.equals("javaw")
                || lower.equals("javaw.exe");
    }

    private static boolean containsArg(String[] command, String arg) {
        for (String value : command) {
            if (arg.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the interrupt flag instead of throwing, so the retry loops keep going. Once the
     * flag is set, their later sleeps return at once.
     */
    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A failed write only warns, so the server still runs.
     */
    private static void writeBootAttemptedBestEffort(Path serverDir) {
        try {
            UpdateMetadata.writeBootAttempted(serverDir);
        } catch (IOException exception) {
            MsuLog.consoleWarn("Could not record boot attempt marker: " + exception.getMessage());
        }
    }

    /**
     * Asks the child to stop, so the server can save, and waits at most 5 seconds before killing it
     * forcibly, so the wrapper's exit is not blocked.
     */
    private static void installShutdownHook() {
        // The field is read once, so the process checked and stopped is the same one even if
        // runServer clears the field at the same time.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Process process = activeServerProcess;
            if (process != null && process.isAlive()) {
                MsuLog.consoleInfo("Wrapper interrupted; stopping server process.");
                process.destroy();
                try {
                    if (!process.waitFor(5, TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "msu-wrapper-shutdown"));
    }
}
