// Stand-in for Minecraft (net.minecraft), which cannot be had here: only the members MSU calls.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.function.Predicate;

/** Node factories and permission checks for the server's command tree. */
public final class Commands {
    public static final int LEVEL_ADMINS = 3;

    private Commands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /** Which kind of server the commands are registered for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
