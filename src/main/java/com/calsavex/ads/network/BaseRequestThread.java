/*
 * Runs one HTTP call off the main thread, turns the reply into a JSON object and reports to the
 * listener on the main thread. A 204 status, a missing body and an empty body all become the same
 * no-data error. Any exception thrown while calling or parsing becomes a miscellaneous error, so
 * every path ends in a posted listener callback.
 */
package com.calsavex.ads.network;

import com.calsavex.ads.Controller;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.ResponseListener;
import com.calsavex.ads.tools.MessageLogger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class BaseRequestThread extends AbstractRequestThread {

    protected static final int EMPTY_RESPONSE_CODE = 204;
    protected static final String NO_DATA_IN_RESPONSE = "No data in response";
    protected static final String RESPONSE_LOG_PREF = "RESPONSE : ";
    protected ResponseListener listener;

    public BaseRequestThread(Request request, ResponseListener listener) {
        super(request);

        this.listener = listener;
    }

    @Override
    public void run() {

        // Try-with-resources closes the response on every path, including the early returns;
        // execute() blocks this worker thread until the reply arrives.
        try (Response response = httpClient.newCall(request).execute()) {
            // 204 is checked before the body is touched because such a reply carries no content to
            // parse.
            if (response.code() == EMPTY_RESPONSE_CODE) {
                getMainHandler().post(() -> listener.onError(new DIOError(
                        DioErrorCode.ErrorNoDataInResponse,
                        new Error(NO_DATA_IN_RESPONSE)
                )));
                return;
            }
            ResponseBody body = response.body();
            if (body != null) {
                // string() reads the whole body into memory and can be consumed only once.
                String bodyStr = body.string();
                if (bodyStr.isEmpty()) {
                    getMainHandler().post(() -> listener.onError(new DIOError(
                            DioErrorCode.ErrorNoDataInResponse,
                            new Error(NO_DATA_IN_RESPONSE)
                    )));
                    return;
                }
                // Throws if the text is not a JSON object, for example a bare array like [1]; the
                // catch below then reports ErrorMisc.
                JSONObject json = new JSONObject(bodyStr);

                String lineSeparator = System.getProperty("line.separator");
                // toString(4) pretty-prints with four-space indentation for the log only; the
                // listener receives the parsed object itself.
                Controller.getInstance().logMessage(RESPONSE_LOG_PREF + lineSeparator + json.toString(4), MessageLogger.COLLECT_REPORT, "DIO_SDK");

                getMainHandler().post(() -> listener.onSuccessResponse(json));
            } else {
                getMainHandler().post(() -> listener.onError(new DIOError(
                        DioErrorCode.ErrorNoDataInResponse, new Error(NO_DATA_IN_RESPONSE)
                )));
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Wraps network and JSON parse failures alike, so the listener always sees a single
            // error type.
            DIOError diError = new DIOError(DioErrorCode.ErrorMisc, e);
            getMainHandler().post(() -> listener.onError(diError));
        }
    }
}
