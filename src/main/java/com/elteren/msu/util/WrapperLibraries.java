/*
 * Makes Gson loadable for the wrapper by restarting the JVM with it on the classpath when it is
 * missing. ensureGsonForWrapper returns early if the ready property is set or Gson already loads;
 * otherwise it resolves the server directory, picks the highest-versioned gson jar under its
 * libraries folder, locates the jar holding UpdaterLauncher, and starts a child java process with
 * both jars on the classpath and the ready property set. The parent waits for the child and exits
 * with its normalized code. compareVersions orders the Gson version folders.
 */
package com.elteren.msu.util;

import com.elteren.msu.UpdaterLauncher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Ensures wrapper-only dependencies are on the JVM classpath before wrapped Minecraft starts.
 */
public final class WrapperLibraries
{
    /**
     * The relaunch passes this as -D...=true, and ensureGsonForWrapper checks it first, so the
     * child returns immediately instead of relaunching again.
     */
    static final String READY_PROPERTY = "msu.wrapper.classpath.ready";

    private static final Path GSON_ROOT = Path.of("libraries", "com", "google", "code", "gson", "gson");

    private WrapperLibraries()
    {
    }

    /**
     * When a relaunch happens this method does not return normally, because relaunchWithGson ends
     * with System.exit.
     */
    public static void ensureGsonForWrapper(final String[] wrapperArgs) throws Exception
    {
        if (Boolean.parseBoolean(System.getProperty(READY_PROPERTY)))
        {
            return;
        }
        if (isGsonAvailable())
        {
            return;
        }

        final Path serverDir = ServerDirectoryResolver.resolveForWrapper();
        final Path gsonJar = resolveGsonJar(serverDir);
        final Path updaterJar = resolveUpdaterJar();
        if (updaterJar == null)
        {
            throw new IOException("Could not determine the MSU jar path for wrapper startup.");
        }

        relaunchWithGson(serverDir, updaterJar, gsonJar, wrapperArgs);
    }

    /**
     * Expects libraries/com/google/code/gson/gson/<version>/gson-<version>.jar; version folders
     * lacking that exact jar name are skipped.
     */
    public static Path resolveGsonJar(final Path serverDir) throws IOException
    {
        final Path root = serverDir.resolve(GSON_ROOT).normalize();
        if (!Files.isDirectory(root))
        {
            throw new IOException("Gson is not installed in server libraries yet (missing " + GSON_ROOT
                    + "). Start the Fabric server once without the MSU wrapper so Minecraft unpacks libraries, "
                    + "then use start.bat / start.sh with --wrap.");
        }

        Path best = null;
        String bestVersion = "";
        try (Stream<Path> versions = Files.list(root))
        {
            for (Path versionDir : versions.filter(Files::isDirectory).toList())
            {
                final String version = versionDir.getFileName().toString();
                final Path candidate = versionDir.resolve("gson-" + version + ".jar");
                if (!Files.isRegularFile(candidate))
                {
                    continue;
                }
                // A strictly greater version is required, so among equal versions the first one
                // listed wins.
                if (best == null || compareVersions(version, bestVersion) > 0)
                {
                    best = candidate;
                    bestVersion = version;
                }
            }
        }

        if (best == null)
        {
            throw new IOException("No gson-*.jar found under " + GSON_ROOT + ".");
        }
        return best.toAbsolutePath().normalize();
    }

    static boolean isGsonAvailable()
    {
        try
        {
            Class.forName("com.google.gson.Gson");
            return true;
        }
        catch (ClassNotFoundException ignored)
        {
            return false;
        }
    }

    private static Path resolveUpdaterJar()
    {
        try
        {
            // Yields null, which the caller reports as an IOException, when the code source is not
            // a regular file (for example a classes directory) or any step throws.
            final Path path = Path.of(UpdaterLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath()
                    .normalize();
            return Files.isRegularFile(path) ? path : null;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    private static void relaunchWithGson(
            final Path serverDir,
            final Path updaterJar,
            final Path gsonJar,
            final String[] args) throws IOException, InterruptedException
    {
        final List<String> command = new ArrayList<>();
        command.add(javaExecutable());
        command.add("-D" + READY_PROPERTY + "=true");
        command.add("-cp");
        // The MSU jar comes before Gson, and the main class is UpdaterLauncher with the original
        // arguments appended unchanged.
        command.add(updaterJar + File.pathSeparator + gsonJar);
        command.add(UpdaterLauncher.class.getName());
        command.addAll(Arrays.asList(args));

        final ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(serverDir.toFile());
        // The child runs in the server directory and shares this process's console streams, so its
        // output and input pass straight through.
        builder.inheritIO();

        // Blocks until the child finishes.
        final int exit = builder.start().waitFor();
        System.exit(UpdaterLauncher.normalizedExit(exit));
    }

    private static String javaExecutable()
    {
        final String javaHome = System.getProperty("java.home");
        // Any os.name containing "win", in any case, selects java.exe; the binary is taken from
        // the running JVM's java.home.
        final String name = System.getProperty("os.name", "").toLowerCase().contains("win")
                ? "java.exe"
                : "java";
        return Path.of(javaHome, "bin", name).toString();
    }

    /**
     * Compares dot-separated numeric parts left to right, treating missing parts as 0: "2.10" vs
     * "2.9.1" compares 10 with 9 and returns positive, while "2.10" and "2.10.0" compare equal.
     */
    public static int compareVersions(final String left, final String right)
    {
        final String[] l = left.split("\\.");
        final String[] r = right.split("\\.");
        final int parts = Math.max(l.length, r.length);
        for (int index = 0; index < parts; index++)
        {
            final int lv = index < l.length ? parseVersionPart(l[index]) : 0;
            final int rv = index < r.length ? parseVersionPart(r[index]) : 0;
            if (lv != rv)
            {
                return Integer.compare(lv, rv);
            }
        }
        return 0;
    }

    /**
     * Uses only the leading digits, so "1-rc" gives 1, while "rc1", an empty part, or digits too
     * large for an int give 0.
     */
    private static int parseVersionPart(final String part)
    {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end)))
        {
            end++;
        }
        if (end == 0)
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(part.substring(0, end));
        }
        catch (NumberFormatException ignored)
        {
            return 0;
        }
    }
}
