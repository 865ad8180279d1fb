// Stand-in for the Fabric loader and Fabric API (net.fabricmc), which no registry here serves: only the members MSU calls, and the host part of a Fabric server.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners registered for one event, in registration order. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return listeners;
    }
}
