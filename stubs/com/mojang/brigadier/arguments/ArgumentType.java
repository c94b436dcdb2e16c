// Stand-in for Brigadier, which cannot be had here: only what the mod and the example host call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument from the line, starting at pos[0], and moves pos[0] past it. */
public interface ArgumentType<T> {
    T parse(String line, int[] pos) throws CommandSyntaxException;
}
