/*
 * Drives a real 800x600 window with xdotool, using typing, key presses and clicks at the
 * coordinates given in the class comment. It then reads WindowsClient's per-window state by
 * reflection. Input is handled on other threads, so every check goes through until, which retries
 * until the state matches. Each test opens its own named window, and closeAll removes it
 * afterwards.
 */
package com.examples;

import static com.examples.TestWindow.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Typing and sending in a real window, history, tabs, the tab menu and the bubble menu.
 * In the 800x600 window the text box spans y 560 to 600, the Enter button x 620 to 790, the plus
 * button x 10 to 30 and the tabs, 5 px apart, start at x 40: Main 112 px wide, "Tab N" 130 px.
 * Bubble i settles at x 50, y 50 + 40i, and a menu's rows are 25 px high from where it was opened.
 */
class WindowInputTest {
    @AfterEach
    void closeWindows() {
        TestWindow.closeAll();
    }

    @Test
    void typedTextIsEditedAtTheCursorAndSentAsBubbles() {
        TestWindow w = TestWindow.open("Send");
        w.type("hello");
        // Two Lefts from the end of "hello" move the cursor from 5 to 3. Typing X there gives
        // "helXlo" with the cursor at 4.
        w.key("Left", "Left");
        w.type("X");
        until(() -> w.input().equals("helXlo") && w.cursor() == 4);
        // Home then Delete removes h, giving "elXlo". End then BackSpace removes o, giving "elXl"
        // with the cursor at 4.
        w.key("Home", "Delete", "End", "BackSpace");
        until(() -> w.input().equals("elXl") && w.cursor() == 4);
        // Taking characters as 18 px wide from x 10, x 41 lies past the middle of the second one.
        // The cursor lands at 2, so Y goes between l and X.
        w.click(10 + 2 * 18 + 5, 580, 1);
        w.type("Y");
        until(() -> w.input().equals("elYXl"));
        w.key("Return");
        until(() -> w.bubbleTexts().equals(List.of("elYXl")) && w.input().isEmpty());

        String sixty = "a message of sixty characters that once froze the window: ok";
        w.type(sixty);
        w.key("Return");
        w.type("by the button");
        // The Enter button, at x 620 to 790, sends just as Return does.
        w.click(700, 580, 1);
        until(() -> w.bubbleTexts().equals(List.of("elYXl", sixty, "by the button")));
        // Bubble i settles at y 50 + 40i, so the second bubble is at 90 and the third at 130.
        until(() -> Math.abs(w.bubbles().get(2).y - 130) < 1 && Math.abs(w.bubbles().get(1).y - 90) < 1);
    }

    @Test
    void upAndDownRecallTheSentMessagesAndGiveBackTheDraft() {
        TestWindow w = TestWindow.open("History");
        // The history keeps the raw {date}, as the recall at 757 shows.
        w.type("one {date}");
        w.key("Return");
        w.type("two");
        w.key("Return");
        w.type("draft");
        until(() -> w.input().equals("draft"));
        // The first Up saves the draft and brings back the newest message.
        w.key("Up");
        until(() -> w.input().equals("two"));
        // The second Up stays at the oldest message. The cursor goes to its end: 10, the length of
        // "one {date}".
        w.key("Up", "Up");
        until(() -> w.input().equals("one {date}") && w.cursor() == 10);
        w.key("Down");
        until(() -> w.input().equals("two"));
        w.key("Down");
        // Going Down past the newest message gives the draft back.
        until(() -> w.input().equals("draft"));
    }

    @Test
    void tabsAreAddedSelectedSwitchedAndClosed() {
        TestWindow w = TestWindow.open("Tabs");
        // The plus button adds Tab 2 and selects it.
        w.click(20, 15, 1);
        until(() -> w.tabNames().equals(List.of("Main", "Tab 2")) && w.activeTab() == 1);
        // Ctrl+T adds a tab without switching to it.
        w.key("ctrl+t");
        until(() -> w.tabNames().equals(List.of("Main", "Tab 2", "Tab 3")) && w.activeTab() == 1);
        w.click(45, 15, 1);
        until(() -> w.activeTab() == 0);
        // Tab 2 starts at 40 + 112 + 5 = 157, so x 159 is just inside it.
        w.click(159, 15, 1);
        until(() -> w.activeTab() == 1);
        // Tab 3 spans 292 to 422. A click at x 409, near its right end, closes it.
        w.click(409, 15, 1);
        until(() -> w.tabNames().equals(List.of("Main", "Tab 2")) && w.activeTab() == 1);
        // Both shortcuts wrap around with two tabs: Ctrl+Tab goes from 1 to 0, and Ctrl+Shift+Tab
        // goes from 0 back to 1.
        w.key("ctrl+Tab");
        until(() -> w.activeTab() == 0);
        w.key("ctrl+shift+Tab");
        until(() -> w.activeTab() == 1);
        // The second Ctrl+W leaves Main in place. Waiting for the typed x shows both keys were
        // handled before the tabs are read.
        w.key("ctrl+w", "ctrl+w");
        w.type("x");
        until(() -> w.input().equals("x"));
        assertEquals(List.of("Main"), w.tabNames());
        // Eleven Ctrl+T presses give only 10 tabs. Waiting for "xy" shows every press was handled
        // before the count.
        for (int i = 0; i < 11; i++) {
            w.key("ctrl+t");
        }
        w.type("y");
        until(() -> w.input().equals("xy"));
        assertEquals(10, w.tabs().size());
    }

