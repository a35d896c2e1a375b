/*
 * Runs a request on the shared pool and turns the outcome into a listener callback posted to the
 * main thread. A 204 status, a null body or an empty body each give an ErrorNoDataInResponse
 * error. Otherwise the body is parsed as a JSON object, logged with 4-space indentation and passed
 * to onSuccessResponse. Any exception, such as a network failure or invalid JSON, becomes an
 * ErrorMisc error.
 */
package com.calsavex.ads.network;

import android.util.Log;

import com.calsavex.ads.Controller;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.listeners.ResponseListener;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Executes requests and forwards responses
 */
public class BaseRequestTask extends AbstractRequestTask {

    /**
     * HTTP 204 No Content, treated as an ad response with no data.
     */
    protected static final int EMPTY_RESPONSE_CODE = 204;
    protected static final String NO_DATA_IN_RESPONSE = "No data in response";
    protected static final String RESPONSE = "RESPONSE : ";
    protected ResponseListener listener;

    public BaseRequestTask(Request request, ResponseListener listener) {
        super(request);
        this.listener = listener;
    }

    @Override
    public void run() {
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = HttpClientProvider.getInstance().newCall(request).execute()) {
            if (response.code() == EMPTY_RESPONSE_CODE) {
                getMainHandler().post(() ->
                        listener.onError(new DIOError(DioErrorCode.ErrorNoDataInResponse,
                                new Error(NO_DATA_IN_RESPONSE + " (Response code: 204)"))));
                return;
            }
            final ResponseBody body = response.body();
            if (body == null) {
                getMainHandler().post(() ->
                        listener.onError(new DIOError(DioErrorCode.ErrorNoDataInResponse,
                                new Error(NO_DATA_IN_RESPONSE + " (Response body is null)"))));
                return;
            }
            final String stringBody = body.string();
            if (stringBody.isEmpty()) {
                getMainHandler().post(() ->
                        listener.onError(new DIOError(DioErrorCode.ErrorNoDataInResponse,
                                new Error(NO_DATA_IN_RESPONSE + " (Response body is empty)"))));
                return;
            }
            // Text that is not a JSON object, such as an array, throws here and is reported
            // through the catch as ErrorMisc.
            final JSONObject data = new JSONObject(stringBody);
            Controller.getInstance().logMessage(RESPONSE + System.lineSeparator()
                    + data.toString(4), Log.DEBUG, "DIO_SDK");

            // Callbacks are posted so the listener runs on the main thread rather than the pool
            // thread.
            getMainHandler().post(() -> listener.onSuccessResponse(data));
        } catch (Exception e) {
            e.printStackTrace();
            getMainHandler().post(() -> listener.onError(new DIOError(DioErrorCode.ErrorMisc, e)));
        }
    }
}
