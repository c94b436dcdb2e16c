package com.examples;

import static com.examples.TestHost.await;
import static com.examples.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A window opened with /windows open, given input with xdotool as a user would, its state read back. */
final class TestWindow {
    final String name;
    final long handle;
    final String xid;

    private TestWindow(String name, long handle, String xid) {
        this.name = name;
        this.handle = handle;
        this.xid = xid;
    }

    static TestWindow open(String name) {
        assertEquals(List.of("Opened window: " + name), run("/windows open " + name));
        Map<String, Long> windows = state("activeWindows");
        TestWindow window = new TestWindow(name, windows.get(name), xid(name));
        window.focus();
        return window;
    }

    /** The X window id of the visible window with that title, once it is there. */
    static String xid(String title) {
        String[] id = {""};
        await(() -> !(id[0] = xdotool("search", "--onlyvisible", "--name", "^" + title + "$").strip()).isEmpty());
        return id[0].lines().findFirst().orElseThrow();
    }

    static String xdotool(String... args) {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes());
            process.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A private static field of WindowsClient, such as its per-window maps. */
    @SuppressWarnings("unchecked")
    static <T> T state(String field) {
        try {
            var declared = WindowsClient.class.getDeclaredField(field);
            declared.setAccessible(true);
            return (T) declared.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    <T> T of(String field) {
        Map<Long, T> map = state(field);
        return map.get(handle);
    }

    void focus() {
        xdotool("windowfocus", "--sync", xid);
    }

    void type(String text) {
        xdotool("type", "--delay", "15", text);
    }

    void key(String... keys) {
        List<String> args = new ArrayList<>(List.of("key", "--delay", "40"));
        args.addAll(List.of(keys));
        xdotool(args.toArray(String[]::new));
    }

    /** Moves the pointer to x, y in the window and clicks: 1 left, 3 right, 4 and 5 the wheel. */
    void click(int x, int y, int button) {
        xdotool("mousemove", "--window", xid, "--sync", String.valueOf(x), String.valueOf(y), "click", String.valueOf(button));
    }

    List<WindowsClient.TabInfo> tabs() {
        return of("windowTabs");
    }

    List<String> tabNames() {
        return tabs().stream().map(tab -> tab.name).toList();
    }

    int activeTab() {
        return this.<Integer>of("activeTabIndices");
    }

    List<WindowsClient.TextBubble> bubbles() {
        return tabs().get(activeTab()).bubbles;
    }

    List<String> bubbleTexts() {
        return bubbles().stream().map(bubble -> bubble.text).toList();
    }

    String input() {
        return this.<StringBuilder>of("windowInputText").toString();
    }

    int cursor() {
        return this.<Integer>of("cursorPositions");
    }

    /** Waits until the condition holds; a read that meets the render thread mid-change just tries again. */
    static void until(BooleanSupplier condition) {
        await(() -> {
            try {
                return condition.getAsBoolean();
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    void close() {
        run("/windows close " + name);
        until(() -> !run("/windows list").toString().contains(name));
    }
}
