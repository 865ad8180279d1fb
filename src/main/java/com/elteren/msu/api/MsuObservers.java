/*
 * Process-wide observer registry held in a static copy-on-write list. notify hands an event to
 * each registered observer in registration order. Registration skips null and observers that are
 * already present, and a null event is dropped.
 */
package com.elteren.msu.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MsuObservers {
    private static final List<MsuObserver> OBSERVERS = new CopyOnWriteArrayList<>();

    private MsuObservers() {
    }

    public static void register(MsuObserver observer) {
        if (observer != null && !OBSERVERS.contains(observer)) {
            OBSERVERS.add(observer);
        }
    }

    public static void unregister(MsuObserver observer) {
        if (observer != null) {
            OBSERVERS.remove(observer);
        }
    }

    public static void clear() {
        OBSERVERS.clear();
    }

    public static void notify(MsuEvent event) {
        if (OBSERVERS.isEmpty() || event == null) {
            return;
        }
        // Iterating a copy-on-write list walks a snapshot, so observers added or removed during
        // delivery do not change this pass.
        for (MsuObserver observer : OBSERVERS) {
            try {
                observer.onEvent(event);
            } catch (RuntimeException ignored) {
                // Observers are best-effort listeners and must not break MSU flow.
            }
        }
    }
}
