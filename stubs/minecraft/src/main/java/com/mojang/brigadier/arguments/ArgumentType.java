// Stand-in for Mojang's Brigadier (com.mojang.brigadier), which no registry here serves: only the members MSU calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument from the input, starting at {@code start}. */
public interface ArgumentType<T> {
    Parsed<T> parse(String input, int start) throws CommandSyntaxException;

    /** The value read and the index just past it. */
    record Parsed<T>(T value, int end) {
    }
}
