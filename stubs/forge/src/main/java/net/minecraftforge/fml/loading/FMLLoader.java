// Stand-in for Minecraft Forge (net.minecraftforge), which no registry here serves: only the members MSU calls, and the host part of a Forge server.
package net.minecraftforge.fml.loading;

/** The Forge and Minecraft versions this server runs. */
public final class FMLLoader {
    private static volatile VersionInfo versionInfo = new VersionInfo("unknown", "unknown");

    private FMLLoader() {
    }

    public static VersionInfo versionInfo() {
        return versionInfo;
    }

    public static void setVersionInfo(VersionInfo info) {
        versionInfo = info;
    }

    public record VersionInfo(String forgeVersion, String mcVersion) {
    }
}
