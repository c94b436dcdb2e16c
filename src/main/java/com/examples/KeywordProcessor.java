package com.examples;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Replaces the keywords in a message with their values, worked out at the moment it is sent.
 * "at {time}" at half past two gives "at 14:30:00". Text without a keyword comes back unchanged.
 */
@Environment(EnvType.CLIENT)
public class KeywordProcessor {
    private static final String TIME = "{time}";
    private static final String DATE = "{date}";

    public String processKeywords(String text) {
        return text
            .replace(TIME, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")))
            .replace(DATE, LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
    }

    /**
     * The keywords as a user types them.
     */
    public static String[] getAvailableKeywords() {
        return new String[]{TIME, DATE};
    }
}
