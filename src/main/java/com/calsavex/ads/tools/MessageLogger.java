/*
 * Keeps an in-memory, timestamped text log. log hands each message to a single background thread,
 * which appends it to a buffer that is trimmed once it grows large. getString returns the text so
 * far, and finish clears the buffer and stops the thread.
 */
package com.calsavex.ads.tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageLogger {
    public static final int INFO = 0;
    public static final int DEBUG = 1;
    public static final int ERROR = 2;
    public static final int COLLECT_REPORT = 3;

    public static final int BUFFER_SIZE = 60000;
    public static final int DELTA_BUFFER_SIZE = 20000;

    /**
     * Static, so every instance shares one queue: finish on any instance stops it, and log on all
     * instances then drops messages.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DateFormat dateFormat;
    private final StringBuffer buffer;


    public MessageLogger() {
        buffer = new StringBuffer();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    }

    private void appendEntry(String message) {
        final String date = dateFormat.format(new Date());

        synchronized (this) {
            buffer.append("[").append(date).append("]").append(" ");
            buffer.append(message).append(System.lineSeparator()).append(System.lineSeparator());
            // Once the buffer reaches 60000 characters, the first 40000 are deleted and a line of
            // dots marks the cut. This leaves roughly 20000 characters plus the marker.
            if (buffer.length() >= BUFFER_SIZE) {
                try {
                    buffer.delete(0, DELTA_BUFFER_SIZE * 2);
                    buffer.insert(0, "............." + System.lineSeparator());
                } catch (Exception e) {
                    clear();
                }
            }
        }
    }

    public void log(String message) {
        if(!executor.isShutdown()) {
            executor.execute(() -> appendEntry(message));
        }
    }

    public String getString() {
        return buffer.toString();
    }

    public void clear() {
        if (buffer.length() > 0) {
            buffer.setLength(0);
        }
    }

    public void finish() {
        clear();
        executor.shutdown();
    }
}
