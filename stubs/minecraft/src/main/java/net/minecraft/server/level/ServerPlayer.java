// Stand-in for Minecraft (net.minecraft), which cannot be had here: only the members MSU calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

/** A connected player; it keeps the chat it receives. */
public final class ServerPlayer {
    private final String name;
    private final List<Component> received = new CopyOnWriteArrayList<>();

    public ServerPlayer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendSystemMessage(Component message) {
        received.add(message);
    }

    public List<Component> received() {
        return received;
    }
}
