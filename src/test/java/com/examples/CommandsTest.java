/*
 * Runs /windows lines through the shared TestHost, as a user would type them, and compares the
 * exact answers. The first test covers one session of opening, listing and closing. The second
 * feeds malformed lines and then checks that the dispatcher still answers. State carries over
 * between lines and between tests, because the host starts once.
 */
package com.examples;

import static com.examples.TestHost.await;
import static com.examples.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The entrypoint from fabric.mod.json registers /windows, which opens, lists and closes windows. */
class CommandsTest {
    @Test
    void openListAndCloseWindows() {
        // This only holds if no earlier test left a window open, because the host is shared.
        assertEquals(List.of("No windows open."), run("/windows list"));
        assertEquals(List.of("Opened window: Window-1"), run("/windows open"));
        // A named window does not use up a number: the next unnamed one at 255 is Window-2.
        assertEquals(List.of("Opened window: A"), run("/windows open A"));
        // The duplicate is refused through sendError, which TestHost prefixes with "error: ".
        assertEquals(List.of("error: A window with that name already exists!"), run("/windows open A"));
        assertEquals(List.of("Opened window: Window-2"), run("/windows open"));
        // Names are listed in the order they were opened, after the header and a line break.
        assertEquals(List.of("Open windows: \nWindow-1, A, Window-2"), run("/windows list"));
        // A trailing ? asks for suggestions. The lowercase w still matches both Window-N names but
        // not A.
        assertEquals(List.of("Suggestions: Window-1, Window-2"), run("/windows close w?"));

        assertEquals(List.of("Closed window: A"), run("/windows close A"));
        // Close is answered at once, but the window goes away in work queued for the main thread.
        // await runs that work until the list changes.
        await(() -> run("/windows list").equals(List.of("Open windows: \nWindow-1, Window-2")));
        assertEquals(List.of("error: Window 'A' not found."), run("/windows close A"));
        // With no name, close takes Window-2, the later of the two open windows.
        assertEquals(List.of("Closed window: Window-2"), run("/windows close"));
        await(() -> run("/windows list").equals(List.of("Open windows: \nWindow-1")));
        // The number 2 is free again, so the unnamed open reuses it.
        assertEquals(List.of("Opened window: Window-2"), run("/windows open"));
        assertEquals(List.of("Closed window: Window-2"), run("/windows close \"Window-2\""));
        assertEquals(List.of("Closed window: Window-1"), run("/windows close Window-1"));
        await(() -> run("/windows list").equals(List.of("No windows open.")));
        assertEquals(List.of("error: No windows to close."), run("/windows close"));
    }

    @Test
    void badLinesAnswerWithAnErrorAndTheHostGoesOn() {
        // Each parse error comes back as an error line rather than an exception. The last
        // assertion, at 278, shows the dispatcher still runs commands afterwards.
        assertTrue(run("/windows opn").getFirst().startsWith("error: Unknown or incomplete command"));
        assertTrue(run("/windows").getFirst().startsWith("error: Unknown or incomplete command"));
        assertTrue(run("/windows list extra").getFirst().startsWith("error: Incorrect argument"));
        assertTrue(run("/windows open \"A").getFirst().startsWith("error: Unclosed quoted string"));
        assertEquals(List.of("Suggestions: open"), run("/windows op?"));
        assertEquals(List.of("No windows open."), run("/windows list"));
    }
}
