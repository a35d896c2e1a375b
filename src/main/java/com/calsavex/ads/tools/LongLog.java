/*
 * Splits a message into 2000-character pieces and writes each piece as its own Logcat entry, at
 * debug level through d or error level through e.
 */
package com.calsavex.ads.tools;

import android.util.Log;

public class LongLog {
    private enum LogLevel { debug, error }

    public static void d(String TAG, String longMessage) {
        logInChunks(LogLevel.debug, TAG, longMessage);
    }

    public static void e(String TAG, String longMessage) {
        logInChunks(LogLevel.error, TAG, longMessage);
    }

    private static void logInChunks(LogLevel type, String TAG, String longMessage) {
        int maxLogSize = 2000;

        // For a length of 4500 the loop runs i = 0..2 and logs [0,2000), [2000,4000) and
        // [4000,4500). An empty message still makes one call with an empty string.
        for(int i = 0; i <= longMessage.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i+1) * maxLogSize;
            end = end > longMessage.length() ? longMessage.length() : end;

            switch (type) {
                case debug:
                    Log.d(TAG, longMessage.substring(start, end));
                    break;
                case error:
                    Log.e(TAG, longMessage.substring(start, end));
                    break;
            }
        }
    }
}
