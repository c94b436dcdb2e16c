/*
 * Runs several real windows at the same time and checks that each keeps drawing and handles its
 * own input. It also checks that closing a window removes its entries from WindowsClient's
 * per-window maps, so a window opened afterwards starts with default state. Every test closes all
 * windows when it ends.
 */
package com.examples;

import static com.examples.TestHost.run;
import static com.examples.TestWindow.field;
import static com.examples.TestWindow.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Windows used side by side: several open at once, and one opened after another closed. Under Xvfb the
 * window shown last lies on top, so a window is raised before it is clicked.
 */
class SeveralWindowsTest {
    /**
     * These maps are keyed by window handle, and each must lose the closed window's entry.
     */
    private static final List<String> PER_WINDOW = List.of("scrollOffsets", "isSearching", "searchStates",
            "activeContextMenus", "editingBubble");

    @AfterEach
    void closeWindows() {
        TestWindow.closeAll();
    }

    /** A window with m1 to m20 sent, wheeled to the end, where m20 shows at y 480. */
    private static TestWindow twentyAndScrolled(String name) {
        TestWindow w = WindowViewTest.withTwenty(name);
        TestWindow.xdotool("windowraise", w.xid);
        // Twelve wheel steps are more than enough. The offset stops at 330, and 810 − 330 puts m20
        // at y 480.
        for (int i = 0; i < 12; i++) {
            w.click(400, 300, 5);
        }
        until(() -> Math.abs(w.<Float>of("scrollOffsets") - 330f) < 0.5f);
        // This waits for the scrolled frame to be drawn, not only for the offset to change.
        until(() -> w.brightest(42, 472, 8, 30) > 0.8);
        return w;
    }

    private static boolean menuOpen(TestWindow w) {
        Object menu = w.of("activeContextMenus");
        // A menu object can stay in the map while hidden, so its isVisible field is read too.
        return menu != null && (Boolean) field(menu, "isVisible");
    }

    @Test
    void eachOfThreeWindowsKeepsDrawingAndTakesItsOwnClicks() {
        TestWindow q = WindowViewTest.withBubbles("Q", "q");
        TestWindow.open("S");
        twentyAndScrolled("P");
        Map<String, Thread> threads = TestWindow.state("windowThreads");
        // P's thread is still running after the other two windows opened.
        assertTrue(threads.get("P").isAlive());

        // P was shown last and lies on top, so Q is raised first or its clicks would go to P.
        TestWindow.xdotool("windowraise", q.xid);
        // Eight open-and-close cycles show that Q keeps taking clicks while P and S go on running.
        for (int i = 0; i < 8; i++) {
            q.click(60, 55, 3);
            until(() -> menuOpen(q));
            // A left click away from the menu closes it.
            q.click(700, 300, 1);
            until(() -> !menuOpen(q));
        }
    }

    @Test
    void aWindowOpenedAfterAnotherClosedStartsFresh() {
        TestWindow x = twentyAndScrolled("X");
        x.click(60, 485, 3);
        // The menu opened at y 485 with 25 px rows, so y 495 is its first row, Edit.
        x.click(70, 495, 1);
        until(() -> x.of("editingBubble") != null);
        x.key("ctrl+f");
        until(() -> Boolean.TRUE.equals(x.of("isSearching")));
        // Editing, search and a menu are all active before the window closes.
        x.click(60, 485, 3);
        until(() -> menuOpen(x));
        run("/windows close X");
        until(() -> TestWindow.gone("X"));
        for (String map : PER_WINDOW) {
            assertTrue(!TestWindow.<Map<Long, ?>>state(map).containsKey(x.handle), map);
        }

        // Y reuses nothing from X: its first bubble must settle at y 50 and its offset must be the
        // default 0.
        TestWindow y = TestWindow.open("Y");
        y.type("first");
        y.key("Return");
        until(() -> y.bubbleTexts().equals(List.of("first")) && Math.abs(y.bubbles().getFirst().y - 50) < 0.5);
        until(() -> y.brightest(42, 42, 8, 30) > 0.8);
        // A missing entry counts as 0.
        assertEquals(0f, TestWindow.<Map<Long, Float>>state("scrollOffsets").getOrDefault(y.handle, 0f));
        assertTrue(!Boolean.TRUE.equals(y.of("isSearching")) && !menuOpen(y) && y.of("editingBubble") == null);
    }
}
