// Stand-in for Brigadier, which cannot be had here: only what the mod and the example host call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** string(): one word or a "quoted string" with \" and \\ escapes; greedyString(): the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String line, int[] pos) throws CommandSyntaxException {
        int i = pos[0];
        if (greedy) {
            pos[0] = line.length();
            return line.substring(i);
        }
        if (i >= line.length() || line.charAt(i) != '"') {
            int end = line.indexOf(' ', i);
            pos[0] = end < 0 ? line.length() : end;
            return line.substring(i, pos[0]);
        }
        StringBuilder value = new StringBuilder();
        for (i++; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                pos[0] = i + 1;
                return value.toString();
            }
            if (c == '\\' && i + 1 < line.length()) {
                c = line.charAt(++i);
            }
            value.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string at position " + pos[0]);
    }
}
