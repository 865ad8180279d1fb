/*
 * Immutable event record for observers: the compact constructor rejects a null kind, turns a null
 * phase, target or message into an empty string, and copies any non-empty data into an
 * unmodifiable map that keeps insertion order.
 */
package com.elteren.msu.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record MsuEvent(String kind, String phase, String target, String message, Map<String, String> data) {
    public MsuEvent {
        Objects.requireNonNull(kind, "kind");
        phase = phase == null ? "" : phase;
        target = target == null ? "" : target;
        message = message == null ? "" : message;
        // Null or empty data both become Map.of(), so the data accessor never returns null.
        data = data == null || data.isEmpty() ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public static MsuEvent of(String kind, String message) {
        return new MsuEvent(kind, "", "", message, Map.of());
    }

    public static MsuEvent of(String kind, String target, String message) {
        return new MsuEvent(kind, "", target, message, Map.of());
    }
}
