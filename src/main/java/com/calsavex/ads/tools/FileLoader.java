package com.calsavex.ads.tools;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calsavex.ads.Controller;
import com.calsavex.ads.network.FileLoaderClientProvider;

import java.io.File;
import java.security.MessageDigest;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

public class FileLoader {

    public static final String ANDROID_LOCAL_RESOURCE = "android.resource://";
    protected static final int SUCCESS_RESPONSE_CODE = 200;

    public static final String MESSAGE_SUCCESS = "Media file loaded successfully";
    public static final String MESSAGE_FAIL = "Failed to load media file";

    /**
     * Set to true after a successful download or for a local resource, and never set back to
     * false.
     */
    private boolean loaded = false;

    private final String mediaUrl;
    private String cacheDir;
    private String cacheFilePath;


    private OnLoadedListener listener;

    public FileLoader(String mediaUrl){
        this.mediaUrl = mediaUrl;

        // Local resources leave cacheDir and cacheFilePath null; exec and getUri return before
        // using them.
        if(this.mediaUrl.contains(ANDROID_LOCAL_RESOURCE)){
            return;
        }

        cacheDir = Controller.getInstance().getContext().getCacheDir() + File.separator
                + "calsavex.ads-cache";
        // The file name is the SHA-1 hex of the URL plus ".cache", so the same URL maps to the
        // same file and a new download overwrites it.
        cacheFilePath = cacheDir + File.separator + sha1Hex(mediaUrl) + ".cache";
    }

    private void startDownload(){

        // Network and file work run on a new thread, and each listener call is posted to the main
        // looper.
        new Thread(() -> {

            Request request = new Request.Builder()
                    .url(mediaUrl)
                    .build();

            Log.i("DIO_SDK", "Caching media file: " + mediaUrl);

            try (Response response = FileLoaderClientProvider.getInstance().newCall(request).execute()) {
                // Only 200 counts as success; 204 or 206, for example, take the failure path.
                if(response.code() != SUCCESS_RESPONSE_CODE){
                    getMainHandler().post(() -> {
                        if (listener != null) listener.onLoadError();
                    });
                    Log.i("DIO_SDK", MESSAGE_FAIL);
                    Controller.getInstance().logMessage(MESSAGE_FAIL, MessageLogger.COLLECT_REPORT, "DIO_SDK");
                    return;
                }

                ResponseBody body = response.body();

                // OkHttp reports -1 when the server sends no length, so such a response fails just
                // like an empty body.
                if (body == null || body.contentLength() <= 0) {
                    getMainHandler().post(() -> {
                        if (listener != null) listener.onLoadError();
                    });
                    Log.i("DIO_SDK", MESSAGE_FAIL);
                    Controller.getInstance().logMessage(MESSAGE_FAIL, MessageLogger.COLLECT_REPORT, "DIO_SDK");
                    return;
                }

                File cacheFile = new File(cacheFilePath);

                // Okio.sink opens the file without append, so an earlier copy is truncated before
                // the body is streamed in.
                try (BufferedSink sink = Okio.buffer(Okio.sink(cacheFile))) {
                    sink.writeAll(body.source());
                }

                // The file is checked after writing so that a zero-length result is reported as an
                // error rather than success.
                if(cacheFile.exists() && cacheFile.length() != 0){
                    loaded = true;
                    getMainHandler().post(() -> {
                        if (listener != null) listener.onLoaded();
                    });
                    Log.i("DIO_SDK", MESSAGE_SUCCESS);
                    Controller.getInstance().logMessage(MESSAGE_SUCCESS, MessageLogger.COLLECT_REPORT, "DIO_SDK");
                }else{
                    getMainHandler().post(() -> {
                        if (listener != null) listener.onLoadError();
                    });
                    Log.i("DIO_SDK", MESSAGE_FAIL);
                    Controller.getInstance().logMessage(MESSAGE_FAIL, MessageLogger.COLLECT_REPORT, "DIO_SDK");
                }
            } catch (Exception exception){
                // Any exception from the request or the write reports onLoadError; unlike the
                // other failure paths, nothing goes to the Controller log here.
                exception.printStackTrace();
                getMainHandler().post(() -> {
                    if (listener != null) listener.onLoadError();
                });
            }
        }).start();
    }

    private String sha1Hex(String str) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] stringBytes = str.getBytes();
            byte[] digestBytes = sha1.digest(stringBytes);

            StringBuilder sb = new StringBuilder();
            // Formatter adds 256 to a negative Byte, so -1 prints as "ff" and every byte yields
            // exactly two characters, 40 in all for SHA-1.
            for (Byte digestByte : digestBytes) {
                // Each byte in two-digit hex
                sb.append(String.format("%02x", digestByte));
            }

            return sb.toString();
        } catch (Exception ignore) {
            // If SHA-1 cannot be computed, the decimal hash code is used instead, which may carry
            // a minus sign.
            return String.valueOf(str.hashCode());
        }
    }

    public void setListener(OnLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * Call setListener first. For a local resource onLoaded runs synchronously on this thread, and
     * a cache directory that cannot be created calls onLoadError synchronously too.
     */
    public void exec(){

        if(mediaUrl.contains(ANDROID_LOCAL_RESOURCE)){
            loaded = true;
            if(listener != null) {
                listener.onLoaded();
            }
            return;
        }

        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists() && !cacheDirFile.mkdirs()) {
            Log.i("DIO_SDK", MESSAGE_FAIL);
            if(this.listener != null) listener.onLoadError();
            return;
        }

        startDownload();
    }

    protected Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public Uri getUri() {
        if(mediaUrl.contains(ANDROID_LOCAL_RESOURCE)){
            return Uri.parse(mediaUrl);
        }

        File file = new File(cacheFilePath);
        if(!file.canRead()) {
            file.setReadable(true);
        }

        // Until loaded is true and a non-empty file exists, for example during the download or
        // after a failure, callers get the remote URL.
        return loaded && file.exists() && file.length() > 0
                ? Uri.parse(cacheFilePath)
                : Uri.parse(this.mediaUrl);
    }

    /**
     * Download results arrive on the main looper; local-resource and cache-directory results
     * arrive on the thread that called exec.
     */
    public abstract static class OnLoadedListener {
        public abstract void onLoaded();
        public abstract void onLoadError();
    }

}
