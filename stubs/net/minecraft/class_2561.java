// Stand-in for the game's chat text class, which cannot be had here: only what the mod and the example host call.
package net.minecraft;

/** A line of chat text. */
public class class_2561 {
    private final String text;

    private class_2561(String text) {
        this.text = text;
    }

    /** Plain text, as given. */
    public static class_2561 method_30163(String text) {
        return new class_2561(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
