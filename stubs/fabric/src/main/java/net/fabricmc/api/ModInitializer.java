// Stand-in for the Fabric loader and Fabric API (net.fabricmc), which no registry here serves: only the members MSU calls, and the host part of a Fabric server.
package net.fabricmc.api;

/** A mod's main entrypoint, named under entrypoints.main in its fabric.mod.json. */
public interface ModInitializer {
    void onInitialize();
}
