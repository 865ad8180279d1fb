// Stand-in for Minecraft (net.minecraft), which cannot be had here: only the members MSU calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * What a stand-in server does before its loader runs: copy the console to logs/latest.log, and load
 * the server code, the jars under libraries/ (Gson among them) and the mods from one class loader,
 * as a real server builds its class path.
 */
public final class StandInBoot {
    private StandInBoot() {
    }

    /** Starts {@code mainClass} of this stand-in inside a loader over its own jar, libraries/ and mods/. */
    public static void relaunch(Class<?> launcher, String mainClass, String[] args) throws Exception {
        Path dir = Path.of("").toAbsolutePath();
        List<URL> urls = new ArrayList<>();
        urls.add(launcher.getProtectionDomain().getCodeSource().getLocation());
        for (Path root : List.of(dir.resolve("libraries"), dir.resolve("mods"))) {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                        urls.add(jar.toUri().toURL());
                    }
                }
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName(mainClass, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Copies standard output and error into logs/latest.log from now on. */
    public static void startLatestLog(Path serverDir) throws IOException {
        Path logs = Files.createDirectories(serverDir.resolve("logs"));
        OutputStream file = Files.newOutputStream(logs.resolve("latest.log"));
        System.setOut(new PrintStream(new Tee(System.out, file), true));
        System.setErr(new PrintStream(new Tee(System.err, file), true));
    }

    /** A version baked into the stand-in jar's standin.properties, or the fallback. */
    public static String version(String key, String fallback) {
        Properties properties = new Properties();
        try (var in = StandInBoot.class.getResourceAsStream("/standin.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException ignored) {
            return fallback;
        }
        return properties.getProperty(key, fallback);
    }

    private static final class Tee extends OutputStream {
        private final OutputStream console;
        private final OutputStream file;

        Tee(OutputStream console, OutputStream file) {
            this.console = console;
            this.file = file;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            console.write(b);
            file.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            console.write(b, off, len);
            file.write(b, off, len);
        }

        @Override
        public synchronized void flush() throws IOException {
            console.flush();
            file.flush();
        }
    }
}
