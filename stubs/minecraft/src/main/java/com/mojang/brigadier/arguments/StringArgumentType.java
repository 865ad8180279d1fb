// Stand-in for Mojang's Brigadier (com.mojang.brigadier), which no registry here serves: only the members MSU calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** word(): one unquoted token; greedyString(): the rest of the input, spaces included. */
public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public Parsed<String> parse(String input, int start) throws CommandSyntaxException {
        if (greedy) {
            return new Parsed<>(input.substring(start), input.length());
        }
        int end = start;
        while (end < input.length() && isWordChar(input.charAt(end))) {
            end++;
        }
        // An empty word throws here, unlike Brigadier, whose word() returns an empty string;
        // Brigadier's dispatcher, not its parse, checks that a space follows.
        if (end == start || (end < input.length() && input.charAt(end) != ' ')) {
            throw new CommandSyntaxException("Expected a word at position " + start + ": " + input);
        }
        return new Parsed<>(input.substring(start, end), end);
    }

    static boolean isWordChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
