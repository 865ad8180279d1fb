/*
 * Single-method callback that MsuObservers.notify calls with each event.
 */
package com.elteren.msu.api;

@FunctionalInterface
public interface MsuObserver {
    void onEvent(MsuEvent event);
}
