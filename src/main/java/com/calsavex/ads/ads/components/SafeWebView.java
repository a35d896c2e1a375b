/*
 * WebView subclass whose setOverScrollMode catches any exception from the platform implementation
 * so the view keeps working; exceptions carrying a message are printed and sent to the
 * Controller's message logger at error level.
 */
package com.calsavex.ads.ads.components;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.calsavex.ads.Controller;
import com.calsavex.ads.tools.MessageLogger;

public class SafeWebView extends WebView {
    public SafeWebView(Context ctx) {
        super(ctx);
    }

    @Override
    public void setOverScrollMode(int mode) {
        try {
            super.setOverScrollMode(mode);
        } catch (Exception ex) {
            String message = ex.getMessage();

            // An exception with a null message is swallowed with no output at all.
            if (message != null) {
                ex.printStackTrace();
                Controller.getInstance().logMessage("WebView Error: " + Log.getStackTraceString(ex), MessageLogger.ERROR, "DIO_SDK");
            }
        }
    }
}
