package com.calsavex.ads.tools;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calsavex.ads.Controller;

import java.io.File;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

public class FileLoader {
    protected static final int SUCCESS_RESPONSE_CODE = 200;
    public static final String ANDROID_LOCAL_RESOURCE = "android.resource://";
    public static final String MESSAGE_SUCCESS = "Media file loaded successfully";
    public static final String MESSAGE_FAIL = "Failed to load media file";
    /**
     * cacheFilePath and cacheDir stay null for local-resource URLs; exec and getUri return before
     * they use them in that case.
     */
    private String cacheFilePath;
    private String cacheDir;
    private final String url;
    /**
     * Written by exec for local resources and by the download thread after a successful write, and
     * read by getUri.
     */
    private boolean cached = false;
    private OnLoadedListener listener;

    public FileLoader(String url) {
        this.url = url;
        // The check is contains, not startsWith, so the prefix anywhere in the URL marks it as
        // local.
        if (url.contains(ANDROID_LOCAL_RESOURCE)) return;

        this.cacheDir = Controller.getInstance().getContext().getCacheDir() + File.separator + "calsavex.ads-cache";
        // SHA-1 yields 20 bytes, so the name is 40 hex characters plus ".cache". The same URL
        // always maps to the same file, and a repeat download overwrites it.
        this.cacheFilePath = this.cacheDir + File.separator + sha1Hex(url) + ".cache";
    }

    private void downloadMedia() {
        new Thread(() -> {
            // Connect timeout is 2 s and read timeout is 10 s. RetryInterceptor can resend a
            // non-2xx request up to three more times before the code check below sees the
            // response.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new RetryInterceptor(this))
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Log.i("DIO_SDK", "Caching media file: " + url);
            try (Response response = client.newCall(request).execute()) {

                // Only exactly 200 is accepted, so another 2xx such as 204 is reported as an
                // error.
                if (response.code() != SUCCESS_RESPONSE_CODE) {
                    getMainHandler().post(() -> { if (listener != null) listener.onLoadError(); });
                    Log.i("DIO_SDK", MESSAGE_FAIL);
                    Controller.getInstance().logMessage(MESSAGE_FAIL, Log.DEBUG, "DIO_SDK");
                    return;
                }

                ResponseBody body = response.body();
                // contentLength is -1 when the length is unknown, so a response without
                // Content-Length is rejected just like an empty one.
                if (body == null || body.contentLength() <= 0) {
                    getMainHandler().post(() -> { if (listener != null) listener.onLoadError(); });
                    Log.i("DIO_SDK", MESSAGE_FAIL);
                    Controller.getInstance().logMessage(MESSAGE_FAIL, Log.DEBUG, "DIO_SDK");
                    return;
                }

                File targetFile = new File(cacheFilePath);
                // Okio.sink(File) opens the file for writing from the start, replacing any earlier
                // contents at this path.
                BufferedSink sink = Okio.buffer(Okio.sink(targetFile));
                try {
                    sink.writeAll(body.source());
                } finally {
                    sink.close();
                }
                if (targetFile.exists() && targetFile.length() != 0) {
                    cached = true;
                    getMainHandler().post(() -> { if (listener != null) listener.onLoaded(); });
                    Log.i("DIO_SDK", MESSAGE_SUCCESS);
                    Controller.getInstance().logMessage(MESSAGE_SUCCESS, Log.DEBUG, "DIO_SDK");
                } else {
                    getMainHandler().post(() -> { if (listener != null) listener.onLoadError(); });
                    Log.i("DIO_SDK", MESSAGE_FAIL);
                    Controller.getInstance().logMessage(MESSAGE_FAIL, Log.DEBUG, "DIO_SDK");
                }
            } catch (Exception e) {
                // Network, timeout and file errors all end here. They report onLoadError but do
                // not log MESSAGE_FAIL.
                e.printStackTrace();
                getMainHandler().post(() -> { if (listener != null) listener.onLoadError(); });
            }
        }).start();
    }

    private String sha1Hex(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset.
            byte[] messageDigest = md.digest(url.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (Byte ch: messageDigest) {
                // Formatting a boxed Byte with %x treats a negative value as unsigned, so byte -1
                // becomes "ff" and each byte gives two characters.
                hexString.append(String.format("%02x", ch));
            }
            return hexString.toString();
        } catch (Exception ignored) {
        }
        // Used only if SHA-1 is unavailable; the name is then the decimal hashCode, which may
        // start with "-".
        return String.valueOf(url.hashCode());
    }

    public void setListener(OnLoadedListener listener) {
        this.listener = listener;
    }

    public void exec() {
        if (url.contains(ANDROID_LOCAL_RESOURCE)) {
            cached = true;
            if (listener!=null) listener.onLoaded();
            return;
        }
        File dir = new File(cacheDir);
        // exists is checked first because mkdirs returns false for a directory that is already
        // there.
        if (dir.exists() || dir.mkdirs()) {
            downloadMedia();
        } else {
            Log.i("DIO_SDK", MESSAGE_FAIL);
            if (listener!=null) listener.onLoadError();
        }
    }

    protected Handler getMainHandler() {
        // A new Handler on the main looper each time, so posted callbacks run on the UI thread
        // whatever thread calls this.
        return new Handler(Looper.getMainLooper());
    }

    public Uri getUri() {
        if (url.contains(ANDROID_LOCAL_RESOURCE)) {
            return Uri.parse(url);
        }
        File cached = new File(cacheFilePath);
        // setReadable runs before the existence check; for a missing file it just returns false.
        if (!cached.canRead()) { cached.setReadable(true); }
        // All three conditions must hold, so a cache file left by another FileLoader for the same
        // URL is used only after this instance has set cached.
        if (this.cached && cached.exists() && cached.length() > 0) {
            // Parsing a bare file path gives a Uri with no scheme.
            return Uri.parse(cacheFilePath);
        }
        // Also reached while a download is still running or after it failed.
        return Uri.parse(url);
    }

    public static abstract class OnLoadedListener {
        public abstract void onLoadError();

        public abstract void onLoaded();
    }

}
