/*
 * Fire-and-forget request task that runs its request on the shared pool and ignores the response
 * body and outcome. Only when shouldCollectLog is set does it log the supplied message with the
 * status code. Exceptions are printed and otherwise swallowed.
 */
package com.calsavex.ads.network;

import android.util.Log;

import com.calsavex.ads.Controller;

import okhttp3.Request;
import okhttp3.Response;

public class SimpleRequestTask extends AbstractRequestTask {

    private final boolean shouldCollectLog;
    private final String logMessage;

    /**
     * Defaults shouldCollectLog to false, so tasks built this way log nothing.
     */
    public SimpleRequestTask(Request request, String logMessage) {
        this(request, logMessage, false);
    }

    public SimpleRequestTask(Request request, String logMessage, boolean shouldCollectLog) {
        super(request);
        this.logMessage = logMessage;
        this.shouldCollectLog = shouldCollectLog;
    }

    @Override
    public void run() {
        try (Response response = HttpClientProvider.getInstance().newCall(request).execute()) {
            response.isSuccessful();
            if (shouldCollectLog) {
                Controller.getInstance().logMessage(logMessage
                        + ", response code: "+response.code(), Log.DEBUG, "DIO_SDK");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
