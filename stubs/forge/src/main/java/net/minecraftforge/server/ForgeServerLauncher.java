// Stand-in for Minecraft Forge (net.minecraftforge), which no registry here serves: only the members MSU calls, and the host part of a Forge server.
package net.minecraftforge.server;

import net.minecraft.server.StandInBoot;

/** Main class of the stand-in Forge server jar: starts ForgeServer over libraries/ and mods/. */
public final class ForgeServerLauncher {
    private ForgeServerLauncher() {
    }

    public static void main(String[] args) throws Exception {
        StandInBoot.relaunch(ForgeServerLauncher.class, "net.minecraftforge.server.ForgeServer", args);
    }
}
