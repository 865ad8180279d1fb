// Stand-in for Minecraft Forge (net.minecraftforge), which no registry here serves: only the members MSU calls, and the host part of a Forge server.
package net.minecraftforge.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Mods whose version differs from the one a world was saved with; a mod may mark its own resolved. */
public final class ModMismatchEvent {
    private final Map<String, String> differences = new HashMap<>();
    private final Set<String> resolved = new HashSet<>();

    public ModMismatchEvent(Map<String, String> differences) {
        this.differences.putAll(differences);
    }

    public static EventBus<ModMismatchEvent> getBus(BusGroup group) {
        return group.bus(ModMismatchEvent.class);
    }

    public Optional<String> getVersionDifference(String modId) {
        return Optional.ofNullable(differences.get(modId));
    }

    public void markResolved(String modId) {
        resolved.add(modId);
    }

    public boolean isResolved(String modId) {
        return resolved.contains(modId);
    }
}
