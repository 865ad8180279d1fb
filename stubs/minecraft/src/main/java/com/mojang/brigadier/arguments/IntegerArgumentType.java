// Stand-in for Mojang's Brigadier (com.mojang.brigadier), which no registry here serves: only the members MSU calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** An integer no smaller than its minimum. */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Parsed<Integer> parse(String input, int start) throws CommandSyntaxException {
        int end = start;
        // Takes the whole word up to the next space as the number, where Brigadier's StringReader
        // stops at the first character that cannot be part of a number.
        while (end < input.length() && input.charAt(end) != ' ') {
            end++;
        }
        String token = input.substring(start, end);
        int value;
        try {
            value = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + token + "'");
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value);
        }
        return new Parsed<>(value, end);
    }
}
