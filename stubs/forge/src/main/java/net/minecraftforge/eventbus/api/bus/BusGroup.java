// Stand-in for Minecraft Forge (net.minecraftforge), which no registry here serves: only the members MSU calls, and the host part of a Forge server.
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One bus per event type, for one mod. */
public final class BusGroup {
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> EventBus<T> bus(Class<T> type) {
        return (EventBus<T>) buses.computeIfAbsent(type, ignored -> new EventBus<T>());
    }
}
