// Stand-in for Minecraft Forge (net.minecraftforge), which no registry here serves: only the members MSU calls, and the host part of a Forge server.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

/** The mod being constructed and its bus group. */
public final class FMLJavaModLoadingContext {
    private static volatile FMLJavaModLoadingContext current;
    private final BusGroup modBusGroup;

    public FMLJavaModLoadingContext(BusGroup modBusGroup) {
        this.modBusGroup = modBusGroup;
    }

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    public static void set(FMLJavaModLoadingContext context) {
        current = context;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }
}
