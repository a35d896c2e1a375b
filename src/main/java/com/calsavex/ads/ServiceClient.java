/*
 * Sends JSON over HTTP with OkHttp for four calls: an init request and an ad request, whose parsed
 * replies go back through a ServiceResponseListener, plus an error report and a screen-capture
 * upload, which return nothing to the caller. Each method builds its request on the calling
 * thread, then runs the blocking call on a new background thread. Init and ad results are posted
 * to the main looper, so listener callbacks arrive on the UI thread. Every URL except the
 * screen-capture one is Controller.uri plus a path, and all four calls share one OkHttpClient.
 */
package com.calsavex.ads;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calsavex.ads.ads.models.ScreenCapture;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.listeners.ServiceResponseListener;
import com.calsavex.ads.request.InitRequest;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceClient {
    /**
     * A single client is reused by every request in this class, so they share its connection pool
     * and dispatcher.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * A new Handler is made for each post; binding it to the main looper is what makes listener
     * callbacks run on the UI thread rather than the worker thread.
     */
    private Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * The HTTP status is not checked, so any reply with a non-empty body is parsed. Valid JSON
     * goes to onSuccessResponse, an empty or missing body gives ErrorMisc, and any exception
     * (network failure, or JSONException from a non-JSON body) gives ErrorParsing.
     */
    void requestInit(ServiceResponseListener listener) {
        JSONObject json = new InitRequest().body();
        String data = json.toString();
        Controller.getInstance().logMessage("REQUEST: " + System.getProperty("line.separator") + data, Log.DEBUG, "DIO_SDK");

        final Request request = new Request.Builder()
                .url(Controller.uri + "/serving/init")
                .post(RequestBody.create(data.getBytes()))
                .addHeader("content-type", "application/json")
                .build();

        // execute() blocks, and Android forbids network calls on the main thread, so the call runs
        // on its own thread; try-with-resources closes the Response on every path.
        new Thread(() -> {
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // string() reads the whole body into memory, and a body can be consumed only
                    // once, so the parsed result must come from resp.
                    String resp = responseBody.string();
                    if (!resp.isEmpty()) {
                        final JSONObject jsonObject = new JSONObject(resp);
                        // toString(4) pretty-prints with four-space indentation just for the log;
                        // the unformatted jsonObject is what the listener receives.
                        Controller.getInstance().logMessage("INIT RESPONSE : " + System.getProperty("line.separator") + jsonObject.toString(4), Log.DEBUG, "DIO_SDK");
                        createMainHandler().post(() -> listener.onSuccessResponse(jsonObject));
                    } else {
                        createMainHandler().post(() -> listener.onError(new DIOError(DioErrorCode.ErrorMisc, new Error("Init Failed"))));
                    }
                } else {
                    createMainHandler().post(() -> listener.onError(new DIOError(DioErrorCode.ErrorMisc, new Error("Init Failed"))));
                }
            } catch (final Exception e) {
                e.printStackTrace();
                createMainHandler().post(() -> listener.onError(new DIOError(DioErrorCode.ErrorParsing, e)));
            }
        }).start();
    }

    /**
     * data must be non-null because toString() is called on it right away, before any thread
     * starts. Outcomes are: 204, an empty body or no body give ErrorNoDataInResponse "No Ad"; a
     * non-empty body is parsed as JSON; any exception gives ErrorMisc.
     */
    public void requestAd(JSONObject data, ServiceResponseListener listener) {
        Controller.getInstance().logMessage("REQUEST: " + System.getProperty("line.separator") + data.toString(), Log.DEBUG, "DIO_SDK");

        final Request request = new Request.Builder()
                .url(Controller.uri + "/serving/ad")
                .post(RequestBody.create(data.toString().getBytes()))
                .addHeader("content-type", "application/json")
                .build();

        new Thread(() -> {
            try (Response response = httpClient.newCall(request).execute()) {
                // 204 No Content is checked before the body is touched, so a no-fill reply is
                // reported as "No Ad" rather than reaching the JSON parser.
                if (response.code() == 204) {
                    createMainHandler().post(() -> listener.onError(new DIOError(DioErrorCode.ErrorNoDataInResponse, new Error("No Ad"))));
                    return;
                }
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String resp = responseBody.string();
                    if (!resp.isEmpty()) {
                        final JSONObject jsonObject = new JSONObject(resp);
                        Controller.getInstance().logMessage("AD RESPONSE : " + System.getProperty("line.separator") + jsonObject.toString(4), Log.DEBUG, "DIO_SDK");
                        createMainHandler().post(() -> listener.onSuccessResponse(jsonObject));
                    } else {
                        createMainHandler().post(() -> listener.onError(new DIOError(DioErrorCode.ErrorNoDataInResponse, new Error("No Ad"))));
                    }
                } else {
                    createMainHandler().post(() -> listener.onError(new DIOError(DioErrorCode.ErrorNoDataInResponse, new Error("No Ad"))));
                }
            } catch (final Exception e) {
                e.printStackTrace();
                createMainHandler().post(() -> listener.onError(new DIOError(DioErrorCode.ErrorMisc, e)));
                // The log line runs after the post returns, while the callback runs later on the
                // main thread, so this message may appear before the listener reacts.
                Controller.getInstance().logMessage("REQUEST AD ERROR: " + System.getProperty("line.separator") + e.getMessage(), Log.DEBUG, "DIO_SDK");
            }
        }).start();
    }

    /**
     * Nothing is reported back to the caller: a JSONException while building the body returns
     * without sending, and a failed request is only printed.
     */
    void reportError(
            final String app,
            final String messageLog,
            final String err,
            final String trace,
            final JSONObject data,
            ErrorLevel errorLevel
    ){
        JSONObject body = new JSONObject();

        try {
            body.put("action", "reportError");
            // errorLevel must be non-null, because a NullPointerException here is not a
            // JSONException and would escape to the caller.
            body.put("level", errorLevel.getValue());
            body.put("messageLog", messageLog);
            body.put("error", err);
            body.put("trace", trace);
            body.put("app", app);
            body.put("additionalData", data);
            body.put("integration", "SDK");

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        final Request request = new Request.Builder()
                .url(Controller.uri + "/serving/error")
                .post(RequestBody.create(body.toString().getBytes()))
                .addHeader("content-type", "application/json")
                .build();

        new Thread(() -> {
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    Log.i("DIO_SDK", "Error report sent successfully");
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Unlike the other calls, the target URL comes from the caller instead of Controller.uri, and
     * the reply body is never read.
     */
    public void postScreenCapture(String screenCaptureUrl, String imgBinary, ScreenCapture screenCapture){
        JSONObject body = new JSONObject();

        try {
            Rect vr = screenCapture.getVisibleRect();
            body.put("binary", imgBinary);
            body.put("containerWidth", screenCapture.getContainerWidth());
            body.put("containerHeight", screenCapture.getContainerHeight());
            body.put("adWidth", screenCapture.getAdWidth());
            body.put("adHeight", screenCapture.getAdHeight());
            // Page size is sent only when at least one dimension is non-zero: 0 and 0 omit both
            // keys, while 0 and 800 send both.
            if (screenCapture.getPageWidth() != 0 || screenCapture.getPageHeight() != 0){
                body.put("pageWidth", screenCapture.getPageWidth());
                body.put("pageHeight", screenCapture.getPageHeight());
            }
            // The rectangle is flattened in left, top, right, bottom order, e.g. Rect(0, 100, 320,
            // 150) becomes [0,100,320,150]; vr must be non-null.
            JSONArray vrArray = new JSONArray().put(vr.left).put(vr.top).put(vr.right).put(vr.bottom);
            body.put("visibleRect", vrArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final Request request = new Request.Builder()
                .url(screenCaptureUrl)
                .post(RequestBody.create(body.toString().getBytes()))
                .addHeader("content-type", "application/json;charset=UTF-8")
                .addHeader("Accept","application/json")
                .build();

        new Thread(() -> {
            try (Response response = httpClient.newCall(request).execute()) {
                // The success flag is discarded; the status code is only logged.
                response.isSuccessful();
                Controller.getInstance().logMessage("Screen capture sent to server, response code: " + response.code(), Log.DEBUG, "DIO_SDK");

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
