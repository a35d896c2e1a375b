/*
 * Fires a request whose response content is ignored, running the call on its own thread. When
 * collectLog is set, it records the given message together with the HTTP status code. Failures are
 * only printed as stack traces, and no listener or main-thread callback is involved.
 */
package com.calsavex.ads.network;

import com.calsavex.ads.Controller;
import com.calsavex.ads.tools.MessageLogger;

import okhttp3.Request;
import okhttp3.Response;

public class SimpleRequestThread extends AbstractRequestThread {

    private final String logMessage;
    private final boolean collectLog;

    /**
     * Defaults to not logging the outcome.
     */
    public SimpleRequestThread(Request request, String message) {
        this(request, message, false);
    }

    public SimpleRequestThread(Request request, String message, boolean collectLog) {
        super(request);
        logMessage = message;
        this.collectLog = collectLog;
    }

    @Override
    public void run() {
        try (Response response = httpClient.newCall(request).execute()) {
            response.isSuccessful();
            if (collectLog) {
                Controller.getInstance().logMessage(logMessage + ", response code: " + response.code(), MessageLogger.COLLECT_REPORT, "DIO_SDK");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