    @Test
    void theTabMenuRenamesColorsClosesAndClears() {
        TestWindow w = TestWindow.open("TabMenu");
        w.key("ctrl+t", "ctrl+t");
        until(() -> w.tabs().size() == 3);
        // The upper part of Rename lies in the tab bar.
        w.click(200, 10, 3);
        // The menu opened at y 10 with 25 px rows, so y 20 is its first row.
        w.click(210, 20, 1);
        // Five backspaces erase "Tab 2". The active tab stays 0, because the tabs were added with
        // Ctrl+T.
        renameTo("\b\b\b\b\bNotes", "Return");
        until(() -> w.tabNames().equals(List.of("Main", "Notes", "Tab 3")) && w.activeTab() == 0);
        // The rename window took the focus, so the main window gets it back before its next click.
        w.focus();
        w.click(200, 10, 3);
        w.click(210, 20, 1);
        // A name of spaces only is not applied, as the names checked at 811 show.
        renameTo("\b\b\b\b\b  ", "Return");
        w.focus();
        w.click(200, 10, 3);
        w.click(210, 20, 1);
        renameTo("X", "Escape");
        assertEquals(List.of("Main", "Notes", "Tab 3"), w.tabNames());

        w.focus();
        w.click(200, 10, 3);
        // Its second row, from y 35 to 60, opens the colours at the right. The click at (330, 95)
        // picks one with red at 1 and green and blue at 0.
        w.click(210, 45, 1);
        w.click(330, 95, 1);
        until(() -> rgb(w.tabs().get(1).color).equals(List.of(1f, 0f, 0f)));

        // Tab 3's menu stays open while Notes closes with Ctrl+W; its Close then closes Tab 3.
        w.click(200, 15, 1);
        // This right-click at x 350 lies inside Tab 3. The click just before, at x 200, made Notes
        // active, so the Ctrl+W below closes Notes.
        w.click(350, 10, 3);
        w.key("ctrl+w");
        until(() -> w.tabNames().equals(List.of("Main", "Tab 3")));
        // From the menu's top at y 10, y 70 lies in the third row, 60 to 85.
        w.click(360, 70, 1);
        until(() -> w.tabNames().equals(List.of("Main")));

        w.type("m1");
        w.key("Return");
        until(() -> w.bubbleTexts().equals(List.of("m1")));
        w.click(60, 10, 3);
        // The third row of Main's menu empties the active tab's bubbles.
        w.click(70, 70, 1);
        until(() -> w.bubbles().isEmpty());
    }

    @Test
    void theBubbleMenuEditsAndDeletes() {
        TestWindow w = TestWindow.open("BubbleMenu");
        w.type("hi");
        w.key("Return");
        // The bubble has to settle at y 50 first, so the right-click at y 55 lands on it.
        until(() -> w.bubbleTexts().equals(List.of("hi")) && Math.abs(w.bubbles().getFirst().y - 50) < 1);
        w.type("a draft longer than the bubble");
        w.click(60, 55, 3);
        // Edit replaces the unsent draft with the bubble's text and puts the cursor at its end, 2.
        w.click(70, 65, 1);
        until(() -> w.input().equals("hi") && w.cursor() == 2);
        w.type(" edited");
        until(() -> w.input().equals("hi edited"));
        // Return while editing changes that bubble in place instead of adding one.
        w.key("Return");
        until(() -> w.bubbleTexts().equals(List.of("hi edited")) && w.input().isEmpty());

        w.click(60, 55, 3);
        w.click(70, 65, 1);
        until(() -> w.input().equals("hi edited"));
        // Escape ends the edit, leaves the bubble unchanged and clears the input.
        w.key("Escape");
        until(() -> w.input().isEmpty() && w.of("editingBubble") == null);
        assertEquals(List.of("hi edited"), w.bubbleTexts());

        w.click(60, 55, 3);
        // The menu opened at y 55, and its fourth row, Delete, spans 130 to 155.
        w.click(70, 140, 1);
        until(() -> w.bubbles().isEmpty());
    }

    /** Types into the rename window that the click opened, ends with the key, and waits until it is gone. */
    private static void renameTo(String keys, String end) {
        // The popup has no handle of its own in WindowsClient's maps, so it is used only for its X
        // id.
        TestWindow rename = TestWindow.popup("Rename Tab");
        rename.type(keys);
        rename.key(end);
        // Waiting here ensures the caller's next focus goes to the main window and not to the
        // closing popup.
        until(() -> TestWindow.gone("Rename Tab"));
    }

    static List<Float> rgb(Object color) {
        // The colour object's r, g and b floats are read by reflection, in that order.
        return List.of((Float) TestWindow.field(color, "r"), (Float) TestWindow.field(color, "g"), (Float) TestWindow.field(color, "b"));
    }
}
