// Stand-in for Brigadier, which cannot be had here: only what the mod and the example host call.
package com.mojang.brigadier.builder;

/** A fixed word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Object match(String line, int[] pos) {
        int end = pos[0] + literal.length();
        if (!line.startsWith(literal, pos[0]) || (end < line.length() && line.charAt(end) != ' ')) {
            return null;
        }
        pos[0] = end;
        return literal;
    }
}
