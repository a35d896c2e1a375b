/*
 * Static helpers for reading a text stream, shifting a rectangle, drawing one bitmap centred over
 * another, and reading the device's available memory. The methods are independent of each other
 * and keep no state.
 */
package com.calsavex.ads.ads.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public final class Utils {
	public static final String TAG = "Utils";


	/**
	 * Reads the stream line by line and joins the lines without separators, so "a\nb" becomes
	 * "ab". Closing the reader also closes the given stream.
	 */
	static public String getStringFromStream(InputStream is, final Charset charset) {
		String body = "";
		StringBuilder sb = new StringBuilder();
		String line;
		BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));

		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			body = sb.toString();
		} catch (IOException e) {
			// a read error yields an empty body
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return body;
	}
	
	/**
	 * Moves the rectangle by minus the offset: (10,20,30,40) with offset (5,5) gives (5,15,25,35).
	 */
	static public Rect subsRectOffset(Rect rect, Point offset) {
	    return new Rect(
                rect.left - offset.x,
                rect.top - offset.y,
                rect.right - offset.x,
                rect.bottom - offset.y
                );
    }

    /**
     * Returns a new bitmap the size of the background with the foreground centred horizontally. A
     * verticalMargin of 0 centres it vertically; otherwise it is used as the top edge. For a
     * 100x200 background and 40x50 foreground with margin 0, it is drawn at left 30, top 75.
     */
    static public Bitmap mergeTwoBitmaps(Bitmap background, Bitmap foreground, int verticalMargin) {
        float bgWidth = (float)background.getWidth();
        float bgHeight = (float)background.getHeight();

        float fgWidth = (float)foreground.getWidth();
        float fgHeight = (float)foreground.getHeight();

        float leftOffset = (float)((bgWidth * 0.5) - (fgWidth * 0.5));
        float topOffset = verticalMargin == 0 ? (float)((bgHeight * 0.5) - (fgHeight * 0.5)) : verticalMargin;

        Bitmap newBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(background, new Matrix(), null);
        canvas.drawBitmap(foreground, leftOffset, topOffset, null);

        return newBitmap;
    }

    static public int getMemorySizeMB(Context cx) {
        ActivityManager actManager = (ActivityManager) cx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // availMem is in bytes; dividing by 1048576 gives whole mebibytes, truncated down.
        return (int)(memInfo.availMem / 1048576L);
    }
}
