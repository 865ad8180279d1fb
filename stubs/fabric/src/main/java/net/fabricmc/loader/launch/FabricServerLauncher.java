// Stand-in for the Fabric loader and Fabric API (net.fabricmc), which no registry here serves: only the members MSU calls, and the host part of a Fabric server.
package net.fabricmc.loader.launch;

import net.minecraft.server.StandInBoot;

/** Main class of the stand-in fabric-server-launch.jar: starts FabricServer over libraries/ and mods/. */
public final class FabricServerLauncher {
    private FabricServerLauncher() {
    }

    public static void main(String[] args) throws Exception {
        StandInBoot.relaunch(FabricServerLauncher.class, "net.fabricmc.loader.launch.FabricServer", args);
    }
}
