// Stand-in for Brigadier, which cannot be had here: only what the mod and the example host call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the registered command trees. A line (without its '/') is read word by word from the
 * roots down, literals and arguments separated by one space; the node it ends on runs.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Unlike Brigadier, which builds the tree into a node, merges it into the root with any
     * same-named literal and returns that node, this stub appends the builder itself as a separate
     * root and returns it.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        int[] pos = {0};
        while (pos[0] < line.length()) {
            if (node != null && line.charAt(pos[0]++) != ' ') {
                throw error("Expected whitespace", line, pos[0] - 1);
            }
            node = matchChild(children, line, pos, arguments);
            if (node == null) {
                throw error(children.isEmpty() ? "Incorrect argument for command" : "Unknown or incomplete command", line, pos[0]);
            }
            children = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw error("Unknown or incomplete command", line, pos[0]);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Completions for the last, partly typed word of the line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String line, S source) {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        int[] pos = {0};
        while (true) {
            int start = pos[0];
            ArgumentBuilder<S, ?> node;
            try {
                node = matchChild(children, line, pos, arguments);
            } catch (CommandSyntaxException e) {
                node = null;
            }
            if (node == null || pos[0] >= line.length() || line.charAt(pos[0]) != ' ') {
                return suggest(children, new SuggestionsBuilder(line, start), new CommandContext<>(source, arguments));
            }
            pos[0]++;
            children = node.getChildren();
        }
    }

    private CompletableFuture<Suggestions> suggest(List<ArgumentBuilder<S, ?>> children, SuggestionsBuilder builder, CommandContext<S> context) {
        List<String> result = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                @SuppressWarnings("unchecked")
                SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                if (provider != null) {
                    try {
                        result.addAll(provider.getSuggestions(context, builder).join().getList());
                    } catch (CommandSyntaxException e) {
                        // An argument that cannot suggest offers nothing.
                    }
                }
            } else if (child.getName().startsWith(builder.getRemaining().toLowerCase())) {
                result.add(child.getName());
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(result.stream().distinct().toList()));
    }

    private ArgumentBuilder<S, ?> matchChild(List<ArgumentBuilder<S, ?>> children, String line, int[] pos, Map<String, Object> arguments) throws CommandSyntaxException {
        // The first child in registration order that matches is taken, with no backtracking.
        // Brigadier instead prefers a literal child matching the word over argument children, so
        // here an argument registered before a literal can take that literal's word.
        for (ArgumentBuilder<S, ?> child : children) {
            int[] at = {pos[0]};
            Object value = child.match(line, at);
            if (value != null) {
                if (child instanceof RequiredArgumentBuilder) {
                    arguments.put(child.getName(), value);
                }
                pos[0] = at[0];
                return child;
            }
        }
        return null;
    }

    private static CommandSyntaxException error(String message, String line, int pos) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + line.substring(0, pos) + "<--[HERE]" + line.substring(pos));
    }
}
