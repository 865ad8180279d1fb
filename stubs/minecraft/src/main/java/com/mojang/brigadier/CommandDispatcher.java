// Stand-in for Mojang's Brigadier (com.mojang.brigadier), which no registry here serves: only the members MSU calls.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Parses a command line through the registered tree, a word at a time, and runs the command of the
 * node where the input ends. Literals are tried before arguments at each depth.
 */
public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(root, input, 0, source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> walk(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (cursor >= input.length()) {
            return node;
        }
        CommandSyntaxException failure = null;
        // Tries every usable child, literals first, and takes the first that leads to a full
        // parse, backtracking when a deeper step throws; Brigadier instead takes a literal
        // matching the next word as the only candidate, else parses all argument children and
        // keeps the best result.
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                int end = match(child, input, cursor, arguments);
                if (end < 0 || end < input.length() && input.charAt(end) != ' ') {
                    continue;
                }
                int next = end < input.length() ? end + 1 : end;
                return walk(child, input, next, source, arguments);
            } catch (CommandSyntaxException e) {
                arguments.remove(child.getName());
                failure = e;
            }
        }
        throw failure != null ? failure
                : new CommandSyntaxException("Unknown or incomplete command at position " + cursor + ": " + input);
    }

    /** Returns the end of the child's match, or -1 for a literal that does not match; a bad argument throws. */
    private int match(CommandNode<S> child, String input, int cursor, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (child.isLiteral()) {
            int end = cursor + child.getName().length();
            return input.startsWith(child.getName(), cursor) ? end : -1;
        }
        ArgumentType.Parsed<?> parsed = child.getType().parse(input, cursor);
        arguments.put(child.getName(), parsed.value());
        return parsed.end();
    }

    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> children = new ArrayList<>();
        node.getChildren().stream().filter(CommandNode::isLiteral).forEach(children::add);
        node.getChildren().stream().filter(child -> !child.isLiteral()).forEach(children::add);
        return children;
    }

    /** Completions for the last (partial) word of the input: matching literals and the argument nodes' suggests. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Takes the raw string and source and throws when the words before the last do not parse,
        // where Brigadier's getCompletionSuggestions takes ParseResults from parse and does not
        // throw.
        int start = input.lastIndexOf(' ') + 1;
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> parent = start == 0 ? root : walk(root, input.substring(0, start - 1), 0, source, arguments);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        for (CommandNode<S> child : ordered(parent)) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.isLiteral()) {
                if (child.getName().startsWith(builder.getRemaining())) {
                    builder.suggest(child.getName());
                }
            } else if (child.getSuggestions() != null) {
                SuggestionsBuilder own = new SuggestionsBuilder(input, start);
                child.getSuggestions().getSuggestions(new CommandContext<>(source, arguments), own)
                        .join().getList().forEach(builder::suggest);
            }
        }
        return builder.buildFuture();
    }
}
