// Stand-in for Minecraft Forge (net.minecraftforge), which no registry here serves: only the members MSU calls, and the host part of a Forge server.
package net.minecraftforge.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInBoot;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;

/**
 * The Forge server's part: lists each mods/ jar's META-INF/mods.toml mods, constructs its @Mod
 * classes with a bus group, fires command registration, then runs the server with the started and
 * stopped events. Versions come from --fml.forgeVersion and --fml.mcVersion (unix_args.txt).
 */
public final class ForgeServer {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final Pattern VERSION = Pattern.compile("^\\s*version\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private ForgeServer() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("").toAbsolutePath();
        StandInBoot.startLatestLog(dir);
        String minecraft = argument(args, "--fml.mcVersion", StandInBoot.version("minecraft", "1.21.4"));
        String forge = argument(args, "--fml.forgeVersion", StandInBoot.version("forge", "54.1.0"));
        FMLLoader.setVersionInfo(new FMLLoader.VersionInfo(forge, minecraft));
        System.out.println("Starting minecraft server version " + minecraft + " (Forge " + forge + ")");
        List<Class<?>> modClasses = new ArrayList<>();
        if (Files.isDirectory(dir.resolve("mods"))) {
            try (Stream<Path> jars = Files.list(dir.resolve("mods"))) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    readMod(jar, modClasses);
                }
            }
        }
        for (Class<?> type : modClasses) {
            String modId = type.getAnnotation(Mod.class).value();
            try {
                BusGroup group = new BusGroup();
                FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(group));
                try {
                    type.getConstructor(BusGroup.class).newInstance(group);
                } catch (NoSuchMethodException e) {
                    type.getConstructor().newInstance();
                }
            } catch (Throwable e) {
                System.out.println("Failed to start the minecraft server");
                System.out.println("Failed to create mod instance, provided by '" + modId + "'");
                e.printStackTrace(System.out);
                System.exit(1);
            }
        }
        MinecraftServer server = new MinecraftServer(dir);
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands()));
        server.run(
                started -> ServerStartedEvent.BUS.post(new ServerStartedEvent(started)),
                stopped -> ServerStoppedEvent.BUS.post(new ServerStoppedEvent(stopped)));
        System.exit(0);
    }

    private static String argument(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }

    private static void readMod(Path jar, List<Class<?>> modClasses) throws Exception {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry toml = zip.getEntry("META-INF/mods.toml");
            if (toml == null) {
                return;
            }
            String text = new String(zip.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8);
            Matcher ids = MOD_ID.matcher(text);
            Matcher versions = VERSION.matcher(text);
            // Reads mods.toml with two regexes and pairs each modId with the next version line in
            // file order, falling back to "0" when versions run out, where Forge parses the TOML
            // per [[mods]] table and fills ${file.jarVersion} from the jar manifest.
            while (ids.find()) {
                ModList.add(ids.group(1), versions.find() ? versions.group(1) : "0", jar);
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (ZipEntry entry : zip.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                String name = entry.getName().replace('/', '.').substring(0, entry.getName().length() - 6);
                try {
                    Class<?> type = Class.forName(name, false, loader);
                    if (type.isAnnotationPresent(Mod.class)) {
                        modClasses.add(type);
                    }
                } catch (LinkageError | ClassNotFoundException ignored) {
                    // Classes for other loaders do not link here and cannot be Forge mods.
                }
            }
        }
    }
}
