package com.elteren.msu;

import com.elteren.msu.output.MsuOutputSink;

import net.minecraft.commands.CommandSourceStack;

/** Routes command output to in-game chat or the server console. */
public enum CommandOutputChannel {
    /** Command sent by a player. */
    IN_GAME_CHAT,
    /** Command sent from the console or another non-player source. */
    SERVER_CONSOLE;

    /**
     * A null source, or one without a player, goes to the console.
     */
    public static CommandOutputChannel from(CommandSourceStack source) {
        if (source != null && source.getPlayer() != null) {
            return IN_GAME_CHAT;
        }
        return SERVER_CONSOLE;
    }

    /**
     * Players get chat; every other source goes to the server log.
     */
    public MsuOutputSink primarySink() {
        return this == IN_GAME_CHAT ? MsuOutputSink.CHAT : MsuOutputSink.SERVER_LOG;
    }
}
