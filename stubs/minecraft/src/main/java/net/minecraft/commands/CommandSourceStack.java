// Stand-in for Minecraft (net.minecraft), which cannot be had here: only the members MSU calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: the console (no player) or a player, with a permission level. */
public final class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** The console, at the top permission level. */
    public static CommandSourceStack console() {
        return new CommandSourceStack(null, 4);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Chat feedback reaches player sources; the console's replies come through the server log. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (player != null) {
            player.sendSystemMessage(message.get());
        }
    }
}
