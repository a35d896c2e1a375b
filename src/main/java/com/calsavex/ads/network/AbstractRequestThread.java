/*
 * Base for one-shot HTTP worker threads: each instance owns its own OkHttp client and one fixed
 * request, and can post work onto the main thread's looper.
 */
package com.calsavex.ads.network;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

abstract public class AbstractRequestThread extends Thread {
    protected final OkHttpClient httpClient = new OkHttpClient();
    final protected Request request;

    AbstractRequestThread(Request req) {
        this.request = req;
    }

    protected Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

}
