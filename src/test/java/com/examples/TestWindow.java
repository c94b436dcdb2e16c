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
            if (!args[0].equals("search")) {
                // The mod polls events on the main thread: two of its tasks have taken the input.
                int start = TestHost.tasksRun;
                Map<String, Thread> threads = state("windowThreads");
                await(() -> TestHost.tasksRun >= start + 2 || threads.isEmpty());
            }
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
        xdotool("mousemove", "--window", xid, String.valueOf(x), String.valueOf(y), "click", String.valueOf(button));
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

    /** Moves the pointer over the window without clicking. */
    void move(int x, int y) {
        xdotool("mousemove", "--window", xid, String.valueOf(x), String.valueOf(y));
    }

    /**
     * How a part of the window looks once it stops changing, as an image signature. The pointer is
     * first moved well away, so no hover is left on what is looked at.
     */
    String look(int x, int y, int width, int height) {
        for (int i = 0; i < 8; i++) {
            move(700, 300 + i);
        }
        String[] last = {""};
        until(() -> last[0].equals(last[0] = shot(x, y, width, height, "%#")));
        return last[0];
    }

    /** The brightest channel value, 0 to 1, in a part of the window as shown. */
    double brightest(int x, int y, int width, int height) {
        return Double.parseDouble(shot(x, y, width, height, "%[fx:maxima]"));
    }

    private String shot(int x, int y, int width, int height, String format) {
        try {
            Process process = new ProcessBuilder("import", "-window", xid, "-crop", width + "x" + height + "+" + x + "+" + y,
                    "+repage", "-format", format, "info:").start();
            String out = new String(process.getInputStream().readAllBytes()).strip();
            process.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The window with that title that a click opened, focused for typing. */
    static TestWindow popup(String title) {
        TestWindow popup = new TestWindow(title, 0, xid(title));
        popup.focus();
        return popup;
    }

    static boolean gone(String title) {
        return xdotool("search", "--onlyvisible", "--name", "^" + title + "$").isBlank();
    }

    /** A private field of one of WindowsClient's objects, such as a menu's target bubble. */
    static Object field(Object owner, String name) {
        try {
            var declared = owner.getClass().getDeclaredField(name);
            declared.setAccessible(true);
            return declared.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes every window still open, as a test leaves them, and waits until they are gone. */
    static void closeAll() {
        Map<String, Long> windows = state("activeWindows");
        for (String name : List.copyOf(windows.keySet())) {
            run("/windows close \"" + name + "\"");
        }
        until(() -> run("/windows list").equals(List.of("No windows open.")));
    }
}
