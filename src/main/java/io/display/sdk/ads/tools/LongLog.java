/*
 * Logs a long debug message as successive chunks of at most 2000 characters.
 */
package io.display.sdk.ads.tools;

import android.util.Log;

public class LongLog {
    public static void d(String TAG, String msg){
        int maxLogSize = 2000;
        // A 4500-character message logs chunks 0–2000, 2000–4000 and 4000–4500.
        for(int i = 0; i <= msg.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i+1) * maxLogSize;
            end = end > msg.length() ? msg.length() : end;
            Log.d(TAG, msg.substring(start, end));
        }
    }
}
