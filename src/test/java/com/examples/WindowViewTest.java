package com.examples;

import static com.examples.TestHost.run;
import static com.examples.TestWindow.field;
import static com.examples.TestWindow.gone;
import static com.examples.TestWindow.until;
import static com.examples.WindowInputTest.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Search, styles, custom colours, the mouse, the close
 * button and resizing. A right-click on the first bubble at (60, 55) opens its menu there: Edit,
 * Style, Color, Delete, 25 px a row. Style and Color open at (60, 80) and (180, 80); so do a saved colour's items.
 */
class WindowViewTest {
    @AfterEach
    void closeWindows() {
        TestWindow.closeAll();
    }

    static TestWindow withBubbles(String name, String... texts) {
        TestWindow w = TestWindow.open(name);
        for (String text : texts) {
            w.type(text);
            w.key("Return");
        }
        until(() -> w.bubbles().size() == texts.length
                && Math.abs(w.bubbles().getLast().y - (50 + 40 * (texts.length - 1))) < 0.5);
        return w;
    }

    /** A window with m1 to m20 sent. */
    static TestWindow withTwenty(String name) {
        String[] texts = new String[20];
        for (int i = 0; i < 20; i++) {
            texts[i] = "m" + (i + 1);
        }
        return withBubbles(name, texts);
    }

    @Test
    void searchShowsItsOverlayAndScrollsToTheFirstHit() {
        TestWindow w = withBubbles("Find", "dog", "dog", "dog", "dog", "dog", "dog", "dog", "dog", "cat", "Cat");
        // The overlay's white text stands at x 210 to 600, y 108 to 148, right of the short bubbles.
        assertTrue(w.brightest(210, 108, 390, 40) < 0.5);
        assertEquals(List.of(), run("/windows search CAT"));
        until(() -> w.brightest(210, 108, 390, 40) > 0.9);
        assertEquals(270f, w.<Float>of("scrollOffsets"), 0.5f);
        assertEquals(2, ((List<?>) field(w.of("searchStates"), "results")).size());

        w.key("ctrl+f");
        until(() -> w.brightest(210, 108, 390, 40) < 0.5);
        w.key("ctrl+f");
        until(() -> w.brightest(210, 108, 390, 40) > 0.9);
    }

    @Test
    void eachStyleShowsOnTheBubble() {
        TestWindow w = withBubbles("Styles", "styled");
        WindowsClient.TextBubble bubble = w.bubbles().getFirst();
        String rectangle = w.look(30, 35, 200, 70);
        String[] seen = {rectangle};
        // Rectangle, Rounded, Speech, Thought, Toggle Bold, Toggle Italic at y 92 to 217.
        for (int item : new int[]{1, 2, 3, 0, 4, 5}) {
            w.click(60, 55, 3);
            w.click(70, 90, 1);
            w.click(70, 92 + 25 * item, 1);
            String before = seen[0];
            until(() -> item == 0 ? w.look(30, 35, 200, 70).equals(rectangle) : !w.look(30, 35, 200, 70).equals(before));
            seen[0] = w.look(30, 35, 200, 70);
        }
        assertEquals("RECTANGLE", String.valueOf(bubble.style));
        assertTrue(bubble.isBold && bubble.isItalic);
        assertTrue(!seen[0].equals(rectangle));
    }

    @Test
    void customColorsAreEnteredSavedAppliedRenamedEditedAndDeleted() {
        ColorConfig colors = TestWindow.state("colorConfig");
        assertEquals(Map.of(), colors.savedColors);
        TestWindow w = withBubbles("Colors", "hi");
        WindowsClient.TextBubble bubble = w.bubbles().getFirst();
        w.click(60, 55, 3);
        w.click(70, 115, 1);
        w.click(190, 140, 1);
        TestWindow input = TestWindow.popup("Custom Color");
        // The window goes on drawing while the colour window is open: its menu, at x 180 to 300, is gone.
        until(() -> w.brightest(185, 85, 100, 60) < 0.5);
        input.type("#GG0000");
        input.key("Return");
        // The value typed stands on its own line under the prompt, and an invalid one keeps the window.
        until(() -> input.brightest(10, 78, 150, 24) > 0.9);
        input.type("\b\b\b\b\b\b\b#336699");
        input.key("Return");
        input.type("Ocean");
        input.key("Return");
        until(() -> gone("Custom Color"));
        assertEquals(Map.of("Ocean", "#336699"), ColorConfig.load().savedColors);
        assertEquals(List.of(0.2f, 0.4f, 0.6f), rgb(bubble.bubbleColor));

        w.focus();
        color(w, 90, 0);
        until(() -> rgb(bubble.bubbleColor).equals(List.of(1f, 1f, 1f)));
        color(w, 140, 90);
        until(() -> rgb(bubble.bubbleColor).equals(List.of(0.2f, 0.4f, 0.6f)));
        color(w, 140, 115);
        TestWindow.popup("Custom Color").type("\b\b\b\b\bSea\r");
        until(() -> colors.savedColors.equals(Map.of("Sea", "#336699")));
        w.focus();
        color(w, 140, 140);
        TestWindow.popup("Custom Color").type("\b\b\b\b\b\b\b#FF8000\r");
        until(() -> colors.savedColors.equals(Map.of("Sea", "#FF8000")));
        w.focus();
        color(w, 140, 165);
        until(() -> colors.savedColors.isEmpty());
        assertEquals(Map.of(), ColorConfig.load().savedColors);
    }

