/*
 * Keeps a bounded, time-stamped history of errors that all threads share, logs each one, and can
 * write the whole history to a text file. handleError appends to the deque and trims it in one
 * synchronized block, then logs outside the lock. getRecentErrors copies the deque under the same
 * lock, so readers iterate a snapshot and never the live deque. generateErrorReport builds the
 * report in memory from one snapshot and then writes it. If the write fails, handleError gets the
 * failure, so it becomes one more record.
 */
package com.examples;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records the mod's errors with their time and logs them. The stack trace is logged only in debug
 * mode. Only the last MAX_ERRORS records are kept, oldest first.
 */
@Environment(EnvType.CLIENT)
public class ErrorHandler {
    private static final Logger LOGGER = LogManager.getLogger("WindowsClient");
    /**
     * With a cap of 50, the 51st error evicts the first, so a report never shows more than the 50
     * newest.
     */
    private static final int MAX_ERRORS = 50;
    /**
     * A plain ArrayDeque is not thread-safe, so every read and write below goes through
     * synchronized (errors).
     */
    private static final Deque<ErrorRecord> errors = new ArrayDeque<>();
    /**
     * It is volatile, so a toggle made on one thread is seen by the next handleError on any thread
     * without a lock.
     */
    private static volatile boolean debugMode = false;

    @Environment(EnvType.CLIENT)
    public static class ErrorRecord {
        final LocalDateTime timestamp;
        final String message;
        /**
         * May be null. The report then prints the message line only.
         */
        final Throwable error;

        ErrorRecord(LocalDateTime timestamp, String message, Throwable error) {
            this.timestamp = timestamp;
            this.message = message;
            this.error = error;
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void handleError(String message, Throwable error) {
        // Adding and trimming in one block means no other thread can see more than MAX_ERRORS
        // records or trim the same overflow twice.
        synchronized (errors) {
            errors.addLast(new ErrorRecord(LocalDateTime.now(), message, error));
            if (errors.size() > MAX_ERRORS) {
                errors.removeFirst();
            }
        }
        // Logging happens after the lock is released, so a slow log appender does not hold up
        // other threads that are recording errors.
        if (debugMode) {
            LOGGER.error(message, error);
        } else {
            // Both placeholders are filled, so the error is printed in its string form on the
            // message line.
            LOGGER.error("{}: {}", message, error);
        }
    }

    /**
     * Returns a copy, oldest first. Errors recorded later do not show up in it.
     */
    public static List<ErrorRecord> getRecentErrors() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    /**
     * Writes every recorded error, with its time and stack trace, to a new file in the working
     * directory and logs where.
     */
    public static void generateErrorReport() {
        LocalDateTime now = LocalDateTime.now();
        // The name has a resolution of one second. A second report in the same second gets the
        // same name, and Files.writeString's default options replace the first file.
        Path file = Path.of("windowsclient-error-report-"
            + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".txt");
        // Writing to a StringWriter cannot fail, so the only possible IOException is the final
        // Files.writeString.
        StringWriter report = new StringWriter();
        PrintWriter out = new PrintWriter(report);
        out.println("WindowsClient error report, " + now.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        // Taken once. An error recorded while the report is built, including a failed write below,
        // is not in this report.
        List<ErrorRecord> records = getRecentErrors();
        if (records.isEmpty()) {
            out.println("No errors recorded.");
        }
        for (ErrorRecord record : records) {
            out.println();
            out.println("[" + record.timestamp.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "] " + record.message);
            if (record.error != null) {
                record.error.printStackTrace(out);
            }
        }
        try {
            Files.writeString(file, report.toString());
            LOGGER.info("Error report written to {}", file.toAbsolutePath());
        } catch (IOException e) {
            handleError("Could not write the error report to " + file.toAbsolutePath(), e);
        }
    }
}
