/*
 * Small static helpers that read a stream into text, shift a rectangle, and ask the Android
 * platform about available memory, WebView support and new view ids.
 */
package com.calsavex.ads.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class Utils {

    /**
     * Reads the stream line by line and joins the lines with no separator, so line breaks are
     * dropped. A read error returns an empty string. Closing the reader also closes the stream,
     * and that happens whether or not the read succeeded.
     */
    public static String getStringFromStream(InputStream stream, Charset encoding) {
        StringBuilder stringData = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));
        try {
            String nextLine;
            while ((nextLine = reader.readLine()) != null){
                stringData.append(nextLine);
            }
        } catch (IOException e){
            return "";
        } finally {
            try {
                reader.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        return stringData.toString();
    }

    /**
     * Subtracts the offset from both corners, so (10, 20, 110, 220) with offset (5, 5) gives (5,
     * 15, 105, 215).
     */
    public static Rect subsRectOffset(Rect rect, Point offset){
        return new Rect(rect.left - offset.x, rect.top - offset.y,
                rect.right - offset.x, rect.bottom - offset.y);
    }

    public static int getMemorySizeMB(@NonNull Context cx) {
        ActivityManager am = ((ActivityManager) cx.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Divides available memory in bytes by 1048576 and truncates, so 3,670,016,000 bytes gives
        // 3500.
        return (int) (mi.availMem / 1048576.0);
    }

    public static boolean isWebViewPackageExisted(@NonNull Context cx) {
        return cx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