    /** Opens the first bubble's Color menu, clicks the row at y, then the saved colour's item at y. */
    private static void color(TestWindow w, int y, int itemY) {
        w.click(60, 55, 3);
        w.click(70, 115, 1);
        w.click(190, y, 1);
        if (itemY > 0) {
            w.click(190, itemY, 1);
        }
    }

    @Test
    void theMouseHoversScrollsAndDrags() {
        TestWindow w = withTwenty("Mouse");
        WindowsClient.TextBubble first = w.bubbles().getFirst();
        Map<WindowsClient.TextBubble, Float> hover = w.of("bubbleHoverStates");
        w.move(60, 55);
        w.move(62, 56);
        w.move(64, 57);
        until(() -> hover.getOrDefault(first, 0f) > 0.4f);

        // The last bubble, at y 810, shows at y 480 once the wheel reaches its end.
        for (int i = 0; i < 12; i++) {
            w.click(400, 300, 5);
        }
        until(() -> Math.abs(w.<Float>of("scrollOffsets") - 330f) < 0.5f);
        until(() -> w.brightest(42, 472, 8, 30) > 0.8);
        w.click(60, 485, 3);
        w.click(70, 572, 1);
        until(() -> w.bubbles().size() == 19 && !w.bubbleTexts().contains("m20"));

        for (int i = 0; i < 12; i++) {
            w.click(400, 300, 4);
        }
        until(() -> w.<Float>of("scrollOffsets") == 0f);
        w.move(60, 55);
        TestWindow.xdotool("mousedown", "1");
        // The press reads the pointer when it is handled, so the drag must start before it moves.
        until(() -> w.of("draggedBubble") == first);
        w.move(300, 300);
        TestWindow.xdotool("mouseup", "1");
        UIPositioningSystem positions = w.of("windowPositioningSystems");
        until(() -> new Point(290, 295).equals(((Map<?, ?>) field(positions, "preferredPositions")).get("bubble-0")));
    }

    @Test
    void aResizedWindowDrawsItsLayoutScaledToFillIt() {
        TestWindow w = withTwenty("Big");
        // At 600x450 m9, at y 370, shows at y 270 to 300.
        TestWindow.xdotool("windowsize", w.xid, "600", "450");
        until(() -> w.brightest(33, 273, 6, 24) > 0.8);
        TestWindow.xdotool("windowsize", w.xid, "1000", "750");
        // At 1.25 times the size the plus button still starts at (10, 5), the Enter button at (775, 700).
        until(() -> w.brightest(12, 7, 4, 4) > 0.6 && w.brightest(890, 725, 20, 10) > 0.6);
        // The wheel reaches m20, at y 810, as at 800x600; it shows at y 588 to 638 and takes its right-click there.
        for (int i = 0; i < 12; i++) {
            w.click(500, 300, 5);
        }
        until(() -> Math.abs(w.<Float>of("scrollOffsets") - 330f) < 0.5f);
        w.click(75, 612, 3);
        until(() -> field(w.of("activeContextMenus"), "targetBubble") == w.bubbles().getLast());
    }

    @Test
    void theWindowsOwnCloseButtonClosesIt() throws Exception {
        TestWindow w = TestWindow.open("Closing");
        // Openbox's Alt+F4 asks the window to close, as its close button does.
        Process windowManager = new ProcessBuilder("openbox").start();
        try {
            until(() -> {
                w.focus();
                w.key("alt+F4");
                return !run("/windows list").toString().contains("Closing");
            });
        } finally {
            windowManager.destroy();
            windowManager.waitFor();
        }
    }
}
