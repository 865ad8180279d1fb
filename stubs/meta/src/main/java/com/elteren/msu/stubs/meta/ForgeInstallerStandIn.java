// Stand-in for the Forge installer (forge-<mc>-<forge>-installer.jar on maven.minecraftforge.net), which cannot be had here: only its --installServer run, as ForgeServerUpdater starts it.
package com.elteren.msu.stubs.meta;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

/**
 * Main class of the installer jars MetaStandIn serves; it runs alone, on the JDK only.
 * {@code --installServer} lays out in the working directory the server files of the build named in
 * its install.properties: the Forge stand-in server with the unix_args.txt that starts it under
 * libraries/net/minecraftforge/forge/&lt;mc&gt;-&lt;forge&gt;/, and the Minecraft server jar under
 * libraries/net/minecraft/server/&lt;mc&gt;/.
 */
public final class ForgeInstallerStandIn {
    private ForgeInstallerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        if (!Arrays.asList(args).contains("--installServer")) {
            System.out.println("Usage: java -jar forge-<mc>-<forge>-installer.jar --installServer");
            System.exit(2);
        }
        Properties install = new Properties();
        try (InputStream in = resource("install.properties")) {
            install.load(in);
        }
        String minecraft = install.getProperty("minecraft");
        String forge = install.getProperty("forge");
        String coordinate = minecraft + "-" + forge;
        Path forgeDir = Path.of("libraries/net/minecraftforge/forge", coordinate);
        Path serverJar = forgeDir.resolve("forge-" + coordinate + "-server.jar");
        copy("forge-server.jar", serverJar);
        copy("minecraft-server.jar", Path.of("libraries/net/minecraft/server", minecraft, "server-" + minecraft + ".jar"));
        Files.writeString(forgeDir.resolve("unix_args.txt"), "-cp " + serverJar
                + " net.minecraftforge.server.ForgeServerLauncher --fml.forgeVersion " + forge + " --fml.mcVersion " + minecraft + "\n");
        System.out.println("Installed the Forge " + coordinate + " server files in " + Path.of("").toAbsolutePath());
    }

    private static void copy(String name, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try (InputStream in = resource(name)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("Wrote " + target);
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = ForgeInstallerStandIn.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("The installer jar has no " + name);
        }
        return in;
    }
}
