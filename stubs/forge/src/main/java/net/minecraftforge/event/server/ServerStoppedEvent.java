// Stand-in for Minecraft Forge (net.minecraftforge), which no registry here serves: only the members MSU calls, and the host part of a Forge server.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ServerStoppedEvent {
    public static final EventBus<ServerStoppedEvent> BUS = new EventBus<>();
    private final MinecraftServer server;

    public ServerStoppedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
