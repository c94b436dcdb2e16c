/*
 * Checks the keyword list and replacement, ColorConfig's file round trip, and the error path. A
 * corrupt colour file makes a record, which /windows errors then lists and /windows report writes
 * with its stack trace. The tests write the real config file relative to the working directory and
 * delete it afterwards. The error test relies on ErrorHandler's static history, which all tests
 * share.
 */
package com.examples;

import static com.examples.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Keywords, the saved colours' file, errors, the report and debug mode. */
class KeywordsColorsAndErrorsTest {
    /**
     * This is the same relative path ColorConfig uses, so the test reads and writes the file the
     * mod itself would.
     */
    private static final Path COLORS = Path.of("config", "windowsclient-colors.json");

    @Test
    void keywordsAreListedAndReplacedWhenSent() {
        assertEquals(List.of("Available keywords:", "  {time}", "  {date}"), run("/windows keywords"));
        KeywordProcessor keywords = new KeywordProcessor();
        String sent = keywords.processKeywords("at {time} on {date}");
        // The time and date change from run to run, so only their shape is checked.
        assertTrue(sent.matches("at \\d\\d:\\d\\d:\\d\\d on \\d{4}-\\d\\d-\\d\\d"), sent);
        // Braces around anything that is not a keyword are left as they are.
        assertEquals("no keyword {here}", keywords.processKeywords("no keyword {here}"));
    }

    @Test
    void savedColorsAreWrittenReadBackAndRemoved() throws IOException {
        // Starting with no file means load must give an empty map.
        Files.deleteIfExists(COLORS);
        ColorConfig config = ColorConfig.load();
        assertTrue(config.savedColors.isEmpty());
        config.addColor("Sky", "#87CEEB");
        config.addColor("Rose", "FF007F");
        // Reloading from disk shows that each addColor saved the file and kept the insertion
        // order. Each hex value is stored as entered, with or without #.
        assertEquals(List.of("Sky=#87CEEB", "Rose=FF007F"), ColorConfig.load().savedColors.entrySet().stream().map(Object::toString).toList());
        config.removeColor("Sky");
        // The removal is checked on a fresh load, so it shows that removeColor rewrote the file
        // too.
        assertEquals(List.of("Rose"), List.copyOf(ColorConfig.load().savedColors.keySet()));
        Files.delete(COLORS);
    }

    @Test
    void aBrokenColorFileGivesNoColorsAndIsListedAndReported() throws IOException {
        Files.createDirectories(COLORS.getParent());
        // Gson fails on the truncated JSON. load catches the failure, reports it and gives no
        // colours.
        Files.writeString(COLORS, "{ \"Sky\": ");
        assertTrue(ColorConfig.load().savedColors.isEmpty());
        Files.delete(COLORS);

        List<String> errors = run("/windows errors");
        assertEquals("Recent errors:", errors.getFirst());
        // The newest record is listed last, so the last line is the read failure just caused.
        assertTrue(errors.getLast().matches("§c\\[\\d\\d:\\d\\d:\\d\\d] Could not read saved colors from .*windowsclient-colors.json"), errors.getLast());

        run("/windows report");
        try (Stream<Path> files = Files.list(Path.of(""))) {
            Path report = files.filter(f -> f.getFileName().toString().startsWith("windowsclient-error-report-")).findFirst().orElseThrow();
            String text = Files.readString(report);
            // The file is deleted before the assertions, so a failing check does not leave it in
            // the working directory.
            Files.delete(report);
            assertTrue(text.contains("] Could not read saved colors from "), text);
            // The stack trace appears even though debug mode is off, because the report always
            // prints it.
            assertTrue(text.contains("at com.examples.ColorConfig.load("), text);
        }
    }

    @Test
    void debugModeTurnsOnThenOff() {
        assertEquals(List.of("Debug mode enabled"), run("/windows debug"));
        assertTrue(ErrorHandler.isDebugMode());
        // The second toggle turns debug mode off again, so later tests log without it.
        assertEquals(List.of("Debug mode disabled"), run("/windows debug"));
    }
}
