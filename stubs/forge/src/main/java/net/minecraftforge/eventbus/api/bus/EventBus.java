// Stand-in for Minecraft Forge (net.minecraftforge), which no registry here serves: only the members MSU calls, and the host part of a Forge server.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Listeners of one event type, called in the order they were added. */
public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public T post(T event) {
        listeners.forEach(listener -> listener.accept(event));
        return event;
    }
}
