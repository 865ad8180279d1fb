// Stand-in for Minecraft (net.minecraft), which cannot be had here: only the members MSU calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server; a broadcast reaches each of them and the console. */
public final class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println("[Server] " + message.getString());
        players.forEach(player -> player.sendSystemMessage(message));
    }
}
